/*
 * Besides the _id, only dedupStartTime is mapped, as a primitive long.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * Settings of a cloud, stored in CLOUD_SETTINGS; the first document counts.
 */
@Document(collection = "CLOUD_SETTINGS")
public class CloudSettings {

  @Id
  @Field
  private ObjectId id;

  /**
   * Reads 0 when the stored document lacks this field, so a 0 cannot be told apart from a value
   * that was never set.
   */
  @Field
  private long dedupStartTime;

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public long getDedupStartTime() {
    return dedupStartTime;
  }

  public void setDedupStartTime(long dedupStartTime) {
    this.dedupStartTime = dedupStartTime;
  }

}
