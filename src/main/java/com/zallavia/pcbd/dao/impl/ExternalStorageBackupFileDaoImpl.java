/*
 * Reads and writes backup records, sync records, backup images, chunk details and cloud settings
 * in MongoDB, through the MongoTemplate the factory returns for the given cloud id. Per-user
 * backup records live in a collection named from cloud and user, and sync records in one
 * collection per cloud. Images, chunk details, revisions and settings use their entity's mapped
 * collection. Most collection-based methods first make sure their collection exists, then run one
 * query, and log and swallow errors, returning null, an empty list or zero. MD5 lookups pick the
 * newest matching chunk for the deduplication mode, and for uploads drop any chunk older than the
 * cloud's dedup start time. The factory must be set through the setter before any data method
 * runs.
 */
package com.zallavia.pcbd.dao.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.CloudSettings;
import com.zallavia.pcbd.domain.FileRevision;
import com.pg.factory.BlukryptMongoFactoryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.CollectionUtils;

public class ExternalStorageBackupFileDaoImpl implements ExternalStorageBackupFileDao {

	Logger logger = LoggerFactory.getLogger(ExternalStorageBackupFileDaoImpl.class);

	/**
	 * Prefix of per-user backup collection names; the full name is prefix + cloud + "_" + user,
	 * uppercased, e.g. cloud "drive" and user "bob" give PRIVACY_GATEWAY_OD_DRIVE_BOB.
	 */
	private static final String PRIVACY_GATEWAY_OD = "privacy_gateway_od_";

	/**
	 * Name of the array of chunk entries inside a backup document, used by the raw driver queries
	 * below.
	 */
	private static final String CHUNKFILES = "chunkFiles";

	/**
	 * Supplies the MongoTemplate for each cloud id; it stays null until the setter runs, and every
	 * data method dereferences it.
	 */
	BlukryptMongoFactoryUtils blukryptMongoFactoryUtils;

	/**
	 * Prefix of sync collection names, which take only the cloud name, e.g.
	 * PRIVACY_GATEWAY_SYNC_DRIVE, so all users of a cloud share one collection.
	 */
	private static final String PRIVACY_GATEWAY_SYNC = "privacy_gateway_sync_";

	/**
	 * Deduplication modes; their names are matched against the dedupType string ignoring case, so
	 * "user" selects USER.
	 */
	enum DEDUP {
		DISABLED, USER, GLOBAL
	};

	/**
	 * Writes at trace level, so these step markers appear only when trace logging is enabled for
	 * this class.
	 */
	private void logMessage(String logMessage) {
		logger.trace(logMessage);
	}

	public BlukryptMongoFactoryUtils getBlukryptMongoFactoryUtils() {
		return blukryptMongoFactoryUtils;
	}

	public void setBlukryptMongoFactoryUtils(BlukryptMongoFactoryUtils blukryptMongoFactoryUtils) {
		this.blukryptMongoFactoryUtils = blukryptMongoFactoryUtils;
	}

	/**
	 * Uses insert rather than save, so a document whose id already exists is rejected instead of
	 * overwritten; nothing is caught here, so database errors reach the caller.
	 */
	@Override
	public void saveBackupFileInfo(int cloudId, String cloudName, String userName, BackupFile backupFile) {

		String tableName = PRIVACY_GATEWAY_OD + cloudName + "_" + userName;
		tableName = tableName.toUpperCase();
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		createCollectionIfNotExists(tableName, mongoTemplate);

		mongoTemplate.insert(backupFile, tableName);
	}

	/**
	 * Creates the named collection when it is missing; any exception, for example the collection
	 * appearing between the check and the create, is logged and not rethrown, so the caller goes
	 * on to its own query.
	 */
	private void createCollectionIfNotExists(String tableName, MongoTemplate mongoTemplate) {
		try {
			// Collection exists return true, else false
			if (!mongoTemplate.collectionExists(tableName)) {
				mongoTemplate.createCollection(tableName);
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception while collection exists:" + e.getMessage());
		}
	}

	/**
	 * Looks up one record by ObjectId; an id that is not a valid ObjectId hex string makes the
	 * constructor throw, which is logged and yields null, as does finding no match.
	 */
	@Override
	public BackupFile getBackupFile(int cloudId, String cloudName, String userName, String id) {
		logMessage("@@@@ Before getting backup file @@@@");
		BackupFile backupFile = null;

		try {
			String tableName = PRIVACY_GATEWAY_OD + cloudName + "_" + userName;
			tableName = tableName.toUpperCase();

			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			createCollectionIfNotExists(tableName, mongoTemplate);
			Query query = new Query(where("id").is(new ObjectId(id)));
			backupFile = mongoTemplate.findOne(query, BackupFile.class, tableName);
			logMessage("@@@@ After getting backup file from DB @@@@");

		} catch (Exception e) {
			logger.error("getBackupFile" + e);
		}

		return backupFile;

	}

	/**
	 * save replaces a document with the same id or inserts a new one, unlike the insert used for
	 * backup records; userName plays no part in the collection name, and errors propagate.
	 */
	@Override
	public void saveSyncFileInfo(int cloudId, String cloudName, String userName, BackupFile backupFile) {

		String tableName = PRIVACY_GATEWAY_SYNC + cloudName;
		tableName = tableName.toUpperCase();
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		createCollectionIfNotExists(tableName, mongoTemplate);
		logger.debug("before saving to sync db>>>>>>>>>>>");
		mongoTemplate.save(backupFile, tableName);
	}

	/**
	 * Matches the id as a plain string in the per-cloud sync collection; returns null when nothing
	 * matches or any step fails.
	 */
	@Override
	public BackupFile getSyncFile(int cloudId, String cloudName, String userName, String id) {

		BackupFile backupFile = null;
		try {

			String tableName = PRIVACY_GATEWAY_SYNC + cloudName;
			tableName = tableName.toUpperCase();
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			createCollectionIfNotExists(tableName, mongoTemplate);
			Query query = new Query(where("id").is(id));
			backupFile = mongoTemplate.findOne(query, BackupFile.class, tableName);
		} catch (Exception e) {
			logger.error("get sync file:" + e);
		}

		return backupFile;

	}

	/**
	 * Removes every document in the user's backup collection whose id equals the given string;
	 * failures are only logged, so the caller cannot tell whether anything was removed.
	 */
	@Override
	public void deleteBackupFile(int cloudId, String cloudName, String userName, String id) {
		try {

			String tableName = PRIVACY_GATEWAY_OD + cloudName + "_" + userName;
			tableName = tableName.toUpperCase();
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			createCollectionIfNotExists(tableName, mongoTemplate);
			Query query = new Query(where("id").is(id));
			mongoTemplate.remove(query, BackupFile.class, tableName);
		} catch (Exception e) {
			logger.error("delete backup file" + e);}
	}

	/**
	 * Drops the whole per-user backup collection, all records included; a missing collection is
	 * left alone, and errors are not caught.
	 */
	@Override
	public void deleteTableForUser(int cloudId, String cloudName, String userName) {
		String tableName = PRIVACY_GATEWAY_OD + cloudName + "_" + userName;
		tableName = tableName.toUpperCase();
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// Collection exists return true, else false
		logger.debug("Deleting the table for user....." + userName);
		if (mongoTemplate.collectionExists(tableName)) {
			mongoTemplate.dropCollection(tableName);
		}

	}

	/**
	 * Returns all records whose filePath and fileName both match exactly, or null when the lookup
	 * fails, including when folderPath is null.
	 */
	@Override
	public List<BackupFile> getBackupFilesForGivenPathAndFileName(int cloudId, String cloudName, String userName,
			String folderPath, String fileName) {

		List<BackupFile> backupFiles = null;
		try {
			String tableName = PRIVACY_GATEWAY_OD + cloudName + "_" + userName;
			tableName = tableName.toUpperCase();
			String folderPathVar = folderPath;
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			createCollectionIfNotExists(tableName, mongoTemplate);

			// Paths that begin with Macintosh are searched as given; any other path has forward
			// slashes swapped, e.g. "C:/docs/a" is searched as "C:\docs\a".
			String macOs = "Macintosh";
			if (!folderPath.startsWith(macOs)) {
				// Not a Mac path: stored paths use backslash separators
				String devicePathSeparator = "\\";
				folderPathVar = folderPath.replace("/", devicePathSeparator);
			}

			logger.debug("FolderPATH>>>>>>>>>>>" + folderPathVar);
			Criteria criteria = new Criteria();
			// andOperator requires both conditions, so a record in the right folder with a
			// different name is not returned.
			criteria.andOperator(where("filePath").is(folderPathVar), where("fileName").is(fileName));
			Query query = new Query(criteria);
			backupFiles = mongoTemplate.find(query, BackupFile.class, tableName);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("gatbackup filesfor given file and path:" + e.getMessage());
		}

		return backupFiles;
	}

	/**
	 * Soft delete: sets deleted to true on the first record with this id and leaves it in place;
	 * the document findAndModify returns is ignored.
	 */
	@Override
	public void markBackupFiletoDelete(int cloudId, String cloudName, String userName, String id) {
		try {
			String tableName = PRIVACY_GATEWAY_OD + cloudName + "_" + userName;
			tableName = tableName.toUpperCase();
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			createCollectionIfNotExists(tableName, mongoTemplate);
			Query query = new Query(where("id").is(id));
			Update update = new Update();
			update.set("deleted", true);
			mongoTemplate.findAndModify(query, update, BackupFile.class, tableName);
		} catch (Exception e) {
			logger.error("mark backup fileto delete:" + e);
	
		}
	}

	/**
	 * Pages through all records of the user's collection 300 at a time, with no filter or sort;
	 * returns null on error.
	 */
	public List<BackupFile> getBackupFiles1(int cloudId, String cloudName, String userName, int skipValue) {
		List<BackupFile> backupFiles = null;
		try {
			logger.debug("cloud id>>" + cloudId + "cloudName>>:" + cloudName + "skipValue>>" + skipValue);
			String tableName = PRIVACY_GATEWAY_OD + cloudName + "_" + userName;
			tableName = tableName.toUpperCase();
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			createCollectionIfNotExists(tableName, mongoTemplate);
			Query query = new Query();
			// Page numbers start at zero and -1 is treated like zero: skipValue 2 skips 600
			// documents and returns the 601st to 900th, while 0 or -1 returns the first 300.
			if (skipValue != 0 && skipValue != -1) {
				query.skip(skipValue * 300);
				query.limit(300);
			} else {
				query.limit(300);
			}
			backupFiles = mongoTemplate.find(query, BackupFile.class, tableName);
		} catch (Exception e) {
			logger.error("get backup files1:" + e);
	
		}
		return backupFiles;
	}

	/**
	 * Same paging as the query above, but through the raw driver collection with a filter,
	 * converting each raw document with the template's converter; the list starts empty, so on
	 * failure the caller gets an empty or partly filled list, never null.
	 */
	@Override
	public List<BackupFile> getBackupFiles(int cloudId, String cloudName, String userName, int skipValue) {
		List<BackupFile> backupFiles = new ArrayList<BackupFile>();
		try {
			logger.debug("cloud id>" + cloudId + "cloudName>:" + cloudName + "skipValue>>" + skipValue);
			String tableName = PRIVACY_GATEWAY_OD + cloudName + "_" + userName;
			tableName = tableName.toUpperCase();
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			createCollectionIfNotExists(tableName, mongoTemplate);
			DBCollection collection = mongoTemplate.getCollection(tableName);

			// The query sent matches only records whose chunkFiles array has exactly one element.
			BasicDBObject searchQuery = new BasicDBObject();
			searchQuery.put(CHUNKFILES, new BasicDBObject("$exists", true));
			searchQuery.put(CHUNKFILES, new BasicDBObject("$size", 1));
			DBCursor cursor;
			if (skipValue != 0 && skipValue != -1) {
				cursor = collection.find(searchQuery).skip(skipValue * 300).limit(300);
			} else {
				cursor = collection.find(searchQuery).limit(300);
			}
			// The inner finally closes the cursor even when conversion throws; items converted
			// before the failure stay in the returned list.
			try {
				while (cursor.hasNext()) {
					DBObject obj = cursor.next();
					BackupFile backupFile = mongoTemplate.getConverter().read(BackupFile.class, obj);
					backupFiles.add(backupFile);
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			logger.error("get backup files" + e);
	
		}
		return backupFiles;
	}

	/**
	 * Counts every document in the user's backup collection with no filter; 0 means either an
	 * empty collection or a failed lookup.
	 */
	@Override
	public long getCountOfTheTable(int cloudId, String cloudName, String userName) {
		long count = 0l;
		try {
			String tableName = PRIVACY_GATEWAY_OD + cloudName + "_" + userName;
			tableName = tableName.toUpperCase();
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			createCollectionIfNotExists(tableName, mongoTemplate);
			count = mongoTemplate.getCollection(tableName).getCount();
		} catch (Exception e) {
			logger.error("getcount of the table:" + e);
	
		}
		return count;
	}

	/**
	 * Returns the first record with this dedupBackupId; if several share it, which one comes back
	 * depends on the database's natural order.
	 */
	@Override
	public BackupFile getBackupFileForDedupBackupId(int cloudId, String cloudName, String userName,
			String dedupBackupId) {

		BackupFile backupFile = null;
		try {

			String tableName = PRIVACY_GATEWAY_OD + cloudName + "_" + userName;
			tableName = tableName.toUpperCase();
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			createCollectionIfNotExists(tableName, mongoTemplate);

			Query query = new Query(where("dedupBackupId").is(dedupBackupId));
			backupFile = mongoTemplate.findOne(query, BackupFile.class, tableName);
		} catch (Exception e) {
			logger.error("get backup files for dedup backup id:" + e);
	
		}
		return backupFile;
	}

	/**
	 * Sorts by id descending and takes one, so it returns the record with the greatest id; for
	 * generated ObjectIds, which start with a timestamp, that is roughly the most recently
	 * inserted.
	 */
	@Override
	public BackupFile getLastBackupFile(int cloudId, String cloudName, String userName) {
		BackupFile backupFile = null;
		try {

			String tableName = PRIVACY_GATEWAY_OD + cloudName + "_" + userName;
			tableName = tableName.toUpperCase();
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			createCollectionIfNotExists(tableName, mongoTemplate);

			Query query = new Query();
			query.with(new Sort(Sort.Direction.DESC, "id"));
			query.limit(1);
			backupFile = mongoTemplate.findOne(query, BackupFile.class, tableName);
		} catch (Exception e) {
			logger.error("get last backup file:" + e);
	
		}
		return backupFile;
	}

	/**
	 * Searches the collection mapped to BackUpImage for this user's images that have a
	 * storagePlace field and returns the one with the latest lastServerModifiedTime, or null if
	 * none or on error.
	 */
	@Override
	public BackUpImage getLastBackupImageFile(int cloudId, String userName) {
		BackUpImage backupFile = null;
		try {

			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			Criteria criteria = new Criteria();

			// Pattern.quote makes characters such as a dot in the name literal, and the anchors
			// stop "bob" from matching "bobby"; a null name becomes the text "null".
			criteria.andOperator(
					where("userName").regex(Pattern.compile("^" + Pattern.quote(String.valueOf(userName)) + "$", Pattern.CASE_INSENSITIVE)),
					where("storagePlace").exists(true));

			Query query = new Query(criteria);
			query.with(new Sort(Sort.Direction.DESC, "lastServerModifiedTime"));
			query.limit(1);
			backupFile = mongoTemplate.findOne(query, BackUpImage.class);
		} catch (Exception e) {
			logger.error("get last backup imagefile:" + e);
	
		}
		return backupFile;
	}

	/**
	 * Counts backup records, not chunks, that have at least one chunkFiles element with this
	 * cloudStoragePath, so a record holding three such chunks adds one; the long count is cast to
	 * int and 0 is returned on error.
	 */
	@Override
	public int getchunkFileCountForGivenPath(int cloudId, String cloudName, String userName, String cloudStoragePath) {
		long fileCount = 0;
		try {
			logger.debug("cloud id>>>>" + cloudId + "cloudName>>>>:" + cloudName);

			String tableName = PRIVACY_GATEWAY_OD + cloudName + "_" + userName;
			tableName = tableName.toUpperCase();
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			createCollectionIfNotExists(tableName, mongoTemplate);
			DBCollection collection = mongoTemplate.getCollection(tableName);

			DBObject statusQuery = new BasicDBObject("cloudStoragePath", cloudStoragePath);
			DBObject fields = new BasicDBObject("$elemMatch", statusQuery);
			DBObject query = new BasicDBObject(CHUNKFILES, fields);

			fileCount = collection.count(query);

		} catch (Exception e) {
			logger.error(" !!!!! ERROR TRYING TO get chunkfile count ...." + e);
		}
		return (int) fileCount;

	}

	/**
	 * Replaces the image's chunk list with a fresh list holding the given chunks, sets the
	 * compressed flag and saves the whole document; if no image has this id nothing is written and
	 * no error is raised.
	 */
	@Override
	public void saveChunksForBackup(int cloudId, ObjectId backupId, List<ChunkFile> chunkFiles, boolean isCompressed) {

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(where("id").is(backupId));

		Query query = new Query(criteria);
		BackUpImage bkpImage = mongoTemplate.findOne(query, BackUpImage.class);
		if (bkpImage != null) {
			bkpImage.setChunkFiles(new ArrayList<ChunkFile>());
			bkpImage.getChunkFiles().addAll(chunkFiles);
			bkpImage.setCompressed(isCompressed);
			
			
			
			mongoTemplate.save(bkpImage);
		}
	}

	/**
	 * save inserts the detail or replaces the one with the same id in ChunkDetail's mapped
	 * collection.
	 */
	@Override
	public void saveChunkDetail(int cloudId, ChunkDetail chunkDetail) {
		logMessage("@@@@@Before saving chunk details@@@");
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(chunkDetail);
		logMessage("@@@@@After saving chunk details@@@");
	}

	/**
	 * Finds a reusable chunk for an MD5: null if no chunk has it or dedupType is DISABLED in any
	 * case; an empty dedupType counts as GLOBAL; USER picks the newest chunk owned by userName,
	 * and GLOBAL or any other value picks the newest overall.
	 */
	@Override
	public ChunkDetail getChunkDetailForMd5(int cloudId, String md5, String dedupType, String userName,
			boolean isUpload) {
		logMessage("#####Before Getting chunk details for MD5###");
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);

		logger.debug("MD5 for searching in chunk table is>>" + md5);
		Criteria criteria = new Criteria();
		criteria.andOperator(where("md5").is(md5));
		Query query = new Query(criteria);
		List<ChunkDetail> chunkDetails = mongoTemplate.find(query, ChunkDetail.class);

		if (!CollectionUtils.isEmpty(chunkDetails)
				&& (StringUtils.isEmpty(dedupType) || (!StringUtils.isEmpty(dedupType) && !dedupType.equalsIgnoreCase(DEDUP.DISABLED.toString())))) {

			String dedupTypeVal = null;
			ChunkDetail chunkDetail = null;
			if (StringUtils.isEmpty(dedupType)) {
				dedupTypeVal = DEDUP.GLOBAL.toString();
			} else {
				dedupTypeVal = dedupType;
			}

			logger.debug(userName + " ...dedup type ..... " + dedupTypeVal);
			if (!StringUtils.isEmpty(dedupTypeVal)) {

				if (!DEDUP.DISABLED.toString().equalsIgnoreCase(dedupTypeVal)) {

					if (DEDUP.USER.toString().equalsIgnoreCase(dedupTypeVal)) {
						chunkDetail = getChunkDetailForUser(userName, chunkDetails);
					} else {
						chunkDetail = getGlobalChunkDetail(chunkDetails);
					}

				} else {
					chunkDetail = chunkDetails.get(0);
				}

			}

			logger.debug(" chunk inside getChunkDetailForMd5..... " + chunkDetail);

			// Lookups that are not for an upload get the chosen chunk without the dedup start time
			// check.
			if (!isUpload) {
				return chunkDetail;
			}

			// For uploads a chunk created before the cloud's dedup start time is not reused:
			// creation time 1000 with start time 2000 gives null, while 2000 and 2000 keep the
			// chunk; with no settings document the chunk is kept.
			CloudSettings cloudSettings = getCloudSettings(cloudId);

			if (cloudSettings != null && chunkDetail != null) {
				logger.debug(chunkDetail.getChunkCreatedTime() + ".........." + cloudSettings.getDedupStartTime());
				if (chunkDetail.getChunkCreatedTime() < cloudSettings.getDedupStartTime()) {
					chunkDetail = null;
				}
			}

			logger.debug(chunkDetail + " chunk inside getChunkDetailForMd5..... " + cloudSettings);

			return chunkDetail;
		}

		return null;
	}

	/**
	 * Matches id as the given string with no exception handling; returns null when nothing
	 * matches.
	 */
	@Override
	public BackUpImage getBackupImageForId(int cloudId, String id) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(where("id").is(id));
		Query query = new Query(criteria);
		return mongoTemplate.findOne(query, BackUpImage.class);
	}

	/**
	 * Removes every chunk detail whose refCount is exactly 0 in one call, with no batch limit.
	 */
	@Override
	public void deleteUnReferencedChunks(int cloudId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(where("refCount").is(0));
		Query query = new Query(criteria);
		mongoTemplate.remove(query, ChunkDetail.class);
	}

	/**
	 * Removes the given revision from its entity's mapped collection, matching on its id.
	 */
	@Override
	public void deleteRevision(int cloudId, String cloudName, FileRevision fileRevision) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.remove(fileRevision);
	}

	/**
	 * Returns at most 500 chunk details with refCount 0, so getting all of them means repeating
	 * the call after deleting each batch, e.g. with the id-list overload below.
	 */
	@Override
	public List<ChunkDetail> getUnReferencedChunks(int cloudId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(where("refCount").is(0));
		Query query = new Query(criteria);
		query.limit(500);
		return mongoTemplate.find(query, ChunkDetail.class);

	}

	/**
	 * Removes the chunk details whose ids are in the list; an empty list matches nothing.
	 */
	@Override
	public void deleteUnReferencedChunks(int cloudId, List<ObjectId> objectIds) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(where("id").in(objectIds));
		Query query = new Query(criteria);
		mongoTemplate.remove(query, ChunkDetail.class);
	}

	/**
	 * Sync collections are shared per cloud, so records are filtered to this user by an anchored,
	 * quoted, case-insensitive match; at most 500 are returned, and null on error.
	 */
	@Override
	public List<BackupFile> getAllSyncFiles(int cloudId, String cloudName, String userName) {

		List<BackupFile> backupFiles = null;
		try {

			String tableName = PRIVACY_GATEWAY_SYNC + cloudName;
			tableName = tableName.toUpperCase();
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			createCollectionIfNotExists(tableName, mongoTemplate);

			Criteria criteria = new Criteria();
			criteria.andOperator(where("userName").regex("^" + Pattern.quote(String.valueOf(userName)) + "$", "i"));
			Query query = new Query(criteria);
			query.limit(500);
			backupFiles = mongoTemplate.find(query, BackupFile.class, tableName);
		} catch (Exception e) {
			logger.error("get sync file:" + e);
	
		}

		return backupFiles;

	}

	/**
	 * Keeps non-null chunks whose userName is non-empty and equals the given name ignoring case,
	 * then returns the newest; null when none qualify, including when userName is null.
	 */
	protected ChunkDetail getChunkDetailForUser(String userName, List<ChunkDetail> chunkDetails) {
		List<ChunkDetail> list = new ArrayList<>();
		for (ChunkDetail chDetail : chunkDetails) {
			if (chDetail != null
					&& (!StringUtils.isEmpty(chDetail.getUserName()) && (userName != null && chDetail.getUserName().equalsIgnoreCase(userName)))) {
				list.add(chDetail);
			}
		}

		ChunkDetail chunkDetail = null;
		if (!CollectionUtils.isEmpty(list)) {
			Collections.sort(list, chunkDetailComparator());
			chunkDetail = list.get(0);
		}

		return chunkDetail;
	}

	/**
	 * Drops null entries and returns the newest remaining chunk regardless of owner, or null if
	 * the list held only nulls.
	 */
	protected ChunkDetail getGlobalChunkDetail(List<ChunkDetail> chunkDetails) {
		List<ChunkDetail> list = new ArrayList<>();
		for (ChunkDetail chDetail : chunkDetails) {
			if (chDetail != null) {
				list.add(chDetail);
			}
		}

		ChunkDetail chunkDetail = null;
		if (!CollectionUtils.isEmpty(list)) {
			Collections.sort(list, chunkDetailComparator());
			chunkDetail = list.get(0);
		}
		logMessage("#####After Getting chunk details for MD5###");
		return chunkDetail;

	}

	// Orders chunks by creation time, newest first
	protected Comparator<ChunkDetail> chunkDetailComparator() {
		return new Comparator<ChunkDetail>() {
			public int compare(ChunkDetail c1, ChunkDetail c2) {
				Long t2 = c2.getChunkCreatedTime();
				Long t1 = c1.getChunkCreatedTime();
				// Comparing t2 to t1 reverses natural order, e.g. times 5 and 9 sort as 9, 5, so
				// index 0 after sorting is the newest.
				return t2.compareTo(t1);

			}
		};
	}

	/**
	 * Returns the first CloudSettings document in this cloud's template, with no filter; when the
	 * call goes through a Spring cache proxy the result is cached under the cloudId, so later
	 * changes to the settings are not seen until that entry is evicted.
	 */
	@Cacheable(value="getCloudSettings")
	public CloudSettings getCloudSettings(int cloudId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();

		return mongoTemplate.findOne(new Query(criteria), CloudSettings.class);
	}

}
