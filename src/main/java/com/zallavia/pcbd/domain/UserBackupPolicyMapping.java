/*
 * Ties one User to a mapping document by DBRef, and reading a mapping resolves the referenced USER
 * document.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * The backup policy mapping of a user, stored in USER_BACKUP_POLICY_MAPPING.
 */
@Document(collection = "USER_BACKUP_POLICY_MAPPING")
public class UserBackupPolicyMapping {

  @Id
  @Field
  private ObjectId id;

  @DBRef
  private User user;

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

}
