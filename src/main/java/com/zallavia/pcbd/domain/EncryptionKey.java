/*
 * Spring Data MongoDB stores it with an ObjectId _id, a product type and the two bounds of its
 * validity window.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * An encryption key of a product type, valid from startTimestamp to endTimestamp (0 is open),
 * stored in ENCRYPTION_KEY.
 */
@Document(collection = "ENCRYPTION_KEY")
public class EncryptionKey {

  @Id
  @Field
  private ObjectId id;

  @Field
  private String productType;

  /**
   * A primitive long, so an unset start reads 0.
   */
  @Field
  private long startTimestamp;

  /**
   * Since 0 marks an open end, any validity test must treat it as having no upper bound. For
   * example, start 100 with end 0 covers every time from 100 on.
   */
  @Field
  private long endTimestamp;

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public String getProductType() {
    return productType;
  }

  public void setProductType(String productType) {
    this.productType = productType;
  }

  public long getStartTimestamp() {
    return startTimestamp;
  }

  public void setStartTimestamp(long startTimestamp) {
    this.startTimestamp = startTimestamp;
  }

  public long getEndTimestamp() {
    return endTimestamp;
  }

  public void setEndTimestamp(long endTimestamp) {
    this.endTimestamp = endTimestamp;
  }

}
