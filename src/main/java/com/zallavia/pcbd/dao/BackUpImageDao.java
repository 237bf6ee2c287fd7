package com.zallavia.pcbd.dao;

import com.zallavia.paracloud.element.KeyValueElement;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackUpImageStatistics;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

/**
 * Contract for backup image records. Nearly every method takes cloudId first, before any user or
 * device key, so callers pass it on every call.
 */
public interface BackUpImageDao {

	void saveImageToBackUpDao(int cloudId, String cloudName, BackUpImage backUpImage);

	void saveImageToBackUp(int cloudId, BackUpImage backUpImage, boolean isWriteConcernReplicaSafe);

	List<BackUpImage> getBaseChildrenByDevice(int cloudId, String cloudName, ObjectId deviceId);

	/**
	 * this method is to get the backupimages of a folder on a device
	 * 
	 * @param cloudName
	 * @param folderPath
	 * @param deviceId
	 */
	List<BackUpImage> getChildrenByFolder(int cloudId, String cloudName, String folderPath, ObjectId deviceId);

	/**
	 * With isExternalStorage 1, only present records that have a storagePlace are kept; otherwise
	 * all present ones.
	 */
	List<BackUpImage> getLatestFiles(int cloudId, String cloudName, ObjectId deviceId, int isExternalStorage);

	List<BackUpImage> getLatestFiles(int cloudId, String cloudName, ObjectId deviceId, String devicePath, String fileName, boolean isExternalStorage);

	List<BackUpImage> getLatestFiles(int cloudId, String cloudName);

	List<BackUpImage> getLatestFiles(int cloudId, String cloudName, ObjectId deviceId, boolean present);

	List<BackUpImage> getAllLatestFiles(int cloudId, String cloudName, ObjectId deviceId);

	List<BackUpImage> getAllLatestFiles(int cloudId, String cloudName);

	List<BackUpImage> getBackedUpFolders(int cloudId, String cloudName, ObjectId deviceId);

	/**
	 * this method is to remove the entry of the given backup image from database
	 * 
	 * @param backUpImage
	 */
	void removeEntryFromTable(int cloudId, String cloudName, BackUpImage backUpImage);

	/**
	 * this method is to get list of all backup images for a device
	 * 
	 * @param cloudName
	 * @param requestedDevice
	 */
	List<BackUpImage> getAllBackUpDataForDevice(int cloudId, String cloudName, Device requestedDevice);

	List<BackUpImage> getListOfEntriesExceptGivenListFromTable(int cloudId, String cloudName, List<String> backUpImagePathList, Device device);

	/**
	 * Lookup of a single record by device path and file name. getBackUpImageForFileWithNullPath is
	 * the counterpart without a devicePath argument.
	 */
	BackUpImage getBackUpImageForFile(int cloudId, String cloudName, String fileName, String devicePath, Device requestedDevice, boolean readPreference);

	BackUpImage getBackUpImageForFileWithNullPath(int cloudId, String cloudName, String fileName, Device device);

	/**
	 * ths method is to get the versions for a specifis file.
	 * 
	 * @param fileName
	 * @param devicePath
	 */
	List<BackUpImage> getVersions(int cloudId, String cloudName, String fileName, String devicePath, Device device, boolean readPreference);

	/**
	 * Counterpart of getVersions without a devicePath argument. It also takes the device as an
	 * ObjectId rather than a Device.
	 */
	List<BackUpImage> getVersionsForNullPath(int cloudId, String cloudName, String fileName, ObjectId deviceId);

	/**
	 * this method is to get the total size
	 * 
	 * @param cloudName
	 */
	Long getTotalSizeUsed(int cloudId, String cloudName);

	/**
	 * remove the version from the datastats.
	 * 
	 * @param backUpImage
	 */
	void deleteRevision(int cloudId, String cloudName, BackUpImage backUpImage);

	List<Device> getAllBackedUpDevice(int cloudId, String cloudName);

	List<BackUpImage> getAllBackups(int cloudId, String cloudName, List<Long> backupIds);

	/**
	 * this method returns all the folders objects with its version
	 * 
	 * @param cloudName
	 * @param devicePath
	 * @param deviceId
	 */
	List<BackUpImage> getAllVersionsOfChildren(int cloudId, String cloudName, String devicePath, ObjectId deviceId);

	/**
	 * this method returns the count of back up device
	 * 
	 * @param cloudName
	 */
	long getCountOfBackupDevices(int cloudId, String cloudName);

	/**
	 * Returns a boxed Integer rather than a primitive.
	 */
	public Integer validateBackupDevice(int cloudId, String cloudName, ObjectId devId);

	List<BackUpImage> getAllFilesForDeviceId(int cloudId, String cloudName, ObjectId deviceId);

	List<BackUpImage> getAllFilesForExternalStorageUpload(int cloudId, String cloudName, ObjectId deviceId, List<Long> alreadyBackedUpIds);

	List<BackUpImage> getAllFilesForUserName(int cloudId, String cloudName, String userName);

	/**
	 * History results come back as untyped Object[] rows. Column order is shared between the
	 * implementation and its callers, so a change on one side needs the same change on the other.
	 */
	List<Object[]> getDeviceHistoryElement(int cloudId, String cloudName, String userName, String deviceName);

	/**
	 * Both maps are keyed by String and are passed in by the caller.
	 */
	List<Object[]> getUserHistoryElement(int cloudId, String cloudName, String userName,
			Map<String, User> userMap,
			Map<String, Device> deviceIdMap);

	List<Object[]> getUserHistoryElement(int cloudId, String cloudName, String userName);

	List<Object[]> getDeviceHistoryElement(int cloudId, String cloudName, String deviceName);

	List<Object[]> getTotalSizeUsed(int cloudId, String cloudName, String userName, String deviceName, int skipValue);

	List<Object[]> getTotalSizeUsed(int cloudId, String cloudName, String userName, String deviceName);

	void deleteBackupFile(int cloudId, String cloudName, ObjectId backupId);

	ObjectId getBackupIDForDedupifiedFile(int cloudId, String cloudName, String userName, String md5checksum);

	BackUpImage getBackupImageForDeviceUUID(int cloudId, String cloudName, String fileName, String devicePath, String deviceUUID);

	long getStorageUsed(int cloudId, String cloudName, ObjectId userId, ObjectId deviceId);

	void saveBackupStatistics(int cloudId, String cloudName,  BackUpImageStatistics imageStatistics);

	List<Object[]> getStatisticsForBackup(int cloudId, String cloudName, String userName, String deviceName);

	void deleteStatisticsForUser(int cloudId, String cloudName, String userName);
	
	void updateAzureFileStatusinBackupImageTable(int cloudId, String cloudName, ObjectId backupId, String storagePlace);

	/**
	 * Takes the device by name, while getTotalSizeUsedByUserForDevice takes its ObjectId.
	 */
	long getStorageUsedForDevice(int cloudId, String cloudName, String deviceName, String userName);

	List<KeyValueElement> getBackupImageForDedupifiedFiles(int cloudId, String cloudName, String userName,
			List<String> md5checksums);

	long getStorageUsedByUser(int cloudId, String userName);

	long getTotalSizeUsedByUserForDevice(int cloudId, String userName, ObjectId deviceId);

	List<Object[]> getDeviceHistoryElement(int cloudId, String cloudName, String deviceName, int skipValue);

	List<Object[]> getUserHistoryElement(int cloudId, String cloudName, String userName, int skipValue);

	public List<BackUpImage> getBackupImageForMd5s(int cloudId, String userName, List<String> md5checksums);

	void deleteBackupImagesForUser(int cloudId, String cloudName, String userName);
	
	List<BackUpImage> getChildrenByFolderForAgent(int cloudId, String cloudName, String folderPath,
			ObjectId deviceId, boolean isExternalStorage);

	/**
	 * Saves a whole list in one call. updateBackupImageCR32 changes only the cr32 of one record,
	 * selected by id.
	 */
	void saveBackupImageInBatch(int cloudId, List<BackUpImage> backUpImages);

	void updateBackupImageCR32(int cloudId, ObjectId backupId, long cr32Val);

	List<BackUpImage> getBackupFileForCr32(int cloudId, String userName, List<Long> crc32Vals);

	List<BackUpImage> getBackupImageForServerModifiedTime(int cloudId, List<Long> serverModifiedTimes);
	
	public BackUpImage getBackupImageForTesting(int cloudId);

	List<BackUpImage> getBackupImageForMd5WithUserName(int cloudId, String userName, List<String> md5checksums);

	List<ObjectId> getListOfDeletedBackupIds(int cloudId, String userName, List<ObjectId> backupIds);
	
	List<BackUpImage> getMd5ForUpdatingCr32(int cloudId);

	BackUpImage getParentBackupFileForMd5(int cloudId, String userName, String md5checksum);

	/**
	 * Lookup by id that also takes a user name. getBackupFileForIDOnly takes the id alone.
	 */
	BackUpImage getBackupFileForID(int cloudId, ObjectId backupId, String userName);

	List<ChunkFile> getChunkFileNamesForId(int cloudId, String cloudName, String userName, String backupId);

	String getBackupIDForMd5(int cloudId, String userName, String md5checksum);

	List<BackUpImage> getContainerChildren(int cloudId, String containerName, Device device);

	BackUpImage getBackupFileForIDOnly(int cloudId, ObjectId backupId);
}
