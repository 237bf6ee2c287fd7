/*
 * Each document holds the generated _id and one folderName string.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * The OneDrive folder name of a cloud, stored in ODB_FOLDER_NAME.
 */
@Document(collection = "ODB_FOLDER_NAME")
public class OdbFolderName {

  @Id
  @Field
  private ObjectId id;

  /**
   * Null until set; nothing here checks that it is a valid folder name.
   */
  @Field
  private String folderName;

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public String getFolderName() {
    return folderName;
  }

  public void setFolderName(String folderName) {
    this.folderName = folderName;
  }

}
