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
 * Contract for backup image records. Nearly every method takes ecId first, before any user or
 * device key, so callers pass it on every call.
 */
public interface BackUpImageDao {

	void saveImageToBackUpDao(int ecId, String userName, BackUpImage image);

	void saveImageToBackUp(int ecId, BackUpImage image, boolean isDrop);

	List<BackUpImage> getBaseChildrenByDevice(int ecId, String userName, ObjectId deviceId);

	/**
	 * this method is to get the backupimages of a folder on a device
	 * 
	 * @param userName
	 * @param folderPath
	 * @param deviceId
	 */
	List<BackUpImage> getChildrenByFolder(int ecId, String userName, String folderPath, ObjectId deviceId);

	/**
	 * Paged overload. The page size is not fixed by this signature.
	 */
	List<BackUpImage> getLatestFiles(int ecId, String userName, ObjectId deviceId, int page);

	List<BackUpImage> getLatestFiles(int ecId, String userName, ObjectId deviceId, String folderPath, String query, boolean isVersion);

	List<BackUpImage> getLatestFiles(int ecId, String userName);

	List<BackUpImage> getLatestFiles(int ecId, String userName, ObjectId deviceId, boolean isVersion);

	List<BackUpImage> getAllLatestFiles(int ecId, String userName, ObjectId deviceId);

	List<BackUpImage> getAllLatestFiles(int ecId, String userName);

	List<BackUpImage> getBackedUpFolders(int ecId, String userName, ObjectId deviceId);

	/**
	 * this method is to remove the entry of the given backup image from database
	 * 
	 * @param deletedImage
	 */
	void removeEntryFromTable(int ecId, String userName, BackUpImage deletedImage);

	/**
	 * this method is to get list of all backup images for a device
	 * 
	 * @param userName
	 * @param device
	 */
	List<BackUpImage> getAllBackUpDataForDevice(int ecId, String userName, Device device);

	List<BackUpImage> getListOfEntriesExceptGivenListFromTable(int ecId, String userName, List<String> fileIds, Device device);

	/**
	 * Lookup of a single record by folder path and file name. getBackUpImageForFileWithNullPath is
	 * the counterpart without a folderPath argument.
	 */
	BackUpImage getBackUpImageForFile(int ecId, String userName, String folderPath, String fileName, Device device, boolean isVersion);

	BackUpImage getBackUpImageForFileWithNullPath(int ecId, String userName, String fileName, Device device);

	/**
	 * ths method is to get the versions for a specifis file.
	 * 
	 * @param folderPath
	 * @param fileName
	 */
	List<BackUpImage> getVersions(int ecId, String userName, String folderPath, String fileName, Device device, boolean isVersion);

	/**
	 * Counterpart of getVersions without a folderPath argument. It also takes the device as an
	 * ObjectId rather than a Device.
	 */
	List<BackUpImage> getVersionsForNullPath(int ecId, String userName, String filename, ObjectId deviceObjectId);

	/**
	 * this method is to get the total size
	 * 
	 * @param userName
	 */
	Long getTotalSizeUsed(int ecId, String userName);

	/**
	 * remove the version from the datastats.
	 * 
	 * @param backupImage
	 */
	void deleteRevision(int ecId, String userName, BackUpImage backupImage);

	List<Device> getAllBackedUpDevice(int ecId, String userName);

	List<BackUpImage> getAllBackups(int ecId, String userName, List<Long> cr32s);

	/**
	 * this method returns all the folders objects with its version
	 * 
	 * @param userName
	 * @param folderPath
	 * @param deviceObjectId
	 */
	List<BackUpImage> getAllVersionsOfChildren(int ecId, String userName, String folderPath, ObjectId deviceObjectId);

	/**
	 * this method returns the count of back up device
	 * 
	 * @param userName
	 */
	long getCountOfBackupDevices(int ecId, String userName);

	/**
	 * Returns a boxed Integer rather than a primitive.
	 */
	public Integer validateBackupDevice(int ecId, String emailId, ObjectId devicebjectId);

	List<BackUpImage> getAllFilesForDeviceId(int ecId, String emailId, ObjectId devicebjectId);

	List<BackUpImage> getAllFilesForExternalStorageUpload(int ecId, String emailId, ObjectId devicebjectId, List<Long> cr32s);

	List<BackUpImage> getAllFilesForUserName(int ecId, String userName, String emailId);

	/**
	 * History results come back as untyped Object[] rows. Column order is shared between the
	 * implementation and its callers, so a change on one side needs the same change on the other.
	 */
	List<Object[]> getDeviceHistoryElement(int ecId, String deviceUUID, String userName, String deviceName);

	/**
	 * Both maps are keyed by String and are passed in by the caller.
	 */
	List<Object[]> getUserHistoryElement(int ecId, String deviceUUID, String userName,
			Map<String, User> adminBudordinatesMap,
			Map<String, Device> adminBudordinateDeviceMap);

	List<Object[]> getUserHistoryElement(int ecId, String deviceUUID, String userName);

	List<Object[]> getDeviceHistoryElement(int ecId, String deviceUUID, String userName);

	List<Object[]> getTotalSizeUsed(int ecId, String deviceName, String userName, String folderPath, int page);

	List<Object[]> getTotalSizeUsed(int ecId, String deviceName, String userName, String folderPath);

	void deleteBackupFile(int ecId, String userName, ObjectId backupId);

	ObjectId getBackupIDForDedupifiedFile(int ecId, String userName, String folderPath, String fileName);

	BackUpImage getBackupImageForDeviceUUID(int ecId, String emailId, String deviceUUID, String folderPath, String fileName);

	long getStorageUsed(int ecId, String userName, ObjectId deviceId, ObjectId backupId);

	void saveBackupStatistics(int ecId, String eId,  BackUpImageStatistics backUpImageStatistics);

	List<Object[]> getStatisticsForBackup(int ecId, String eId, String deviceName, String date);

	void deleteStatisticsForUser(int ecId, String eId, String userName);
	
	/**
	 * The first argument here is named cloudId, where the other methods use ecId.
	 */
	void updateAzureFileStatusinBackupImageTable(int cloudId, String emailId, ObjectId imageId, String status);

	/**
	 * Takes the device as a hex String, while getTotalSizeUsedByUserForDevice takes an ObjectId.
	 */
	long getStorageUsedForDevice(int ecId, String emailId, String hexDeviceId, String fileName);

	List<KeyValueElement> getBackupImageForDedupifiedFiles(int ecId, String eId, String deviceUUID,
			List<String> emailParmanumbers);

	long getStorageUsedByUser(int ecId, String emailId);

	long getTotalSizeUsedByUserForDevice(int ecId, String userName, ObjectId hexDeviceId);

	List<Object[]> getDeviceHistoryElement(int ecId, String deviceUUID, String userName, int page);

	List<Object[]> getUserHistoryElement(int ecId, String deviceUUID, String userName, int page);

	public List<BackUpImage> getBackupImageForMd5s(int ecId, String deviceUUID, List<String> md5s);

	void deleteBackupImagesForUser(int ecId, String userName, String deviceUUID);
	
	List<BackUpImage> getChildrenByFolderForAgent(int ecId, String emailId, String folderPath,
			ObjectId deviceId, boolean isDeletedDevice);

	/**
	 * Saves a whole list in one call. updateBackupImageCR32 changes only the cr32 of one record,
	 * selected by id.
	 */
	void saveBackupImageInBatch(int ecId, List<BackUpImage> imagesToBeUpdated);

	void updateBackupImageCR32(int ecId, ObjectId backupId, long cr32);

	List<BackUpImage> getBackupFileForCr32(int ecId, String userName, List<Long> cr32s);

	List<BackUpImage> getBackupImageForServerModifiedTime(int ecId, List<Long> time);
	
	public BackUpImage getBackupImageForTesting(int ecId);

	List<BackUpImage> getBackupImageForMd5WithUserName(int ecId, String deviceUUID, List<String> md5s);

	List<ObjectId> getListOfDeletedBackupIds(int ecId, String userName, List<ObjectId> backupids);
	
	List<BackUpImage> getMd5ForUpdatingCr32(int ecId);

	BackUpImage getParentBackupFileForMd5(int ecId, String userName, String folderPath);

	/**
	 * Lookup by id that also takes a user name. getBackupFileForIDOnly takes the id alone.
	 */
	BackUpImage getBackupFileForID(int ecId, ObjectId backupId, String userName);

	List<ChunkFile> getChunkFileNamesForId(int ecId, String userName, String folderPath, String fileName);

	String getBackupIDForMd5(int ecId, String userName, String md5);

	List<BackUpImage> getContainerChildren(int ecId, String userName, Device device);

	BackUpImage getBackupFileForIDOnly(int ecId, ObjectId backupid);
}
