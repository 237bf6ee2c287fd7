/*
 * DailyUserBackupOverviewDao finds a record by userName, deviceUUID and storageDate in the
 * database chosen by cloudId, and saves it back there, so those three fields act as its lookup
 * key. Nothing in this class keeps that combination unique.
 */
package com.zallavia.pcbd.domain;

import java.util.Map;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * Storage used by one user's device on one day, stored in DAILY_USER_BACKUP_OVERVIEW.
 */
@Document(collection = "DAILY_USER_BACKUP_OVERVIEW")
public class DailyUserBackupOverView {

  @Id
  @Field
  private ObjectId id;

  @Field
  private String userName;

  @Field
  private String deviceUUID;

  /**
   * A long, the same type as the DAO's storageDate lookup parameter.
   */
  @Field
  private long storageDate;

  /**
   * A map from a string key to a Long amount. It is null until set, and the getter hands out the
   * map itself, so changes to the result change this record.
   */
  @Field
  private Map<String, Long> blukryptStorageUtilized;

  /**
   * A primitive long, 0 when the document lacks it; the same holds for storageUtilizedInCloud.
   */
  @Field
  private long storageUtilizedInPg;

  @Field
  private long storageUtilizedInCloud;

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

  public String getDeviceUUID() {
    return deviceUUID;
  }

  public void setDeviceUUID(String deviceUUID) {
    this.deviceUUID = deviceUUID;
  }

  public long getStorageDate() {
    return storageDate;
  }

  public void setStorageDate(long storageDate) {
    this.storageDate = storageDate;
  }

  public Map<String, Long> getBlukryptStorageUtilized() {
    return blukryptStorageUtilized;
  }

  public void setBlukryptStorageUtilized(Map<String, Long> blukryptStorageUtilized) {
    this.blukryptStorageUtilized = blukryptStorageUtilized;
  }

  public long getStorageUtilizedInPg() {
    return storageUtilizedInPg;
  }

  public void setStorageUtilizedInPg(long storageUtilizedInPg) {
    this.storageUtilizedInPg = storageUtilizedInPg;
  }

  public long getStorageUtilizedInCloud() {
    return storageUtilizedInCloud;
  }

  public void setStorageUtilizedInCloud(long storageUtilizedInCloud) {
    this.storageUtilizedInCloud = storageUtilizedInCloud;
  }

}
