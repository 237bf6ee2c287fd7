/*
 * Runs a standalone demo against an in-memory Mongo server. The factory gets its client and
 * database prefix before the DAO receives it. Every DAO call passes the same cloud id 1 and cloud
 * name "acme", so the saves and the reads meet in one store.
 */
package com.pg.example;

import com.github.fakemongo.Fongo;
import com.pg.factory.BlukryptMongoFactoryUtils;
import com.zallavia.pcbd.dao.impl.BackUpImageDaoImpl;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.User;

import java.util.Arrays;

/**
 * Wires the factory and a DAO the way a caller does, over the in-memory Fongo server, saves two
 * versions of a file on a new device and prints what the DAO reads back.
 */
public class BackupExample {

  public static void main(String[] args) {
    BlukryptMongoFactoryUtils factory = new BlukryptMongoFactoryUtils();
    factory.setMongoClient(new Fongo("example").getMongo());
    factory.setDatabasePrefix("paracloud_");
    BackUpImageDaoImpl imageDao = new BackUpImageDaoImpl();
    imageDao.setBlukryptMongoFactoryUtils(factory);

    User user = new User();
    user.setUserName("alice");
    user.setActive(true);
    Device device = new Device();
    device.setDeviceUUID("3f6c-laptop");
    device.setDeviceName("laptop");
    device.setUser(user);
    device.setDeviceBackupOverView(new DeviceBackupOverView());

    // Both passes save the same path and name, with server times 1 and 2 and sizes 1000 and 2000,
    // so the file ends up with two versions.
    for (long version = 1; version <= 2; version++) {
      BackUpImage image = new BackUpImage();
      image.setDevice(device);
      image.setUserName("alice");
      image.setDevicePath("/home/alice/docs");
      image.setFileName("report.txt");
      image.setSize(1000 * version);
      image.setLastServerModifiedTime(version);
      image.setPresent(true);
      imageDao.saveImageToBackUpDao(1, "acme", image);
    }

    System.out.println("Latest files of device " + device.getDeviceName() + ":");
    // The last argument 0 is the ordinary call; 1 would keep only files that have a storage place.
    for (BackUpImage image : imageDao.getLatestFiles(1, "acme", device.getId(), 0)) {
      System.out.println("  " + image.getDevicePath() + "/" + image.getFileName() + " size "
          + image.getSize());
    }
    System.out.println("Size report, first page [size, user, device]:");
    // Empty user and device names leave the report unfiltered, and page 0 holds at most 20 rows of
    // size, user and device.
    for (Object[] row : imageDao.getTotalSizeUsed(1, "acme", "", "", 0)) {
      System.out.println("  " + Arrays.toString(row));
    }
  }

}
