/*
 * Maps one backed-up file or folder to a document in the BACKUP collection, holding its path,
 * checksum, size, timestamps, storage details, a device reference and its list of chunks. Equality
 * and hashing use only the folder flag, devicePath, fileName and md5Checksum, so two records that
 * differ only in id, size or times count as equal. The class is Serializable and its boolean and
 * size fields start as false and 0.
 */
package com.zallavia.pcbd.domain;

import com.zallavia.pcbd.util.mongodb.CascadeSave;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * MongoDB can use this index only for queries whose filter starts with device, so a filter on
 * devicePath or fileName alone does not match its prefix.
 */
@Document(collection = "BACKUP")
@CompoundIndexes({ @CompoundIndex(name = "device_1_devicePath_1_fileName_1", def = "{'device' : 1, 'devicePath':1, 'fileName':1}") })
public class BackUpImage implements Serializable {

  // Left out of equals and hashCode; if it is null on insert, Spring Data assigns a new ObjectId.
  @Id
  @Field
  private ObjectId id;

  // Fixed so that serialized copies stay compatible when fields are added.
  private static final long serialVersionUID = -8783897421809089413L;

  // Indexed on its own, apart from the compound index on the class.
  @Field
  @Indexed
  private long lastServerModifiedTime;
  @Field
  private long lastClientModifiedTime;
  @Field
  @Indexed
  private String md5Checksum;
  @Field
  private long size = 0;
  @Field
  private String fSPath;

  // Part of equality, so a folder and a file with the same path, name and checksum are not equal.
  @Field
  private boolean folder = false;

  @Field
  private boolean present = false;

  @Field
  private boolean baseBackup = false;

  @Field
  private String status;

  @Field
  @Indexed
  private String userName;

  @Field
  private boolean externalStorage = false;
  
  @Field
  private String fileName;
  
  @Field
  private String devicePath;

  @Field
  private String storagePlace;

  // Stored as a DBRef, a reference to a separate Device document rather than an embedded copy.
  @DBRef
  @CascadeSave
  private Device device;

  @Field
  private String gatewayName;

  @Field
  private String containerName;

  @Field
  private String containerType;

  // Has no @Field annotation, but Spring Data still maps every non-transient field, so it is
  // stored under its own name.
  private boolean compressed;
  
  // Starts as an empty list so that getChunkFiles returns non-null unless setChunkFiles is given
  // null.
  private List<ChunkFile> chunkFiles=new ArrayList<ChunkFile>();

  public String getGatewayName() {
    return gatewayName;
  }

  public void setGatewayName(String gatewayName) {
    this.gatewayName = gatewayName;
  }

  public boolean isCompressed() {
    return compressed;
  }

  public void setCompressed(boolean compressed) {
    this.compressed = compressed;
  }

  /**
   * @return the chunkFiles
   */
  @Field
  public List<ChunkFile> getChunkFiles() {
    return chunkFiles;
  }

  /**
   * @param chunkFiles
   *          the chunkFiles to set
   */
  public void setChunkFiles(List<ChunkFile> chunkFiles) {
    // Stores the given list reference itself, so later changes the caller makes to that list show
    // through getChunkFiles.
    this.chunkFiles = chunkFiles;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getDevicePath() {
    return devicePath;
  }

  public void setDevicePath(String devicePath) {
    this.devicePath = devicePath;
  }

  public Device getDevice() {
    return device;
  }

  public void setDevice(Device device) {
    this.device = device;
  }

  public ObjectId getId() {
    return id;
  }

  /**
   * @param id
   *          the id to set
   */
  public void setId(ObjectId id) {
    this.id = id;
  }

  /**
   * @return the status
   */
  public String getStatus() {
    return status;
  }

  /**
   * @param status
   *          the status to set
   */
  public void setStatus(String status) {
    this.status = status;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Uses the same four fields as equals, so equal objects hash alike; HashCodeBuilder needs the
    // odd seeds 19 and 31.
    return new HashCodeBuilder(19, 31).append(folder).append(getDevicePath()).append(getFileName())
        .append(md5Checksum).toHashCode();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // instanceof also accepts subclasses of BackUpImage.
    if (!(obj instanceof BackUpImage)) {
      return false;
    }
    BackUpImage backUpImage = (BackUpImage) obj;
    // EqualsBuilder compares nulls safely: two images with null md5Checksum and matching folder,
    // path and name are equal.
    boolean isequal = new EqualsBuilder().append(isFolder(), backUpImage.isFolder())
        .append(getDevicePath(), backUpImage.getDevicePath())
        .append(getFileName(), backUpImage.getFileName())
        .append(getMd5Checksum(), backUpImage.getMd5Checksum()).isEquals();
    return isequal;
  }

  /**
   * @return the fSPath
   */
  public String getfSPath() {
    return fSPath;
  }

  /**
   * @param fSPath
   *          the fSPath to set
   */
  public void setfSPath(String fSPath) {
    this.fSPath = fSPath;
  }

  /**
   * @return the present
   */
  public boolean isPresent() {
    return present;
  }

  /**
   * @param present
   *          the present to set
   */
  public void setPresent(boolean present) {
    this.present = present;
  }

  public boolean isFolder() {
    return folder;
  }

  public void setFolder(boolean folder) {
    this.folder = folder;
  }

  public boolean isExternalStorage() {
    return externalStorage;
  }

  public void setExternalStorage(boolean externalStorage) {
    this.externalStorage = externalStorage;
  }

  /**
   * @return the lastServerModifiedTime
   */
  public long getLastServerModifiedTime() {
    return lastServerModifiedTime;
  }

  /**
   * @param lastModifiedTime
   *          the lastServerModifiedTime to set
   */
  public void setLastServerModifiedTime(long lastModifiedTime) {
    // The parameter name differs from the field, but the value goes into lastServerModifiedTime.
    this.lastServerModifiedTime = lastModifiedTime;
  }

  public long getLastClientModifiedTime() {
    return lastClientModifiedTime;
  }

  public void setLastClientModifiedTime(long lastClientModifiedTime) {
    this.lastClientModifiedTime = lastClientModifiedTime;
  }

  /**
   * @return the md5Checksum
   */
  public String getMd5Checksum() {
    return md5Checksum;
  }

  /**
   * @param md5Checksum
   *          the md5Checksum to set
   */
  public void setMd5Checksum(String md5Checksum) {
    this.md5Checksum = md5Checksum;
  }

  /**
   * @return the size
   */
  public long getSize() {
    return size;
  }

  /**
   * @param size
   *          the size to set
   */
  public void setSize(long size) {
    this.size = size;
  }

  /**
   * @return the baseBackup
   */
  public boolean isBaseBackup() {
    return baseBackup;
  }

  /**
   * @param baseBackup
   *          the baseBackup to set
   */
  public void setBaseBackup(boolean baseBackup) {
    this.baseBackup = baseBackup;
  }

  public static long getSerialversionuid() {
    return serialVersionUID;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getStoragePlace() {
    return storagePlace;
  }

  public void setStoragePlace(String storagePlace) {
    this.storagePlace = storagePlace;
  }

  public String getContainerName() {
    return containerName;
  }

  public void setContainerName(String containerName) {
    this.containerName = containerName;
  }

  public String getContainerType() {
    return containerType;
  }

  public void setContainerType(String containerType) {
    this.containerType = containerType;
  }

}
