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

  /**
   * The four count methods share one filter signature, so a caller can pass the same arguments to
   * each one.
   */
  public long totalCountOfAllFileVersions(int companyId, String connectorLevel, String userName,
      String deviceName, String pathIfAny, String searchText);
  
  public long totalCountOfAllBackupFileVersions(int companyId, String connectorLevel, String userName,
     String deviceName, String pathIfAny, String searchText); 

  public long countOfLatestRecords(int companyId, String connectorLevel, String userName,
      String deviceName, String pathIfAny, String searchText);
  
  public long countOfBackupFileLatestRecords(int companyId, String connectorLevel, String userName,
      String deviceName, String pathIfAny, String searchText);  

  public List<BackupFile> getLatestBackupFilesForGivenPath(int companyId, String connectorLevel,
      String deviceName, String pathIfAny, String fileName, String userSearchPathIfAny,
      int pageSize);

  /**
   * Returns BackupFile, while the next method returns BackUpImage for the same query element.
   */
  public List<BackupFile> getBackupFilesForGivenPathfromBackup(BackupFileQueryElement queryElement);

  public List<BackUpImage> getBackupFilesForGivenPathfromBackupImage(
      BackupFileQueryElement queryElement);

  public List<BackupFile> getLatestBackupFilesForGivenPathFromBackup(BackupFileQueryElement queryElement);
  
  public BackupFile getBackupFilesForId(int companyId, String userId,String deviceName, String pathIfAny, String fileId);

  public BackupBatch getBackupBatch(int companyId, String userId, String backupBatchId);
  
  /**
   * Company id comes fourth here, unlike the other methods where it comes first. Filters are split
   * by value type into longFilters and stringFilters.
   */
  public List<BackupFile> getBackupFilesForBackupImageId(String userId,String deviceName,String pathIfAny,int companyId,Map<String, Long> longFilters,List<ObjectId> imageBackupIds,Map<String, String> stringFilters);

  public List<BackUpImage> getLatestBackupFilesForGivenPathFromBackupImage(BackupFileQueryElement queryElement);
  
  /**
   * More than one image can share a checksum, because that field's index is not unique. This
   * returns a single image.
   */
  public BackUpImage getBackupImageForMd5(int companyId, String shadowChecksum);
  
  public List<User> getAllUsers(int companyId);
  
  public List<PrivacyGateway> getAllGateways(int companyId);
  
  public String getDeviceUUIDForId(int companyId, String user, String devName, String devId);  

  /**
   * Looks up by ObjectId only, with no user, device or path, unlike getBackupFilesForId.
   */
  public BackUpImage getBackupFileForIDOnly(int companyId, ObjectId fileId);
}
