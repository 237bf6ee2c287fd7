package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * A stored chunk, found again by its md5 for dedup, stored in CHUNK_DETAIL. A refCount of 0
 * marks a chunk that no file references any more.
 */
@Document(collection = "CHUNK_DETAIL")
public class ChunkDetail {

  @Id
  @Field
  private ObjectId id;

  @Field
  private String md5;

  @Field
  private String userName;

  @Field
  private long chunkCreatedTime;

  @Field
  private int refCount;

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public String getMd5() {
    return md5;
  }

  public void setMd5(String md5) {
    this.md5 = md5;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public long getChunkCreatedTime() {
    return chunkCreatedTime;
  }

  public void setChunkCreatedTime(long chunkCreatedTime) {
    this.chunkCreatedTime = chunkCreatedTime;
  }

  public int getRefCount() {
    return refCount;
  }

  public void setRefCount(int refCount) {
    this.refCount = refCount;
  }

}
