/*
 * Spring Data MongoDB maps only two fields here: the ObjectId _id and the identity string.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * Credentials of a storage account, found by its identity, stored in CLOUD_CREDENTIALS.
 */
@Document(collection = "CLOUD_CREDENTIALS")
public class CloudCredentials {

  @Id
  @Field
  private ObjectId id;

  /**
   * Nothing in this type keeps identity unique across documents.
   */
  @Field
  private String identity;

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public String getIdentity() {
    return identity;
  }

  public void setIdentity(String identity) {
    this.identity = identity;
  }

}
