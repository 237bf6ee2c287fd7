package com.zallavia.pcbd.domain;

import com.zallavia.pcbd.util.mongodb.CascadeSave;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * BackupBatch holds the details of one backup batch, stored in the
 * BACKUP_BATCH collection.
 */
@Document(collection = "BACKUP_BATCH")
@CompoundIndexes({
    // Two indexes: one for lookups by user, device and jobType; one for lookups by jobType and
    // status without a user.
    @CompoundIndex(name = "user_1_device_1_jobType_1", def = "{'user' : 1, 'device':1, 'jobType':1}"),
    @CompoundIndex(name = "jobType_1_status_1", def = "{'jobType':1, 'status':1}") })
public class BackupBatch {

  // fields which are going to include in DB
  @Id
  @Field
  private ObjectId id;
  // Stored as a reference to the user document, not embedded.
  @DBRef
  @CascadeSave
  private User user;
  @DBRef
  @CascadeSave
  private Device device;
  @Field
  private long batchStartTimestamp;
  @Field
  private long batchEndTimestamp;
  // noOfFiles is a long, while the upload and total counts below are Strings. Callers must convert
  // those before doing arithmetic.
  @Field
  private long noOfFiles;
  @Field
  private String uploadedSize;
  @Field
  private String uploadedFiles;
  @Field
  private String totalNoOfFiles;
  // Kept as a free String. The STATUS enum below is not applied by this class, so any text is
  // accepted.
  @Field
  private String status;
  @Field
  private String jobType;
  @Field
  private String errorCode;
  // A String, unlike the long start and end timestamps above.
  @Field
  private String crawlTimestamp;

  public String getJobType() {
    return jobType;
  }

  public void setJobType(String jobType) {
    this.jobType = jobType;
  }
  
  // Enum of job states. BackupBatch does not reference it directly.
  public enum STATUS {
    /** Indicates that the job has been started and is being executed. */
    STARTED,
    /** Indicates that the job is completed successfully */
    COMPLETED,
    /**
     * Indicates that the job has failed for some reason and could not be
     * completed
     */
    FAILED;
  }

 
  /**
   * @return the id
   */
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
   * @return the user
   */
  public User getUser() {
    return user;
  }

  /**
   * @param user
   *          the user to set
   */
  public void setUser(User user) {
    this.user = user;
  }

  /**
   * @return the batchStartTimestamp
   */
  public long getBatchStartTimestamp() {
    return batchStartTimestamp;
  }

  /**
   * @param batchStartTimestamp
   *          the batchStartTimestamp to set
   */
  public void setBatchStartTimestamp(long batchStartTimestamp) {
    this.batchStartTimestamp = batchStartTimestamp;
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

  /**
   * @return the device
   */
  public Device getDevice() {
    return device;
  }

  /**
   * @param device
   *          the device to set
   */
  public void setDevice(Device device) {
    this.device = device;
  }

  /**
   * @return the batchEndTimestamp
   */
  public long getBatchEndTimestamp() {
    return batchEndTimestamp;
  }

  /**
   * @param batchEndTimestamp
   *          the batchEndTimestamp to set
   */
  public void setBatchEndTimestamp(long batchEndTimestamp) {
    this.batchEndTimestamp = batchEndTimestamp;
  }

  /**
   * @return the noOfFiles
   */
  public long getNoOfFiles() {
    return noOfFiles;
  }

  /**
   * @param noOfFiles
   *          the noOfFiles to set
   */
  public void setNoOfFiles(long noOfFiles) {
    this.noOfFiles = noOfFiles;
  }

  /**
   * @return the errorCode
   */
  public String getErrorCode() {
    return errorCode;
  }

  /**
   * @param errorCode
   *          the errorCode to set
   */
  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  public String getUploadedSize() {
    return uploadedSize;
  }

  public void setUploadedSize(String uploadedSize) {
    this.uploadedSize = uploadedSize;
  }

  public String getUploadedFiles() {
    return uploadedFiles;
  }

  public void setUploadedFiles(String uploadedFiles) {
    this.uploadedFiles = uploadedFiles;
  }

  public String getTotalNoOfFiles() {
    return totalNoOfFiles;
  }

  public void setTotalNoOfFiles(String totalNoOfFiles) {
    this.totalNoOfFiles = totalNoOfFiles;
  }

  /**
   * To string method of BackupBatch class.
   */
  @Override
  public String toString() {
    // Prints only the id. The user, device, counts and status are left out.
    StringBuilder sb = new StringBuilder("BackupBatch: \n");
    sb.append("\t backupBatchId\t\t").append(this.id);
    return sb.toString();
  }

  public String getCrawlTimestamp() {
    return crawlTimestamp;
  }

  public void setCrawlTimestamp(String crawlTimestamp) {
    this.crawlTimestamp = crawlTimestamp;
  }

 

}
