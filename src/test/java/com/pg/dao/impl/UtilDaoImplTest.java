/*
 * Checks UtilDaoImpl's lookups in cloud 1. Each test seeds through template(), the gateway DAO or
 * the util DAO itself, then asserts both a hit and a null for a miss. The cases pin down
 * case-insensitive whole user names and that deleted users' tokens are not found by name. They
 * also show that jobs are scoped to their device and how encryption keys are chosen by time, with
 * an end of 0 meaning the key has no end.
 */
package com.pg.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pg.DaoTestSupport;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.CloudSettings;
import com.zallavia.pcbd.domain.DeviceBackupJob;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserBackupPolicyMapping;

import org.bson.types.ObjectId;
import org.junit.Test;

public class UtilDaoImplTest extends DaoTestSupport {

  private User saveUser(String userName, boolean deleted) {
    // newDevice is used only for its active, backup-enabled user; the device itself is not saved.
    User user = newDevice("uuid", "pc", userName, 0).getUser();
    user.setDeleted(deleted);
    template().save(user);
    return user;
  }

  private PciAuthorizationTokens saveTokens(User user, boolean serviceAccount) {
    PciAuthorizationTokens tokens = new PciAuthorizationTokens();
    tokens.setUserId(new ObjectId(user.getUserId()));
    // The refresh token names the user, so an assertion can tell which tokens came back.
    tokens.setRefreshToken("refresh-" + user.getUserName());
    tokens.setServiceAccount(serviceAccount);
    template().save(tokens);
    return tokens;
  }

  @Test
  public void userAndPolicyMappingAreFound() {
    User bob = saveUser("bob", false);
    saveUser("alice", false);
    UserBackupPolicyMapping mapping = new UserBackupPolicyMapping();
    mapping.setUser(bob);
    template().save(mapping);

    assertEquals("bob", utilDao.getUserInfo(CLOUD, CLOUD_NAME, bob.getUserId()).getUserName());
    // Found with the name upper-cased, so the match ignores case. A user with no mapping and an
    // unknown name both give null.
    assertEquals(mapping.getId(), utilDao.getUserBackupPolicyMapping(CLOUD, "BOB").getId());
    assertNull(utilDao.getUserBackupPolicyMapping(CLOUD, "alice"));
    assertNull(utilDao.getUserBackupPolicyMapping(CLOUD, "nobody"));
  }

  @Test
  public void lastBackupFileIsTheNewestGatewayRecord() {
    saveGatewayRecord("bob", new ObjectId(), "C:\\docs", "a.txt", "uuid-1", "a.1");
    saveGatewayRecord("bob", new ObjectId(), "C:\\docs", "b.txt", "uuid-1", "b.1");

    // Of the user's two records, the later saved one, b.txt, is the last; a user with none gives
    // null.
    assertEquals("b.txt", utilDao.getLastBackupFile(CLOUD, CLOUD_NAME, "bob").getFileName());
    assertNull(utilDao.getLastBackupFile(CLOUD, CLOUD_NAME, "alice"));
  }

  @Test
  public void tokensAreFoundForWholeUserNamesOfUsersNotDeleted() {
    // bob.s and bobxs check that the dot is matched literally and the name as a whole: BOB.S finds
    // bob.s, and plain bob finds nothing.
    User bob = saveUser("bob.s", false);
    saveTokens(bob, false);
    saveTokens(saveUser("gone", true), true);
    saveTokens(saveUser("bobxs", false), false);

    assertEquals(bob.getUserId(), utilDao.getPciAuthorizationTokensForUserName(CLOUD, "BOB.S").getUserId().toString());
    assertNull(utilDao.getPciAuthorizationTokensForUserName(CLOUD, "bob"));
    assertNull(utilDao.getPciAuthorizationTokensForUserName(CLOUD, "gone"));
    // The service-account lookup still finds the deleted user's tokens, so it does not filter on
    // deletion.
    assertEquals("refresh-gone", utilDao.getPciAuthorizationTokens(CLOUD, true).getRefreshToken());
  }

  @Test
  public void jobIsFoundOnlyForItsOwnDevice() {
    DeviceBackupJob job = new DeviceBackupJob();
    job.setDeviceUUID("uuid-1");
    // registerJob saves the job and sets its id.
    utilDao.registerJob(job, CLOUD);

    assertEquals(job.getId(), utilDao.getDeviceBackupJob(CLOUD, "uuid-1", job.getId()).getId());
    // The same id with another device UUID gives null.
    assertNull(utilDao.getDeviceBackupJob(CLOUD, "uuid-2", job.getId()));
  }

  private EncryptionKey saveKey(long start, long end) {
    EncryptionKey key = new EncryptionKey();
    // An end of 0 marks the open key.
    key.setProductType("backup");
    key.setStartTimestamp(start);
    key.setEndTimestamp(end);
    template().save(key);
    return key;
  }

  @Test
  public void keysCoverTheirBoundsAndTheOpenKeyEverythingAfter() {
    EncryptionKey old = saveKey(100, 200);
    EncryptionKey open = saveKey(300, 0);

    // The current key for encryption is the open one.
    assertEquals(open.getId(), utilDao.getEncryptionKey(CLOUD, "backup").getId());
    // The closed key covers 100 to 200 with both ends included. 250 falls in the gap before 300
    // and finds nothing, 5000 falls to the open key, and another product type finds none.
    assertEquals(old.getId(), utilDao.getKeyForDecrypt(CLOUD, 100, "backup").getId());
    assertEquals(old.getId(), utilDao.getKeyForDecrypt(CLOUD, 200, "backup").getId());
    assertNull(utilDao.getKeyForDecrypt(CLOUD, 250, "backup"));
    assertEquals(open.getId(), utilDao.getKeyForDecrypt(CLOUD, 5000, "backup").getId());
    assertNull(utilDao.getKeyForDecrypt(CLOUD, 5000, "sync"));
  }

  @Test
  public void dedupStartAndCredentialsAreRead() {
    // With no CloudSettings stored, the dedup start is 0.
    assertEquals(0, utilDao.getDedupStartTime(CLOUD));
    CloudSettings settings = new CloudSettings();
    settings.setDedupStartTime(1234);
    template().save(settings);
    CloudCredentials credentials = new CloudCredentials();
    credentials.setIdentity("account-1");
    template().save(credentials);

    assertEquals(1234, utilDao.getDedupStartTime(CLOUD));
    // Credentials are found by their identity; another identity gives null.
    assertEquals(credentials.getId(), utilDao.getCloudCredentialForIdentity(CLOUD, "account-1").getId());
    assertNull(utilDao.getCloudCredentialForIdentity(CLOUD, "account-2"));
  }

}
