/*
 * Declares read-only lookups over backup records, keyed by cloud id together with cloud name, user
 * name, device UUID, device path and file name. It returns counts as long, lists or single items
 * of com.pg.domain.BackupFile or BackUpImage, and also a BackupBatch, the users, gateways and
 * device UUID for a cloud. Several lookups come in pairs that take the same inputs and differ only
 * in which record type they return.
 */
package com.pg.dao;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.User;
import com.zallavia.query.util.BackupFileQueryElement;
import com.pg.domain.BackupFile;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

/**
 * Works with com.pg.domain.BackupFile, which is a different class from
 * com.zallavia.pcbd.domain.BackupFile used by UtilDao.
 */
public interface BackupFileDao {

  public long totalCountOfAllFileVersions(int cloudId, String cloudName, String userName,
      String deviceUUID, String devicePath, String fileName);
  
  public long totalCountOfAllBackupFileVersions(int cloudId, String cloudName, String userName,
     String deviceUUID, String devicePath, String fileName); 

  public long countOfLatestRecords(int cloudId, String cloudName, String userName,
      String deviceUUID, String devicePath, String fileName);
  
  public long countOfBackupFileLatestRecords(int cloudId, String cloudName, String userName,
      String deviceUUID, String devicePath, String fileName);  

  /**
   * Takes the same six key arguments as the count methods above, plus skipValue as an int offset.
   */
  public List<BackupFile> getLatestBackupFilesForGivenPath(int cloudId, String cloudName,
      String userName, String deviceUUID, String devicePath, String fileName,
      int skipValue);

  /**
   * Same BackupFileQueryElement input as the next method; only the element type of the returned
   * list differs.
   */
  public List<BackupFile> getBackupFilesForGivenPathfromBackup(BackupFileQueryElement queryElement);

  public List<BackUpImage> getBackupFilesForGivenPathfromBackupImage(
      BackupFileQueryElement queryElement);

  public List<BackupFile> getLatestBackupFilesForGivenPathFromBackup(BackupFileQueryElement queryElement);
  
  /**
   * Takes the backup id as a String and needs the user and device keys, where
   * getBackupFileForIDOnly needs only the cloud id and an ObjectId.
   */
  public BackupFile getBackupFilesForId(int cloudId, String cloudName,String userName, String deviceUUID, String backupId);

  public BackupBatch getBackupBatch(int cloudId, String cloudName, String backupBatchId);
  
  /**
   * The cloud id comes fourth here, unlike the other methods where it comes first. fileVersionMap
   * numbers repeated files and md5Map gives the checksum of each backup id.
   */
  public List<BackupFile> getBackupFilesForBackupImageId(String cloudName,String userName,String deviceUUID,int cloudId,Map<String, Long> fileVersionMap,List<ObjectId> backupIds,Map<String, String> md5Map);

  public List<BackUpImage> getLatestBackupFilesForGivenPathFromBackupImage(BackupFileQueryElement queryElement);
  
  public BackUpImage getBackupImageForMd5(int cloudId, String md5Checksum);
  
  public List<User> getAllUsers(int cloudId);
  
  public List<PrivacyGateway> getAllGateways(int cloudId);
  
  /**
   * Goes the other way from most lookups here: the device UUID is the result and the backup id is
   * the input.
   */
  public String getDeviceUUIDForId(int cloudId, String cloudName, String userName, String backupID);  

  public BackUpImage getBackupFileForIDOnly(int cloudId, ObjectId backupId);
}
