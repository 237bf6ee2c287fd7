package com.pg.helper.constant;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read once from pchelper.properties on the class path, and the Office 365 URLs built
 * from a tenant's base URL.
 */
public final class PCHelperConstant {

  private static final Properties SETTINGS = loadSettings();

  private PCHelperConstant() {
  }

  private static Properties loadSettings() {
    Properties properties = new Properties();
    try (InputStream in = PCHelperConstant.class.getResourceAsStream("/pchelper.properties")) {
      properties.load(in);
    } catch (IOException e) {
      throw new IllegalStateException("pchelper.properties cannot be read", e);
    }
    return properties;
  }

  public static int getRestoreQueryLimit() {
    return Integer.parseInt(SETTINGS.getProperty("restore.query.limit"));
  }

  public static int getReportDisplayRecords() {
    return Integer.parseInt(SETTINGS.getProperty("report.display.records"));
  }

  public static String getProxyUserName() {
    return SETTINGS.getProperty("proxy.user.name");
  }

  public static String getProxyPassword() {
    return SETTINGS.getProperty("proxy.password");
  }

  public static String getProxyHost() {
    return SETTINGS.getProperty("proxy.host");
  }

  public static int getProxyPort() {
    return Integer.parseInt(SETTINGS.getProperty("proxy.port"));
  }

  /**
   * The OneDrive personal site of an e-mail under baseUrl, which ends with "/": baseUrl
   * "https://t-my.sharepoint.com/" and "bob@example.com" give
   * "https://t-my.sharepoint.com/personal/bob_example_com".
   */
  public static String getPersonalSite(String baseUrl, String emailId) {
    return baseUrl + "personal/" + emailId.replace('@', '_').replace('.', '_');
  }

  /**
   * The files endpoint of that personal site, which creates the folder named in a posted
   * MS.FileServices.Folder body.
   */
  public static String getCreateFolderUrl(String baseUrl, String emailId) {
    return getPersonalSite(baseUrl, emailId) + "/_api/files";
  }

}
