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

  public UserBackupPolicyMapping getUserBackupPolicyMapping(int companyId, String userName);

  public User getUserInfo(int companyId, String userName, String devName);

  public BackupFile getLastBackupFile(int companyId, String userName, String deviceName);

  public PciAuthorizationTokens getPciAuthorizationTokensForUserName(int companyId,
      String tenantName);

  public void registerJob(DeviceBackupJob deviceBackupJob, int companyId);

  public DeviceBackupJob getDeviceBackupJob(int companyId, String userName, ObjectId jobId);

  /**
   * Looks up a key by user alone. getKeyForDecrypt also needs the keyIndex, so data encrypted
   * under an older key can still be read.
   */
  public EncryptionKey getEncryptionKey(int companyId, String user);

  public EncryptionKey getKeyForDecrypt(int companyId, long keyIndex, String user);

  /**
   * The isMSTeam flag selects which of the company's token records is returned.
   */
  public PciAuthorizationTokens getPciAuthorizationTokens(int companyId, boolean isMSTeam);

  public long getDedupStartTime(int companyId);

  public CloudCredentials getCloudCredentialForIdentity(int companyId,String accessKey);
}
