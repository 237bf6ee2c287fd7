/*
 * Declares save, delete and lookup operations on FileInfo, com.pg.domain.BackupFile and ChunkFile
 * records, keyed mostly by file name, device path, system id and user name. Backup and sync
 * records have parallel getters and deleters.
 */
package com.pg.dao;

import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;

import java.util.List;

/**
 * Uses com.pg.domain types throughout.
 */
public interface FileDao {
  /**
   * One of two saveFileInfo overloads; the one near the end takes a boolean and the device path in
   * place of the user name and system id.
   */
  public void saveFileInfo(FileInfo fileInfo, String userName, String devicePath, String systemId);
  
  public  void deleteFile(FileInfo fileInfo,String userName);

  public void deleteSyncFile(FileInfo fileInfo, String user, String systemId);

  public BackupFile getBackupFile(String fileName, String devicePath, String systemId, String userName);

  public BackupFile getSyncFile(String fileName, String devicePath, String systemId, String userName);
  
  public void deleteBackupFile(String fileName, String devicePath, String systemId, String userName);
  
  public FileInfo getFileInfo(String devicePath, String userName, String systemId,String filePath);

  public FileInfo getBackupFileInfo(String fileName, String devicePath, String systemId, String userName);

  /**
   * Replaces the user name used by the sibling lookups with shadowChecksum, and returns a list of
   * ChunkFile rather than one record.
   */
  public List<ChunkFile> getBackupFileIfExists(String fileName, String devicePath,
      String systemId, String shadowChecksum);

  public long getThreadSize(String userName);

  public void saveFileInfoForTrends(BackupFile backupFile, String userName, String devicePath, String systemId);

  public void saveFileInfoForSync(FileInfo fileInfo, String userName, String devicePath);

  /**
   * isNew is the only boolean in these lookups, and it comes after the key strings.
   */
  public FileInfo getFileFromPG(String userName, String objectId, String devicePath, boolean isNew);

  public void saveFileInfo(FileInfo backupOperationDetail, boolean isIncrementalDetail,
      String devicePath);

  public void updateFileInfo(String fileSystemPath, String fileName, FileInfo fileInfo);

}
