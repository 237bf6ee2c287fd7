package com.pg.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pg.DaoTestSupport;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.stub.Office365StandIn;
import com.zallavia.pcbd.domain.CloudStorageType;
import com.zallavia.pcbd.domain.OdbFolderName;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.Proxy;
import com.zallavia.pcbd.domain.User;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import org.bson.types.ObjectId;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs Office365DaoImpl against the Office 365 stand-in, reached through cloud 1's proxy record
 * and the JVM's https proxy settings as users run it.
 */
public class Office365DaoImplTest extends DaoTestSupport {

  private static final String BASE_URL = "https://tenant-my.sharepoint.example/";
  private static final String EMAIL = "bob@example.com";
  /**
   * The service account's login name, signed in by saveServiceTokens; group membership and the
   * stored login name are checked against it.
   */
  private static final String SERVICE_LOGIN = "i:0#.f|membership|svc@example.com";

  private Office365StandIn standIn;
  private Office365DaoImpl officeDao;
  private String token;

  @Before
  public void startStandIn() throws Exception {
    standIn = new Office365StandIn(System.getProperty("javax.net.ssl.trustStore"),
        System.getProperty("javax.net.ssl.trustStorePassword"));
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", String.valueOf(standIn.getProxyPort()));
    // The proxy Authenticator test expects these stored credentials, not the system properties, to
    // be offered to the proxy.
    Proxy proxy = new Proxy();
    proxy.setHost("127.0.0.1");
    proxy.setPort(String.valueOf(standIn.getProxyPort()));
    proxy.setUserName("proxy-user");
    proxy.setPassword("proxy-secret");
    template().save(proxy);
    officeDao = new Office365DaoImpl();
    officeDao.setBlukryptMongoFactoryUtils(factory);
    officeDao.setUtilDao(utilDao);
    // Also registers the user's refresh token, which the token test refreshes with.
    token = standIn.signIn("i:0#.f|membership|bob@example.com", "Bob", "bob-refresh");
  }

  @After
  public void stopStandIn() throws Exception {
    standIn.close();
    // Cleared so that no later test routes through the closed port.
    System.clearProperty("https.proxyHost");
    System.clearProperty("https.proxyPort");
  }

  /** The service account's user and tokens in cloud 1. */
  private PciAuthorizationTokens saveServiceTokens() {
    // Signs the service login in with its own refresh token, then saves the user first so its id
    // can go into the tokens.
    standIn.signIn(SERVICE_LOGIN, "Service Account", "svc-refresh");
    User user = new User();
    user.setUserName("svc-admin");
    user.setActive(true);
    template().save(user);
    CloudStorageType oneDrive = new CloudStorageType();
    oneDrive.setName("ONEDRIVE");
    PciAuthorizationTokens tokens = new PciAuthorizationTokens();
    tokens.setUserId(new ObjectId(user.getUserId()));
    tokens.setRefreshToken("svc-refresh");
    tokens.setClientId("client");
    tokens.setClientSecret("secret");
    // Saved as ONEDRIVE service-account tokens of that user, holding the refresh token just
    // registered.
    tokens.setCloudStorageType(oneDrive);
    tokens.setServiceAccount(true);
    template().save(tokens);
    return tokens;
  }

  private Office365StandIn.Site site() {
    // The site the assertions inspect; its key is EMAIL with '@' and '.' written as '_'.
    return standIn.site("bob_example_com");
  }

  @Test
  public void accessTokenIsRefreshedAndAnExpiredRefreshTokenGivesNull() {
    PciAuthorizationTokenElement element = new PciAuthorizationTokenElement();
    element.setRefreshToken("bob-refresh");
    element.setClientId("client");
    element.setClientSecret("secret");

    // Refreshing yields an access- token and a new refresh token. Once that new one expires, the
    // call returns null rather than throwing.
    PciAuthorizationTokenElement refreshed = officeDao.getAccessToken(element);

    assertTrue(refreshed.getAccessToken().startsWith("access-"));
    assertNotEquals("bob-refresh", refreshed.getRefreshToken());
    standIn.expire(refreshed.getRefreshToken());
    assertNull(officeDao.getAccessToken(refreshed));
  }

  @Test
  public void missingFolderIsCreatedAndAnExistingOneLeftAlone() {
    // The create-folder URL for the site with ('PB/laptop') appended; the folder is absent at
    // first.
    String folderUrl = PCHelperConstant.getCreateFolderUrl(BASE_URL, EMAIL) + "('PB/laptop')";
    assertFalse(officeDao.isFolderExists(folderUrl, token));

    assertTrue(officeDao.createZallaViaFolderIfNotExists(BASE_URL, token, folderUrl, EMAIL, "bob", "laptop", ""));
    assertTrue(officeDao.isFolderExists(folderUrl, token));
    // a second creation would be refused, so true means the folder was left alone
    assertTrue(officeDao.createZallaViaFolderIfNotExists(BASE_URL, token, folderUrl, EMAIL, "bob", "laptop", ""));
    // Only one folder exists after both calls.
    assertEquals(Collections.singleton("PB/laptop"), site().folders);
    assertFalse(officeDao.createZallaViaFolderIfNotExists(BASE_URL, "never-issued", folderUrl, EMAIL, "bob",
        "phone", "PB"));
  }

  @Test
  public void missingLibraryIsCreatedWithItsFolderAndAnExistingOneGetsTheFolderOnly() {
    // Creating a folder inside a library that does not exist yet returns false.
    assertFalse(officeDao.createFolderInsideLibrary(BASE_URL, token, "Backups", "laptop", EMAIL));

    // The first call creates the library and its laptop folder; the second finds the library and
    // adds only the phone folder.
    assertTrue(officeDao.createLibraryIfNotExists(BASE_URL, token, EMAIL, "Backups", "laptop"));
    assertTrue(officeDao.createLibraryIfNotExists(BASE_URL, token, EMAIL, "Backups", "phone"));

    assertEquals(Collections.singleton("Backups"), site().lists);
    // Compared through toArray, so the folders must keep their creation order.
    assertEquals(Arrays.asList("Backups/laptop", "Backups/phone"), Arrays.asList(site().folders.toArray()));
  }

  @Test
  public void serviceUserIsAddedToANewGroupWithFullControlOnce() {
    saveServiceTokens();
    officeDao.createLibraryIfNotExists(BASE_URL, token, EMAIL, "Backups", "laptop");

    assertTrue(officeDao.checkUserIsAssignedForGroupId(BASE_URL, token, "Backup Group", EMAIL, "svc-admin",
        "Service Account", SERVICE_LOGIN, "Backups"));
    // The second call changes the case of the user and display names yet adds no second member, so
    // the group holds one login.
    assertTrue(officeDao.checkUserIsAssignedForGroupId(BASE_URL, token, "Backup Group", EMAIL, "SVC-ADMIN",
        "service account", SERVICE_LOGIN, "Backups"));

    assertEquals(Arrays.asList("Backup Group"), site().groups);
    assertEquals(Arrays.asList(SERVICE_LOGIN), site().groupUsers.get(1));
    // The library gets unique permissions and a single assignment of group 1 with full control.
    assertTrue(site().uniquePermissions.contains("Backups"));
    assertEquals(Arrays.asList("Backups:1:" + Office365StandIn.FULL_CONTROL), site().roleAssignments);
  }

  @Test
  public void serviceUserIsListedWithTheGivenTokenWhenItsRefreshTokenHasExpired() {
    saveServiceTokens();
    // With the service refresh token expired, the service login is still added using the given
    // token, and a repeat call adds no second member.
    standIn.expire("svc-refresh");
    officeDao.createLibraryIfNotExists(BASE_URL, token, EMAIL, "Backups", "laptop");

    assertTrue(officeDao.checkUserIsAssignedForGroupId(BASE_URL, token, "Backup Group", EMAIL, "svc-admin",
        "Service Account", SERVICE_LOGIN, "Backups"));
    assertTrue(officeDao.checkUserIsAssignedForGroupId(BASE_URL, token, "Backup Group", EMAIL, "svc-admin",
        "Service Account", SERVICE_LOGIN, "Backups"));

    assertEquals(Arrays.asList(SERVICE_LOGIN), site().groupUsers.get(1));
  }

  @Test
  public void groupRightsFailWithoutAFullControlRole() {
    saveServiceTokens();
    officeDao.createLibraryIfNotExists(BASE_URL, token, EMAIL, "Backups", "laptop");
    // Without a full-control role definition the call returns false and assigns nothing.
    standIn.roleDefinitions.remove(Office365StandIn.FULL_CONTROL);

    assertFalse(officeDao.checkUserIsAssignedForGroupId(BASE_URL, token, "Backup Group", EMAIL, "svc-admin",
        "Service Account", SERVICE_LOGIN, "Backups"));
    assertTrue(site().roleAssignments.isEmpty());
  }

  @Test
  public void proxyCredentialsAreGivenToTheProxyOnly() throws Exception {
    // The DAO call comes first; the non-null proxy answer below shows that an Authenticator is set
    // by then.
    officeDao.isFolderExists(PCHelperConstant.getCreateFolderUrl(BASE_URL, EMAIL) + "('PB')", token);
    URL url = new URL(BASE_URL);

    PasswordAuthentication forProxy = Authenticator.requestPasswordAuthentication("127.0.0.1", null,
        standIn.getProxyPort(), "http", "proxy", "basic", url, Authenticator.RequestorType.PROXY);
    assertEquals("proxy-user", forProxy.getUserName());
    // A server request for the site host gets null, so the proxy credentials are never offered to
    // the site.
    assertNull(Authenticator.requestPasswordAuthentication("tenant-my.sharepoint.example", null, 443, "https",
        "site", "basic", url, Authenticator.RequestorType.SERVER));
  }

  @Test
  public void groupRightsFailOnAMissingLibrary() {
    saveServiceTokens();

    // No library was created, so the rights call fails and assigns nothing.
    assertFalse(officeDao.checkUserIsAssignedForGroupId(BASE_URL, token, "Backup Group", EMAIL, "svc-admin",
        "Service Account", SERVICE_LOGIN, "Backups"));
    assertTrue(site().roleAssignments.isEmpty());
  }

  @Test
  public void loginNameOfTheCurrentUserIsStoredOnTheTokens() {
    PciAuthorizationTokens tokens = saveServiceTokens();

    // Returns the tokens with the service login set, and the stored record, found by the user id,
    // holds it too.
    PciAuthorizationTokens updated = officeDao.updateServiceUserAcctLoginName(CLOUD, tokens, token);

    assertEquals(SERVICE_LOGIN, updated.getServiceUserAcctLoginName());
    assertEquals(SERVICE_LOGIN, template().findById(tokens.getUserId(), PciAuthorizationTokens.class)
        .getServiceUserAcctLoginName());
  }

  @Test
  public void odbFolderNameIsTheFirstStored() {
    // Null while no OdbFolderName is stored; once one is saved, its name comes back.
    assertNull(officeDao.getOdbFolderName(CLOUD));
    OdbFolderName folderName = new OdbFolderName();
    folderName.setFolderName("PB");
    template().save(folderName);

    assertEquals("PB", officeDao.getOdbFolderName(CLOUD));
  }

}
