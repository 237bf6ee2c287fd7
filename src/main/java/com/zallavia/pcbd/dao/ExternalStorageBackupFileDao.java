/*
 * Declares persistence operations on per-user backup and sync file records, chunk records and
 * backup images. Every method takes cloudId first, and most file-level methods also take cloudName
 * and userName, while the chunk-detail methods take no cloudName.
 */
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
 * Contract for backup, sync and chunk records, scoped by cloudId.
 */
public interface ExternalStorageBackupFileDao {

	void saveBackupFileInfo(int cloudId, String cloudName, String userName, BackupFile backupFile);

	BackupFile getBackupFile(int cloudId, String cloudName, String userName, String id);

	/**
	 * Sync records use the same BackupFile type as backup records but have their own save and get
	 * methods.
	 */
	void saveSyncFileInfo(int cloudId, String cloudName, String userName, BackupFile backupFile);

	BackupFile getSyncFile(int cloudId, String cloudName, String userName, String id);

	void deleteBackupFile(int cloudId, String cloudName, String userName, String id);

	void deleteTableForUser(int cloudId, String cloudName, String userName);

	List<BackupFile> getBackupFilesForGivenPathAndFileName(int cloudId, String cloudName, String userName,
            String folderPath, String fileName);

	void markBackupFiletoDelete(int cloudId, String cloudName, String userName, String id);

	List<BackupFile> getBackupFiles(int cloudId, String cloudName, String userName, int skipValue);

	long getCountOfTheTable(int cloudId, String cloudName, String userName);

	BackupFile getBackupFileForDedupBackupId(int cloudId, String cloudName, String userName, String dedupBackupId);

	BackupFile getLastBackupFile(int cloudId, String cloudName, String userName);

	int getchunkFileCountForGivenPath(int cloudId, String cloudName, String userName, String cloudStoragePath);

	/**
	 * Identifies the backup by ObjectId, whereas getBackupFile and deleteBackupFile take the id as
	 * a String.
	 */
	void saveChunksForBackup(int cloudId, ObjectId backupId, List<ChunkFile> chunkFiles, boolean isCompressed);

	/**
	 * Spring's REQUIRES_NEW asks for a fresh transaction and suspends any transaction the caller
	 * holds, so a saved chunk detail commits or rolls back apart from the caller's work; readOnly
	 * false is already the default.
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	void saveChunkDetail(int cloudId, ChunkDetail chunkDetail);

	/**
	 * Also REQUIRES_NEW, so the lookup runs in its own transaction, separate from any transaction
	 * the caller holds.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	ChunkDetail getChunkDetailForMd5(int cloudId, String md5, String dedupType, String userName, boolean isUpload);

	BackUpImage getBackupImageForId(int cloudId, String id);

	void deleteUnReferencedChunks(int cloudId);

	void deleteRevision(int cloudId, String cloudName, FileRevision fileRevision);

	BackUpImage getLastBackupImageFile(int cloudId, String userName);

	List<ChunkDetail> getUnReferencedChunks(int cloudId);

	/**
	 * Overload that takes explicit chunk ids instead of acting on cloudId alone.
	 */
	void deleteUnReferencedChunks(int cloudId, List<ObjectId> objectIds);

	List<BackupFile> getAllSyncFiles(int cloudId, String cloudName, String userName);

}
