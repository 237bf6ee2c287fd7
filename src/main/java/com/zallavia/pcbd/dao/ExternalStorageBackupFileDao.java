package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.FileRevision;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Contract for backup, sync and chunk records, scoped by ecId.
 */
public interface ExternalStorageBackupFileDao {

	void saveBackupFileInfo(int ecId, String uuid, String deviceId, BackupFile file);

	BackupFile getBackupFile(int ecId, String uuid, String deviceId, String fileid);

	void saveSyncFileInfo(int ecId, String uuid, String deviceId, BackupFile file);

	BackupFile getSyncFile(int ecId, String uuid, String deviceId, String fileid);

	void deleteBackupFile(int ecId, String userName, String deviceId, String id);

	void deleteTableForUser(int ecId, String userName, String deviceId);

	List<BackupFile> getBackupFilesForGivenPathAndFileName(int ecId, String userName, String deviceUuid,
            String folderPath, String fileName);

	void markBackupFiletoDelete(int ecId, String uuid, String deviceId, String id);

	List<BackupFile> getBackupFiles(int ecId, String uuid, String deviceId, int limit);

	long getCountOfTheTable(int ecId, String uiid, String deviceId);

	BackupFile getBackupFileForDedupBackupId(int ecId, String userName, String deviceId, String id);

	BackupFile getLastBackupFile(int ecId, String uuId, String deviceId);

	int getchunkFileCountForGivenPath(int ecId, String userName, String deviceId, String folderPath);

	void saveChunksForBackup(int ecId, ObjectId backupimageId, List<ChunkFile> chunksfileList, boolean overwrite);

	/**
	 * Through a Spring transactional proxy, REQUIRES_NEW suspends any caller transaction. The save
	 * commits on its own, so it stays even if the caller later rolls back.
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	void saveChunkDetail(int ecId, ChunkDetail chunkDetail);

	/**
	 * Also REQUIRES_NEW, and not read-only by default. The lookup runs in its own transaction and
	 * does not share the caller's.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	ChunkDetail getChunkDetailForMd5(int ecId, String md5Hash, String deviceUUID, String filePath, boolean isVersion);

	BackUpImage getBackupImageForId(int ecId, String backupImageId);

	void deleteUnReferencedChunks(int ecId);

	void deleteRevision(int ecId, String userName, FileRevision revision);

	BackUpImage getLastBackupImageFile(int ecId, String deviceUUID);

	List<ChunkDetail> getUnReferencedChunks(int ecId);

	/**
	 * Overload that takes explicit chunk ids instead of acting on ecId alone.
	 */
	void deleteUnReferencedChunks(int ecId, List<ObjectId> chunkids);

	List<BackupFile> getAllSyncFiles(int ecId, String deviceId, String fileId);

}
