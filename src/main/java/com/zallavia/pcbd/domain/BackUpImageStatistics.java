/*
 * Spring Data MongoDB stores each field under its own name. The ObjectId id is the document _id,
 * which is generated on insert when it is left null.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * Size of one backed-up file by user, device and extension, stored in BACKUP_IMAGE_STATISTICS.
 */
@Document(collection = "BACKUP_IMAGE_STATISTICS")
public class BackUpImageStatistics {

  @Id
  @Field
  private ObjectId id;

  @Field
  private String userName;

  /**
   * Keyed by device name, not by deviceUUID as Device and DailyUserBackupOverView are.
   */
  @Field
  private String deviceName;

  @Field
  private String fileExtension;

  /**
   * A primitive long, so a document without a size field reads 0.
   */
  @Field
  private long size;

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public String getFileExtension() {
    return fileExtension;
  }

  public void setFileExtension(String fileExtension) {
    this.fileExtension = fileExtension;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

}
