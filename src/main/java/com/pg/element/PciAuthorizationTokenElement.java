/*
 * A mutable bean that holds most of the values of the stored PciAuthorizationTokens record, all as
 * Strings. cloudStorageType is a bare name rather than a CloudStorageType object. There is no
 * record id, serviceAccount flag or serviceUserAcctLoginName, and it adds a userName that the
 * stored record lacks. Nothing is validated, so any field may be null.
 */
package com.pg.element;

/**
 * The tokens of an account as they are sent to and read from the OAuth token endpoint.
 */
public class PciAuthorizationTokenElement {

  private String accessToken;

  private String authenticationToken;

  private String refreshToken;

  private String clientId;

  private String clientSecret;

  private String emailId;

  private String redirectUri;

  /**
   * A plain name string. The stored record wraps it in CloudStorageType, whose only field is name,
   * so converting between the two means reading or setting that name.
   */
  private String cloudStorageType;

  private String accountId;

  private String sharePointUrl;

  private String cloudName;

  /**
   * Has no counterpart in PciAuthorizationTokens, so it cannot be filled from that record alone.
   */
  private String userName;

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

  public String getCloudStorageType() {
    return cloudStorageType;
  }

  public void setCloudStorageType(String cloudStorageType) {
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

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

}
