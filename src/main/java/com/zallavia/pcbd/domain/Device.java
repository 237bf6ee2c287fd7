/*
 * When a device is saved through a template from BlukryptMongoFactoryUtils, the cascade listener
 * registered on that template handles the two @CascadeSave references before the device itself is
 * written. It implements Serializable, so the fields it references must be serializable too, as
 * User is.
 */
package com.zallavia.pcbd.domain;

import com.zallavia.pcbd.util.mongodb.CascadeSave;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * A backed-up device, stored in DEVICE. The user and the backup overview are saved as DBRefs
 * and are saved first when they are new (see CascadeSave).
 */
@Document(collection = "DEVICE")
public class Device implements Serializable {

  @Id
  @Field
  private ObjectId id;

  @Field
  private String deviceUUID;

  @Field
  private String deviceName;

  /**
   * Initialised to false, so a new device is unblocked until set otherwise.
   */
  @Field
  private boolean blocked = false;

  /**
   * Stored as a String, not as a date or timestamp, so its format is whatever the caller writes.
   */
  @Field
  private String deviceCreatedDate;

  /**
   * Stored as a reference to a USER document rather than embedded, and reading a device resolves
   * the User through that reference.
   */
  @DBRef
  @CascadeSave
  private User user;

  /**
   * Also kept as a reference in its own collection rather than embedded in the device document.
   */
  @DBRef
  @CascadeSave
  private DeviceBackupOverView deviceBackupOverView;

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public String getDeviceUUID() {
    return deviceUUID;
  }

  public void setDeviceUUID(String deviceUUID) {
    this.deviceUUID = deviceUUID;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public boolean isBlocked() {
    return blocked;
  }

  public void setBlocked(boolean blocked) {
    this.blocked = blocked;
  }

  public String getDeviceCreatedDate() {
    return deviceCreatedDate;
  }

  public void setDeviceCreatedDate(String deviceCreatedDate) {
    this.deviceCreatedDate = deviceCreatedDate;
  }

  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

  public DeviceBackupOverView getDeviceBackupOverView() {
    return deviceBackupOverView;
  }

  public void setDeviceBackupOverView(DeviceBackupOverView deviceBackupOverView) {
    this.deviceBackupOverView = deviceBackupOverView;
  }

}
