/*
 * Mapped to PROXY with host, port and credentials all as strings. This is separate from the proxy
 * settings that PCHelperConstant reads from pchelper.properties.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * The HTTP proxy that a cloud's outgoing calls go through, stored in PROXY.
 */
@Document(collection = "PROXY")
public class Proxy {

  @Id
  @Field
  private ObjectId id;

  @Field
  private String host;

  /**
   * A String, while PCHelperConstant.getProxyPort parses an int. A caller that needs a number here
   * must parse it and handle a non-numeric value itself.
   */
  @Field
  private String port;

  @Field
  private String userName;

  /**
   * Stored exactly as the setter receives it; this class does not transform it.
   */
  @Field
  private String password;

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getPort() {
    return port;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

}
