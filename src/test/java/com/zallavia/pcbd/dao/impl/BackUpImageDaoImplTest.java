/*
 * Exercises BackUpImageDaoImpl through the imageDao, factory and template that DaoTestSupport
 * provides. Each test seeds images with helpers whose arguments are device, folder path, file
 * name, server time, size and checksum, then checks what the DAO's queries return. Results are
 * compared as sets of "path/name@time" strings or "|"-joined report rows, so order is ignored
 * except where a test indexes the list. Shared fixtures feed several tests: seedVersions for
 * latest-version queries, seedChecksums for dedup lookups, seedStorage for overview sums and
 * seedReport for the per-user and per-device reports.
 */
package com.zallavia.pcbd.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pg.DaoTestSupport;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackUpImageStatistics;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.ExternalStorageFileImage;
import com.zallavia.pcbd.domain.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.data.mongodb.core.query.Query;

public class BackUpImageDaoImplTest extends DaoTestSupport {

  private static Set<String> names(List<BackUpImage> images) {
    Set<String> names = new HashSet<String>();
    for (BackUpImage image : images) {
      names.add(image.getDevicePath() + "/" + image.getFileName() + "@" + image.getLastServerModifiedTime());
    }
    return names;
  }

  /**
   * Builds the expected side for comparisons with names() and rows(), so both sides drop order and
   * repeats.
   */
  private static Set<String> set(String... values) {
    return new HashSet<String>(Arrays.asList(values));
  }

  @Test
  public void savedImageOfNewDeviceIsFoundAmongLatestFiles() {
    // The last newDevice argument is the storage figure put in the device's overview, as the sums
    // in seedStorage show; here it is 0.
    Device device = newDevice("uuid-1", "laptop", "bob", 0);
    save(image(device, "/docs", "a.txt", 100, 10, "m1"));

    List<BackUpImage> latest = imageDao.getLatestFiles(CLOUD, CLOUD_NAME, device.getId(), 0);

    assertEquals(1, latest.size());
    assertEquals("a.txt", latest.get(0).getFileName());
    // The listed image comes back with its device and that device's user filled in, so callers can
    // read their names straight from it.
    assertEquals("laptop", latest.get(0).getDevice().getDeviceName());
    assertEquals("bob", latest.get(0).getDevice().getUser().getUserName());
  }

  @Test
  public void everySaveFormStoresTheImage() {
    Device device = newDevice("uuid-1", "laptop", "bob", 0);
    BackUpImage first = image(device, "/docs", "a.txt", 100, 10, "m1");
    // Three write paths feed one read: a direct save, removeEntryFromTable on an image, and a
    // batch save of two more.
    imageDao.saveImageToBackUp(CLOUD, first, false);
    // The present flag is cleared before removeEntryFromTable, and the last assertion reads it
    // back as false. The entry itself stays stored and is still listed by
    // getAllBackUpDataForDevice.
    first.setPresent(false);
    imageDao.removeEntryFromTable(CLOUD, CLOUD_NAME, first);
    imageDao.saveBackupImageInBatch(CLOUD, Arrays.asList(image(device, "/docs", "b.txt", 110, 1, "m2"),
        image(device, "/docs", "c.txt", 120, 1, "m3")));

    assertEquals(set("/docs/a.txt@100", "/docs/b.txt@110", "/docs/c.txt@120"),
        names(imageDao.getAllBackUpDataForDevice(CLOUD, CLOUD_NAME, device)));
    assertEquals(false, imageDao.getBackupFileForIDOnly(CLOUD, first.getId()).isPresent());
  }

  @Test
  public void baseChildrenAreTheLatestRootEntriesOfTheDevice() {
    Device device = newDevice("uuid-1", "laptop", "bob", 0);
    // A null path marks a root entry such as a drive. C: has versions at 100 and 200, so only 200
    // counts. a.txt under /C: is not a root entry, and E: belongs to another device.
    save(image(device, null, "C:", 100, 0, null));
    save(image(device, null, "C:", 200, 0, null));
    save(image(device, null, "D:", 150, 0, null));
    save(image(device, "/C:", "a.txt", 300, 1, "m1"));
    save(image(newDevice("uuid-2", "phone", "bob", 0), null, "E:", 100, 0, null));

    assertEquals(set("null/C:@200", "null/D:@150"),
        names(imageDao.getBaseChildrenByDevice(CLOUD, CLOUD_NAME, device.getId())));
  }

  @Test
  public void childrenOfAFolderAreTheLatestVersionsDirectlyUnderIt() {
    Device device = newDevice("uuid-1", "laptop", "bob", 0);
    save(image(device, "/docs", "a.txt", 100, 1, "m1"));
    // a.txt has versions at 100 and 300 and only 300 is listed. /docs/sub/c.txt is left out
    // because only direct children count. The indexed checks rely on a.txt coming before b.txt.
    save(image(device, "/docs", "a.txt", 300, 1, "m2"));
    save(image(device, "/docs", "b.txt", 200, 1, "m3"));
    save(image(device, "/docs/sub", "c.txt", 400, 1, "m4"));

    List<BackUpImage> children = imageDao.getChildrenByFolder(CLOUD, CLOUD_NAME, "/docs", device.getId());

    assertEquals(2, children.size());
    assertEquals(300, children.get(0).getLastServerModifiedTime());
    assertEquals("b.txt", children.get(1).getFileName());
  }

  @Test
  public void agentChildrenSkipFilesWhoseNewerVersionsAreNotPresent() {
    Device device = newDevice("uuid-1", "laptop", "bob", 0);
    save(image(device, "/docs", "a.txt", 100, 1, "m1"));
    BackUpImage deleted = image(device, "/docs", "a.txt", 300, 1, "m2");
    deleted.setPresent(false);
    save(deleted);
    save(image(device, "/docs", "b.txt", 200, 1, "m3"));

    // The browse view shows the newest version even when it is not present; the agent view the
    // newest present one.
    assertEquals(set("/docs/a.txt@300", "/docs/b.txt@200"),
        names(imageDao.getChildrenByFolder(CLOUD, CLOUD_NAME, "/docs", device.getId())));
    // With the flag false, the agent view falls back to a.txt at 100, its newest present version.
    // It also puts b.txt (200) ahead of a.txt (100).
    List<BackUpImage> forAgent = imageDao.getChildrenByFolderForAgent(CLOUD, CLOUD_NAME, "/docs",
        device.getId(), false);
    assertEquals("b.txt", forAgent.get(0).getFileName());
    assertEquals(set("/docs/a.txt@100", "/docs/b.txt@200"), names(forAgent));
  }

  @Test
  public void backedUpFoldersListThePresentFoldersOnly() {
    Device device = newDevice("uuid-1", "laptop", "bob", 0);
    // A folder is an image with the folder flag set. "old" is a folder but not present, and a.txt
    // is not a folder, so only docs is listed.
    BackUpImage folder = image(device, "/", "docs", 100, 0, null);
    folder.setFolder(true);
    save(folder);
    BackUpImage goneFolder = image(device, "/", "old", 105, 0, null);
    goneFolder.setFolder(true);
    goneFolder.setPresent(false);
    save(goneFolder);
    save(image(device, "/docs", "a.txt", 110, 1, "m1"));

    assertEquals(set("//docs@100"), names(imageDao.getBackedUpFolders(CLOUD, CLOUD_NAME, device.getId())));
  }

  @Test
  public void containerChildrenAreTheDevicesImagesOfThatContainerNewestFirst() {
    Device device = newDevice("uuid-1", "server", "bob", 0);
    BackUpImage older = image(device, "/db", "x.bak", 100, 1, "m1");
    older.setContainerName("sql");
    save(older);
    BackUpImage newer = image(device, "/db", "y.bak", 200, 1, "m2");
    newer.setContainerName("sql");
    save(newer);
    BackUpImage other = image(device, "/db", "z.bak", 300, 1, "m3");
    other.setContainerName("exchange");
    save(other);

    // Only this device's images with container name sql come back: y.bak at 200 ahead of x.bak at
    // 100. z.bak, in container exchange, is left out.
    List<BackUpImage> children = imageDao.getContainerChildren(CLOUD, "sql", device);

    assertEquals(2, children.size());
    assertEquals("y.bak", children.get(0).getFileName());
  }


  /** Two versions of a.txt (the newer one not present), b.txt, and a file of another device. */
  private Device seedVersions() {
    // a.txt at 300 is not present, so presence-aware queries fall back to a.txt at 100. b.txt
    // alone has a storage place, which the external-storage variants filter on.
    Device device = newDevice("uuid-1", "laptop", "bob", 0);
    save(image(device, "/docs", "a.txt", 100, 1, "m1"));
    BackUpImage deleted = image(device, "/docs", "a.txt", 300, 1, "m2");
    deleted.setPresent(false);
    save(deleted);
    BackUpImage stored = image(device, "/docs", "b.txt", 200, 1, "m3");
    stored.setStoragePlace("azure");
    save(stored);
    save(image(newDevice("uuid-2", "phone", "alice", 0), "/pics", "p.jpg", 250, 1, "m4"));
    return device;
  }

  @Test
  public void latestFilesOfADeviceTakeTheNewestPresentVersion() {
    Device device = seedVersions();

    // With 0, each file's newest present version on this device is returned: a.txt at 100, since
    // 300 is not present, and b.txt. Alice's p.jpg is on another device.
    assertEquals(set("/docs/a.txt@100", "/docs/b.txt@200"),
        names(imageDao.getLatestFiles(CLOUD, CLOUD_NAME, device.getId(), 0)));
    // 1 is the call from external storage: only files with a storage place
    assertEquals(set("/docs/b.txt@200"), names(imageDao.getLatestFiles(CLOUD, CLOUD_NAME, device.getId(), 1)));
  }

  @Test
  public void latestFilesByPresenceTakeFilesWhoseNewestVersionHasTheFlag() {
    Device device = seedVersions();

    // The boolean overload looks only at each file's newest version and keeps it when its present
    // flag equals the argument. So true gives b.txt, and false gives a.txt at 300 rather than the
    // present one at 100; getAllLatestFiles matches true.
    assertEquals(set("/docs/b.txt@200"), names(imageDao.getLatestFiles(CLOUD, CLOUD_NAME, device.getId(), true)));
    assertEquals(set("/docs/a.txt@300"), names(imageDao.getLatestFiles(CLOUD, CLOUD_NAME, device.getId(), false)));
    assertEquals(set("/docs/b.txt@200"), names(imageDao.getAllLatestFiles(CLOUD, CLOUD_NAME, device.getId())));
  }

  @Test
  public void latestFilesOfTheCloudCoverEveryDevice() {
    seedVersions();

    // Across all devices a.txt is missing, unlike the per-device call with 0, because its newest
    // version at 300 is not present.
    Set<String> expected = set("/docs/b.txt@200", "/pics/p.jpg@250");
    assertEquals(expected, names(imageDao.getLatestFiles(CLOUD, CLOUD_NAME)));
    assertEquals(expected, names(imageDao.getAllLatestFiles(CLOUD, CLOUD_NAME)));
  }

  @Test
  public void latestFilesUnderAPathIncludeSubfoldersButNotSiblings() {
    Device device = newDevice("uuid-1", "laptop", "bob", 0);
    // a.txt is saved at 100 and 110, so only 110 is returned. /DOCS/sub differs in case and still
    // matches. /docs2 and /other.docs are siblings of /docs, not under it.
    save(image(device, "/docs", "a.txt", 100, 1, "m1"));
    save(image(device, "/docs", "a.txt", 110, 1, "m1"));
    BackUpImage sub = image(device, "/DOCS/sub", "c.txt", 120, 1, "m2");
    sub.setStoragePlace("azure");
    save(sub);
    save(image(device, "/docs2", "d.txt", 130, 1, "m3"));
    save(image(device, "/other.docs", "e.txt", 140, 1, "m4"));

    // The fifth argument is null here. With the last argument true, only files with a storage
    // place remain, which leaves c.txt.
    assertEquals(set("/docs/a.txt@110", "/DOCS/sub/c.txt@120"),
        names(imageDao.getLatestFiles(CLOUD, CLOUD_NAME, device.getId(), "/docs", null, false)));
    assertEquals(set("/DOCS/sub/c.txt@120"),
        names(imageDao.getLatestFiles(CLOUD, CLOUD_NAME, device.getId(), "/docs", null, true)));
    // the path is taken literally, not as a pattern
    assertEquals(set(), names(imageDao.getLatestFiles(CLOUD, CLOUD_NAME, device.getId(), ".docs", null, false)));
  }

  @Test
  public void allFilesOfADeviceOrUserAreItsPresentVersions() {
    Device device = seedVersions();
    // The folder at 50 is returned by getAllFilesForDeviceId but not by the external-storage
    // variant. Both take a.txt at 100, the present version, not the one at 300.
    BackUpImage folder = image(device, "/", "docs", 50, 0, null);
    folder.setFolder(true);
    save(folder);

    assertEquals(set("/docs/a.txt@100", "/docs/b.txt@200", "//docs@50"),
        names(imageDao.getAllFilesForDeviceId(CLOUD, CLOUD_NAME, device.getId())));
    assertEquals(set("/docs/a.txt@100", "/docs/b.txt@200"),
        names(imageDao.getAllFilesForExternalStorageUpload(CLOUD, CLOUD_NAME, device.getId(), null)));
    // User names match ignoring case, so ALICE finds alice's p.jpg.
    assertEquals(set("/pics/p.jpg@250"), names(imageDao.getAllFilesForUserName(CLOUD, CLOUD_NAME, "ALICE")));
  }

  @Test
  public void userNamesMatchWholeIgnoringCaseAndLiterally() {
    // The three names catch pattern matching: a regex dot would also match axb, and an unanchored
    // match would also take A.Bc.
    save(image(newDevice("uuid-1", "laptop", "a.b", 0), "/x", "one.txt", 100, 1, "m1"));
    save(image(newDevice("uuid-2", "laptop", "axb", 0), "/x", "two.txt", 110, 1, "m2"));
    save(image(newDevice("uuid-3", "laptop", "A.Bc", 0), "/x", "three.txt", 120, 1, "m3"));

    assertEquals(set("/x/one.txt@100"), names(imageDao.getAllFilesForUserName(CLOUD, CLOUD_NAME, "A.B")));
  }

  @Test
  public void versionsOfAFileAreNewestFirst() {
    Device device = seedVersions();

    // getVersions returns both versions of a.txt, newest first, whether present or not. The
    // single-image lookups return that newest one, 300, even though it is not present, and an
    // unknown device UUID gives null.
    List<BackUpImage> versions = imageDao.getVersions(CLOUD, CLOUD_NAME, "a.txt", "/docs", device, false);

    assertEquals(2, versions.size());
    assertEquals(300, versions.get(0).getLastServerModifiedTime());
    assertEquals(300, imageDao.getBackUpImageForFile(CLOUD, CLOUD_NAME, "a.txt", "/docs", device, false)
        .getLastServerModifiedTime());
    assertEquals(300, imageDao.getBackupImageForDeviceUUID(CLOUD, CLOUD_NAME, "a.txt", "/docs", "uuid-1")
        .getLastServerModifiedTime());
    assertNull(imageDao.getBackupImageForDeviceUUID(CLOUD, CLOUD_NAME, "a.txt", "/docs", "no-such-device"));
  }

  @Test
  public void versionsWithoutAPathAreTheRootEntries() {
    Device device = newDevice("uuid-1", "laptop", "bob", 0);
    // C: sits at the root (null path) at 100 and 200, plus a third copy under /x at 300. The
    // null-path lookups see only the first two.
    save(image(device, null, "C:", 100, 0, null));
    save(image(device, null, "C:", 200, 0, null));
    save(image(device, "/x", "C:", 300, 0, null));

    assertEquals(set("null/C:@100", "null/C:@200"),
        names(imageDao.getVersionsForNullPath(CLOUD, CLOUD_NAME, "C:", device.getId())));
    assertEquals(200, imageDao.getBackUpImageForFileWithNullPath(CLOUD, CLOUD_NAME, "C:", device)
        .getLastServerModifiedTime());
    // an empty path drops the path condition: the newest version under any path
    assertEquals(300, imageDao.getBackUpImageForFile(CLOUD, CLOUD_NAME, "C:", "", device, false)
        .getLastServerModifiedTime());
  }

  @Test
  public void versionsOfChildrenCoverEveryVersionBelowThePath() {
    Device device = seedVersions();
    save(image(device, "/docs/sub", "c.txt", 400, 1, "m5"));
    save(image(device, "/music", "m.mp3", 500, 1, "m6"));

    assertEquals(set("/docs/a.txt@100", "/docs/a.txt@300", "/docs/b.txt@200", "/docs/sub/c.txt@400"),
        names(imageDao.getAllVersionsOfChildren(CLOUD, CLOUD_NAME, "/docs", device.getId())));
  }

  @Test
  public void versionsOfChildrenMatchRegexCharactersInThePathLiterally() {
    Device device = newDevice("uuid-1", "laptop", "ann", 0);
    // Parentheses and backslashes are regex metacharacters; the assertions show the path is
    // matched as plain text.
    save(image(device, "/Users/ann/photos (2019)", "beach.jpg", 100, 1, "m1"));
    save(image(device, "/Users/ann/photos (2019)", "beach.jpg", 200, 1, "m2"));
    save(image(device, "C:\\Users\\ann\\Docs", "budget.xlsx", 300, 1, "m3"));
    save(image(device, "C:\\Users\\ann\\Docs", "budget.xlsx", 400, 1, "m4"));

    assertEquals(set("/Users/ann/photos (2019)/beach.jpg@100", "/Users/ann/photos (2019)/beach.jpg@200"),
        names(imageDao.getAllVersionsOfChildren(CLOUD, CLOUD_NAME, "/Users/ann/photos (2019)", device.getId())));
    assertEquals(set("C:\\Users\\ann\\Docs/budget.xlsx@300", "C:\\Users\\ann\\Docs/budget.xlsx@400"),
        names(imageDao.getAllVersionsOfChildren(CLOUD, CLOUD_NAME, "C:\\Users\\ann\\Docs", device.getId())));
  }


  /** bob's a.txt at 100 and b.txt at 200 share checksum m1; a deleted copy at 50; alice has m1 at 80. */
  private Device seedChecksums() {
    // The copy at 50 is marked DELETED and not present. This makes the dedup queries differ: some
    // skip it, while getBackupImageForTesting and getBackupIDForMd5 pick it as the oldest.
    Device device = newDevice("uuid-1", "laptop", "bob", 0);
    save(image(device, "/docs", "a.txt", 100, 1, "m1"));
    save(image(device, "/docs", "b.txt", 200, 1, "m1"));
    BackUpImage deleted = image(device, "/old", "a.txt", 50, 1, "m1");
    deleted.setStatus("DELETED");
    deleted.setPresent(false);
    save(deleted);
    save(image(device, "/docs", "c.txt", 300, 1, "m2"));
    save(image(newDevice("uuid-2", "phone", "alice", 0), "/pics", "a.txt", 80, 1, "m1"));
    return device;
  }

  @Test
  public void dedupFindsTheFirstUploadOfAChecksumForTheUser() {
    Device device = seedChecksums();

    // For BOB, matched ignoring case, each checksum yields its first upload. m1 gives a.txt at
    // 100, not b.txt at 200 or the deleted copy at 50, and m2 gives c.txt.
    assertEquals(set("/docs/a.txt@100", "/docs/c.txt@300"),
        names(imageDao.getBackupImageForMd5s(CLOUD, "BOB", Arrays.asList("m1", "m2"))));
    BackUpImage parent = imageDao.getParentBackupFileForMd5(CLOUD, "bob", "m1");
    assertEquals(100, parent.getLastServerModifiedTime());
    BackUpImage second = imageDao.getBackupImageForDeviceUUID(CLOUD, CLOUD_NAME, "b.txt", "/docs", "uuid-1");
    // Asked for the second m1 upload, getBackupFileForID returns the first upload with that
    // checksum instead.
    assertEquals(parent.getId(), imageDao.getBackupFileForID(CLOUD, second.getId(), "bob").getId());
    // Each returned pair holds the parent's id as a string in its value.
    assertEquals(parent.getId().toString(),
        imageDao.getBackupImageForDedupifiedFiles(CLOUD, CLOUD_NAME, "bob", Arrays.asList("m1")).get(0).getValue());
    // 4 counts every bob image with m1 or m2, the deleted one included: a.txt, b.txt, the /old
    // copy and c.txt.
    assertEquals(4, imageDao.getBackupImageForMd5WithUserName(CLOUD, "bob", Arrays.asList("m1", "m2")).size());
    // "Bob" matches bob ignoring case; a checksum no image has gives null.
    assertNotNull(imageDao.getBackupIDForDedupifiedFile(CLOUD, CLOUD_NAME, "Bob", "m2"));
    assertNull(imageDao.getBackupIDForDedupifiedFile(CLOUD, CLOUD_NAME, "bob", "m9"));
    assertEquals(device.getId(), second.getDevice().getId());
  }

  @Test
  public void dedupOfFoldersIsSkipped() {
    Device device = newDevice("uuid-1", "laptop", "bob", 0);
    // A folder that carries a checksum is still found by getBackupImageForMd5s, but it yields no
    // dedup pair.
    BackUpImage folder = image(device, "/", "docs", 100, 0, "m1");
    folder.setFolder(true);
    save(folder);

    assertEquals(1, imageDao.getBackupImageForMd5s(CLOUD, "bob", Arrays.asList("m1")).size());
    assertTrue(imageDao.getBackupImageForDedupifiedFiles(CLOUD, CLOUD_NAME, "bob", Arrays.asList("m1")).isEmpty());
  }

  @Test
  public void backupIdForAChecksumIsTheOldestOfAnyUser() {
    seedChecksums();

    // The oldest image is the deleted copy at 50. getBackupIDForMd5 returns its id even when asked
    // as alice, whose own m1 copy is at 80. A checksum no image has gives an empty string, not
    // null.
    BackUpImage oldest = imageDao.getBackupImageForTesting(CLOUD);
    assertEquals(50, oldest.getLastServerModifiedTime());
    assertEquals(oldest.getId().toString(), imageDao.getBackupIDForMd5(CLOUD, "alice", "m1"));
    assertEquals("", imageDao.getBackupIDForMd5(CLOUD, "alice", "m9"));
  }

  @Test
  public void crc32IsWrittenOnceAndFoundAgain() {
    Device device = newDevice("uuid-1", "laptop", "sampleuser", 0);
    BackUpImage first = save(image(device, "/docs", "a.txt", 100, 1, "m1"));
    save(image(device, "/docs", "b.txt", 200, 1, "m2"));
    // Both images start without a CRC-32, so both are listed; after one update only the other
    // remains.
    assertEquals(2, imageDao.getMd5ForUpdatingCr32(CLOUD).size());

    imageDao.updateBackupImageCR32(CLOUD, first.getId(), 12345L);

    assertEquals(1, imageDao.getMd5ForUpdatingCr32(CLOUD).size());
    // The CRC-32 lookup takes a user and a list of values. The server-time lookup returns images
    // whose time is in the list; 999 matches none.
    List<BackUpImage> found = imageDao.getBackupFileForCr32(CLOUD, "sampleuser", Arrays.asList(12345L));
    assertEquals(1, found.size());
    assertEquals(first.getId(), found.get(0).getId());
    assertEquals(set("/docs/b.txt@200"),
        names(imageDao.getBackupImageForServerModifiedTime(CLOUD, Arrays.asList(200L, 999L))));
  }

  @Test
  public void deleteRevisionRemovesTheImageAndItsExternalStorageEntry() {
    Device device = newDevice("uuid-1", "laptop", "bob", 0);
    BackUpImage revision = save(image(device, "/docs", "a.txt", 100, 1, "m1"));
    BackUpImage kept = save(image(device, "/docs", "a.txt", 200, 1, "m2"));
    // The external-storage entry points at the revision and is deleted with it, while the other
    // version of a.txt at 200 stays.
    ExternalStorageFileImage entry = new ExternalStorageFileImage();
    entry.setBackUpImage(revision);
    template().save(entry);

    imageDao.deleteRevision(CLOUD, CLOUD_NAME, revision);

    assertEquals(0, template().count(new Query(), ExternalStorageFileImage.class));
    assertNull(imageDao.getBackupFileForIDOnly(CLOUD, revision.getId()));
    assertNotNull(imageDao.getBackupFileForIDOnly(CLOUD, kept.getId()));
  }

  @Test
  public void deletedImagesAreReportedMissing() {
    Device device = newDevice("uuid-1", "laptop", "bob", 0);
    BackUpImage one = save(image(device, "/docs", "a.txt", 100, 1, "m1"));
    BackUpImage two = save(image(device, "/docs", "b.txt", 200, 1, "m2"));
    save(image(newDevice("uuid-2", "phone", "alice", 0), "/pics", "p.jpg", 250, 1, "m4"));

    // After one is deleted, the check returns the ids from the given list that no longer exist, in
    // list order, including one never saved; two is still stored.
    imageDao.deleteBackupFile(CLOUD, CLOUD_NAME, one.getId());
    ObjectId neverSaved = new ObjectId();
    List<ObjectId> missing = imageDao.getListOfDeletedBackupIds(CLOUD, "bob",
        new ArrayList<ObjectId>(Arrays.asList(one.getId(), two.getId(), neverSaved)));
    assertEquals(Arrays.asList(one.getId(), neverSaved), missing);

    // Deleting by BOB ignores case: bob's remaining image goes, and alice keeps her one file.
    imageDao.deleteBackupImagesForUser(CLOUD, CLOUD_NAME, "BOB");
    assertNull(imageDao.getBackupFileForIDOnly(CLOUD, two.getId()));
    assertEquals(1, imageDao.getAllFilesForUserName(CLOUD, CLOUD_NAME, "alice").size());
  }

  /** bob's laptop 500 and blocked desktop 200, alice's laptop 300, and a device without overview. */
  private List<Device> seedStorage() {
    // The desktop shares the laptop's user and is blocked, and bare has its overview removed; the
    // figures 500, 200, 300 and 0 go into the overviews.
    Device laptop = newDevice("uuid-1", "laptop", "bob", 500);
    save(image(laptop, "/docs", "a.txt", 100, 1, "m1"));
    Device desktop = newDevice("uuid-2", "desktop", "bob", 200);
    desktop.setUser(laptop.getUser());
    desktop.setBlocked(true);
    save(image(desktop, "/docs", "b.txt", 110, 1, "m2"));
    Device alicesLaptop = newDevice("uuid-3", "laptop", "alice", 300);
    save(image(alicesLaptop, "/pics", "p.jpg", 120, 1, "m3"));
    Device bare = newDevice("uuid-4", "tablet", "carol", 0);
    bare.setDeviceBackupOverView(null);
    save(image(bare, "/x", "t.txt", 130, 1, "m4"));
    return Arrays.asList(laptop, desktop, alicesLaptop, bare);
  }

  @Test
  public void storageFiguresSumTheOverviewsOfUnblockedDevices() {
    List<Device> devices = seedStorage();

    // 800 is bob's laptop 500 plus alice's laptop 300. The blocked desktop's 200 and the tablet
    // without an overview add nothing.
    assertEquals(Long.valueOf(800), imageDao.getTotalSizeUsed(CLOUD, CLOUD_NAME));
    // BOB matches ignoring case, and only his unblocked laptop counts, giving 500.
    assertEquals(500, imageDao.getStorageUsedByUser(CLOUD, "BOB"));
    assertEquals(500, imageDao.getStorageUsedForDevice(CLOUD, CLOUD_NAME, "laptop", "bob"));
    // an unknown user: the device name counts across all users
    assertEquals(800, imageDao.getStorageUsedForDevice(CLOUD, CLOUD_NAME, "laptop", "nobody"));
    // The blocked desktop gets 0 from getStorageUsed, yet getTotalSizeUsedByUserForDevice still
    // reports its 200.
    assertEquals(500, imageDao.getStorageUsed(CLOUD, CLOUD_NAME, null, devices.get(0).getId()));
    assertEquals(0, imageDao.getStorageUsed(CLOUD, CLOUD_NAME, null, devices.get(1).getId()));
    assertEquals(200, imageDao.getTotalSizeUsedByUserForDevice(CLOUD, "bob", devices.get(1).getId()));
  }

  @Test
  public void backedUpDevicesAreThoseWithAnOverview() {
    List<Device> devices = seedStorage();

    // Three devices have an overview: laptop, desktop and alice's laptop. validateBackupDevice
    // gives 1 for one of them and null for bare. getAllBackedUpDevice leaves out the blocked
    // desktop too, leaving the two laptops.
    assertEquals(3, imageDao.getCountOfBackupDevices(CLOUD, CLOUD_NAME));
    assertEquals(Integer.valueOf(1), imageDao.validateBackupDevice(CLOUD, CLOUD_NAME, devices.get(0).getId()));
    assertNull(imageDao.validateBackupDevice(CLOUD, CLOUD_NAME, devices.get(3).getId()));
    List<Device> backedUp = imageDao.getAllBackedUpDevice(CLOUD, CLOUD_NAME);
    assertEquals(2, backedUp.size());
    for (Device device : backedUp) {
      assertEquals("laptop", device.getDeviceName());
      assertNotNull(device.getDeviceBackupOverView());
    }
  }


  /**
   * Joins the first columns of each row with "|" and writes null as empty, so "0||carol" is a row
   * whose middle column is null. Columns past the count are ignored.
   */
  private static Set<String> rows(List<Object[]> rows, int columns) {
    Set<String> set = new HashSet<String>();
    for (Object[] row : rows) {
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < columns; i++) {
        text.append(i == 0 ? "" : "|").append(row[i] == null ? "" : row[i]);
      }
      set.add(text.toString());
    }
    return set;
  }

  /**
   * bob: laptop with 10 + 20 present and a deleted 5, blocked desktop with 7; alice: phone with 30;
   * carol: a tablet without backups.
   */
  private List<Device> seedReport() {
    // The tablet is stored directly without any images, so carol appears in the reports with size
    // 0.
    Device laptop = newDevice("uuid-1", "laptop", "bob", 0);
    save(image(laptop, "/docs", "a.txt", 100, 10, "m1"));
    save(image(laptop, "/docs", "b.txt", 110, 20, "m2"));
    BackUpImage deleted = image(laptop, "/docs", "c.txt", 120, 5, "m3");
    deleted.setPresent(false);
    deleted.setStatus("DELETED");
    save(deleted);
    Device desktop = newDevice("uuid-2", "desktop", "bob", 0);
    desktop.setUser(laptop.getUser());
    desktop.setBlocked(true);
    save(image(desktop, "/x", "d.txt", 130, 7, "m4"));
    Device phone = newDevice("uuid-3", "phone", "alice", 0);
    save(image(phone, "/pics", "p.jpg", 140, 30, "m5"));
    Device tablet = newDevice("uuid-4", "tablet", "carol", 0);
    template().save(tablet);
    return Arrays.asList(laptop, desktop, phone, tablet);
  }

  @Test
  public void deviceReportSumsPresentSizesPerUserAndDeviceAndPadsIdleOnes() {
    seedReport();

    // Present sizes are summed per device: laptop 10 + 20 = 30, with the deleted 5 left out. The
    // blocked desktop still shows 7. carol gets one row with a null device and one for the tablet,
    // both 0.
    assertEquals(set("30|laptop|bob", "7|desktop|bob", "30|phone|alice", "0||carol", "0|tablet|carol"),
        rows(imageDao.getDeviceHistoryElement(CLOUD, CLOUD_NAME, "", ""), 3));
    // The user filter BOB ignores case; the device filter laptop keeps only bob's laptop.
    assertEquals(set("30|laptop|bob", "7|desktop|bob"),
        rows(imageDao.getDeviceHistoryElement(CLOUD, CLOUD_NAME, "BOB", ""), 3));
    assertEquals(set("30|laptop|bob"), rows(imageDao.getDeviceHistoryElement(CLOUD, CLOUD_NAME, "", "laptop"), 3));
  }

  @Test
  public void deviceListReportsUnblockedDevicesByName() {
    seedReport();

    // This overload lists unblocked devices with size 0 and filters by device name ignoring case;
    // the blocked desktop never appears.
    assertEquals(set("0|laptop|bob", "0|phone|alice", "0|tablet|carol"),
        rows(imageDao.getDeviceHistoryElement(CLOUD, CLOUD_NAME, ""), 3));
    assertEquals(set("0|phone|alice"), rows(imageDao.getDeviceHistoryElement(CLOUD, CLOUD_NAME, "PHONE"), 3));
    assertEquals(set(), rows(imageDao.getDeviceHistoryElement(CLOUD, CLOUD_NAME, "desktop"), 3));
  }

  @Test
  public void userReportsKeepActiveUsersAndUnblockedDevices() {
    List<Device> devices = seedReport();
    Set<String> expected = set("30|laptop|bob", "30|phone|alice", "0||carol");

    // User reports leave out the blocked desktop and keep carol with a null device and size 0.
    // Both overloads agree, and "bob" narrows the report to his laptop.
    assertEquals(expected, rows(imageDao.getUserHistoryElement(CLOUD, CLOUD_NAME, ""), 3));
    assertEquals(expected, rows(imageDao.getUserHistoryElement(CLOUD, CLOUD_NAME, "", 0), 3));
    assertEquals(set("30|laptop|bob"), rows(imageDao.getUserHistoryElement(CLOUD, CLOUD_NAME, "bob", 0), 3));

    Map<String, User> users = new HashMap<String, User>();
    users.put("bob", devices.get(0).getUser());
    Map<String, Device> deviceIds = new HashMap<String, Device>();
    deviceIds.put(devices.get(0).getId().toString(), devices.get(0));
    deviceIds.put(devices.get(2).getId().toString(), devices.get(2));
    // alice is not in the caller's map, so her row is dropped
    assertEquals(set("30|laptop|bob", "0||carol"),
        rows(imageDao.getUserHistoryElement(CLOUD, CLOUD_NAME, "", users, deviceIds), 3));
  }

  @Test
  public void sizeReportLeavesOutDeletedRecords() {
    seedReport();

    // Columns here are size, user and device, the order reversed from the device report. The
    // deleted c.txt is not counted, and carol, with no images, has no row.
    assertEquals(set("30|bob|laptop", "7|bob|desktop", "30|alice|phone"),
        rows(imageDao.getTotalSizeUsed(CLOUD, CLOUD_NAME, "", "", 0), 3));
    assertEquals(set("30|bob|laptop"), rows(imageDao.getTotalSizeUsed(CLOUD, CLOUD_NAME, "bob", "laptop", 0), 3));
  }

  @Test
  public void reportPagesFollowTheMinus99ZeroAndNRule() {
    // 21 devices of one user, one file each: one more than a report page
    User user = newDevice("uuid-0", "pc0", "bob", 0).getUser();
    // There are 21 devices against a page of 20: page 0 is full, page 1 holds the one left over
    // and -99 returns all 21. On the size report a user filter returns all 21 even on page 1.
    for (int i = 1; i <= 21; i++) {
      Device device = newDevice("uuid-" + i, String.format("pc%02d", i), "bob", 0);
      device.setUser(user);
      save(image(device, "/docs", "f.txt", i, 1, "m" + i));
    }

    assertEquals(21, imageDao.getDeviceHistoryElement(CLOUD, CLOUD_NAME, "", -99).size());
    assertEquals(20, imageDao.getDeviceHistoryElement(CLOUD, CLOUD_NAME, "", 0).size());
    assertEquals(1, imageDao.getDeviceHistoryElement(CLOUD, CLOUD_NAME, "", 1).size());
    assertEquals(20, imageDao.getTotalSizeUsed(CLOUD, CLOUD_NAME, "", "", 0).size());
    assertEquals(1, imageDao.getTotalSizeUsed(CLOUD, CLOUD_NAME, "", "", 1).size());
    assertEquals(21, imageDao.getTotalSizeUsed(CLOUD, CLOUD_NAME, "bob", "", 1).size());
    assertEquals(20, imageDao.getUserHistoryElement(CLOUD, CLOUD_NAME, "bob", 0).size());
    assertEquals(1, imageDao.getUserHistoryElement(CLOUD, CLOUD_NAME, "bob", 1).size());
    assertEquals(21, imageDao.getUserHistoryElement(CLOUD, CLOUD_NAME, "bob", -99).size());
  }

  /**
   * Saves one statistics record through the DAO and returns it.
   */
  private BackUpImageStatistics statistics(String userName, String deviceName, String extension, long size) {
    BackUpImageStatistics statistics = new BackUpImageStatistics();
    statistics.setUserName(userName);
    statistics.setDeviceName(deviceName);
    statistics.setFileExtension(extension);
    statistics.setSize(size);
    imageDao.saveBackupStatistics(CLOUD, CLOUD_NAME, statistics);
    return statistics;
  }

  @Test
  public void statisticsSumSizeAndCountPerUserExtensionAndDevice() {
    // Row columns are user, extension, size sum, device and count, so two txt records on bob's
    // laptop give 15 with count 2. The user name matches ignoring case but the device name does
    // not, so LAPTOP finds nothing.
    statistics("bob", "laptop", "txt", 10);
    statistics("bob", "laptop", "txt", 5);
    statistics("bob", "laptop", "jpg", 7);
    statistics("alice", "phone", "txt", 1);

    assertEquals(set("bob|txt|15|laptop|2", "bob|jpg|7|laptop|1"),
        rows(imageDao.getStatisticsForBackup(CLOUD, CLOUD_NAME, "Bob", "laptop"), 5));
    // Empty filters return every group: bob txt, bob jpg and alice txt, 3 rows.
    assertEquals(3, imageDao.getStatisticsForBackup(CLOUD, CLOUD_NAME, "", "").size());
    assertTrue(imageDao.getStatisticsForBackup(CLOUD, CLOUD_NAME, "bob", "LAPTOP").isEmpty());

    // Deleting by BOB ignores case and leaves only alice's row.
    imageDao.deleteStatisticsForUser(CLOUD, CLOUD_NAME, "BOB");
    assertEquals(set("alice|txt|1|phone|1"), rows(imageDao.getStatisticsForBackup(CLOUD, CLOUD_NAME, "", ""), 5));
  }

  @Test
  public void storageStatusIsWrittenWithANewServerTime() {
    BackUpImage image = save(image(newDevice("uuid-1", "laptop", "bob", 0), "/docs", "a.txt", 100, 1, "m1"));

    // Besides the storage place, the update gives the image a server time above its old 100.
    imageDao.updateAzureFileStatusinBackupImageTable(CLOUD, CLOUD_NAME, image.getId(), "azure");

    BackUpImage updated = imageDao.getBackupFileForIDOnly(CLOUD, image.getId());
    assertEquals("azure", updated.getStoragePlace());
    assertTrue(updated.getLastServerModifiedTime() > 100);
  }

  @Test
  public void chunkNamesComeFromTheUsersGatewayRecord() {
    ObjectId imageId = new ObjectId();
    // The record lists chunks a.1 and a.2 for imageId. The lookup returns them in that order with
    // cloud storage path "store", and an unknown image id gives an empty list.
    saveGatewayRecord("bob", imageId, "C:\\docs", "a.txt", "uuid-1", "a.1", "a.2");

    List<ChunkFile> chunks = imageDao.getChunkFileNamesForId(CLOUD, CLOUD_NAME, "bob", imageId.toString());

    assertEquals(2, chunks.size());
    assertEquals("a.1", chunks.get(0).getFileName());
    assertEquals("store", chunks.get(1).getCloudStoragePath());
    assertTrue(imageDao.getChunkFileNamesForId(CLOUD, CLOUD_NAME, "bob", new ObjectId().toString()).isEmpty());
  }

}
