package com.zallavia.pcbd.domain;

/**
 * Superclass of the backup overviews; DeviceBackupOverView declares all the fields it stores.
 */
public class BackupOverviewDetail {

}
