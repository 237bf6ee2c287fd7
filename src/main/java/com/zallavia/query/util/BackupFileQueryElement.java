/*
 * Carries the filters of a restore listing (cloud, user, device, path and file name), the page to
 * read, and a version map that the listing fills in. One instance is passed to the listing calls
 * of one restore, so the map carries over between them.
 */
package com.zallavia.query.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The filter and page of a restore query. The fileVersionMap is shared by the calls that number
 * the versions of one restore.
 */
public class BackupFileQueryElement {

  private int cloudId;

  private String cloudName;

  private String userName;

  private String deviceUUID;

  private String devicePath;

  private String fileName;

  /**
   * A page index, not a row count: with 101 files the tests get 100 rows for page 0 and 1 row for
   * page 1.
   */
  private int skipValue;

  /**
   * Starts empty, so it is never null unless a caller sets null. Keys join the path and the file
   * name with no separator.
   */
  private Map<String, Long> fileVersionMap = new HashMap<String, Long>();

  public int getCloudId() {
    return cloudId;
  }

  public void setCloudId(int cloudId) {
    this.cloudId = cloudId;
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

  public String getDeviceUUID() {
    return deviceUUID;
  }

  public void setDeviceUUID(String deviceUUID) {
    this.deviceUUID = deviceUUID;
  }

  public String getDevicePath() {
    return devicePath;
  }

  public void setDevicePath(String devicePath) {
    this.devicePath = devicePath;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public int getSkipValue() {
    return skipValue;
  }

  public void setSkipValue(int skipValue) {
    this.skipValue = skipValue;
  }

  public Map<String, Long> getFileVersionMap() {
    return fileVersionMap;
  }

  public void setFileVersionMap(Map<String, Long> fileVersionMap) {
    this.fileVersionMap = fileVersionMap;
  }

}
