package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.DailyUserBackupOverView;

/**
 * Contract for the daily storage overview of a user's device, scoped by cloudId.
 */
public interface DailyUserBackupOverviewDao {

	DailyUserBackupOverView getDailyUserBackupOverview(int cloudId, String userName, String deviceUUID, long storageDate);

	void saveDailyUserBackupOverView(int cloudId, DailyUserBackupOverView userBackupOverView);

}
