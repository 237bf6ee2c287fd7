/*
 * Mapped to DEVICE_BACKUP_JOB with only the generated _id and a deviceUUID string. The job points
 * at its device by that string, not by a DBRef.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * A backup job registered for a device, stored in DEVICE_BACKUP_JOB.
 */
@Document(collection = "DEVICE_BACKUP_JOB")
public class DeviceBackupJob {

  @Id
  @Field
  private ObjectId id;

  /**
   * Nothing here checks that a matching Device exists or limits a device to one job.
   */
  @Field
  private String deviceUUID;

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

}
