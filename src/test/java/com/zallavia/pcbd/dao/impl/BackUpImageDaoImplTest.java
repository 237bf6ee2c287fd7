package com.zallavia.pcbd.dao.impl;

import static org.junit.Assert.assertEquals;

import com.pg.DaoTestSupport;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;

import java.util.List;

import org.junit.Test;

public class BackUpImageDaoImplTest extends DaoTestSupport {

  @Test
  public void savedImageOfNewDeviceIsFoundAmongLatestFiles() {
    Device device = newDevice("uuid-1", "laptop", "bob", 0);
    save(image(device, "/docs", "a.txt", 100, 10, "m1"));

    List<BackUpImage> latest = imageDao.getLatestFiles(CLOUD, CLOUD_NAME, device.getId(), 0);

    assertEquals(1, latest.size());
    assertEquals("a.txt", latest.get(0).getFileName());
    assertEquals("laptop", latest.get(0).getDevice().getDeviceName());
    assertEquals("bob", latest.get(0).getDevice().getUser().getUserName());
  }

}
