package com.zallavia.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Field;

/**
 * The kind of cloud storage that a PciAuthorizationTokens record is for.
 */
public class CloudStorageType {

  @Field
  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

}
