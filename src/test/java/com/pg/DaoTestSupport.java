/*
 * Gives each test a fresh in-memory database and one factory shared by the image, backup-file,
 * gateway-table and util DAOs, so a record one DAO writes is what another reads. The static
 * helpers only build unsaved domain objects. save and saveGatewayRecord persist through the DAOs,
 * and template() reaches the same database directly. Everything targets cloud CLOUD.
 */
package com.pg;

import com.github.fakemongo.Fongo;
import com.pg.dao.impl.BackupFileDaoImpl;
import com.pg.dao.impl.UtilDaoImpl;
import com.pg.factory.BlukryptMongoFactoryUtils;
import com.zallavia.pcbd.dao.impl.BackUpImageDaoImpl;
import com.zallavia.pcbd.dao.impl.ExternalStorageBackupFileDaoImpl;
import com.pg.domain.ChunkFile;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.User;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Wires the DAOs the way a caller does, over a new in-memory Fongo server for each test.
 */
public abstract class DaoTestSupport {

  /**
   * Cloud id passed to the factory and to every DAO call; CLOUD_NAME goes with it wherever a call
   * also takes the cloud name.
   */
  protected static final int CLOUD = 1;
  protected static final String CLOUD_NAME = "acme";

  protected BlukryptMongoFactoryUtils factory;
  protected BackUpImageDaoImpl imageDao;
  protected BackupFileDaoImpl backupFileDao;
  protected ExternalStorageBackupFileDaoImpl externalDao;
  protected UtilDaoImpl utilDao;

  @Before
  public void wireDaos() {
    factory = new BlukryptMongoFactoryUtils();
    // A new Fongo for every test, run by @Before, so no record leaks from one test into the next.
    factory.setMongoClient(new Fongo("test").getMongo());
    factory.setDatabasePrefix("paracloud_");
    imageDao = new BackUpImageDaoImpl();
    imageDao.setBlukryptMongoFactoryUtils(factory);
    backupFileDao = new BackupFileDaoImpl();
    backupFileDao.setBlukryptMongoFactoryUtils(factory);
    externalDao = new ExternalStorageBackupFileDaoImpl();
    externalDao.setBlukryptMongoFactoryUtils(factory);
    utilDao = new UtilDaoImpl();
    utilDao.setBlukryptMongoFactoryUtils(factory);
  }

  /**
   * The template of cloud CLOUD, for seeding or reading records without going through the DAOs.
   */
  protected MongoTemplate template() {
    return factory.getParacloudMongoTemplate(CLOUD);
  }

  /** A new device of a new active user, with a backup overview of the given storage. */
  protected static Device newDevice(String uuid, String deviceName, String userName, long storage) {
    // Nothing here is saved; the storage argument lands in the overview's storageUtilized.
    User user = new User();
    user.setUserName(userName);
    user.setActive(true);
    user.setBackupEnabled(true);
    DeviceBackupOverView overView = new DeviceBackupOverView();
    overView.setStorageUtilized(storage);
    Device device = new Device();
    device.setDeviceUUID(uuid);
    device.setDeviceName(deviceName);
    device.setUser(user);
    device.setDeviceBackupOverView(overView);
    return device;
  }

  /** A present file image of the device's user. */
  protected static BackUpImage image(Device device, String devicePath, String fileName, long time, long size,
      String md5) {
    BackUpImage image = new BackUpImage();
    image.setDevice(device);
    // Reads the user from the device, so the device must carry one, as the devices from newDevice
    // do.
    image.setUserName(device.getUser().getUserName());
    image.setDevicePath(devicePath);
    image.setFileName(fileName);
    image.setLastServerModifiedTime(time);
    image.setSize(size);
    image.setMd5Checksum(md5);
    image.setPresent(true);
    return image;
  }

  protected BackUpImage save(BackUpImage image) {
    // Returns the same instance, and callers read getId() from it afterwards, so they rely on the
    // DAO setting the id on it.
    imageDao.saveImageToBackUpDao(CLOUD, CLOUD_NAME, image);
    return image;
  }

  /** A chunk of 100 bytes stored at storagePath. */
  protected static ChunkFile chunk(ChunkFile chunk, String fileName, String storagePath) {
    // Fills and returns the chunk it is given, so one helper serves both ChunkFile classes. For
    // fileName a.1 the id is id-a.1.
    chunk.setFileId("id-" + fileName);
    chunk.setFileName(fileName);
    chunk.setSize(100);
    chunk.setUploadedTimeStamp(1L);
    chunk.setCloudStoragePath(storagePath);
    return chunk;
  }

  /** A gateway table record of the BACKUP image with that id, saved for userName. */
  protected BackupFile saveGatewayRecord(String userName, ObjectId imageId, String filePath, String fileName,
      String deviceUUID, String... chunkNames) {
    BackupFile record = new BackupFile();
    // The record takes the image's id, which pairs it with that image; the tests read it back as
    // that image's gateway-table entry.
    record.setId(imageId.toString());
    record.setFilePath(filePath);
    record.setFileName(fileName);
    record.setDeviceUUID(deviceUUID);
    for (String chunkName : chunkNames) {
      record.getChunkFiles().add(chunk(new ChunkFile(), chunkName, "store"));
    }
    externalDao.saveBackupFileInfo(CLOUD, CLOUD_NAME, userName, record);
    return record;
  }

}
