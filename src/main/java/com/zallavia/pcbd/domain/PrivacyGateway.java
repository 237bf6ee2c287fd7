/*
 * Maps PRIVACY_GATEWAY with only its ObjectId _id, which Spring Data generates on insert when it
 * is left null. Any other field of a gateway document is not read into this class.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * A privacy gateway of the cloud, stored in PRIVACY_GATEWAY.
 */
@Document(collection = "PRIVACY_GATEWAY")
public class PrivacyGateway {

  @Id
  @Field
  private ObjectId id;

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

}
