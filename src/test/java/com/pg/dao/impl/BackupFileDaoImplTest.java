/*
 * Exercises BackupFileDaoImpl on one seeded device. Image records are saved through the image DAO
 * with forward-slash paths, and gateway-table records carry image ids and backslash paths. In the
 * expected results, images seeded with chunks come back from their own record. Images seeded
 * without chunks but with a gateway record come back from that record, with its path and chunks.
 * The tests cover the four counts, the latest and all-version listings with version renaming,
 * 100-row pages, lookups by id and md5, and the batch, user and gateway reads.
 */
package com.pg.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pg.DaoTestSupport;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.User;
import com.zallavia.query.util.BackupFileQueryElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.types.ObjectId;
import org.junit.Test;

public class BackupFileDaoImplTest extends DaoTestSupport {

  /**
   * The seeded device; tests that add images after seed() reuse it, so the new images share its
   * user and UUID.
   */
  private Device laptop;
  /**
   * Set by seed(). withChunks is the first a.txt, the only version with chunks in its own record;
   * the two later versions have their chunks only in the gateway table. Tests use their ids.
   */
  private BackUpImage withChunks;
  private BackUpImage secondVersion;
  private BackUpImage thirdVersion;

  /**
   * bob's laptop keeps C:/docs/a.txt in three versions (the first with its chunks in BACKUP, the
   * others with their chunks in the gateway table), C:/docs/sub/c.txt and C:/other/d.txt.
   */
  private void seed() {
    // Storage 0 and never saved on its own; every image saved below carries this device.
    laptop = newDevice("uuid-1", "laptop", "bob", 0);
    withChunks = saveStored(laptop, "C:/docs", "a.txt", 100, "m1", "a.1");
    secondVersion = saveStored(laptop, "C:/docs", "a.txt", 200, "m2");
    thirdVersion = saveStored(laptop, "C:/docs", "a.txt", 300, "m3");
    saveStored(laptop, "C:/docs/sub", "c.txt", 150, "m4", "c.1");
    saveStored(laptop, "C:/other", "d.txt", 160, "m5", "d.1");
    // These two records take the ids of the second and third images, with C:\docs backslash paths,
    // so each chunkless version has a gateway entry while the first a.txt has none.
    saveGatewayRecord("bob", secondVersion.getId(), "C:\\docs", "a.txt", "uuid-1", "a.2");
    saveGatewayRecord("bob", thirdVersion.getId(), "C:\\docs", "a.txt", "uuid-1", "a.3");
  }

  private BackUpImage saveStored(Device device, String path, String name, long time, String md5,
      String... chunkNames) {
    BackUpImage image = image(device, path, name, time, 10, md5);
    // Each seeded image gets a storage place and a client time one below its server time, so time
    // 100 gives 99, the uploaded timestamp checked later.
    image.setStoragePlace("azure");
    image.setLastClientModifiedTime(time - 1);
    for (String chunkName : chunkNames) {
      // The cast turns the filled chunk, returned as the com.pg.domain type the helper takes, back
      // into the pcbd type the image's list holds.
      image.getChunkFiles().add((com.zallavia.pcbd.domain.ChunkFile) chunk(new com.zallavia.pcbd.domain.ChunkFile(),
          chunkName, "store"));
    }
    return save(image);
  }

  private static BackupFileQueryElement query(String devicePath, String fileName, int page) {
    // The user and device always match seed(); only the path, name and page vary.
    BackupFileQueryElement element = new BackupFileQueryElement();
    element.setCloudId(CLOUD);
    element.setCloudName(CLOUD_NAME);
    element.setUserName("bob");
    element.setDeviceUUID("uuid-1");
    element.setDevicePath(devicePath);
    element.setFileName(fileName);
    element.setSkipValue(page);
    return element;
  }

  /** path/name:chunk names */
  private static Set<String> files(List<BackupFile> files) {
    Set<String> set = new HashSet<String>();
    for (BackupFile file : files) {
      // Each file is written as path/name:chunks with the chunk names run together, so a gateway
      // file shows as C:\docs/a.txt:a.3. A set ignores order and would fold two identical entries
      // into one.
      StringBuilder text = new StringBuilder(file.getFilePath() + "/" + file.getFileName() + ":");
      for (ChunkFile chunk : file.getChunkFiles()) {
        text.append(chunk.getFileName());
      }
      set.add(text.toString());
    }
    return set;
  }

  private static Set<String> set(String... values) {
    return new HashSet<String>(Arrays.asList(values));
  }

  @Test
  public void theFourCountsTakeOneSetOfArguments() {
    seed();

    // All four counts take the same arguments. The gateway table holds 2 a.txt versions under
    // C:\docs and 1 latest file. The images under C:/docs number 4 (three a.txt plus c.txt in the
    // subfolder) and give 2 latest files; d.txt in C:/other is outside the path.
    assertEquals(2, backupFileDao.totalCountOfAllFileVersions(CLOUD, CLOUD_NAME, "bob", "uuid-1", "C:/docs", null));
    assertEquals(4, backupFileDao.totalCountOfAllBackupFileVersions(CLOUD, CLOUD_NAME, "bob", "uuid-1", "C:/docs", null));
    assertEquals(1, backupFileDao.countOfLatestRecords(CLOUD, CLOUD_NAME, "bob", "uuid-1", "C:/docs", null));
    assertEquals(2, backupFileDao.countOfBackupFileLatestRecords(CLOUD, CLOUD_NAME, "bob", "uuid-1", "C:/docs", null));
  }

  @Test
  public void countsFollowTheThreePathAndNameModes() {
    seed();

    // With no path and no name, all 5 images of the device are counted.
    assertEquals(5, backupFileDao.totalCountOfAllBackupFileVersions(CLOUD, CLOUD_NAME, "bob", "uuid-1", null, null));
    // A path with a name counts that one file's versions, 3 for a.txt. The same name under
    // C:/docs/sub gives 0, so the name is not looked for in subfolders.
    assertEquals(3, backupFileDao.totalCountOfAllBackupFileVersions(CLOUD, CLOUD_NAME, "bob", "uuid-1", "C:/docs", "a.txt"));
    assertEquals(0, backupFileDao.totalCountOfAllBackupFileVersions(CLOUD, CLOUD_NAME, "bob", "uuid-1", "C:/docs/sub", "a.txt"));
    assertEquals(1, backupFileDao.countOfBackupFileLatestRecords(CLOUD, CLOUD_NAME, "bob", "uuid-1", "C:/docs", "a.txt"));
    // Another user name finds nothing on the same device UUID.
    assertEquals(0, backupFileDao.totalCountOfAllBackupFileVersions(CLOUD, CLOUD_NAME, "alice", "uuid-1", null, null));
  }

  @Test
  public void gatewayPathsAreMatchedWithBackslashesUnlessTheyAreMacintoshPaths() {
    seed();
    // A gateway record stored with a forward-slash path under a new id, so no image pairs with it.
    saveGatewayRecord("bob", new ObjectId(), "Macintosh HD/Users/bob", "m.txt", "uuid-1", "m.1");

    // C:/docs finds the C:\docs record, and only the newest a.txt, whose chunk is a.3.
    assertEquals(set("C:\\docs/a.txt:a.3"), files(backupFileDao.getLatestBackupFilesForGivenPath(CLOUD, CLOUD_NAME,
        "bob", "uuid-1", "C:/docs", null, 0)));
    assertEquals(set("Macintosh HD/Users/bob/m.txt:m.1"), files(backupFileDao.getLatestBackupFilesForGivenPath(
        CLOUD, CLOUD_NAME, "bob", "uuid-1", "Macintosh HD/Users/bob", "m.txt", 0)));
    // The Macintosh path is matched as written, and its parent path reaches the record in the
    // subfolder, giving 1.
    assertEquals(1, backupFileDao.totalCountOfAllFileVersions(CLOUD, CLOUD_NAME, "bob", "uuid-1",
        "Macintosh HD/Users", null));
    assertEquals(1, backupFileDao.countOfLatestRecords(CLOUD, CLOUD_NAME, "bob", "uuid-1", "Macintosh HD/Users", null));
  }

  @Test
  public void latestFilesFromBackupAreCompletedFromTheGatewayTable() {
    seed();
    // an older a.txt at c.txt's time, and a file outside C:/docs at a.txt's time: neither is latest
    saveStored(laptop, "C:/docs", "a.txt", 150, "m6", "a.0");
    saveStored(laptop, "C:/other", "e.txt", 300, "m7", "e.1");

    assertEquals(set("C:\\docs/a.txt:a.3", "C:/docs/sub/c.txt:c.1"),
        files(backupFileDao.getLatestBackupFilesForGivenPathFromBackup(query("C:/docs", null, 0))));
    Set<String> latest = new HashSet<String>();
    // The image form returns the chosen images themselves, identified here by file name and server
    // time.
    for (BackUpImage image : backupFileDao.getLatestBackupFilesForGivenPathFromBackupImage(query("C:/docs", null, 0))) {
      latest.add(image.getFileName() + "@" + image.getLastServerModifiedTime());
    }
    assertEquals(set("a.txt@300", "c.txt@150"), latest);
  }

  @Test
  public void latestGatewayFilesWithoutAPathAreAllFilesWithTheirCompressedFlag() {
    seed();
    // A gateway-table record with no image of the same id, marked compressed.
    com.zallavia.pcbd.domain.BackupFile zipped = new com.zallavia.pcbd.domain.BackupFile();
    zipped.setId(new ObjectId().toString());
    zipped.setFilePath("D:\\zip");
    zipped.setFileName("z.txt");
    zipped.setDeviceUUID("uuid-1");
    zipped.setCompressed(true);
    zipped.getChunkFiles().add(chunk(new ChunkFile(), "z.1", "store"));
    externalDao.saveBackupFileInfo(CLOUD, CLOUD_NAME, "bob", zipped);

    // With no path and no name, each file's newest gateway record is listed: a.txt from seed() and
    // z.txt.
    List<BackupFile> latest = backupFileDao.getLatestBackupFilesForGivenPath(CLOUD, CLOUD_NAME, "bob", "uuid-1",
        null, null, 0);

    assertEquals(set("C:\\docs/a.txt:a.3", "D:\\zip/z.txt:z.1"), files(latest));
    for (BackupFile file : latest) {
      // The file name is the failure message; only z.txt may be flagged compressed.
      assertEquals(file.getFileName(), "z.txt".equals(file.getFileName()), file.isCompressed());
    }
  }

  @Test
  public void everyVersionUnderAPathIsListedAndLaterVersionsAreRenamed() {
    seed();
    BackupFileQueryElement element = query("C:/docs", null, 0);

    // Every version under C:/docs is listed. a.1 comes from the first image, the second a.txt from
    // its gateway record under its own name, and the third is renamed a(Version-2).txt.
    List<BackupFile> files = backupFileDao.getBackupFilesForGivenPathfromBackup(element);

    assertEquals(set("C:/docs/a.txt:a.1", "C:/docs/sub/c.txt:c.1", "C:\\docs/a.txt:a.2",
        "C:\\docs/a(Version-2).txt:a.3"), files(files));
    for (BackupFile file : files) {
      // Entries built from gateway records carry an md5 too, although saveGatewayRecord sets none,
      // so it matches the seeded images' m values.
      assertTrue(file.getMd5().startsWith("m"));
    }
    // The listing left a count of 2 for a.txt under C:\docs, keyed by the path and name run
    // together, matching the (Version-2) suffix.
    assertEquals(Long.valueOf(2), element.getFileVersionMap().get("C:\\docsa.txt"));
    // The image listing reuses the same element, map included, and finds 4 images under C:/docs;
    // naming a.txt narrows the result to its 3 versions.
    assertEquals(4, backupFileDao.getBackupFilesForGivenPathfromBackupImage(element).size());
    assertEquals(3, backupFileDao.getBackupFilesForGivenPathfromBackupImage(query("C:/docs", "a.txt", 0)).size());
  }

  @Test
  public void restorePagesHoldTheRestoreLimit() {
    Device device = newDevice("uuid-1", "laptop", "bob", 0);
    List<BackUpImage> images = new ArrayList<BackUpImage>();
    // 101 single-version files, one more than fits on a page.
    for (int i = 0; i < 101; i++) {
      images.add(image(device, "C:/big", "f" + i + ".txt", i, 1, "m" + i));
    }
    imageDao.saveBackupImageInBatch(CLOUD, images);

    // Page 0 holds 100 images and page 1 the remaining 1; the latest listing is capped at 100 as
    // well.
    assertEquals(100, backupFileDao.getBackupFilesForGivenPathfromBackupImage(query("C:/big", null, 0)).size());
    assertEquals(1, backupFileDao.getBackupFilesForGivenPathfromBackupImage(query("C:/big", null, 1)).size());
    assertEquals(100, backupFileDao.getLatestBackupFilesForGivenPathFromBackupImage(query("C:/big", null, 0)).size());
  }

  @Test
  public void oneFileIsReadFromBackupOrElseFromTheGatewayTable() {
    seed();

    // withChunks has its own chunks and no gateway record, so it is read from the image. Its
    // uploaded timestamp is 99, the client time set by saveStored (100 - 1), not the server time.
    BackupFile fromBackup = backupFileDao.getBackupFilesForId(CLOUD, CLOUD_NAME, "bob", "uuid-1",
        withChunks.getId().toString());
    assertEquals(set("C:/docs/a.txt:a.1"), files(Arrays.asList(fromBackup)));
    assertEquals("m1", fromBackup.getMd5());
    assertEquals(Long.valueOf(99), fromBackup.getUploadedTimestamp());
    // secondVersion has no chunks of its own, so it comes from its gateway record with a.2, yet it
    // still carries the image's md5, m2.
    BackupFile fromGateway = backupFileDao.getBackupFilesForId(CLOUD, CLOUD_NAME, "bob", "uuid-1",
        secondVersion.getId().toString());
    assertEquals(set("C:\\docs/a.txt:a.2"), files(Arrays.asList(fromGateway)));
    assertEquals("m2", fromGateway.getMd5());

    assertEquals("uuid-1", backupFileDao.getDeviceUUIDForId(CLOUD, CLOUD_NAME, "bob", thirdVersion.getId().toString()));
    // These calls read images: the device UUID of one, an image by id alone with server time 200,
    // and the image with md5 m3. An unknown md5 gives null.
    assertEquals(200, backupFileDao.getBackupFileForIDOnly(CLOUD, secondVersion.getId()).getLastServerModifiedTime());
    assertEquals(thirdVersion.getId(), backupFileDao.getBackupImageForMd5(CLOUD, "m3").getId());
    assertNull(backupFileDao.getBackupImageForMd5(CLOUD, "m9"));
  }

  @Test
  public void backupBatchIsFoundById() {
    BackupBatch batch = new BackupBatch();
    batch.setDevice(newDevice("uuid-1", "laptop", "bob", 0));
    batch.setUser(batch.getDevice().getUser());
    batch.setStatus(BackupBatch.STATUS.COMPLETED.name());
    // Saved straight through the template with an unsaved device and user; the DAO reads it back
    // by its id string.
    template().save(batch);

    BackupBatch found = backupFileDao.getBackupBatch(CLOUD, CLOUD_NAME, batch.getId().toString());

    assertEquals("COMPLETED", found.getStatus());
    assertEquals("laptop", found.getDevice().getDeviceName());
    // An id that was never saved gives null.
    assertNull(backupFileDao.getBackupBatch(CLOUD, CLOUD_NAME, new ObjectId().toString()));
  }

  @Test
  public void allUsersAreTheActiveBackupEnabledOnesReadPageByPage() {
    List<User> users = new ArrayList<User>();
    for (int i = 0; i < 1001; i++) {
      User user = newDevice("uuid", "pc", "user" + i, 0).getUser();
      users.add(user);
    }
    // Of 1001 users, one has backup disabled and one is inactive, which leaves the 999 expected.
    users.get(0).setBackupEnabled(false);
    users.get(1).setActive(false);
    template().insertAll(users);
    // Two empty gateway records, and both are counted.
    template().save(new PrivacyGateway());
    template().save(new PrivacyGateway());

    assertEquals(999, backupFileDao.getAllUsers(CLOUD).size());
    assertEquals(2, backupFileDao.getAllGateways(CLOUD).size());
  }

}
