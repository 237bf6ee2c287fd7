/*
 * Declares token retrieval and folder, library and group checks against an Office 365 base URL.
 * Most calls take an access token string, and the boolean results report each check's outcome.
 */
package com.pg.dao;

import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.pg.element.PciAuthorizationTokenElement;

public interface Office365Dao {
  
  public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement pciAuthElement);
  
  public boolean createZallaViaFolderIfNotExists(String office365baseUrl, String token, String url ,String emailId, String userName, String suffixFolderPath, String pbFolderName);
  
  public String getOdbFolderName(int cloudId);
  
  public boolean createLibraryIfNotExists(String office365baseUrl, String token, String emailId, String libraryName, String folderPath);
  
  public boolean checkUserIsAssignedForGroupId(String baseurl, String token, String groupName,String emailId,String userName, String serviceUserAcctName, String serviceAcctUserLoginName, String pbFolderName);
  
  /**
   * Takes the token record and an access token, and returns a PciAuthorizationTokens.
   */
  public PciAuthorizationTokens updateServiceUserAcctLoginName(int cloudId,PciAuthorizationTokens pciAuthorizationTokens,String accessToken);
  
}
