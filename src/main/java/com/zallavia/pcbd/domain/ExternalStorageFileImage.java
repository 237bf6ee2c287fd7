/*
 * Links an external storage entry to its BackUpImage by DBRef, so the image lives in its own
 * collection and this document holds only a reference to it.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * The external storage entry of a backup image, stored in EXTERNAL_STORAGE_FILE_IMAGE.
 */
@Document(collection = "EXTERNAL_STORAGE_FILE_IMAGE")
public class ExternalStorageFileImage {

  @Id
  @Field
  private ObjectId id;

  @DBRef
  private BackUpImage backUpImage;

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public BackUpImage getBackUpImage() {
    return backUpImage;
  }

  public void setBackUpImage(BackUpImage backUpImage) {
    this.backUpImage = backUpImage;
  }

}
