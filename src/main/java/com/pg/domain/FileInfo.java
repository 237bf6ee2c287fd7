package com.pg.domain;

/**
 * A file as FileDao saves and reads it. FileDao has no implementation here, so nothing is mapped
 * for it yet.
 */
public class FileInfo {

}
