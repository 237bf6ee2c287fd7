package com.pg.dao;

import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.DeviceBackupJob;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserBackupPolicyMapping;

import org.bson.types.ObjectId;

/**
 * Returns com.zallavia.pcbd.domain.BackupFile, not the com.pg.domain.BackupFile used by the other
 * DAOs.
 */
public interface UtilDao {

  public UserBackupPolicyMapping getUserBackupPolicyMapping(int cloudId, String userName);

  public User getUserInfo(int cloudId, String cloudName, String userId);

  public BackupFile getLastBackupFile(int cloudId, String cloudName, String userName);

  public PciAuthorizationTokens getPciAuthorizationTokensForUserName(int cloudId,
      String userName);

  public void registerJob(DeviceBackupJob deviceBackupJob, int cloudId);

  public DeviceBackupJob getDeviceBackupJob(int cloudId, String deviceUUID, ObjectId jobId);

  /**
   * Looks up a key by product type alone. getKeyForDecrypt also needs the timeStamp, so data
   * encrypted under an older key can still be read.
   */
  public EncryptionKey getEncryptionKey(int cloudId, String productType);

  public EncryptionKey getKeyForDecrypt(int cloudId, long timeStamp, String productType);

  /**
   * The isServiceAcct flag selects which of the cloud's token records is returned.
   */
  public PciAuthorizationTokens getPciAuthorizationTokens(int cloudId, boolean isServiceAcct);

  public long getDedupStartTime(int cloudId);

  public CloudCredentials getCloudCredentialForIdentity(int cloudId,String storageIdentity);
}
