/*
 * Exercises the external-storage backup DAO through the DAO, template and record builders
 * inherited from DaoTestSupport: each test saves records through the DAO or the template, then
 * reads them back through DAO queries. Gateway backup records live in one collection per user,
 * while sync records share one collection per cloud. Chunk details carry an md5, owner, creation
 * time and reference count, and these drive the dedup lookups and clean-up. The tests pin down the
 * DAO's rules on user scoping, path separators, paging, dedup type, dedup start time and deletion.
 */
package com.zallavia.pcbd.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pg.DaoTestSupport;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.CloudSettings;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.FileRevision;

import java.util.Arrays;
import java.util.List;

import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.data.mongodb.core.query.Query;

public class ExternalStorageBackupFileDaoImplTest extends DaoTestSupport {

  @Test
  public void gatewayRecordsAreSavedAndFoundPerUser() {
    BackupFile first = saveGatewayRecord("bob", new ObjectId(), "C:\\docs", "a.txt", "uuid-1", "a.1");
    // A second record points back at the first through its dedup id, so the dedup lookup below has
    // something to find; it counts as bob's second record.
    BackupFile copy = new BackupFile();
    copy.setId(new ObjectId().toString());
    copy.setFileName("copy.txt");
    copy.setDedupBackupId(first.getId());
    externalDao.saveBackupFileInfo(CLOUD, CLOUD_NAME, "bob", copy);
    // Alice's record below is saved later, yet getLastBackupFile for bob must still return this
    // one, so the last record is chosen per user.
    BackupFile last = saveGatewayRecord("bob", new ObjectId(), "C:\\docs", "b.txt", "uuid-1", "b.1", "b.2");
    saveGatewayRecord("alice", new ObjectId(), "C:\\pics", "p.jpg", "uuid-2", "p.1");

    assertEquals("a.txt", externalDao.getBackupFile(CLOUD, CLOUD_NAME, "bob", first.getId()).getFileName());
    // The same id under another user gives null, because each user's records are looked up only in
    // that user's table.
    assertNull(externalDao.getBackupFile(CLOUD, CLOUD_NAME, "alice", first.getId()));
    assertEquals("copy.txt",
        externalDao.getBackupFileForDedupBackupId(CLOUD, CLOUD_NAME, "bob", first.getId()).getFileName());
    assertEquals(last.getId(), externalDao.getLastBackupFile(CLOUD, CLOUD_NAME, "bob").getId());
    // Counts first, copy and last for a total of 3; alice's record is not counted.
    assertEquals(3, externalDao.getCountOfTheTable(CLOUD, CLOUD_NAME, "bob"));
    // The collection name is expected to end with the user name in upper case.
    assertTrue(template().collectionExists("PRIVACY_GATEWAY_OD_ACME_BOB"));
  }

  @Test
  public void pathsAreLookedUpWithBackslashesUnlessTheyAreMacintoshPaths() {
    saveGatewayRecord("bob", new ObjectId(), "C:\\Users\\bob", "a.txt", "uuid-1", "a.1");
    saveGatewayRecord("bob", new ObjectId(), "Macintosh HD/Users/bob", "a.txt", "uuid-1", "a.2");

    // The query uses forward slashes yet matches the path stored with backslashes, and only that
    // one of the two a.txt records.
    List<BackupFile> windows = externalDao.getBackupFilesForGivenPathAndFileName(CLOUD, CLOUD_NAME, "bob",
        "C:/Users/bob", "a.txt");
    assertEquals(1, windows.size());
    assertEquals("C:\\Users\\bob", windows.get(0).getFilePath());
    // A path starting with Macintosh keeps its forward slashes, so it matches the record whose
    // chunk is a.2.
    List<BackupFile> mac = externalDao.getBackupFilesForGivenPathAndFileName(CLOUD, CLOUD_NAME, "bob",
        "Macintosh HD/Users/bob", "a.txt");
    assertEquals("a.2", mac.get(0).getChunkFiles().get(0).getFileName());
    // A null path gives null, not an empty list.
    assertNull(externalDao.getBackupFilesForGivenPathAndFileName(CLOUD, CLOUD_NAME, "bob", null, "a.txt"));
  }

  @Test
  public void recordsAreMarkedDeletedRemovedAndDroppedWithTheTable() {
    BackupFile marked = saveGatewayRecord("bob", new ObjectId(), "C:\\docs", "a.txt", "uuid-1", "a.1");
    BackupFile removed = saveGatewayRecord("bob", new ObjectId(), "C:\\docs", "b.txt", "uuid-1", "b.1");

    // Marking keeps the record and sets its deleted flag, while deleteBackupFile removes the
    // record outright.
    externalDao.markBackupFiletoDelete(CLOUD, CLOUD_NAME, "bob", marked.getId());
    externalDao.deleteBackupFile(CLOUD, CLOUD_NAME, "bob", removed.getId());

    assertTrue(externalDao.getBackupFile(CLOUD, CLOUD_NAME, "bob", marked.getId()).isDeleted());
    assertNull(externalDao.getBackupFile(CLOUD, CLOUD_NAME, "bob", removed.getId()));
    // Dropping the table removes the whole per-user collection.
    externalDao.deleteTableForUser(CLOUD, CLOUD_NAME, "bob");
    assertFalse(template().collectionExists("PRIVACY_GATEWAY_OD_ACME_BOB"));
  }

  @Test
  public void singleChunkRecordsComeInPagesOf300() {
    // Saves 301 single-chunk records, then one record with two chunks and one with none. Only the
    // single-chunk records are paged, so page 0 holds 300 and page 1 holds the remaining 1.
    for (int i = 0; i < 301; i++) {
      saveGatewayRecord("bob", new ObjectId(), "C:\\docs", "f" + i, "uuid-1", "c" + i);
    }
    saveGatewayRecord("bob", new ObjectId(), "C:\\docs", "two", "uuid-1", "t.1", "t.2");
    saveGatewayRecord("bob", new ObjectId(), "C:\\docs", "none", "uuid-1");

    assertEquals(300, externalDao.getBackupFiles(CLOUD, CLOUD_NAME, "bob", 0).size());
    // A negative page number gives the first page.
    assertEquals(300, externalDao.getBackupFiles(CLOUD, CLOUD_NAME, "bob", -1).size());
    List<BackupFile> secondPage = externalDao.getBackupFiles(CLOUD, CLOUD_NAME, "bob", 1);
    assertEquals(1, secondPage.size());
    assertEquals(1, secondPage.get(0).getChunkFiles().size());
  }

  @Test
  public void chunkCountForAPathCountsRecordsWithAChunkStoredThere() {
    BackupFile record = saveGatewayRecord("bob", new ObjectId(), "C:\\docs", "a.txt", "uuid-1", "a.1", "a.2");
    // Only the in-memory object changes here; the record already saved keeps both chunks under
    // store, and the save below stores a second record with a fresh id.
    record.getChunkFiles().get(1).setCloudStoragePath("elsewhere");
    record.setId(new ObjectId().toString());
    externalDao.saveBackupFileInfo(CLOUD, CLOUD_NAME, "bob", record);
    saveGatewayRecord("bob", new ObjectId(), "C:\\docs", "b.txt", "uuid-1", "b.1");

    // Three records have a chunk under store (both a.txt records and b.txt), although four chunks
    // lie there, so records are counted, not chunks.
    assertEquals(3, externalDao.getchunkFileCountForGivenPath(CLOUD, CLOUD_NAME, "bob", "store"));
    assertEquals(1, externalDao.getchunkFileCountForGivenPath(CLOUD, CLOUD_NAME, "bob", "elsewhere"));
  }

  @Test
  public void syncRecordsShareOneTablePerCloud() {
    BackupFile bobs = new BackupFile();
    bobs.setId(new ObjectId().toString());
    bobs.setUserName("bob");
    bobs.setFileName("a.txt");
    externalDao.saveSyncFileInfo(CLOUD, CLOUD_NAME, "bob", bobs);
    bobs.setFileName("a2.txt");
    // Saving the same id again replaces the document rather than adding one, so the collection
    // ends with two documents, not three.
    externalDao.saveSyncFileInfo(CLOUD, CLOUD_NAME, "bob", bobs);
    BackupFile alices = new BackupFile();
    alices.setUserName("alice");
    externalDao.saveSyncFileInfo(CLOUD, CLOUD_NAME, "alice", alices);

    // Looked up under alice, bob's record is still found by its id, so sync lookups by id are not
    // limited to the user.
    assertEquals("a2.txt", externalDao.getSyncFile(CLOUD, CLOUD_NAME, "alice", bobs.getId()).getFileName());
    // A user name in upper case still finds bob's one record.
    List<BackupFile> all = externalDao.getAllSyncFiles(CLOUD, CLOUD_NAME, "BOB");
    assertEquals(1, all.size());
    assertEquals(2, template().getCollection("PRIVACY_GATEWAY_SYNC_ACME").count());
  }

  @Test
  public void chunksOfABackupImageAreReplaced() {
    Device device = newDevice("uuid-1", "laptop", "bob", 0);
    BackUpImage image = image(device, "/docs", "a.txt", 100, 1, "m1");
    // The image starts with one chunk, old, which the call below must drop.
    image.getChunkFiles().add((ChunkFile) chunk(new ChunkFile(), "old", "store"));
    save(image);

    // The new list replaces the old chunks in order, and the last argument sets the compressed
    // flag.
    externalDao.saveChunksForBackup(CLOUD, image.getId(),
        Arrays.asList((ChunkFile) chunk(new ChunkFile(), "new.1", "store"), (ChunkFile) chunk(new ChunkFile(), "new.2", "store")),
        true);

    BackUpImage stored = externalDao.getBackupImageForId(CLOUD, image.getId().toString());
    assertEquals(2, stored.getChunkFiles().size());
    assertEquals("new.1", stored.getChunkFiles().get(0).getFileName());
    assertTrue(stored.isCompressed());
  }

  @Test
  public void lastBackupImageIsTheUsersNewestWithAStoragePlace() {
    Device device = newDevice("uuid-1", "laptop", "bob", 0);
    BackUpImage stored = image(device, "/docs", "a.txt", 100, 1, "m1");
    stored.setStoragePlace("azure");
    save(stored);
    // This later image has no storage place, so it is passed over.
    save(image(device, "/docs", "b.txt", 200, 1, "m2"));

    assertEquals(stored.getId(), externalDao.getLastBackupImageFile(CLOUD, "BOB").getId());
    // A user name that is only a prefix of bob matches nothing.
    assertNull(externalDao.getLastBackupImageFile(CLOUD, "bo"));
  }

  /**
   * Builds a chunk detail and saves it through the DAO; the tests compare its id with what the
   * dedup lookups return.
   */
  private ChunkDetail chunkDetail(String md5, String userName, long created, int refCount) {
    ChunkDetail detail = new ChunkDetail();
    detail.setMd5(md5);
    detail.setUserName(userName);
    detail.setChunkCreatedTime(created);
    detail.setRefCount(refCount);
    externalDao.saveChunkDetail(CLOUD, detail);
    return detail;
  }

  @Test
  public void chunkDedupFollowsTheDedupType() {
    ChunkDetail bobs = chunkDetail("x", "bob", 100, 1);
    ChunkDetail alices = chunkDetail("x", "alice", 200, 1);

    // With dedup type disabled, nothing is reused, not even bob's own chunk.
    assertNull(externalDao.getChunkDetailForMd5(CLOUD, "x", "disabled", "bob", false));
    // USER dedup matches only the given user's chunks, and the user name is compared without
    // regard to case.
    assertEquals(bobs.getId(), externalDao.getChunkDetailForMd5(CLOUD, "x", "USER", "BOB", false).getId());
    assertNull(externalDao.getChunkDetailForMd5(CLOUD, "x", "USER", "carol", false));
    // GLOBAL dedup ignores the owner and picks alice's chunk, which was both saved later and
    // created later than bob's; an empty type behaves the same way.
    assertEquals(alices.getId(), externalDao.getChunkDetailForMd5(CLOUD, "x", "GLOBAL", "bob", false).getId());
    assertEquals(alices.getId(), externalDao.getChunkDetailForMd5(CLOUD, "x", "", "bob", false).getId());
    assertNull(externalDao.getChunkDetailForMd5(CLOUD, "y", "GLOBAL", "bob", false));
  }

  @Test
  public void onUploadAChunkOlderThanTheDedupStartIsNotReused() {
    ChunkDetail alices = chunkDetail("x", "alice", 200, 1);
    chunkDetail("x", "bob", 100, 1);
    // without settings the chunk is reused
    assertEquals(100, externalDao.getChunkDetailForMd5(CLOUD, "x", "USER", "bob", true).getChunkCreatedTime());
    // These settings make 150 the dedup start time.
    CloudSettings settings = new CloudSettings();
    settings.setDedupStartTime(150);
    template().save(settings);

    // On upload, bob's chunk (created at 100) is older than 150 and is not reused, while alice's
    // (created at 200) still is under GLOBAL. A lookup not made for an upload ignores the start
    // time.
    assertNull(externalDao.getChunkDetailForMd5(CLOUD, "x", "USER", "bob", true));
    assertEquals(alices.getId(), externalDao.getChunkDetailForMd5(CLOUD, "x", "GLOBAL", "bob", true).getId());
    assertEquals(100, externalDao.getChunkDetailForMd5(CLOUD, "x", "USER", "bob", false).getChunkCreatedTime());
  }

  @Test
  public void unreferencedChunksAreListedAndDeleted() {
    ChunkDetail first = chunkDetail("a", "bob", 1, 0);
    chunkDetail("b", "bob", 2, 0);
    ChunkDetail used = chunkDetail("c", "bob", 3, 2);

    // Only chunks with a reference count of 0 are unreferenced, so a and b are listed but not c,
    // whose count is 2.
    assertEquals(2, externalDao.getUnReferencedChunks(CLOUD).size());
    // Deleting by an id list removes just those chunks. The overload without ids removes all that
    // remain unreferenced, and c survives both.
    externalDao.deleteUnReferencedChunks(CLOUD, Arrays.asList(first.getId()));
    assertEquals(1, externalDao.getUnReferencedChunks(CLOUD).size());
    externalDao.deleteUnReferencedChunks(CLOUD);
    assertTrue(externalDao.getUnReferencedChunks(CLOUD).isEmpty());
    assertEquals(used.getId(), externalDao.getChunkDetailForMd5(CLOUD, "c", "GLOBAL", "bob", false).getId());
  }

  @Test
  public void revisionIsDeleted() {
    FileRevision revision = new FileRevision();
    template().save(revision);
    template().save(new FileRevision());

    // Only the given revision is removed; the other one stays.
    externalDao.deleteRevision(CLOUD, CLOUD_NAME, revision);

    assertEquals(1, template().count(new Query(), FileRevision.class));
    assertNull(template().findById(revision.getId(), FileRevision.class));
  }

}
