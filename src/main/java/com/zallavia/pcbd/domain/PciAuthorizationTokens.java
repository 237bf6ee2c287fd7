/*
 * Spring Data MongoDB maps each field by name, and cloudStorageType is embedded as a subdocument
 * that holds its name. Because the user's id is the @Id, a user has at most one token document,
 * and saving again with the same id replaces it. PciAuthorizationTokenElement carries most of
 * these values as plain strings.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * OAuth tokens of a user, stored in PCI_AUTHORIZATION_TOKENS. Its id is the id of the User
 * that the tokens belong to.
 */
@Document(collection = "PCI_AUTHORIZATION_TOKENS")
public class PciAuthorizationTokens {

  /**
   * Named userId but stored as the document _id, so queries must target _id. It is an ObjectId
   * while User.userId is a String, so linking the two needs a conversion between those types.
   */
  @Id
  @Field
  private ObjectId userId;

  @Field
  private String accessToken;

  @Field
  private String authenticationToken;

  @Field
  private String refreshToken;

  @Field
  private String clientId;

  /**
   * Stored in the document as the same plain string the setter receives; this class does not
   * transform it.
   */
  @Field
  private String clientSecret;

  @Field
  private String emailId;

  @Field
  private String redirectUri;

  /**
   * An embedded object, not a DBRef, so its name is written inside this document; it is null when
   * no type is set.
   */
  @Field
  private CloudStorageType cloudStorageType;

  @Field
  private String accountId;

  @Field
  private String sharePointUrl;

  @Field
  private String cloudName;

  /**
   * A primitive boolean, false when the document lacks it.
   */
  @Field
  private boolean serviceAccount;

  /**
   * Neither this field nor serviceAccount has a counterpart in PciAuthorizationTokenElement.
   */
  @Field
  private String serviceUserAcctLoginName;

  public ObjectId getUserId() {
    return userId;
  }

  public void setUserId(ObjectId userId) {
    this.userId = userId;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  public String getAuthenticationToken() {
    return authenticationToken;
  }

  public void setAuthenticationToken(String authenticationToken) {
    this.authenticationToken = authenticationToken;
  }

  public String getRefreshToken() {
    return refreshToken;
  }

  public void setRefreshToken(String refreshToken) {
    this.refreshToken = refreshToken;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public void setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
  }

  public String getEmailId() {
    return emailId;
  }

  public void setEmailId(String emailId) {
    this.emailId = emailId;
  }

  public String getRedirectUri() {
    return redirectUri;
  }

  public void setRedirectUri(String redirectUri) {
    this.redirectUri = redirectUri;
  }

  public CloudStorageType getCloudStorageType() {
    return cloudStorageType;
  }

  public void setCloudStorageType(CloudStorageType cloudStorageType) {
    this.cloudStorageType = cloudStorageType;
  }

  public String getAccountId() {
    return accountId;
  }

  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }

  public String getSharePointUrl() {
    return sharePointUrl;
  }

  public void setSharePointUrl(String sharePointUrl) {
    this.sharePointUrl = sharePointUrl;
  }

  public String getCloudName() {
    return cloudName;
  }

  public void setCloudName(String cloudName) {
    this.cloudName = cloudName;
  }

  public boolean isServiceAccount() {
    return serviceAccount;
  }

  public void setServiceAccount(boolean serviceAccount) {
    this.serviceAccount = serviceAccount;
  }

  public String getServiceUserAcctLoginName() {
    return serviceUserAcctLoginName;
  }

  public void setServiceUserAcctLoginName(String serviceUserAcctLoginName) {
    this.serviceUserAcctLoginName = serviceUserAcctLoginName;
  }

}
