/*
 * A plain getter and setter holder for one chunk. com.zallavia.pcbd.domain.ChunkFile extends it
 * without adding fields.
 */
package com.pg.domain;

/**
 * One stored chunk of a backed-up file.
 */
public class ChunkFile {

  private String fileId;

  private String fileName;

  /**
   * Its accessors are getfSPath and setfSPath, with a lower-case f, and callers must use those
   * exact names.
   */
  private String fSPath;

  private String cloudStoragePath;

  /**
   * A primitive long, so a chunk that is never given a size reads 0.
   */
  private long size;

  /**
   * A Long, so null means no upload time was set; the S is upper-case here, unlike BackupFile's
   * uploadedTimestamp.
   */
  private Long uploadedTimeStamp;

  private String md5;

  public String getFileId() {
    return fileId;
  }

  public void setFileId(String fileId) {
    this.fileId = fileId;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getfSPath() {
    return fSPath;
  }

  public void setfSPath(String fSPath) {
    this.fSPath = fSPath;
  }

  public String getCloudStoragePath() {
    return cloudStoragePath;
  }

  public void setCloudStoragePath(String cloudStoragePath) {
    this.cloudStoragePath = cloudStoragePath;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public Long getUploadedTimeStamp() {
    return uploadedTimeStamp;
  }

  public void setUploadedTimeStamp(Long uploadedTimeStamp) {
    this.uploadedTimeStamp = uploadedTimeStamp;
  }

  public String getMd5() {
    return md5;
  }

  public void setMd5(String md5) {
    this.md5 = md5;
  }

}
