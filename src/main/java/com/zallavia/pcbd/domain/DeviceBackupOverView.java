/*
 * Maps per-device backup totals to the DEVICE_BACKUP_OVERVIEW collection, adding storage used,
 * restore and backup counts, the device user name and two file counts to what BackupOverviewDetail
 * holds. The success counts and storage are long, while the two file counts are String, so any
 * arithmetic on them needs parsing first.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "DEVICE_BACKUP_OVERVIEW")
public class DeviceBackupOverView extends BackupOverviewDetail implements Serializable {

  /**
   * If this is null on insert, Spring Data assigns a new ObjectId.
   */
  @Id
  @Field
  private ObjectId id;

  @Field
  private long storageUtilized;

  /**
   * A long that starts at 0, so a document without this field reads as zero restores.
   */
  @Field
  private long noOfSuccessfulRestores;

  @Field
  private long noOfSuccessfulBackups;

  @Field
  private String deviceUserName;
  
  /**
   * Stored as a String, so a caller that adds or compares it must parse it and handle null or
   * non-numeric text.
   */
  @Field
  private String totalNoOfFiles;
  
  /**
   * Also a String, so working out progress against totalNoOfFiles means parsing both values.
   */
  @Field
  private String noOfFilesRemaining;

  /**
   * @return the id
   */
  public ObjectId getId() {
    return id;
  }

  /**
   * @param id
   *          the id to set
   */
  public void setId(ObjectId id) {
    this.id = id;
  }

  /**
   * @return the noOfSuccessfulRestores
   */
  public long getNoOfSuccessfulRestores() {
    return noOfSuccessfulRestores;
  }

  /**
   * @param noOfSuccessfulRestores
   *          the noOfSuccessfulRestores to set
   */
  public void setNoOfSuccessfulRestores(long noOfSuccessfulRestores) {
    this.noOfSuccessfulRestores = noOfSuccessfulRestores;
  }

  /**
   * @return the noOfSuccessfulBackups
   */
  public long getNoOfSuccessfulBackups() {
    return noOfSuccessfulBackups;
  }

  /**
   * @param noOfSuccessfulBackups
   *          the noOfSuccessfulBackups to set
   */
  public void setNoOfSuccessfulBackups(long noOfSuccessfulBackups) {
    this.noOfSuccessfulBackups = noOfSuccessfulBackups;
  }

  public String getTotalNoOfFiles() {
    return totalNoOfFiles;
  }

  public void setTotalNoOfFiles(String totalNoOfFiles) {
    this.totalNoOfFiles = totalNoOfFiles;
  }

  public String getNoOfFilesRemaining() {
    return noOfFilesRemaining;
  }

  public void setNoOfFilesRemaining(String noOfFilesRemaining) {
    this.noOfFilesRemaining = noOfFilesRemaining;
  }

  public String getDeviceUserName() {
    return deviceUserName;
  }

  public void setDeviceUserName(String deviceUserName) {
    this.deviceUserName = deviceUserName;
  }

  /**
   * The getter returns the raw long; no unit is set here.
   */
  public long getStorageUtilized() {
    return storageUtilized;
  }

  public void setStorageUtilized(long storageUtilized) {
    this.storageUtilized = storageUtilized;
  }

}
