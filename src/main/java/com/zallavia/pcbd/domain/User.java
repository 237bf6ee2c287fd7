package com.zallavia.pcbd.domain;

import java.io.Serializable;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * A user of the cloud, stored in USER. The userId is the document id: devices refer to it as
 * user.$id, and the user's PciAuthorizationTokens carry it as their own id.
 */
@Document(collection = "USER")
public class User implements Serializable {

  @Id
  @Field
  private String userId;

  @Field
  private String userName;

  @Field
  private boolean active;

  @Field
  private boolean backupEnabled;

  @Field
  private boolean deleted;

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public boolean isBackupEnabled() {
    return backupEnabled;
  }

  public void setBackupEnabled(boolean backupEnabled) {
    this.backupEnabled = backupEnabled;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

}
