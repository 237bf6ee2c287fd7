package com.pg.dao;

import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.pg.element.PciAuthorizationTokenElement;

/**
 * Access to Office 365 and SharePoint through tokens held in PciAuthorizationTokenElement.
 */
public interface Office365Dao {
  
  /**
   * Takes a token element and returns one, so callers must use the returned value.
   */
  public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement pciAuthElement);
  
  public boolean createZallaViaFolderIfNotExists(String siteUrl, String drivename, String driveId ,String odbFolderName, String accessToken, String userName, String siteName);
  
  public String getOdbFolderName(int tenantId);
  
  public boolean createLibraryIfNotExists(String siteId, String libraryName, String accessToken, String folderName, String userName);
  
  public boolean checkUserIsAssignedForGroupId(String userName, String odbFolderName, String accessToken,String siteId,String odbGroupId, String odbEndPoint, String siteUrl, String siteName);
  
  /**
   * Returns the updated tokens object. The caller's argument may not reflect the change.
   */
  public PciAuthorizationTokens updateServiceUserAcctLoginName(int tenantId,PciAuthorizationTokens pciAuthElem,String loginName);
  
}
