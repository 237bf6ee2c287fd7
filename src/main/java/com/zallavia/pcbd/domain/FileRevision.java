/*
 * Maps FILE_REVISION with only its ObjectId _id, which Spring Data generates on insert when it is
 * left null.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * A revision of a file, stored in FILE_REVISION.
 */
@Document(collection = "FILE_REVISION")
public class FileRevision {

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
