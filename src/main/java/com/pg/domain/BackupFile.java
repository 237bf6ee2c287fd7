/*
 * A plain mutable holder with a no-argument constructor and one getter and setter per field, so it
 * can be filled field by field. Nothing is checked or derived here. The com.zallavia.pcbd.domain
 * subclass adds its gateway-table fields on top of these.
 */
package com.pg.domain;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

/**
 * A backed-up file as restore sees it: its path, name and chunks, and the id of its record in
 * BACKUP.
 */
public class BackupFile {

  /**
   * A String id, unlike backupId, which is a BSON ObjectId; each is set on its own.
   */
  private String id;

  private ObjectId backupId;

  private String deviceUUID;

  private String filePath;

  private String fileName;

  /**
   * A primitive long, so a file that is never given a size reads 0.
   */
  private long size;

  private String md5;

  /**
   * A Long rather than a long, so an unset upload time stays null instead of reading as 0.
   */
  private Long uploadedTimestamp;

  private boolean compressed;

  /**
   * Starts as an empty list, so getChunkFiles returns null only after setChunkFiles(null).
   */
  private List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>();

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public ObjectId getBackupId() {
    return backupId;
  }

  public void setBackupId(ObjectId backupId) {
    this.backupId = backupId;
  }

  public String getDeviceUUID() {
    return deviceUUID;
  }

  public void setDeviceUUID(String deviceUUID) {
    this.deviceUUID = deviceUUID;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public String getMd5() {
    return md5;
  }

  public void setMd5(String md5) {
    this.md5 = md5;
  }

  public Long getUploadedTimestamp() {
    return uploadedTimestamp;
  }

  public void setUploadedTimestamp(Long uploadedTimestamp) {
    this.uploadedTimestamp = uploadedTimestamp;
  }

  public boolean isCompressed() {
    return compressed;
  }

  public void setCompressed(boolean compressed) {
    this.compressed = compressed;
  }

  /**
   * Returns the field itself, not a copy, so adding to the result changes this object's chunks.
   */
  public List<ChunkFile> getChunkFiles() {
    return chunkFiles;
  }

  /**
   * Keeps the given list reference as it is, without copying it.
   */
  public void setChunkFiles(List<ChunkFile> chunkFiles) {
    this.chunkFiles = chunkFiles;
  }

}
