/*
 * Tests DailyUserBackupOverviewDaoImpl, built fresh for each test over the shared factory, on day
 * records for one user and device UUID. A second save for the same day merges its per-key figures
 * into the existing record. The cloud figure is the device's cloud storage less the sum of those
 * figures. Each save also purges records older than 30 days, and all dates are offsets from today.
 */
package com.zallavia.pcbd.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pg.DaoTestSupport;
import com.zallavia.pcbd.domain.DailyUserBackupOverView;

import java.util.Collections;

import org.junit.Test;
import org.springframework.data.mongodb.core.query.Query;

public class DailyUserBackupOverviewDaoImplTest extends DaoTestSupport {

  /**
   * Milliseconds in one day: 86,400,000.
   */
  private static final long DAY = 24L * 60 * 60 * 1000;

  /**
   * JUnit builds a new instance for each test method, so each test reads its own today.
   */
  private final long today = System.currentTimeMillis();

  private DailyUserBackupOverviewDaoImpl overviewDao() {
    DailyUserBackupOverviewDaoImpl overviewDao = new DailyUserBackupOverviewDaoImpl();
    overviewDao.setBlukryptMongoFactoryUtils(factory);
    return overviewDao;
  }

  /**
   * Every record is for user bob on device uuid-1 and holds a single figure under the given key.
   */
  private static DailyUserBackupOverView overview(long storageDate, String key, long pgStorage) {
    DailyUserBackupOverView overview = new DailyUserBackupOverView();
    overview.setUserName("bob");
    overview.setDeviceUUID("uuid-1");
    overview.setStorageDate(storageDate);
    overview.setBlukryptStorageUtilized(Collections.singletonMap(key, pgStorage));
    return overview;
  }

  @Test
  public void dayRecordsMergeTheirPgFiguresAndKeepTheCloudFigureNetOfThem() {
    save(image(newDevice("uuid-1", "laptop", "bob", 1000), "/docs", "a.txt", 100, 1, "m1"));
    DailyUserBackupOverviewDaoImpl overviewDao = overviewDao();
    assertEquals(1000, overviewDao.getCloudStorageUsed(CLOUD, "uuid-1"));

    // Two saves on the same day under different keys end as one record holding both. Its cloud
    // figure is 1000 - (100 + 200) = 700.
    overviewDao.saveDailyUserBackupOverView(CLOUD, overview(today, "gateway-a", 100));
    overviewDao.saveDailyUserBackupOverView(CLOUD, overview(today, "gateway-b", 200));

    // The user name BOB is matched ignoring case.
    DailyUserBackupOverView stored = overviewDao.getDailyUserBackupOverview(CLOUD, "BOB", "uuid-1", today);
    assertEquals(Long.valueOf(100), stored.getBlukryptStorageUtilized().get("gateway-a"));
    assertEquals(Long.valueOf(200), stored.getBlukryptStorageUtilized().get("gateway-b"));
    assertEquals(700, stored.getStorageUtilizedInCloud());
    assertEquals(1, template().count(new Query(), DailyUserBackupOverView.class));
  }

  @Test
  public void recordsOlderThan30DaysArePurgedOnSave() {
    DailyUserBackupOverviewDaoImpl overviewDao = overviewDao();
    // The third save deletes the record from 31 days back, which falls outside the 30-day window.
    // The one from 29 days back stays, so two records remain.
    overviewDao.saveDailyUserBackupOverView(CLOUD, overview(today - 31 * DAY, "gateway-a", 1));
    overviewDao.saveDailyUserBackupOverView(CLOUD, overview(today - 29 * DAY, "gateway-a", 2));

    overviewDao.saveDailyUserBackupOverView(CLOUD, overview(today, "gateway-a", 3));

    assertNull(overviewDao.getDailyUserBackupOverview(CLOUD, "bob", "uuid-1", today - 31 * DAY));
    assertEquals(2, template().count(new Query(), DailyUserBackupOverView.class));
    // no device: the cloud figure stays 0
    assertEquals(0, overviewDao.getDailyUserBackupOverview(CLOUD, "bob", "uuid-1", today).getStorageUtilizedInCloud());
  }

}
