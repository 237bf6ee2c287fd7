/*
 * Reads and writes per-cloud MongoDB documents: users, backup policy mappings, backup file
 * records, authorization tokens, device backup jobs, encryption keys, cloud settings and
 * credentials. Every method first asks the injected factory for the MongoTemplate of the given
 * cloud id, so the factory must be set through the setter before any call. Users are found by a
 * case-insensitive exact name match, and that user, or its userId, keys a second query for policy
 * mappings and tokens. Encryption keys are picked by product type and a time window in which an
 * end timestamp of 0 means the key is still open.
 */
package com.pg.dao.impl;

import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.CloudSettings;
import com.zallavia.pcbd.domain.DeviceBackupJob;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserBackupPolicyMapping;
import com.pg.dao.UtilDao;
import com.pg.factory.BlukryptMongoFactoryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

public class UtilDaoImpl implements UtilDao {

  private static Logger logger = LoggerFactory.getLogger(UtilDaoImpl.class);

  /**
   * Shared by the current-key query and the time-window criteria, where a value of 0 marks a key
   * with no end yet.
   */
  private static final String ENDTIMESTAMP = "endTimestamp";

  /**
   * Supplies one MongoTemplate per cloud id; it is null until the setter runs, and every query
   * method dereferences it.
   */
  BlukryptMongoFactoryUtils blukryptMongoFactoryUtils;

  public BlukryptMongoFactoryUtils getBlukryptMongoFactoryUtils() {
    return blukryptMongoFactoryUtils;
  }
  public void setBlukryptMongoFactoryUtils(
      BlukryptMongoFactoryUtils blukryptMongoFactoryUtils) {
    this.blukryptMongoFactoryUtils = blukryptMongoFactoryUtils;
  }

  @Override
  public UserBackupPolicyMapping getUserBackupPolicyMapping(int cloudId, String userName) {

    // The mapping can only be looked up through the User document, so an unknown name returns null
    // before any second query is made.
    User user = getUserForName(cloudId, userName);
    if(user == null){
      return null;
    }

    // Matches the mapping's user field against the User just loaded, not against the name string.
    Criteria criteria = Criteria.where("user").is(user);

    Query whereQuery = new Query(criteria);

    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    UserBackupPolicyMapping userBackupPolicyMap = mongoTemplate.findOne(whereQuery,
        UserBackupPolicyMapping.class);

    return userBackupPolicyMap;
  }


  /**
   * Pattern.quote escapes regex characters and the anchors force a whole-name match, so "a.b"
   * matches "A.B" but not "axb". String.valueOf turns a null name into the text "null" instead of
   * throwing.
   */
  private User getUserForName(int cloudId, String userName){
    // user name is matched literally, ignoring case
    Criteria criteria = Criteria.where("userName").regex("^" + Pattern.quote(String.valueOf(userName)) + "$", "i");
    Query query = new Query(criteria);
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    return mongoTemplate.findOne(query,User.class);
  }

  @Override
  public User getUserInfo(int cloudId, String cloudName, String userId) {
  
    // Unlike the name lookups, this is an exact, case-sensitive match on userId.
    Query query = new Query(Criteria.where("userId").is(userId));
    return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).findOne(query, User.class);
  }

  @Override
  public BackupFile getLastBackupFile(int cloudId, String cloudName, String userName) {
    BackupFile backupFile = null;
    try {
      // Each cloud and user pair gets its own collection; for example cloud "eu" and user "bob"
      // give PRIVACY_GATEWAY_OD_EU_BOB.
      String tableName = "privacy_gateway_od_" + cloudName + "_" + userName;
      tableName = tableName.toUpperCase();
      MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
          .getParacloudMongoTemplate(cloudId); 
      // A read for a user with no history therefore creates an empty collection, and the query
      // below then finds nothing and returns null.
      createCollectionIfNotExists(tableName, mongoTemplate);
      Query query = new Query();
      // Descending sort on id with limit 1 returns the document with the highest id.
      query.with(new Sort(Sort.Direction.DESC, "id"));
      query.limit(1);
      backupFile = mongoTemplate.findOne(query, BackupFile.class, tableName);
    } catch (Exception e) {
      logger.trace("" + e);
      logger.error(" !!!!! ERROR TRYING TO getBackupFile ...." + e.getMessage());
    }
    return backupFile;
  }

  /**
   * Errors here are logged and swallowed; the caller goes on to query anyway.
   */
  private void createCollectionIfNotExists(String tableName, MongoTemplate mongoTemplate) {
    try {
      boolean isTableExist = mongoTemplate.collectionExists(tableName);
      if (!isTableExist) {
        mongoTemplate.createCollection(tableName);
      }
    } catch (Exception e) {
      logger.trace("" + e);
      logger.error("Exception:" + e.getMessage());
    }
  }

  @Override
  public PciAuthorizationTokens getPciAuthorizationTokensForUserName(int cloudId, String userName) {

    PciAuthorizationTokens pciAuthorizationTokens = null;

    Criteria criteria = new Criteria();
    criteria.andOperator(
        Criteria.where("userName").regex(
            Pattern.compile("^" + Pattern.quote(String.valueOf(userName)) + "$", Pattern.CASE_INSENSITIVE)), criteria.orOperator(
            Criteria.where("deleted").is(false),
            Criteria.where("deleted").exists(false)));

    Query query = new Query(criteria);

    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);

    User privacyGatewayUser = mongoTemplate.findOne(query, User.class);

    // With no matching user the tokens are never queried and null is returned.
    if (privacyGatewayUser != null) {

      // Tokens are stored by userId, not by name, which is why a second query is needed.
      String userId = privacyGatewayUser.getUserId();

      // Now query for the tokens of this user
      query = new Query(Criteria.where("userId").is(userId));
      pciAuthorizationTokens = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId)
          .findOne(query, PciAuthorizationTokens.class);
    }

    return pciAuthorizationTokens;
  }

  @Override
  public void registerJob(DeviceBackupJob deviceBackupJob, int cloudId) {
    logger.debug("registerJob(DeviceBackupJob deviceBackupJob, int cloudId) > BEGIN");
    // save inserts the job, or replaces the stored one when its id already exists.
    blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).save(deviceBackupJob);
    logger.debug("registerJob(DeviceBackupJob deviceBackupJob, int cloudId) > END");
  }

  @Override
  public DeviceBackupJob getDeviceBackupJob(int cloudId, String deviceUUID, ObjectId jobId) {
    logger
        .debug("DeviceBackupJob getDeviceBackupJob(int cloudId, String deviceUUID, String containerName) > BEGIN");

    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);

    // Both the device and the job id must match, so a job id that belongs to another device gives
    // null.
    Criteria criteria =
        Criteria.where("deviceUUID").is(deviceUUID).and("id").is(jobId);
    Query query = new Query(criteria);

    DeviceBackupJob deviceBackupJob = mongoTemplate.findOne(query, DeviceBackupJob.class);

    logger
        .debug("DeviceBackupJob getDeviceBackupJob(int cloudId, String deviceUUID, String containerName) > BEFORE RETURN > deviceBackupJob > "
            + deviceBackupJob);

    return deviceBackupJob;
  }

  
  @Override
  public EncryptionKey getEncryptionKey(int cloudId, String productType) {

    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);

    Criteria criteria = new Criteria();
    // Selects the open key for the product type; if more than one matches, findOne returns
    // whichever the database yields first.
    criteria.andOperator(Criteria.where(ENDTIMESTAMP).is(0),Criteria.where("productType").is(productType));
    Query query = new Query(criteria);
    return mongoTemplate.findOne(query, EncryptionKey.class);
  }

  @Override
  public EncryptionKey getKeyForDecrypt(int cloudId, long timeStamp,String productType) {
    Criteria criteria = new Criteria();
    List<Criteria> list = new ArrayList<Criteria>();
    // The window is inclusive at both ends: for timeStamp 500, keys with start 100 and end 900, or
    // start 100 and end 0, match, while a key starting at 600 does not.
    addStartAndEndDateBetweenCriteria(timeStamp, list);
    list.add(Criteria.where("productType").is(productType));
    criteria.andOperator(list.toArray(new Criteria[list.size()]));
    Query query = new Query(criteria);

    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    return mongoTemplate.findOne(query, EncryptionKey.class);

  }

  /**
   * All criteria are appended to the caller's list so they can be combined with others in one
   * andOperator.
   */
  private void addStartAndEndDateBetweenCriteria(Long timeStamp, List<Criteria> list) {
    Criteria startCriteria = Criteria.where("startTimestamp").lte(timeStamp);
    Criteria endCriteria = new Criteria().orOperator(Criteria.where(ENDTIMESTAMP).gte(timeStamp),
        Criteria.where(ENDTIMESTAMP).is(0));
    list.add(startCriteria);
    list.add(endCriteria);
  }
   
  @Override
  public PciAuthorizationTokens getPciAuthorizationTokens(int cloudId, boolean isServiceAcct) {
    PciAuthorizationTokens pciAuthorizationTokens = null;
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);

    Query query = new Query(Criteria.where("serviceAccount").is(isServiceAcct));
    List<PciAuthorizationTokens> pciAuthorizationTokenList = mongoTemplate.find(query, PciAuthorizationTokens.class);
    // No sort is set, so which matching document comes first is up to the database; an empty
    // result leaves null.
    if(!CollectionUtils.isEmpty(pciAuthorizationTokenList)) {
      pciAuthorizationTokens = pciAuthorizationTokenList.get(0);
    }
    return pciAuthorizationTokens;
  }
  
  
  
  @Override
  public long getDedupStartTime(int cloudId) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    // Only the first settings document is read; with none stored the dedup start time falls back
    // to 0.
    List<CloudSettings> cloudSettingsList = mongoTemplate.findAll(CloudSettings.class);
    if(CollectionUtils.isEmpty(cloudSettingsList)) {
      return 0;
    }
    CloudSettings cloudSettings = cloudSettingsList.get(0);
    return cloudSettings.getDedupStartTime();
  }
  
  @Override
  public CloudCredentials getCloudCredentialForIdentity(int cloudId, String storageIdentity) {
    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    Criteria criteria = new Criteria();
    // andOperator with one criterion works as a plain exact match on identity; no match returns
    // null.
    criteria.andOperator(Criteria.where("identity").is(storageIdentity));
    CloudCredentials cloudCredentials = mongoTemplate.findOne(new Query(criteria), CloudCredentials.class);
    return cloudCredentials;
  }
}
