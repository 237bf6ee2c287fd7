package com.zallavia.pcbd.domain;

/**
 * A chunk of a BACKUP image. It is a com.pg.domain.ChunkFile, so the chunk list copied from an
 * image into a com.pg.domain.BackupFile holds chunks of the type that list is declared with.
 */
public class ChunkFile extends com.pg.domain.ChunkFile {

}
