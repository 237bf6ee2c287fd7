package com.zallavia.pcbd.domain;

/**
 * A record of a per-user gateway table (PRIVACY_GATEWAY_OD_<cloud>_<user>) or of a cloud's sync
 * table (PRIVACY_GATEWAY_SYNC_<cloud>). Its id is the id of the BACKUP image it belongs to.
 */
public class BackupFile extends com.pg.domain.BackupFile {

  private String dedupBackupId;

  private String userName;

  private boolean deleted;

  public String getDedupBackupId() {
    return dedupBackupId;
  }

  public void setDedupBackupId(String dedupBackupId) {
    this.dedupBackupId = dedupBackupId;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

}
