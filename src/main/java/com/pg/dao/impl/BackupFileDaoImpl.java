/*
 * Reads backup file records from MongoDB for restore listings, counts and single-file lookups,
 * using two stores: the shared BACKUP collection of backup images, which hold a device reference
 * and often a chunk list, and a per-user gateway collection whose name is built from the cloud and
 * user names. Counting methods either count every version or count distinct files by grouping on
 * path and name. Listing methods return one page at a time, skipping skipValue times the
 * configured restore limit. A BACKUP record without a chunk list is resolved by id from the
 * gateway collection, and those files get version suffixes from a shared map. Every query first
 * obtains the MongoTemplate for the given cloudId from the injected factory.
 */
package com.pg.dao.impl;

import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;
import com.zallavia.query.util.BackupFileQueryElement;
import com.pg.dao.BackupFileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.factory.BlukryptMongoFactoryUtils;
import com.pg.helper.constant.PCHelperConstant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.TypedAggregation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

/**
 * Holds no state besides the injected factory, so each call builds its own queries and cursors and
 * shares nothing with other calls.
 */
public class BackupFileDaoImpl implements BackupFileDao {

	private static Logger logger = LoggerFactory
			.getLogger(BackupFileDaoImpl.class);

	/**
	 * Field names and aggregation operator keys shared by the query builders; DEVICE_DOLLAR_ID
	 * addresses the id inside a stored device reference, and PRIVACY_GATEWAY_OD starts every
	 * per-user collection name.
	 */
	private static final String FOLDER = "folder";
	private static final String DEVICE = "device";
	private static final String PRIVACY_GATEWAY_OD = "privacy_gateway_od_";
	private static final String MACINTOSH = "Macintosh";
	private static final String FILEPATH = "filePath";
	private static final String PREFIX_DOLLAR_MATCH = "$match";
	private static final String PREFIX_DOLLAR_PROJECT = "$project";
	private static final String PREFIX_DOLLAR_FILENAME = "$fileName";
	private static final String PREFIX_DOLLAR_LAST = "$last";
	private static final String PREFIX_DOLLAR_GROUP = "$group";
	private static final String DEVICE_DOLLAR_ID = "device.$id";
	private static final String STORAGEPLACE = "storagePlace";
	private static final String MD5CHECKSUM = "md5Checksum";
	private static final String CHUNKFILES = "chunkFiles";
    private static final String COMPRESSED = "compressed";

	/**
	 * Factory that hands out the MongoTemplate for a cloud id; it must be set through the setter
	 * before any query method runs, because every one of them calls it.
	 */
	BlukryptMongoFactoryUtils blukryptMongoFactoryUtils;

	public BlukryptMongoFactoryUtils getBlukryptMongoFactoryUtils() {
		return blukryptMongoFactoryUtils;
	}

	public void setBlukryptMongoFactoryUtils(
			BlukryptMongoFactoryUtils blukryptMongoFactoryUtils) {
		this.blukryptMongoFactoryUtils = blukryptMongoFactoryUtils;
	}

	/**
	 * Counts every stored version, not distinct files, of BACKUP records that are not folders and
	 * are still marked present, for one user and one device.
	 */
	@Override
	public long totalCountOfAllBackupFileVersions(final int cloudId,
			final String cloudName, final String userName,
			final String deviceUUID, final String devicePath,
			final String fileName) {
		logger.error(" START of totalCountOfAllBackupFileVersions ...");

		String tableName = "BACKUP";
		// if collection doesn't exists
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);

		// The collection is created on first use if it does not exist yet, so a new cloud starts
		// with an empty collection and a count of 0.
		if (!mongoTemplate.collectionExists(tableName)) {
			mongoTemplate.createCollection(tableName);
		}
		logger.error(" START Mongo template count ...." + userName);
		// findOne returns the first device with this UUID, or null when none has it; the whole
		// device value is then compared in each branch below.
		Device device = getDeviceForDeviceUUID(cloudId, deviceUUID);
		// criteria object for where clause
		Criteria criteria = new Criteria();

		// Three filters: no path covers the whole device, a path without a name covers everything
		// whose path contains it, and a path with a name covers the versions of that one file.
		if (StringUtils.isEmpty(devicePath)) {
			criteria.andOperator(Criteria.where("userName").is(userName),
					Criteria.where(DEVICE).is(device),
					Criteria.where(FOLDER).is(false),
					Criteria.where("present").is(true));
		} else if (!StringUtils.isEmpty(devicePath)
				&& StringUtils.isEmpty(fileName)) {
			Criteria pathCriteria = new Criteria();
			// The quoted pattern is unanchored, so it matches any devicePath that contains the
			// text: a path of /docs also matches /docs/a and /old/docs, and the equality branch is
			// also kept.
			pathCriteria.orOperator(
					Criteria.where("devicePath").is(
							Pattern.compile(Pattern.quote(devicePath))),
					Criteria.where("devicePath").is(devicePath));

			criteria.andOperator(Criteria.where("userName").is(userName),
					Criteria.where(DEVICE).is(device), pathCriteria,
					Criteria.where(FOLDER).is(false),
					Criteria.where("present").is(true));
		} else {
			// With both a path and a name given, both must match exactly, so the count is the
			// number of versions of that single file.
			criteria.andOperator(Criteria.where("userName").is(userName),
					Criteria.where(DEVICE).is(device),
					Criteria.where("devicePath").is(devicePath),
					Criteria.where("fileName").is(fileName),
					Criteria.where(FOLDER).is(false),
					Criteria.where("present").is(true));
		}

		Query query = new Query(criteria);
		long count = mongoTemplate.count(query, BackUpImage.class);
		logger.error(" END Mongo template count ...." + count);
		return count;
	}

	/**
	 * Loads the device record whose deviceUUID equals the argument, or null when none matches; its
	 * result is used as the device filter for BACKUP queries.
	 */
	private Device getDeviceForDeviceUUID(final int cloudId,
			final String deviceUUID) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("deviceUUID").is(deviceUUID));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query, Device.class);
	}

	/**
	 * Reads the DEVICE collection directly and returns the _id of the last matching document as a
	 * hex string, or an empty string when no device has this UUID.
	 */
	private String getDeviceIdforUUID(final String deviceUUID,
			final MongoTemplate mongoTemplate) {
		// collection
		DBCollection deviceCollection = mongoTemplate.getCollection("DEVICE");
		BasicDBObject query = new BasicDBObject();
		query.put("deviceUUID", deviceUUID);
		DBCursor cursor = deviceCollection.find(query);
		String deviceId = "";
		// Each match overwrites deviceId, so if several devices shared a UUID the last one
		// returned by the cursor would win.
		while (cursor.hasNext()) {
			DBObject next = cursor.next();
			deviceId = next.get("_id").toString();
		}

		return deviceId;
	}

	/**
	 * Counts rows of the user's gateway collection for one device, every version included; both
	 * the path and the name act as substring matches here, unlike the exact name used in BACKUP
	 * queries.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public long totalCountOfAllFileVersions(final int cloudId,
			final String cloudName, final String userName,
			final String deviceUUID, final String devicePath,
			final String fileName) {
		// The collection name joins the prefix, cloud name and user name, then upper-cases them:
		// cloud eu and user ann give PRIVACY_GATEWAY_OD_EU_ANN.
		String tableName = PRIVACY_GATEWAY_OD + cloudName + "_" + userName;

		tableName = tableName.toUpperCase();
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		// if collection doesn't exists
		if (!mongoTemplate.collectionExists(tableName)) {
			mongoTemplate.createCollection(tableName);
		}
		DBCollection collection = mongoTemplate.getCollection(tableName);
		BasicDBObject regexQuery = new BasicDBObject();
		if (!StringUtils.isEmpty(devicePath)) {
			String devicePathSeparator = "\\";
			// Paths that do not start with Macintosh get forward slashes turned into backslashes,
			// so C:/Users/ann becomes C:\Users\ann; quoting keeps those backslashes literal inside
			// the regex.
			String devicePathVar = devicePath.startsWith(MACINTOSH) ? devicePath : devicePath
					.replace("/", devicePathSeparator);
			regexQuery.put(FILEPATH, Pattern.compile(Pattern.quote(devicePathVar)));
		}

		if (!StringUtils.isEmpty(fileName)) {
			regexQuery.put("fileName",
					Pattern.compile(Pattern.quote(fileName)));
		}
		// deviceUUID is always part of the filter; path and name are added only when non-empty, so
		// with neither given every row for the device is counted.
		regexQuery.put("deviceUUID", deviceUUID);

		return collection.count(regexQuery);

	}

	/**
	 * Counts distinct files, not versions, in BACKUP: the pipeline groups matching records by
	 * devicePath and fileName, and each output document is one group, so three versions of a.txt
	 * and one of b.txt count as 2.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public long countOfBackupFileLatestRecords(final int cloudId,
			final String cloudName, final String userName,
			final String deviceUUID, final String devicePath,
			final String fileName) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
 
		List<DBObject> pipeline = getCountCriteriaForBackupLatestVersions(
				mongoTemplate, deviceUUID, devicePath, fileName, userName);
		String tableName = "BACKUP";
		DBCollection collection = mongoTemplate.getCollection(tableName);
		// The whole aggregation result comes back at once and is walked only to count its
		// documents; the documents themselves are discarded.
		AggregationOutput aggregate = collection.aggregate(pipeline);
		long totalCount = 0;
		Iterable<DBObject> results = aggregate.results();
		Iterator<DBObject> iterator = results.iterator();
		while (iterator.hasNext()) {
			iterator.next();
			totalCount++;
		}
		logger.error(" newcount query .............. " + totalCount);
		return totalCount;
	}

	/**
	 * Counts distinct files in the user's gateway collection, grouping by filePath and fileName;
	 * the collection is created when missing so a new user counts 0.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public long countOfLatestRecords(final int cloudId, final String cloudName,
			final String userName, final String deviceUUID,
			final String devicePath, final String fileName) {
		List<DBObject> pipeline = getCountCriteriaForLatestVersions(deviceUUID,
				devicePath, fileName);
		String tableName = PRIVACY_GATEWAY_OD + cloudName + "_" + userName;
		tableName = tableName.toUpperCase();
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		// if collection doesn't exists
		if (!mongoTemplate.collectionExists(tableName)) {
			mongoTemplate.createCollection(tableName);
		}
		DBCollection collection = mongoTemplate.getCollection(tableName);
		AggregationOutput aggregate = collection.aggregate(pipeline);
		long totalCount = 0;
		Iterable<DBObject> results = aggregate.results();
		Iterator<DBObject> iterator = results.iterator();
		while (iterator.hasNext()) {
			iterator.next();
			totalCount++;
		}
		return totalCount;
	}

	/**
	 * Builds the match, group and project stages for the gateway collection: deviceUUID equality,
	 * an optional filePath substring with the same separator conversion, and an optional exact
	 * fileName.
	 */
	@SuppressWarnings("rawtypes")
	private static List<DBObject> getCountCriteriaForLatestVersions(
			final String deviceUUID, final String devicePath,
			final String fileName) {
		/***** Start : Query to find count for LATEST backup files ****/
		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> obj = new ArrayList<BasicDBObject>();
		obj.add(new BasicDBObject("deviceUUID", deviceUUID));
		if (!StringUtils.isEmpty(devicePath)) {
			String devicePathSeparator = "\\";
			String devicePathVar = devicePath.startsWith(MACINTOSH) ? devicePath : devicePath
					.replace("/", devicePathSeparator);
			obj.add(new BasicDBObject(FILEPATH, Pattern.compile(Pattern.quote(devicePathVar))));
		}
		if (!StringUtils.isEmpty(fileName)) {
			obj.add(new BasicDBObject("fileName", fileName));
		}
		andQuery.put("$and", obj);

		/** Match **/
		DBObject match = new BasicDBObject(PREFIX_DOLLAR_MATCH, andQuery);

		/** Project **/
		DBObject projectFields = new BasicDBObject("_id", 1);
		// The project stage keeps only _id, the compound group key, since callers only count the
		// output documents.
		DBObject project = new BasicDBObject(PREFIX_DOLLAR_PROJECT,
				projectFields);

		/** Group **/
		Map<String, Object> dbObjIdMap = new HashMap<String, Object>();
		dbObjIdMap.put(FILEPATH, "$filePath");
		dbObjIdMap.put("fileName", PREFIX_DOLLAR_FILENAME);
		DBObject groupFields = new BasicDBObject("_id", new BasicDBObject(
				dbObjIdMap));
		// The id of the last row in each group is kept as oid; nothing reads it here because only
		// the number of groups matters.
		groupFields.put("oid", new BasicDBObject(PREFIX_DOLLAR_LAST, "$_id"));
		DBObject group = new BasicDBObject(
				PREFIX_DOLLAR_GROUP, groupFields);

		/** Aggregation pipeline **/
		List<DBObject> pipeline = new ArrayList<DBObject>();
		pipeline.add(match);
		pipeline.add(group);
		pipeline.add(project);

		return pipeline;
	}

	/**
	 * Builds the BACKUP pipeline for countOfBackupFileLatestRecords; conditions are added only for
	 * non-empty inputs, while present true and folder false always apply.
	 */
	@SuppressWarnings("rawtypes")
	private List<DBObject> getCountCriteriaForBackupLatestVersions(
			final MongoTemplate mongoTemplate, final String deviceUUID,
			final String devicePath, final String fileName,
			final String userName) {
		/***** Start : Query to find count for LATEST backup files ****/
		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> obj = new ArrayList<BasicDBObject>();
		// The device id is fetched from the raw DEVICE collection; when no device has this UUID
		// the id is empty and no device condition is added below, so the count covers all of the
		// user's devices.
		String deviceId = getDeviceIdforUUID(deviceUUID, mongoTemplate);

		if (!StringUtils.isEmpty(userName)) {
			obj.add(new BasicDBObject("userName", userName));
		}

		// The device is matched through the id stored in its reference, converted back from hex
		// into an ObjectId.
		if (!StringUtils.isEmpty(deviceId)) {
			obj.add(new BasicDBObject(DEVICE_DOLLAR_ID, new ObjectId(deviceId)));
		}
		if (!StringUtils.isEmpty(devicePath)) {
			// The path is an unanchored substring match, and the name, when given, must match
			// exactly.
			obj.add(new BasicDBObject("devicePath", Pattern.compile(Pattern.quote(devicePath))));
		}
		if (!StringUtils.isEmpty(fileName)) {
			obj.add(new BasicDBObject("fileName", fileName));
		}

		obj.add(new BasicDBObject("present", true));
		obj.add(new BasicDBObject(FOLDER, false));
		andQuery.put("$and", obj);

		/** Match **/
		DBObject match = new BasicDBObject(
				PREFIX_DOLLAR_MATCH, andQuery);

		/** Project **/
		DBObject projectFields = new BasicDBObject("_id", 1);
		projectFields.put("lastServerModifiedTime", 1);
		DBObject project = new BasicDBObject(PREFIX_DOLLAR_PROJECT,
				projectFields);

		/** Group **/
		Map<String, Object> dbObjIdMap = new HashMap<String, Object>();
		dbObjIdMap.put("devicePath", "$devicePath");
		dbObjIdMap.put("fileName", PREFIX_DOLLAR_FILENAME);
		DBObject groupFields = new BasicDBObject("_id", new BasicDBObject(
				dbObjIdMap));
		// $max keeps the newest server time per file; it does not change how many groups are
		// produced, which is all the caller counts.
		groupFields.put("lastServerModifiedTime", new BasicDBObject("$max",
				"$lastServerModifiedTime"));
		DBObject group = new BasicDBObject(
				PREFIX_DOLLAR_GROUP, groupFields);

		/** Aggregation pipeline **/
		List<DBObject> pipeline = new ArrayList<DBObject>();
		pipeline.add(match);
		pipeline.add(group);
		pipeline.add(project);

		return pipeline;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.pg.dao.BackupFileDao#getBackupFilesForGivenPathfromBackup(com.zallavia
	 * .query.util.BackupFileQueryElement)
	 */
	@Override
	public List<BackupFile> getBackupFilesForGivenPathfromBackup(
			BackupFileQueryElement backupFileQueryElement) {
		// Returns one page of every version under the filter, newest server time first; versions
		// with a chunk list come straight from BACKUP, and the rest are loaded by id from the
		// user's gateway collection and appended after them.
		int cloudId = backupFileQueryElement.getCloudId();
		String cloudName = backupFileQueryElement.getCloudName();
		String userName = backupFileQueryElement.getUserName();
		String devicePath = backupFileQueryElement.getDevicePath();
		String fileName = backupFileQueryElement.getFileName();
		String deviceUUID = backupFileQueryElement.getDeviceUUID();
		int skipValue = backupFileQueryElement.getSkipValue();
		// The version map belongs to the query element and is updated in place by
		// getBackupFilesForBackupImageId, so a caller that reuses it across pages keeps numbering
		// repeated names.
		Map<String, Long> fileVersionMap = backupFileQueryElement
				.getFileVersionMap();

		List<BackupFile> backupFiles = new ArrayList<BackupFile>();

		try {
			logger.debug("RESTORE-QUERY ............");
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
					.getParacloudMongoTemplate(cloudId);
			Device device = getDeviceForDeviceUUID(cloudId, deviceUUID);

			Criteria criteria = new Criteria();
			addCriteriaForGivenPath(userName, devicePath, fileName, criteria,
					device);
			Query query = new Query(criteria);
			query.with(new Sort(Sort.Direction.DESC, "lastServerModifiedTime"));
			// The limit is the configured restore limit and the skip counts whole pages of it: for
			// a limit of 100, skipValue 2 returns rows 201 to 300 of the sorted result.
			query.limit(PCHelperConstant.getRestoreQueryLimit());
			query.skip(skipValue * PCHelperConstant.getRestoreQueryLimit());
			List<BackUpImage> list = mongoTemplate.find(query,
					BackUpImage.class);
			List<ObjectId> backupIds = new ArrayList<ObjectId>();
			Map<String, String> md5Map = new HashMap<String, String>();
			// Null entries are removed before the loop, which dereferences each image.
			list.removeAll(Collections.singleton(null));

			for (BackUpImage backUpImage : list) {
				// Conversion returns null for images without chunks; those images only feed the id
				// list and md5 map in the else branch and never go into the result directly.
				BackupFile backupFile = convertBkpImageToBackupFile(backUpImage);
				if (!CollectionUtils.isEmpty(backUpImage.getChunkFiles())) {
					backupFile.setMd5(backUpImage.getMd5Checksum());
					backupFiles.add(backupFile);
				} else {
					backupIds.add(backUpImage.getId());
					// The checksum is keyed by the hex form of the id, so
					// getBackupFilesForBackupImageId can copy it onto the matching row from the
					// gateway collection.
					md5Map.put(backUpImage.getId().toString(),
							backUpImage.getMd5Checksum());
				}
			}
			logger.debug("END-RESTORE-QUERY ............");
			// files without chunks are read from the user's gateway table
			backupFiles.addAll(getBackupFilesForBackupImageId(cloudName, userName,
					deviceUUID, cloudId, fileVersionMap, backupIds, md5Map));
			logger.error("##End Trying to get devicepath list andoperator .........."
					+ backupFiles.size());

		} catch (Exception e) {
			// Any exception is logged and the files gathered so far are returned, so a failure
			// part way through yields a partial or empty list instead of an error.
			logger.trace("" + e);
			logger.error("Exception while get backup files for given path:"
					+ e.getMessage());
		}
		return backupFiles;
	}

	/**
	 * Applies the same paging to BACKUP and returns the raw images, newest server time first;
	 * unlike addCriteriaForGivenPath it does not require storagePlace. Null means an exception
	 * occurred, and an empty list means nothing matched.
	 */
	@Override
	public List<BackUpImage> getBackupFilesForGivenPathfromBackupImage(
			BackupFileQueryElement backupFileQueryElement) {
		List<BackUpImage> list = new ArrayList<BackUpImage>();
		int cloudId = backupFileQueryElement.getCloudId();
		String deviceUUID = backupFileQueryElement.getDeviceUUID();
		int skipValue = backupFileQueryElement.getSkipValue();
		String devicePath = backupFileQueryElement.getDevicePath();
		String fileName = backupFileQueryElement.getFileName();
		String userName = backupFileQueryElement.getUserName();

		try {
			logger.debug("RESTORE-QUERY ..getBackupFilesForGivenPathfromBackupImage..........");
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
					.getParacloudMongoTemplate(cloudId);
			Device device = getDeviceForDeviceUUID(cloudId, deviceUUID);

			Criteria criteria = new Criteria();
			if (StringUtils.isEmpty(devicePath)) {
				criteria.andOperator(Criteria.where("userName").is(userName),
						Criteria.where(DEVICE).is(device),
						Criteria.where(FOLDER).is(false),
						Criteria.where("present").is(true));
			} else if (!StringUtils.isEmpty(devicePath)
					&& StringUtils.isEmpty(fileName)) {
				// A path without a name is matched only as an unanchored substring here; it has no
				// separate equality branch.
				criteria.andOperator(Criteria.where("userName").is(userName),
						Criteria.where(DEVICE).is(device),
						Criteria.where("devicePath").is(
								Pattern.compile(Pattern.quote(devicePath))),
						Criteria.where(FOLDER).is(false),
						Criteria.where("present").is(true));
			} else {
				criteria.andOperator(Criteria.where("userName").is(userName),
						Criteria.where(DEVICE).is(device),
						Criteria.where("devicePath").is(devicePath),
						Criteria.where("fileName").is(fileName),
						Criteria.where(FOLDER).is(false),
						Criteria.where("present").is(true));
			}
			Query query = new Query(criteria);
			query.with(new Sort(Sort.Direction.DESC, "lastServerModifiedTime"));
			query.limit(PCHelperConstant.getRestoreQueryLimit());
			query.skip(skipValue * PCHelperConstant.getRestoreQueryLimit());
			list = mongoTemplate.find(query, BackUpImage.class);
			logger.error("##End getBackupFilesForGivenPathfromBackupImage ..........");
			// list of table data from backup table.
			return list;
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" Exception while getting filefrom backupimage:"
					+ e.getMessage());
			return null;
		}

	}

	/**
	 * Copies matching bean properties from the image, then sets backupId from the image id and
	 * filePath from devicePath; returns null for a null image or one without chunks.
	 */
	private BackupFile convertBkpImageToBackupFile(BackUpImage backUpImage) {

		BackupFile backupFile = new BackupFile();

		if (backUpImage != null
				&& !CollectionUtils.isEmpty(backUpImage.getChunkFiles())) {
			BeanUtils.copyProperties(backUpImage, backupFile);
			backupFile.setBackupId(backUpImage.getId());
			backupFile.setFilePath(backUpImage.getDevicePath());
		} else {
			return null;
		}

		return backupFile;
	}

	/**
	 * Runs the same single-device lookup by deviceUUID as getDeviceForDeviceUUID and returns null
	 * when no device matches.
	 */
	private Device getDeviceForUUId(final int cloudId, final String deviceUUID) {

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("deviceUUID").is(deviceUUID));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query, Device.class);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.pg.dao.BackupFileDao#getBackupFilesForBackupImageId(java.util.List)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public List<BackupFile> getBackupFilesForBackupImageId(String cloudName,String userName,String deviceUUID,
			final int cloudId, final Map<String, Long> fileVersionMap,
			final List<ObjectId> backupIds, final Map<String, String> md5Map) {
		// Fetches the given ids from the user's gateway collection and converts each row; this
		// method does not create the collection, and an empty id list matches nothing, so the
		// result is empty.
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);

		List<BackupFile> backupFiles = new ArrayList<BackupFile>();
		BasicDBObject inQuery = new BasicDBObject();
		inQuery.put("_id", new BasicDBObject("$in", backupIds));
		
		String tableName = PRIVACY_GATEWAY_OD + cloudName + "_" + userName;

		tableName = tableName.toUpperCase();
		DBCollection collection = mongoTemplate.getCollection(tableName);
		DBCursor cursor = collection.find(inQuery);
		while (cursor.hasNext()) {
			DBObject dbObject = cursor.next();
			BackupFile backupFile = getConvertedObject(deviceUUID, dbObject);
			// The version key is filePath followed directly by fileName, with no separator added
			// between them.
			String mapKey = backupFile.getFilePath() + backupFile.getFileName();
			// The first time a key is seen it records 1 and keeps the name; each later time it
			// raises the count and renames the file: a second a.txt becomes a(Version-2).txt and a
			// third a(Version-3).txt.
			if (fileVersionMap.containsKey(mapKey)) {
				Long versionVal = fileVersionMap.get(mapKey);
				fileVersionMap.remove(mapKey);
				long newVersion = versionVal + 1;
				fileVersionMap.put(mapKey, newVersion);
				int lastDot = backupFile.getFileName().lastIndexOf('.');
				// names without an extension get the version appended at the end
				if (lastDot < 0) {
					lastDot = backupFile.getFileName().length();
				}
				// The version goes before the last dot, so x.tar.gz becomes x.tar(Version-2).gz
				// and a leading-dot name such as .profile becomes (Version-2).profile.
				String newFileName = backupFile.getFileName().substring(0, lastDot)
						+ "(Version-" + newVersion + ")"
						+ backupFile.getFileName().substring(lastDot);
				backupFile.setFileName(newFileName);

			} else {
				fileVersionMap.put(mapKey, 1l);
			}

			// The checksum comes from the map the caller built from BACKUP; an id missing from it
			// leaves md5 null.
			String md5CheckSum = md5Map.get(backupFile.getBackupId().toString());
			backupFile.setMd5(md5CheckSum);
			// The client modification time is read from the BACKUP image with the same id; when no
			// such image exists the uploaded timestamp keeps its current value.
			Long clientModifiedTime = getClientModifiedTime(backupFile
					.getBackupId().toString(), mongoTemplate);
			if (clientModifiedTime != null) {
				backupFile.setUploadedTimestamp(clientModifiedTime);
			}
			backupFiles.add(backupFile);

		}
		return backupFiles;
	}

	@Override
	public List<BackupFile> getLatestBackupFilesForGivenPath(
			final int cloudId, final String cloudName, final String userName,
			final String deviceUUID, final String devicePath,
			final String fileName, int skipValue) {

		// Lists one page of latest versions from the user's gateway collection, with one entry per
		// filePath and fileName that carries the id, chunks and compressed flag of the last
		// version.
		List<BackupFile> backupFiles = new ArrayList<BackupFile>();

		try {

			String tableName = PRIVACY_GATEWAY_OD + cloudName + "_" + userName;

			tableName = tableName.toUpperCase();
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
					.getParacloudMongoTemplate(cloudId);
			// if collection doesn't exists
			if (!mongoTemplate.collectionExists(tableName)) {
				mongoTemplate.createCollection(tableName);
			}

			List<DBObject> pipeline = criteriaForLatestFiles(deviceUUID,
					devicePath, fileName, skipValue);
			DBCollection collection = mongoTemplate.getCollection(tableName);
			AggregationOutput aggregate = collection.aggregate(pipeline);
			// Each result is one group document, which getConvertedObjectForAggregation unpacks
			// through its compound key.
			for (DBObject result : aggregate.results()) {
				BackupFile backupFile = getConvertedObjectForAggregation(deviceUUID,result);
				backupFiles.add(backupFile);
			}

			logger.error("##End of getting latest files .........."
					+ backupFiles.size());

		} catch (Exception e) {
			// Errors are logged and whatever was built before the failure is returned, possibly an
			// empty list.
			logger.trace("" + e);
			logger.error("Exception while getting latest backupfiles:"
					+ e.getMessage());

		}
		return backupFiles;
	}

	@Override
	public List<BackupFile> getLatestBackupFilesForGivenPathFromBackup(
			BackupFileQueryElement backupFileQueryElement) {
		// Lists one page of latest versions from BACKUP in two steps: an aggregation picks the
		// newest server time per devicePath and fileName, and getCursorForPath then fetches the
		// full records carrying those times.
		int cloudId = backupFileQueryElement.getCloudId();
		String cloudName = backupFileQueryElement.getCloudName();
		String userName = backupFileQueryElement.getUserName();
		String deviceUUID = backupFileQueryElement.getDeviceUUID();
		String devicePath = backupFileQueryElement.getDevicePath();
		String fileName = backupFileQueryElement.getFileName();
		int skipValue = backupFileQueryElement.getSkipValue();
		Map<String, Long> fileVersionMap = backupFileQueryElement
				.getFileVersionMap();

		List<BackupFile> backupFiles = new ArrayList<BackupFile>();

		try {
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
					.getParacloudMongoTemplate(cloudId);

			Criteria criteria = new Criteria();
			// The device is resolved first because both the match stage and getCursorForPath use
			// it, and getCursorForPath reads its id directly.
			Device device = getDeviceForUUId(cloudId, deviceUUID);
			addCriteriaForGivenPath(userName, devicePath, fileName, criteria,
					device);
			// Grouping keeps the max server time per file; sort, skip and limit then page over
			// groups rather than versions, and allowDiskUse lets large groupings spill to disk.
			// The project stage brings devicePath and fileName out of the group key as top-level
			// fields, which getCursorForPath reads.
			TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(
					BackUpImage.class,
					Aggregation.match(criteria),
					Aggregation.group("devicePath", "fileName").max(
							"lastServerModifiedTime")
							.as("lastServerModifiedTime"),
					Aggregation.sort(Sort.Direction.DESC, "devicePath", "fileName",
							"lastServerModifiedTime"),
					Aggregation.project("devicePath", "fileName",
							"lastServerModifiedTime"),
					Aggregation.skip(skipValue
							* PCHelperConstant.getRestoreQueryLimit()),
							Aggregation.limit(PCHelperConstant.getRestoreQueryLimit()))
					.withOptions(Aggregation.newAggregationOptions()
							.allowDiskUse(true).build());

			DBCursor cursor = getCursorForPath(mongoTemplate, device,
					aggregation);
			List<ObjectId> backupIds = new ArrayList<ObjectId>();
			Map<String, String> md5Map = new HashMap<String, String>();
			List<BackupFile> backupFilesList = new ArrayList<BackupFile>();
			while (cursor.hasNext()) {
				DBObject dbObject = cursor.next();
				BackupFile backupFile = getConvertedObjectForBkpImage(deviceUUID, dbObject);
				
						// The client modification time is looked up before routing, so it is set
						// on both chunked and chunkless records.
						Long clientModifiedTime= getClientModifiedTime(backupFile.getBackupId().toString(), mongoTemplate);
						if(clientModifiedTime !=null){
							backupFile.setUploadedTimestamp(clientModifiedTime);
						}
		
					// Records with chunks go straight into backupFilesList with their md5; the
					// others contribute their id and md5 for the gateway lookup below.
					getBackupFiles(backupIds, md5Map, backupFilesList, dbObject,
							backupFile);
				
			}
			// The cursor is closed here only when iteration completes; the catch block below does
			// not close it.
			cursor.close();
			logger.error("after backupids size .................. "
					+ backupIds.size());

			// Files resolved from the gateway collection come first and chunked BACKUP files
			// follow; only the gateway-resolved ones get version numbers from the map.
			backupFiles = getBackupFilesForBackupImageId(cloudName,userName,deviceUUID,
					cloudId, fileVersionMap, backupIds, md5Map);
			backupFiles.addAll(backupFilesList);
			logger.error("##End of getting latest files from Backup .........."
					+ backupFiles.size());
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception in latest backup files:" + e.getMessage());

		}

		return backupFiles;
	}

	
	/**
	 * Turns the grouped result into a find on BACKUP for the full records; callers iterate and
	 * then close the returned cursor.
	 */
	private DBCursor getCursorForPath(MongoTemplate mongoTemplate,
			Device device, TypedAggregation<BackUpImage> aggregation) {
		// First pass: collect the newest timestamp of each group produced by the aggregation,
		// together with the group's path and name.
		List<Long> latestTimestamps = new ArrayList<Long>();
		List<BasicDBObject> latestVersions = new ArrayList<BasicDBObject>();
		AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(
				aggregation, BasicDBObject.class);
		List<BasicDBObject> groupResults = result.getMappedResults();
		for (BasicDBObject dbObject : groupResults) {
			// The cast requires lastServerModifiedTime to be stored as a 64-bit integer.
			latestTimestamps.add((Long) dbObject.get("lastServerModifiedTime"));
			latestVersions.add(new BasicDBObject("devicePath", dbObject.get("devicePath"))
					.append("fileName", dbObject.get("fileName"))
					.append("lastServerModifiedTime", dbObject.get("lastServerModifiedTime")));
		}

		// Second pass: rows are matched by device id and by the path, name and timestamp of one
		// of the groups, so only the latest version of each grouped file comes back. With no
		// groups, the empty $in matches nothing.
		BasicDBObject andQuery = new BasicDBObject();
		BasicDBObject inQuery = new BasicDBObject();
		List<BasicDBObject> obj = new ArrayList<BasicDBObject>();

		// The device must be non-null here because its id is read directly.
		String deviceId = device.getId().toString();

		if (!StringUtils.isEmpty(deviceId)) {
			obj.add(new BasicDBObject(DEVICE_DOLLAR_ID, new ObjectId(deviceId)));
		}

		inQuery.put("lastServerModifiedTime", new BasicDBObject("$in",
				latestTimestamps));
		obj.add(inQuery);
		// The $or is left out when no groups exist, since MongoDB rejects an empty $or array; the
		// empty $in then matches nothing.
		if (!latestVersions.isEmpty()) {
			obj.add(new BasicDBObject("$or", latestVersions));
		}
		andQuery.put("$and", obj);

		DBCollection collection = mongoTemplate.getCollection("BACKUP");
		DBCursor cursor = collection.find(andQuery);
		return cursor;
	}

	/**
	 * Routes one BACKUP record: when its converted form has chunks it goes to backupFilesList with
	 * its md5; otherwise its id is added to backupIds and its md5, when present, to md5Map under
	 * the hex id.
	 */
	private void getBackupFiles(List<ObjectId> backupIds,
			Map<String, String> md5Map, List<BackupFile> backupFilesList,
			DBObject dbObject, BackupFile backupFile) {
		if (backupFile != null && !CollectionUtils.isEmpty(backupFile.getChunkFiles())) {
			if (dbObject.get(MD5CHECKSUM) != null) {
				backupFile.setMd5(dbObject.get(MD5CHECKSUM).toString());
			}
			backupFilesList.add(backupFile);
		} else {
			String backupId = dbObject.get("_id").toString();
			backupIds.add(new ObjectId(backupId));
			if (dbObject.get(MD5CHECKSUM) != null) {
				md5Map.put(backupId, dbObject.get(MD5CHECKSUM).toString());
			}
		}
	}

	/**
	 * Fills criteria for the three filter cases used by the restore listings; every case also
	 * requires storagePlace to exist. andOperator is called exactly once, so each call needs a
	 * fresh Criteria.
	 */
	private void addCriteriaForGivenPath(String userName, String devicePath,
			String fileName, Criteria criteria, Device device) {
		if (StringUtils.isEmpty(devicePath)) {
			criteria.andOperator(Criteria.where("userName").is(userName),
					Criteria.where(DEVICE).is(device),
					Criteria.where(FOLDER).is(false),
					Criteria.where("present").is(true),
					Criteria.where(STORAGEPLACE).exists(true));
		} else if (!StringUtils.isEmpty(devicePath)
				&& StringUtils.isEmpty(fileName)) {
			// The path matches either as an unanchored substring or exactly, so /docs matches
			// /docs, /docs/a and /old/docs.
			Criteria pathCriteria = new Criteria();
			pathCriteria.orOperator(
					Criteria.where("devicePath").is(
							Pattern.compile(Pattern.quote(devicePath))),
					Criteria.where("devicePath").is(devicePath));

			criteria.andOperator(Criteria.where("userName").is(userName),
					Criteria.where(DEVICE).is(device), pathCriteria,
					Criteria.where(FOLDER).is(false),
					Criteria.where("present").is(true),
					Criteria.where(STORAGEPLACE).exists(true));
		} else {
			criteria.andOperator(Criteria.where("userName").is(userName),
					Criteria.where(DEVICE).is(device),
					Criteria.where("devicePath").is(devicePath),
					Criteria.where("fileName").is(fileName),
					Criteria.where(FOLDER).is(false),
					Criteria.where("present").is(true),
					Criteria.where(STORAGEPLACE).exists(true));
		}
	}

	@Override
	public List<BackUpImage> getLatestBackupFilesForGivenPathFromBackupImage(
			BackupFileQueryElement backupFileQueryElement) {
		// Returns the latest BACKUP record per devicePath and fileName as images, paged over
		// groups; folders are skipped, and null is returned on any exception.
		int cloudId = backupFileQueryElement.getCloudId();
		String userName = backupFileQueryElement.getUserName();
		String deviceUUID = backupFileQueryElement.getDeviceUUID();
		String devicePath = backupFileQueryElement.getDevicePath();
		String fileName = backupFileQueryElement.getFileName();
		int skipValue = backupFileQueryElement.getSkipValue();

		List<BackUpImage> backUpImages = new ArrayList<BackUpImage>();
		try {
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
					.getParacloudMongoTemplate(cloudId);

			Criteria criteria = new Criteria();
			Device device = getDeviceForUUId(cloudId, deviceUUID);
			if (StringUtils.isEmpty(devicePath)) {
				criteria.andOperator(Criteria.where("userName").is(userName),
						Criteria.where(DEVICE).is(device),
						Criteria.where(FOLDER).is(false),
						Criteria.where("present").is(true));
			} else if (!StringUtils.isEmpty(devicePath)
					&& StringUtils.isEmpty(fileName)) {

				criteria.andOperator(Criteria.where("userName").is(userName),
						Criteria.where(DEVICE).is(device),
						Criteria.where("devicePath").is(
								Pattern.compile(Pattern.quote(devicePath))),
						Criteria.where(FOLDER).is(false),
						Criteria.where("present").is(true));
			} else {
				criteria.andOperator(Criteria.where("userName").is(userName),
						Criteria.where(DEVICE).is(device),
						Criteria.where("devicePath").is(devicePath),
						Criteria.where("fileName").is(fileName),
						Criteria.where(FOLDER).is(false),
						Criteria.where("present").is(true));
			}

			// There is no storagePlace condition here, and the group, project, skip and limit
			// stages match the listing above except for its sort stage.
			TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(
					BackUpImage.class,
					Aggregation.match(criteria),
					Aggregation.group("devicePath", "fileName").max(
							"lastServerModifiedTime")
							.as("lastServerModifiedTime"),
					Aggregation.project("devicePath", "fileName",
							"lastServerModifiedTime"),
					Aggregation.skip(skipValue
							* PCHelperConstant.getRestoreQueryLimit()),
							Aggregation.limit(PCHelperConstant.getRestoreQueryLimit()))
			.withOptions(Aggregation.newAggregationOptions()
					.allowDiskUse(true).build());

			DBCursor cursor = getCursorForPath(mongoTemplate, device,
					aggregation);
			while (cursor.hasNext()) {
				DBObject dbObject = cursor.next();
				// Raw documents are mapped back into BackUpImage with the template's own
				// converter, the same mapping a typed find uses.
				BackUpImage backUpImage = mongoTemplate.getConverter().read(
						BackUpImage.class, dbObject);
				// The second query in getCursorForPath filters only by device, path, name and
				// time, not by folder, so folder records can come back and are dropped here.
				if (backUpImage.isFolder()) {
					logger.debug("BackupImage is folder so skipping the image###");
					continue;
				}

				backUpImages.add(backUpImage);
			}

			logger.error("##End of getting latest files from Backup .........."
					+ backUpImages.size());
			cursor.close();
			return backUpImages;

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception while getting latest files:"
					+ e.getMessage());
			return null;
		}

	}

	@SuppressWarnings("rawtypes")
	private static List<DBObject> criteriaForLatestFiles(
			final String deviceUUID, final String devicePath,
			final String fileName, int skipValue) {
		// Builds the gateway pipeline for latest files: match, sort by _id ascending, group by
		// filePath and fileName, project, then skip and limit, so paging counts groups.
		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> obj = new ArrayList<BasicDBObject>();
		obj.add(new BasicDBObject("deviceUUID", deviceUUID));
		String devicePathVar = devicePath;
		// A null or empty path is left unchanged, and Macintosh paths keep their forward slashes;
		// other paths get backslash separators.
		if (!StringUtils.isEmpty(devicePath) && !devicePath.startsWith(MACINTOSH)) {
			String devicePathSeparator = "\\";
			devicePathVar = devicePath.replace("/", devicePathSeparator);
		}
		// Unlike the other builders, the filePath condition is added here even when no path was
		// given; a null or empty path matches every filePath.
		obj.add(new BasicDBObject(FILEPATH, Pattern.compile(Pattern.quote(StringUtils.defaultString(devicePathVar)))));
		if (!StringUtils.isEmpty(fileName)) {
			obj.add(new BasicDBObject("fileName", Pattern.compile(Pattern.quote(fileName))));
		}
		andQuery.put("$and", obj);

		/** Match **/
		DBObject match = new BasicDBObject(
				PREFIX_DOLLAR_MATCH, andQuery);

		/** Project **/
		DBObject projectFields = new BasicDBObject("_id", 1);
		// The project stage keeps the compound group key in _id alongside oid, chunkFiles and
		// compressed, and getConvertedObjectForAggregation reads both the key and these fields.
		projectFields.put("oid", 1);
		projectFields.put(CHUNKFILES, "$chunkFiles");
		projectFields.put(COMPRESSED, 1);
		DBObject project = new BasicDBObject(PREFIX_DOLLAR_PROJECT,
				projectFields);

		/** Sort **/
		DBObject sort = new BasicDBObject("$sort", new BasicDBObject("_id", 1));

		/** Group **/
		Map<String, Object> dbObjIdMap = new HashMap<String, Object>();
		dbObjIdMap.put(FILEPATH, "$filePath");
		dbObjIdMap.put("fileName", PREFIX_DOLLAR_FILENAME);
		DBObject groupFields = new BasicDBObject("_id", new BasicDBObject(
				dbObjIdMap));
		// The id, chunk list and compressed flag are taken with $last from the same input order,
		// sorted by id, so all belong to the last saved version.
		groupFields.put("oid", new BasicDBObject(PREFIX_DOLLAR_LAST, "$_id"));
		groupFields.put(CHUNKFILES, new BasicDBObject(PREFIX_DOLLAR_LAST,
				"$chunkFiles"));
		groupFields.put(COMPRESSED, new BasicDBObject(PREFIX_DOLLAR_LAST,
				"$compressed"));
		DBObject group = new BasicDBObject(
				PREFIX_DOLLAR_GROUP, groupFields);

		/** limit **/
		DBObject limit = new BasicDBObject("$limit",
				PCHelperConstant.getRestoreQueryLimit());

		/** skip **/
		DBObject skip = new BasicDBObject("$skip",
				skipValue * PCHelperConstant.getRestoreQueryLimit());
		/** Aggregation pipeline **/
		List<DBObject> pipeline = new ArrayList<DBObject>();
		pipeline.add(match);
		pipeline.add(sort);
		pipeline.add(group);
		pipeline.add(project);
		// Skip runs before limit, so with limit L page n covers groups n*L+1 to n*L+L: for L of
		// 100, page 1 holds groups 101 to 200.
		pipeline.add(skip);
		pipeline.add(limit);
		return pipeline;
	}

	/**
	 * Maps a gateway-collection row: the id comes from _id and the path from filePath; fileName
	 * and filePath must be present, since toString is called on both.
	 */
	private BackupFile getConvertedObject(String deviceUUID, DBObject dbObject) {

		BackupFile backupFile = new BackupFile();

		String objectId = dbObject.get("_id").toString();
		List<ChunkFile> chunkFiles = getChunkFiles(dbObject);
		logger.debug("isCompressed>>>"+dbObject.get(COMPRESSED));
		if(dbObject.get(COMPRESSED)!=null)
		{
			// The flag is parsed from its text form, so only a value reading true, in any case,
			// gives true; a missing field leaves the default.
			backupFile.setCompressed(Boolean.valueOf(dbObject.get(COMPRESSED).toString()));
		}
		backupFile.setId(objectId);
		backupFile.setBackupId(new ObjectId(objectId));
		backupFile.setFileName(dbObject.get("fileName").toString());
		backupFile.setFilePath(dbObject.get(FILEPATH).toString());
		backupFile.setDeviceUUID(deviceUUID);
		backupFile.setChunkFiles(chunkFiles);

		return backupFile;
	}
	
	private BackupFile getConvertedObjectForBkpImage(String deviceUUID,
			DBObject dbObject) {

		BackupFile backupFile = new BackupFile();
		// Maps a raw BACKUP record: the path comes from devicePath, and size is parsed from its
		// text form, so fileName, devicePath and size must all be present.
		String objectId = dbObject.get("_id").toString();
		List<ChunkFile> chunkFiles = getChunkFiles(dbObject);
		logger.debug(objectId+"isCompressed>>>"+dbObject.get(COMPRESSED));
		if(dbObject.get(COMPRESSED)!=null)
		{
			backupFile.setCompressed(Boolean.valueOf(dbObject.get(COMPRESSED).toString()));
		}
		backupFile.setId(objectId);
		backupFile.setBackupId(new ObjectId(objectId));
		backupFile.setFileName(dbObject.get("fileName").toString());
		backupFile.setFilePath(dbObject.get("devicePath").toString());
		backupFile.setSize(Long.parseLong(dbObject.get("size").toString()));
		backupFile.setDeviceUUID(deviceUUID);
		backupFile.setChunkFiles(chunkFiles);

		return backupFile;
	}

	/**
	 * Maps one group from criteriaForLatestFiles: the id comes from oid, the last version's _id,
	 * while the name and path come from the compound _id key.
	 */
	private static BackupFile getConvertedObjectForAggregation(
			String deviceUUID, DBObject dbObject) {

		BackupFile backupFile = new BackupFile();
		String objectId = dbObject.get("oid").toString();
		List<ChunkFile> chunkFiles = getChunkFiles(dbObject);

		backupFile.setId(objectId);
		backupFile.setBackupId(new ObjectId(objectId));
		Object object = dbObject.get("_id");
		// The key is serialised to JSON and parsed back into a DBObject, whose fileName and
		// filePath are then read as text.
		String json = JSON.serialize(object);
		DBObject bsonObj = (DBObject) JSON.parse(json);

		backupFile.setFileName(bsonObj.get("fileName").toString());
		backupFile.setFilePath(bsonObj.get(FILEPATH).toString());
		backupFile.setDeviceUUID(deviceUUID);
		backupFile.setChunkFiles(chunkFiles);
		if(dbObject.get(COMPRESSED)!=null)
		{
			backupFile.setCompressed(Boolean.valueOf(dbObject.get(COMPRESSED).toString()));
		}

		return backupFile;
	}

	@SuppressWarnings("unchecked")
	private static List<ChunkFile> getChunkFiles(DBObject dbObject) {
		// The cast assumes the stored chunkFiles value is an array of documents; a missing field
		// yields null and the empty list below.
		List<BasicDBObject> list = (List<BasicDBObject>) dbObject.get(CHUNKFILES);
		List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>();
		if (CollectionUtils.isEmpty(list)) {
			logger.error("###PARA chunk list empty.... ");
			return chunkFiles;
		}
		for (BasicDBObject chunk : list) {
			logger.error("###PARA display chunk .... " + chunk);
			// Null elements inside the array are skipped, so the result can be shorter than the
			// stored array.
			if(chunk == null){
				continue;
			}
			ChunkFile chunkFile = new ChunkFile();
			if(chunk.get("fileId")!=null){
			chunkFile.setFileId(chunk.get("fileId").toString());
			}
			// size and fileName are required on every chunk, and size is parsed from its text; the
			// other fields are copied only when present.
			chunkFile.setSize(Long.parseLong(chunk.get("size").toString()));
			chunkFile.setFileName(chunk.get("fileName").toString());
			if(chunk.get("fSPath")!=null){
				chunkFile.setfSPath(chunk.get("fSPath").toString());
			}
			if(chunk.get("uploadedTimeStamp")!=null){
				// uploadedTimeStamp is cast directly, so it must be stored as a 64-bit integer.
				chunkFile.setUploadedTimeStamp(((Long)chunk.get("uploadedTimeStamp")));
			}
			if(chunk.get("md5")!=null){
				chunkFile.setMd5(chunk.get("md5").toString());
			}
			if(chunk.get("cloudStoragePath")!=null){
				chunkFile.setCloudStoragePath(chunk.get("cloudStoragePath").toString());
			}
			
			chunkFiles.add(chunkFile);
		}
		return chunkFiles;
	}

	@Override
	public BackupFile getBackupFilesForId(int cloudId, String cloudName,String userName,String deviceUUID,String backupId) {

	// Looks up one file by id, first in BACKUP and then in the user's gateway collection; a BACKUP
	// record is used only when it has chunks.
	MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		BackupFile backupFile = null;
		String tableName = "BACKUP";
		BasicDBObject query = new BasicDBObject("_id", new ObjectId(backupId));
		DBCollection backupCollection = mongoTemplate.getCollection(tableName);
		DBCursor cursor = backupCollection.find(query);
		while (cursor.hasNext()) {
			DBObject dbObject = cursor.next();
			backupFile= getConvertedObjectForBkpImage(deviceUUID, dbObject);
			logger.error(" ##FILEFROM BACKUP..........."+backupFile);
			// Without chunks the result is reset to null, so the lookup falls through to the
			// gateway collection below.
			if(backupFile!=null && !CollectionUtils.isEmpty(backupFile.getChunkFiles()))
			{
				if (dbObject.get(MD5CHECKSUM) != null) {
					backupFile.setMd5(dbObject.get(MD5CHECKSUM).toString());
				}
				Long clientModifiedTime = getClientModifiedTime(backupId, mongoTemplate);
				if(clientModifiedTime !=null){
					backupFile.setUploadedTimestamp(clientModifiedTime);
				}
			}else{
				backupFile=null;
			}
			
		}
		
		if(backupFile!=null){
			return backupFile;
		}
		
		tableName = PRIVACY_GATEWAY_OD + cloudName + "_" + userName;
		tableName = tableName.toUpperCase();
		logger.debug("##ODTABLE................");
		// The gateway collection is created when missing, so the find below runs on an empty
		// collection and the result stays null.
		if (!mongoTemplate.collectionExists(tableName)) {
			mongoTemplate.createCollection(tableName);
		}
		backupCollection = mongoTemplate.getCollection(tableName);
		query = new BasicDBObject();
		query.put("_id", new ObjectId(backupId));

		cursor = backupCollection.find(query);

		return getBackupFile(cloudId, deviceUUID, backupId, mongoTemplate,
				cursor);
	}

	/**
	 * Converts the last row the cursor yields and returns null for an empty cursor; md5 comes from
	 * BACKUP by id and is empty when no record matches, and the client time is set only when a
	 * BACKUP image exists.
	 */
	private BackupFile getBackupFile(int cloudId, String deviceUUID,
			String backupId, MongoTemplate mongoTemplate, DBCursor cursor) {
		BackupFile fileObj = null;
		while (cursor.hasNext()) {
			DBObject dbObject = cursor.next();
			fileObj = getConvertedObject(deviceUUID, dbObject);
			if (fileObj != null) {
				String md5CheckSum = getMd5CheckSumForId(cloudId, backupId);
				fileObj.setMd5(md5CheckSum);
				Long clientModifiedTime = getClientModifiedTime(backupId, mongoTemplate);
				if(clientModifiedTime !=null){
					fileObj.setUploadedTimestamp(clientModifiedTime);
				}
			}
		}
		return fileObj;
	}
	
	@Override
	public BackupBatch getBackupBatch(int cloudId, String cloudName, String backupBatchId) {
				// Loads the batch whose id matches, limited to one result, or null when none
				// exists.
				Criteria criteria  = new Criteria();
				criteria.andOperator(Criteria.where("id").is(backupBatchId));
				Query query = new Query(criteria);
				query.limit(1);
				MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
						.getParacloudMongoTemplate(cloudId);
				List<BackupBatch> backupBatchList = mongoTemplate.find(query, BackupBatch.class);
				if(!CollectionUtils.isEmpty(backupBatchList)){
					return backupBatchList.get(0);
				}else{
					return null;
				}
	}

	/**
	 * Reads only md5Checksum from the BACKUP record with this id; it returns an empty string when
	 * no record matches.
	 */
	private String getMd5CheckSumForId(int cloudId, String backupId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		String tableName = "BACKUP";
		BasicDBObject query = new BasicDBObject("_id", new ObjectId(backupId));
		BasicDBObject fields = new BasicDBObject(MD5CHECKSUM, 1);
		DBCollection backupCollection = mongoTemplate.getCollection(tableName);
		DBCursor cursor = backupCollection.find(query, fields);
		String md5CheckSum = "";
		while (cursor.hasNext()) {
			DBObject next = cursor.next();
			md5CheckSum = next.get(MD5CHECKSUM).toString();
		}
		cursor.close();
		return md5CheckSum;
	}
	
	/**
	 * Returns the lastClientModifiedTime of the BACKUP image with this id, or null when there is
	 * no such image.
	 */
	private Long getClientModifiedTime(String backupId,
			MongoTemplate mongoTemplate) {
		
		Criteria criteria  = new Criteria();
		criteria.andOperator(Criteria.where("id").is(backupId));
		Query bkpquery = new Query(criteria);
		bkpquery.limit(1);
		BackUpImage bkpImage = mongoTemplate.findOne(bkpquery, BackUpImage.class);
		Long clientModifiedTime = null;
		if(bkpImage!=null){
			clientModifiedTime = bkpImage.getLastClientModifiedTime();
		}
		return clientModifiedTime;
	}

	@Override
	public BackUpImage getBackupImageForMd5(int cloudId, String md5Checksum) {
		// Finds the most recently stored image with this checksum that also has a storagePlace, or
		// null when none matches.
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria  = new Criteria();
		criteria.andOperator(Criteria.where(MD5CHECKSUM).is(md5Checksum),Criteria.where(STORAGEPLACE).exists(true));
		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.DESC, "lastServerModifiedTime"));
 		query.limit(1);
 		return mongoTemplate.findOne(query, BackUpImage.class);
	}


	@Override
	public List<User> getAllUsers(final int cloudId) {
		// Loads active, backup-enabled users in pages of 1000 until a page comes back short or
		// empty.
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("active").is(true),Criteria.where("backupEnabled").is(true));

		Query query = new Query(criteria);
		// The count is only logged; the loop below, not this number, decides how many pages are
		// read.
		long count = paracloudMongoTemplate.count(query, User.class);

		List<User> userList = new ArrayList<User>();
		logger.error("total users ...... "+ count);
		int size = 1000;
		int skipValue = 0;
		// 2500 users are read as 1000, 1000 and 500, and the loop stops on the short page; exactly
		// 2000 users need a third read that comes back empty.
		while (size == 1000) {
			query.skip(skipValue * 1000);
			query.limit(1000);
			List<User> users = paracloudMongoTemplate.find(query, User.class);
			if (!CollectionUtils.isEmpty(users)) {
				size = users.size();
				userList.addAll(users);
				skipValue++;
 				logger.error(skipValue +" no of users... "+ size);	
			} else {
				size = 0;
			}
		}
		// Null entries are removed so callers can dereference every user in the list.
		userList.removeAll(Collections.singleton(null));
 		logger.error(count +" end of user query... "+ userList.size());		
		return userList;
	}

	@Override
	public List<com.zallavia.pcbd.domain.PrivacyGateway> getAllGateways(
			int cloudId) {
		// Returns every gateway record for the cloud, with no filter.
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId)
				.findAll(com.zallavia.pcbd.domain.PrivacyGateway.class);
	}

	@Override
	public String getDeviceUUIDForId(int cloudId, String cloudName,
			String userName, String backupID) {
		logger.error("#$$$$$  inside getting device uuid for backupID>>>");
		// Resolves the device UUID through the BACKUP image's device; the image and its device
		// must both exist, since both are dereferenced directly.
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria  = new Criteria();
		criteria.andOperator(Criteria.where("id").is(backupID));
		Query query = new Query(criteria);
		BackUpImage bkpImage = mongoTemplate.findOne(query, BackUpImage.class);
		Device device = bkpImage.getDevice();
		return device.getDeviceUUID();
	}

	@Override
	public BackUpImage getBackupFileForIDOnly(int cloudId, ObjectId backupId) {
		// Loads a BACKUP image by id alone, with no user or device condition, or null when none
		// matches.
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria  = new Criteria();
		criteria.andOperator(Criteria.where("id").is(backupId));
		Query query = new Query(criteria);
 		return mongoTemplate.findOne(query, BackUpImage.class);
	}

}
