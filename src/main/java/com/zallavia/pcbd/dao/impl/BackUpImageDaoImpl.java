/*
 * Reads and writes backup file records, devices, users and backup statistics in a MongoDB store
 * chosen per cloud id, and builds the size and history rows used for reports. Every data method
 * first asks the injected factory for the template of the given cloud, so the factory must be set
 * before any call. Most "latest version" lookups run in two steps: an aggregation groups records
 * by file name and device path and keeps the largest lastServerModifiedTime, then a second query
 * loads the records carrying those times, and a Java filter trims them by present flag, folder
 * flag or storage place. Deduplication lookups follow the same pattern with the smallest time per
 * checksum. Report methods return Object arrays whose slot order differs between methods, and the
 * user and device history lists page through results with a skip value where -99 turns paging off.
 */
package com.zallavia.pcbd.dao.impl;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.mongodb.ReadPreference;
import com.zallavia.paracloud.element.KeyValueElement;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackUpImageStatistics;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.ExternalStorageFileImage;
import com.zallavia.pcbd.domain.User;
import com.pg.factory.BlukryptMongoFactoryUtils;
import com.pg.helper.constant.PCHelperConstant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.TypedAggregation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.CollectionUtils;

/**
 * Apart from the factory and logger fields, every value lives in locals, so concurrent calls share
 * only the templates the factory hands out.
 */
public class BackUpImageDaoImpl implements BackUpImageDao {

	/**
	 * Field names reused across queries: the user active flag, the content checksums used for
	 * deduplication, and the file extension used as a statistics grouping key.
	 */
	private static final String ACTIVE = "active";

	private static final String MD5CHECKSUM = "md5Checksum";

	private static final String FILEEXTENSION = "fileExtension";

	private static final String CRC32VAL = "crc32Val";

	Logger logger = LoggerFactory.getLogger(BackUpImageDaoImpl.class);

	/**
	 * Source of one template per cloud id; it is set through the setter and dereferenced by almost
	 * every method, so it must be in place before the first call.
	 */
	BlukryptMongoFactoryUtils blukryptMongoFactoryUtils;

	/**
	 * Progress messages go out at trace level, so they appear only when trace logging is enabled
	 * for this class.
	 */
	private void logMessage(String logMessage) {
		logger.trace(logMessage);
	}

	// Escapes a value so it is matched literally inside a regex
	private static String quoteRegex(String value) {
		// A null value passes through as null; otherwise the text is wrapped so metacharacters
		// lose their meaning, for example a.b becomes \Qa.b\E and then matches only the literal
		// text a.b, not axb.
		return value == null ? null : Pattern.quote(value);
	}

	public BlukryptMongoFactoryUtils getBlukryptMongoFactoryUtils() {
		return blukryptMongoFactoryUtils;
	}

	public void setBlukryptMongoFactoryUtils(
			BlukryptMongoFactoryUtils bluKryptMongoFactoryUtils) {
		this.blukryptMongoFactoryUtils = bluKryptMongoFactoryUtils;
	}

	@Override
	public void saveImageToBackUpDao(final int cloudId,
			final String cloudName, final BackUpImage backUpImage) {

		// save inserts the image when it has no id and otherwise replaces the stored document with
		// the same id.
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(backUpImage);
	}

	@Override
	public void saveImageToBackUp(int cloudId, final BackUpImage backUpImage,
			boolean isWriteConcernReplicaSafe) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(backUpImage);
	}

	@Override
	public BackUpImage getBackUpImageForFile(final int cloudId,
			final String cloudName, final String fileName,
			final String devicePath, final Device requestedDevice,
			final boolean readPreference) {
		logMessage("$$$$$Before getting backup image for file$$$$");
		// The device is reloaded by id from this cloud's store so the criterion compares against
		// the stored device reference rather than whatever the caller's object holds;
		// requestedDevice itself must not be null.
		Device device = getDeviceForId(cloudId, requestedDevice.getId());
		Criteria criteria = new Criteria();
		// An empty or null devicePath drops the path condition, so the newest record with that
		// name on the device is returned whichever folder it is in.
		if (StringUtils.isEmpty(devicePath)) {
			criteria.andOperator(Criteria.where("device").is(device),
					Criteria.where("fileName").is(fileName));

		} else {
			criteria.andOperator(Criteria.where("device").is(device),
					Criteria.where("devicePath").is(devicePath),
					Criteria.where("fileName").is(fileName));

		}
		Query query = new Query(criteria);
		// Sorting newest first and limiting to one turns the find into a lookup of the latest
		// version of this file.
		query.with(new Sort(Sort.Direction.DESC,
				"lastServerModifiedTime"));
		query.limit(1);

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		// The secondary-preferred setting is applied to the template object itself and is not
		// reset here, so later reads through the same template object keep it.
		if (readPreference) {
			mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		}
		List<BackUpImage> backUpImageList = mongoTemplate.find(query,
				BackUpImage.class);
		logMessage("$$$$$After getting backup image for file$$$$");
		// Returns null, never an empty result, when no version exists.
		if (!CollectionUtils.isEmpty(backUpImageList)) {
			return backUpImageList.get(0);
		}

		return null;
	}

	@Override
	public List<BackUpImage> getListOfEntriesExceptGivenListFromTable(
			final int cloudId, final String cloudName,
			final List<String> backUpImagePathList, final Device device) {
		// Returns an immutable empty list for every input.
		return Collections.emptyList();
	}

	@Override
	public List<BackUpImage> getAllBackUpDataForDevice(final int cloudId,
			final String cloudName, final Device requestedDevice) {
		Device device = getDeviceForId(cloudId, requestedDevice.getId());

		Criteria criteria = new Criteria();
		// Every record of the device, any path and any present state, in no particular order.
		criteria.andOperator(Criteria.where("device").is(device));

		Query query = new Query(criteria);

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);

		return mongoTemplate.find(query, BackUpImage.class);
	}

	@Override
	public void removeEntryFromTable(final int cloudId,
			final String cloudName, BackUpImage backUpImage) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(backUpImage);
	}

	/**
	 * Lists the newest version of each file directly inside folderPath on the device. Ids come
	 * from getAggregatedBackupIds and the records are then loaded by id, newest first; an empty
	 * folder yields an empty id list, and the in condition on an empty list matches nothing.
	 */
	@Override
	public List<BackUpImage> getChildrenByFolder(final int cloudId,
			final String cloudName, final String folderPath,
			final ObjectId deviceId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<ObjectId> listOfBackupIds = getAggregatedBackupIds(mongoTemplate,
				folderPath, deviceId);

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").in(listOfBackupIds));

		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.DESC,
				"lastServerModifiedTime"));

		return mongoTemplate.find(query, BackUpImage.class);

	}

	/**
	 * Groups the folder's records by file name and path, keeping the largest
	 * lastServerModifiedTime per group, then resolves each group to one record id through
	 * getBackupIds. For example three versions of report.txt stamped 10, 20 and 30 form one group
	 * with time 30, and only the record stamped 30 contributes its id.
	 */
	private List<ObjectId> getAggregatedBackupIds(MongoTemplate mongoTemplate,
			final String folderPath, final ObjectId deviceId) {

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(deviceId));
		Query query = new Query(criteria);
		// The device document is fetched here so the match below compares against the stored
		// device reference.
		Device device = mongoTemplate.findOne(query, Device.class);

		criteria = new Criteria();
		criteria.andOperator(Criteria.where("device").is(device),
				Criteria.where("devicePath").is(folderPath));

		TypedAggregation<BackUpImage> aggregation = Aggregation
				.newAggregation(
						BackUpImage.class,
						Aggregation.match(criteria),
						Aggregation
								.group("fileName", "devicePath")
								.max("lastServerModifiedTime")
								.as("lastServerModifiedTime"),
						Aggregation.project("fileName",
								"devicePath",
								"lastServerModifiedTime"));
		return getBackupIds(mongoTemplate, deviceId, aggregation);
	}

	/**
	 * Issues one extra query per group to turn its name, path and maximum time back into a record
	 * id, so the cost grows with the number of distinct files. A group whose record cannot be
	 * found again is skipped rather than failing.
	 */
	private List<ObjectId> getBackupIds(MongoTemplate mongoTemplate,
			final ObjectId deviceId, TypedAggregation<BackUpImage> aggregation) {
		AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(
				aggregation, BasicDBObject.class);
		List<BasicDBObject> groupResults = result.getMappedResults();
		List<ObjectId> listOfObjectIds = new ArrayList<ObjectId>();
		for (BasicDBObject dbObject : groupResults) {
			// The projection after a two-field group exposes the grouping fields by name, so
			// fileName and devicePath are read directly; both must be non-null because toString is
			// called on them.
			String fileName = dbObject.get("fileName").toString();
			String devicePath = dbObject.get("devicePath").toString();
			// The cast expects the time to be stored as a 64-bit integer; a value of another
			// numeric type fails with ClassCastException.
			Long lastServerModifiedTime = (Long) dbObject
					.get("lastServerModifiedTime");
			BackUpImage backUpImage = getBackUpImageForFile(mongoTemplate,
					fileName, devicePath, deviceId, lastServerModifiedTime);
			if (backUpImage != null)
				listOfObjectIds.add(backUpImage.getId());
		}
		return listOfObjectIds;
	}

	/**
	 * Lists the newest version of each file at the device root, meaning records that have no
	 * devicePath field at all. Records are loaded by the ids from getAggregatedBackupIdsForRoot
	 * and then checked against deviceId again in Java, and the debug lines before and after show
	 * how many were dropped.
	 */
	@Override
	public List<BackUpImage> getBaseChildrenByDevice(final int cloudId,
			final String cloudName, final ObjectId deviceId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<ObjectId> listOfBackupIds = getAggregatedBackupIdsForRoot(
				mongoTemplate, deviceId);

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").in(listOfBackupIds));

		Query query = new Query(criteria);
		List<BackUpImage> backupList = mongoTemplate.find(query,
				BackUpImage.class);
		logger.debug("@@@before filtering backup list ........... "
				+ backupList.size());
		backupList = getFilteredListForDevice(backupList, deviceId);
		logger.debug("@@@After filtering backup list........... "
				+ backupList.size());

		return backupList;

	}

	/**
	 * Root variant of getAggregatedBackupIds: exists(false) matches only documents lacking the
	 * devicePath field, whereas the is(null) used by getVersionsForNullPath also matches an
	 * explicit null value.
	 */
	private List<ObjectId> getAggregatedBackupIdsForRoot(
			MongoTemplate mongoTemplate, final ObjectId deviceId) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(deviceId));
		Query query = new Query(criteria);
		Device device = mongoTemplate.findOne(query, Device.class);

		criteria = new Criteria();
		criteria.andOperator(Criteria.where("device").is(device),
				Criteria.where("devicePath").exists(false));

		TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(
				BackUpImage.class,
				Aggregation.match(criteria),
				Aggregation.group("fileName")
						.max("lastServerModifiedTime")
						.as("lastServerModifiedTime"),
				Aggregation.project("fileName",
						"lastServerModifiedTime"));

		AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(
				aggregation, BasicDBObject.class);
		List<BasicDBObject> groupResults = result.getMappedResults();
		List<ObjectId> listOfObjectIds = new ArrayList<ObjectId>();
		for (BasicDBObject dbObject : groupResults) {
			// With a single grouping field the file name is read from _id rather than from a
			// fileName field.
			String fileName = dbObject.get("_id").toString();
			Long lastServerModifiedTime = (Long) dbObject
					.get("lastServerModifiedTime");
			BackUpImage backUpImage = getBackUpImageForFileForRoot(
					mongoTemplate, fileName, deviceId, lastServerModifiedTime);
			if (backUpImage != null)
				listOfObjectIds.add(backUpImage.getId());
		}
		return listOfObjectIds;
	}

	/**
	 * Returns a new list and leaves the input unchanged; null entries and records without a device
	 * are dropped, and the rest keep their order.
	 */
	private List<BackUpImage> getFilteredListForDevice(
			List<BackUpImage> backupList, final ObjectId deviceId) {
		List<BackUpImage> filteredBackUpImages = new ArrayList<>();
		for (BackUpImage backUpImage : backupList) {
			if (backUpImage != null && backUpImage.getDevice() != null
					&& backUpImage.getDevice().getId().equals(deviceId))
				filteredBackUpImages.add(backUpImage);
		}
		return filteredBackUpImages;
	}

	/**
	 * Loads records whose id is in the list; ids with no record are simply absent from the result,
	 * which getListOfDeletedBackupIds relies on.
	 */
	private List<BackUpImage> getAllLatestBackup(MongoOperations mongoTemplate,
			List<ObjectId> listOfBackupIds) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").in(listOfBackupIds));
		Query query = new Query(criteria);

		return mongoTemplate.find(query, BackUpImage.class);
	}

	/**
	 * Looks up a device by ObjectId in the given cloud's store; findOne yields null when no device
	 * has that id.
	 */
	private Device getDeviceForId(int cloudId, final ObjectId deviceId) {
		logMessage("$$$$$Before getting Device info for ID $$$$");
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(deviceId));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		logMessage("$$$$$After getting device info for ID $$$$");
		return mongoTemplate.findOne(query, Device.class);
	}

	/**
	 * Same lookup on a template the caller already holds, so loops that resolve many groups avoid
	 * a factory call per iteration.
	 */
	private Device getDeviceForId(MongoTemplate mongoTemplate,
			final ObjectId deviceId) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(deviceId));
		Query query = new Query(criteria);

		return mongoTemplate.findOne(query, Device.class);
	}

	/**
	 * Returns every version of one file on the device, newest first. Unlike getBackUpImageForFile
	 * it uses the passed device object as is and always includes the path condition, so a null
	 * devicePath matches only records whose path is missing or null.
	 */
	@Override
	public List<BackUpImage> getVersions(final int cloudId,
			final String cloudName, final String fileName,
			final String devicePath, final Device device, boolean readPreference) {
		logMessage("#####Before Getting Versions#####");
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("device").is(device),
				Criteria.where("devicePath").is(devicePath),
				Criteria.where("fileName").is(fileName));

		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.DESC,
				"lastServerModifiedTime"));
		logMessage("#####After Getting Versions#####");
		return mongoTemplate.find(query, BackUpImage.class);
	}
	
	/**
	 * The pattern is the quoted devicePath with no anchors, so it matches any record whose path
	 * contains that text anywhere: /a matches /a, /a/b and also /x/a. All versions are returned,
	 * present or not, in no particular order.
	 */
	@Override
	public List<BackUpImage> getAllVersionsOfChildren(final int cloudId,
			final String cloudName, final String devicePath, final ObjectId deviceId) 
	{
		Criteria pathLikeCriteria = Criteria.where("devicePath").regex(quoteRegex(devicePath));
		Device device = getDeviceForId(cloudId,deviceId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("device").is(device),pathLikeCriteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Query query = new Query(criteria);
		return mongoTemplate.find(query, BackUpImage.class);
	}

	/**
	 * Newest version of each file and path on the device among present records. The aggregation
	 * yields the largest time per group, and getBackupImagesForRestore turns those times back into
	 * records by matching device and time; since that match uses time rather than name and path,
	 * the filter below is applied to whatever records it loads.
	 */
	@Override
	public List<BackUpImage> getLatestFiles(final int cloudId,
			final String cloudName, final ObjectId deviceId, final int isExternalStorage) {
		Device device = getDeviceForId(cloudId, deviceId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("device").is(device),
				Criteria.where("present").is(true));

		TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(
				BackUpImage.class,
				Aggregation.match(criteria),
				Aggregation
						.group("fileName", "devicePath")
						.max("lastServerModifiedTime")
						.as("lastServerModifiedTime"),
				Aggregation.sort(Sort.Direction.DESC, "fileName",
						"devicePath",
						"lastServerModifiedTime"),
				Aggregation.project("fileName",
						"devicePath", "lastServerModifiedTime"));

		List<BackUpImage> resList = getBackupImagesForRestore(cloudId,
				aggregation, device, null);
		
		// Any value other than 1 takes the present-only filter; the external storage path also
		// requires a storage place.
		if(isExternalStorage == 1){//1 indicates that the call is from external storage
			resList = getFilteredBackupImageListOnlyStoragePlaceExists(resList);
		}else {
			resList = getFilteredBackupImageList(resList);
		}
		return resList;
	}

	/**
	 * Gets the latest present version of every file at devicePath and below it. It collects the
	 * newest time per name and path from two passes, then loads the records carrying those times.
	 * With isExternalStorage set, only records that have a storagePlace are kept.
	 */
	@Override
	public List<BackUpImage> getLatestFiles(final int cloudId,
			final String cloudName, final ObjectId deviceId, String devicePath,
			String fileName, boolean isExternalStorage) {

		Device device = getDeviceForId(cloudId, deviceId);

		logger.error("##Start Trying to restore using user .........."
				+ devicePath);

		List<Long> consolidatedTimeStamps = new ArrayList<Long>();

		// First pass: records sitting directly in devicePath, compared exactly and
		// case-sensitively.
		Criteria pathLikeCriteria = new Criteria();
		pathLikeCriteria.andOperator(Criteria.where("devicePath").is(devicePath));
		List<Long> latestTimestamps = getLatestTimeStampForDevicePath(cloudId,device, pathLikeCriteria);
		consolidatedTimeStamps.addAll(latestTimestamps);
		
		logger.error("##End Trying to get devicepath list andoperator .........."
				+ latestTimestamps.size());
		
		// Second pass: anything below devicePath. The quoted path is anchored at the start,
		// followed by a slash and matched ignoring case, so for /docs it matches /docs/a and
		// /DOCS/b/c but not /docs itself or /docsold.
		pathLikeCriteria = new Criteria();
		pathLikeCriteria.andOperator(Criteria.where("devicePath").regex("^"+quoteRegex(devicePath)+"/","i"));
		latestTimestamps = getLatestTimeStampForDevicePath(cloudId,device, pathLikeCriteria);
		consolidatedTimeStamps.addAll(latestTimestamps);

		logger.error("##End Trying to get devicepath regex list  .........."
				+ latestTimestamps.size());
		
		// The times from both passes are merged into one list and used to load this device's
		// records, so device must not be null here.
		List<BackUpImage> resList = getBackupImagesForRestoreForLatestModifiedTime(
				cloudId, consolidatedTimeStamps, device);
		
		// This filter checks only storagePlace; present was required in the aggregation passes,
		// not on the records loaded afterwards.
		if(isExternalStorage){
			resList = getFilteredBackupImageListForStoragePlaceExists(resList);
		}

		return resList;
	}

	/**
	 * Loads the records whose lastServerModifiedTime is in the list and whose device reference
	 * points at device, using the driver collection directly and the template's converter to map
	 * each raw document to a BackUpImage.
	 */
	private List<BackUpImage> getBackupImagesForRestoreForLatestModifiedTime(
			int cloudId, List<Long> latestTimestamps, Device device) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		
		BasicDBObject andQuery = new BasicDBObject();
		BasicDBObject inQuery = new BasicDBObject();

		List<BasicDBObject> obj = new ArrayList<BasicDBObject>();
		inQuery.put("lastServerModifiedTime",
				new BasicDBObject("$in", latestTimestamps));
		obj.add(inQuery);
		// device.$id addresses the id inside the stored device reference, so only the id is needed
		// for the match, not a full device document.
		obj.add(new BasicDBObject("device.$id", device.getId()));
		andQuery.put("$and", obj);
		
		logger.debug(" before starting basic mongo  ...... ");
		// Reads the collection named BACKUP directly, the same name getBackupIDForMd5 uses.
		DBCollection collection = mongoTemplate.getCollection("BACKUP");
		DBCursor cursor = collection.find(andQuery);
		logger.debug("before Converted FileElementlist................... ");
		List<BackUpImage> bkpList = new ArrayList<BackUpImage>();
		// Documents are converted one at a time as the cursor streams them, and the cursor is
		// closed after the loop.
		while (cursor.hasNext()) {
			DBObject dbObject = cursor.next();
			BackUpImage backUpImage = mongoTemplate
					.getConverter().read(BackUpImage.class, dbObject);
			bkpList.add(backUpImage);

		}

			logger.debug("Converted final list ................... "
					+ bkpList.size());
		cursor.close();
		return bkpList;
	}

	/**
	 * Returns the largest lastServerModifiedTime of each name and path group among the device's
	 * present records that also meet pathLikeCriteria. Only the times are kept, so the group names
	 * and paths are lost; callers rely on the times alone to find the records again.
	 */
	private List<Long> getLatestTimeStampForDevicePath(int cloudId,Device device,
			Criteria pathLikeCriteria) {
		

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("device").is(device),
				pathLikeCriteria,Criteria.where("present").is(true));

		TypedAggregation<BackUpImage> aggregation = Aggregation
				.newAggregation(
						BackUpImage.class,
						Aggregation.match(criteria),
						Aggregation
								.group("fileName", "devicePath")
								.max("lastServerModifiedTime")
								.as("lastServerModifiedTime"),
						Aggregation.project("fileName",
								"devicePath",
								"lastServerModifiedTime"));

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);

		AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(
				aggregation, BasicDBObject.class);
		List<BasicDBObject> groupResults = result.getMappedResults();
		List<Long> latestTimestamps = new ArrayList<Long>();
		for (BasicDBObject dbObject : groupResults) {
			latestTimestamps.add((Long)dbObject.get("lastServerModifiedTime"));
		}
		return latestTimestamps;
	}

	/**
	 * Runs the caller's aggregation, collects each group's lastServerModifiedTime, then finds
	 * records whose time is in that list. When a device is given the find is limited to that
	 * device; with no device and no path criteria it spans every device in the cloud.
	 */
	private List<BackUpImage> getBackupImagesForRestore(final int cloudId,
			TypedAggregation<BackUpImage> aggregation, Device device,
			Criteria pathLikeCriteria) {

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);

		logger.error("$$Before Aggregation .......");
		AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(
				aggregation, BasicDBObject.class);
		List<BasicDBObject> groupResults = result.getMappedResults();
		List<Long> latestTimestamps = new ArrayList<Long>();
		for (BasicDBObject dbObject : groupResults) {
			latestTimestamps.add((Long) dbObject
					.get("lastServerModifiedTime"));
		}
		logger.error("$$End of Aggregation ......." + latestTimestamps.size());
		Criteria criteria = new Criteria();
		Query query = null;
		if (device != null ) {
			if(pathLikeCriteria != null ){
				criteria.andOperator(Criteria.where("device").is(device),Criteria.where("lastServerModifiedTime").in(latestTimestamps));
				query = new Query(criteria);
			} else {
				criteria.andOperator(Criteria.where("lastServerModifiedTime")
						.in(latestTimestamps), Criteria.where("device")
						.is(device));
				query = new Query(criteria);
			}
		} else if (pathLikeCriteria == null) {
			criteria.andOperator(Criteria
					.where("lastServerModifiedTime").in(
							latestTimestamps));
			query = new Query(criteria);
		}
		
		return mongoTemplate.find(query, BackUpImage.class);
	}

	/**
	 * Like the int variant but without the present match, so the newest version of every file is
	 * found whether it exists or not; the flag then keeps only loaded records whose present value
	 * equals the argument. For example present false returns records marked absent.
	 */
	@Override
	public List<BackUpImage> getLatestFiles(final int cloudId,
			final String cloudName, final ObjectId deviceId, final boolean present) {
		Device device = getDeviceForId(cloudId, deviceId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("device").is(device));

		TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(
				BackUpImage.class,
				Aggregation.match(criteria),
				Aggregation
						.group("fileName", "devicePath")
						.max("lastServerModifiedTime")
						.as("lastServerModifiedTime"),
				Aggregation.sort(Sort.Direction.DESC, "fileName",
						"devicePath",
						"lastServerModifiedTime"),
				Aggregation.project("fileName",
						"devicePath", "lastServerModifiedTime"));

		List<BackUpImage> resList = getBackupImagesForRestore(cloudId,
				aggregation, device, null);
		resList = getFilteredBackupImageList(resList, present);
		return resList;
	}

	/**
	 * Same pipeline as the boolean getLatestFiles, with the result reduced to present records.
	 */
	@Override
	public List<BackUpImage> getAllLatestFiles(final int cloudId,
			final String cloudName, final ObjectId deviceId) {
		Device device = getDeviceForId(cloudId, deviceId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("device").is(device));

		TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(
				BackUpImage.class,
				Aggregation.match(criteria),
				Aggregation
						.group("fileName", "devicePath")
						.max("lastServerModifiedTime")
						.as("lastServerModifiedTime"),
				Aggregation.sort(Sort.Direction.DESC, "fileName",
						"devicePath",
						"lastServerModifiedTime"),
				Aggregation.project("fileName",
						"devicePath", "lastServerModifiedTime"));

		List<BackUpImage> list = getBackupImagesForRestore(cloudId, aggregation,
				device, null);
		list = getFilteredBackupImageList(list);
		return list;
	}

	/**
	 * Sums storageUtilized from the overview of every unblocked device in the cloud; devices
	 * without an overview add nothing, and a cloud with no such devices gives 0.
	 */
	@Override
	public Long getTotalSizeUsed(final int cloudId, final String cloudName) {
		Long totalSizeUsed = 0L;
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("blocked").is(false));
		Query query = new Query(criteria);

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<Device> deviceList = mongoTemplate.find(query, Device.class);
		for (Device device : deviceList) {
			if (device.getDeviceBackupOverView() != null)
				totalSizeUsed = totalSizeUsed
						+ device.getDeviceBackupOverView().getStorageUtilized();
		}
		logger.debug(" TOTAL Size in cloud ............... " + totalSizeUsed);
		return totalSizeUsed;
	}

	/**
	 * Removes the external storage entry that references the image before the image itself. The
	 * first findAndRemove targets the ExternalStorageFileImage whose backUpImage reference id
	 * equals the image id and removes at most one; the second removes the image document with that
	 * id.
	 */
	@Override
	public void deleteRevision(final int cloudId, final String cloudName,
			final BackUpImage backUpImage) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("backUpImage.$id").is(
				backUpImage.getId()));
		Query query = new Query(criteria);
		query.limit(1);
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		paracloudMongoTemplate.findAndRemove(query,
				ExternalStorageFileImage.class);

		criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(
				backUpImage.getId()));
		query = new Query(criteria);
		query.limit(1);
		logger.debug(" %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%   "
				+ backUpImage.getId());

		paracloudMongoTemplate.findAndRemove(query, BackUpImage.class);
		paracloudMongoTemplate.remove(backUpImage);
	}

	/**
	 * Unblocked devices whose backup overview is set; devices with a null overview are left out.
	 */
	@Override
	public List<Device> getAllBackedUpDevice(final int cloudId,
			final String cloudName) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("blocked").is(false));
		Query query = new Query(criteria);
		List<Device> list = mongoTemplate.find(query, Device.class);
		List<Device> existingDeviceList = new ArrayList<>();
		for (Device device : list) {
			if (!(device.getDeviceBackupOverView() == null))
				existingDeviceList.add(device);
		}
		return existingDeviceList;
	}

	/**
	 * Cloud-wide form: the match is empty, so groups span every device, and
	 * getBackupImagesForRestore runs without a device, so any record in the cloud whose time
	 * equals a group's maximum is loaded. Only present records are returned.
	 */
	@Override
	public List<BackUpImage> getLatestFiles(final int cloudId,
			final String cloudName) {
		Criteria criteria = new Criteria();

		TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(
				BackUpImage.class,
				Aggregation.match(criteria),
				Aggregation
						.group("fileName", "devicePath")
						.max("lastServerModifiedTime")
						.as("lastServerModifiedTime"),
				Aggregation.sort(Sort.Direction.DESC, "fileName",
						"devicePath",
						"lastServerModifiedTime"),
				Aggregation.project("fileName",
						"devicePath", "lastServerModifiedTime"));

		List<BackUpImage> resList = getBackupImagesForRestore(cloudId,
				aggregation, null, null);
		resList = getFilteredBackupImageList(resList);

		return resList;
	}

	/**
	 * Same pipeline and filter as the cloud-wide getLatestFiles.
	 */
	@Override
	public List<BackUpImage> getAllLatestFiles(final int cloudId,
			final String cloudName) {
		Criteria criteria = new Criteria();

		TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(
				BackUpImage.class,
				Aggregation.match(criteria),
				Aggregation
						.group("fileName", "devicePath")
						.max("lastServerModifiedTime")
						.as("lastServerModifiedTime"),
				Aggregation.sort(Sort.Direction.DESC, "fileName",
						"devicePath",
						"lastServerModifiedTime"),
				Aggregation.project("fileName",
						"devicePath", "lastServerModifiedTime"));

		List<BackUpImage> resList = getBackupImagesForRestore(cloudId,
				aggregation, null, null);
		resList = getFilteredBackupImageList(resList);
		return resList;
	}

	/**
	 * Loads the records whose id is in backupIds, newest first.
	 */
	@Override
	public List<BackUpImage> getAllBackups(final int cloudId,
			final String cloudName, final List<Long> backupIds) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").in(backupIds));
		Query query = new Query(criteria);

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		query.with(new Sort(Sort.Direction.DESC,
				"lastServerModifiedTime"));
		return mongoTemplate.find(query, BackUpImage.class);
	}

	/**
	 * All versions of a file whose devicePath is null or missing on the device, newest first.
	 */
	@Override
	public List<BackUpImage> getVersionsForNullPath(final int cloudId,
			final String cloudName, final String fileName,
			final ObjectId deviceId) {
		Device device = getDeviceForId(cloudId, deviceId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("device").is(device),
				Criteria.where("devicePath").is(null),
				Criteria.where("fileName").is(fileName));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		query.with(new Sort(Sort.Direction.DESC,
				"lastServerModifiedTime"));
		return mongoTemplate.find(query, BackUpImage.class);
	}

	/**
	 * Counts every DeviceBackupOverView document in the cloud; the empty criteria matches all of
	 * them.
	 */
	@Override
	public long getCountOfBackupDevices(final int cloudId,
			final String cloudName) {
		Criteria criteria = new Criteria();
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.count(query, DeviceBackupOverView.class);

	}

	/**
	 * Returns 1 when the device exists and has an overview, otherwise null, never 0.
	 */
	@Override
	public Integer validateBackupDevice(final int cloudId,
			final String cloudName, final ObjectId devId) {
		Device device = getDeviceForId(cloudId, devId);
		if (device != null && device.getDeviceBackupOverView() != null)
			return new Integer(1);
		else
			return null;
	}

	/**
	 * Newest version of a file whose devicePath is null or missing; findOne returns null when none
	 * matches.
	 */
	@Override
	public BackUpImage getBackUpImageForFileWithNullPath(final int cloudId,
			final String cloudName, final String fileName, final Device device) {
		logMessage("@@@@@@@@@@..Before getting Backup Image for File With Null Path..@@@@@@");
		Device deviceObj = getDeviceForId(cloudId, device.getId());
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("device").is(deviceObj),
				Criteria.where("devicePath").is(null),
				Criteria.where("fileName").is(fileName));

		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.DESC,
				"lastServerModifiedTime"));
		query.limit(1);

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		logMessage("@@@@@@@@@@..After getting Backup Image for File With Null Path..@@@@@@");
		return mongoTemplate.findOne(query, BackUpImage.class);
	}

	/**
	 * Every present record of the device, all versions included.
	 */
	@Override
	public List<BackUpImage> getAllFilesForDeviceId(final int cloudId,
			final String cloudName, final ObjectId deviceId) {
		Device device = getDeviceForId(cloudId, deviceId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("device").is(device));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<BackUpImage> backupList = mongoTemplate.find(query,
				BackUpImage.class);
		backupList = getFilteredBackupImageList(backupList);
		return backupList;
	}

	/**
	 * Present, non-folder records of the device, excluding ids in alreadyBackedUpIds. The not-in
	 * condition is added only for a non-empty list, so null or empty excludes nothing, and
	 * andOperator receives one or two conditions.
	 */
	@Override
	public List<BackUpImage> getAllFilesForExternalStorageUpload(final int cloudId,
			final String cloudName, final ObjectId deviceId, List<Long> alreadyBackedUpIds) {
		Device device = getDeviceForId(cloudId, deviceId);
		Criteria criteria = new Criteria();
		List<Criteria> list = new ArrayList<Criteria>();
		if (!CollectionUtils.isEmpty(alreadyBackedUpIds)) {

			Criteria notInCriteria = Criteria.where("id").nin(
					alreadyBackedUpIds);
			list.add(notInCriteria);
		} 
		Criteria deviceCriteria = Criteria.where("device").is(device);
		list.add(deviceCriteria);
		criteria.andOperator(list.toArray(new Criteria[list.size()]));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<BackUpImage> backupList = mongoTemplate.find(query,
				BackUpImage.class);
		backupList = getFilteredBackupImageListWithoutFolders(backupList);
		return backupList;
	}
	
	/**
	 * Present folder records of the device, all versions.
	 */
	@Override
	public List<BackUpImage> getBackedUpFolders(final int cloudId,
			final String cloudName, final ObjectId deviceId) {
		Device device = getDeviceForId(cloudId, deviceId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("device").is(device), Criteria.where("folder").is(true));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<BackUpImage> backupList = mongoTemplate.find(query,
				BackUpImage.class);
		backupList = getFilteredBackupImageList(backupList);
		return backupList;
	}


	/**
	 * The anchored, quoted, case-insensitive pattern gives an exact name match that ignores case:
	 * Bob matches bob and BOB but not bobby. Only present records are returned.
	 */
	@Override
	public List<BackUpImage> getAllFilesForUserName(final int cloudId,
			final String cloudName, final String userName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userName").regex(
				"^" + quoteRegex(userName) + "$", "i"));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<BackUpImage> backupList = mongoTemplate.find(query,
				BackUpImage.class);
		backupList = getFilteredBackupImageList(backupList);
		return backupList;

	}

	/**
	 * Names of active users, leaving out those in existingUserNames; the not-in list compares
	 * names exactly, unlike the case-insensitive user lookups elsewhere. Report methods use it to
	 * add zero-size rows for users without data.
	 */
	public List<String> getAllActiveUsers(final int cloudId,
			List<String> existingUserNames) {
		Criteria criteria = new Criteria();
		if (!CollectionUtils.isEmpty(existingUserNames)) {
			criteria.andOperator(Criteria.where(ACTIVE).is(true),
					Criteria.where("userName").nin(existingUserNames));
		} else {
			criteria.andOperator(Criteria.where(ACTIVE).is(true));
		}
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<User> list = mongoTemplate.find(query, User.class);
		List<String> userNames = new ArrayList<>();
		for (User user : list) {
			userNames.add(user.getUserName());
		}
		return userNames;
	}

	/**
	 * Paged form. skipValue -99 returns every name; otherwise the page size comes from the helper
	 * constant and skipValue is the page index. For a page size P, 0 returns the first P names and
	 * 2 skips 2P names and returns the next P.
	 */
	public List<String> getAllActiveUsers(final int cloudId,
			List<String> existingUserNames, int skipValue) {
		Criteria criteria = new Criteria();
		if (!CollectionUtils.isEmpty(existingUserNames)) {
			criteria.andOperator(Criteria.where(ACTIVE).is(true),
					Criteria.where("userName").nin(existingUserNames));
		} else {
			criteria.andOperator(Criteria.where(ACTIVE).is(true));
		}
		Query query = new Query(criteria);
		
		if (skipValue != -99)
			query.limit(PCHelperConstant.getReportDisplayRecords());

		if (skipValue != 0 && skipValue != -99)
			query.skip(skipValue * PCHelperConstant.getReportDisplayRecords());
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<User> list = mongoTemplate.find(query, User.class);
		List<String> userNames = new ArrayList<>();
		for (User user : list) {
			userNames.add(user.getUserName());
		}
		return userNames;
	}

	/**
	 * Builds size rows {size, device name, user name} per user and device. Records are grouped by
	 * user, device reference and present flag with sizes summed, and groups whose present value is
	 * not true are dropped. When neither filter is given, active users with no present data and
	 * unblocked devices not yet seen are appended as zero-size rows.
	 */
	@Override
	public List<Object[]> getDeviceHistoryElement(final int cloudId,
			final String cloudName, String userName, String deviceName) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<Object[]> resultList = new ArrayList<>();
		Criteria criteria = new Criteria();
		List<Criteria> list = new ArrayList<Criteria>();

		addUserCriteria(userName, list);

		addDeviceCriteria(cloudId, deviceName, list);

		// With no filters the match stage gets an empty criteria and covers every record in the
		// cloud.
		if (!list.isEmpty())
			criteria.andOperator(list.toArray(new Criteria[list.size()]));
		TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(
				BackUpImage.class,
				Aggregation.match(criteria),
				Aggregation
						.group("userName", "device", "present")
						.sum("size")
						.as("size"),
				Aggregation.sort(Sort.Direction.ASC, "userName",
						"device"),
				Aggregation.project("size", "userName",
						"device","present"),
				Aggregation.sort(Sort.Direction.ASC, "userName"));

		AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(
				aggregation, BasicDBObject.class);
		List<BasicDBObject> groupResults = result.getMappedResults();
		List<String> existingUserNames = new ArrayList<>();
		List<ObjectId> existingDeviceIds = new ArrayList<>();
		for (BasicDBObject dbObject : groupResults) {
			boolean isPresent = isFilePresent(dbObject);
			if (!isPresent)
				continue;
			Object[] arr = new Object[3];
			String dbUserName = dbObject.get("userName").toString();
			arr[2] = dbUserName;
			arr[0] = dbObject.get("size");
			// The grouped device comes back as a reference; its id is used to load the device,
			// which must still exist because its name is read without a null check.
			DBRef dbRef = (DBRef) dbObject.get("device");
			String deviceId = dbRef.getId().toString();
			Device device = getDeviceForId(cloudId, deviceId);
			String currentDeviceName = device.getDeviceName();
			arr[1] = currentDeviceName;
			// Seen users and device ids are tracked only in the unfiltered case, the only case
			// that appends the missing ones.
			if (StringUtils.isEmpty(deviceName)
					&& StringUtils.isEmpty(userName)) {
				existingDeviceIds.add(device.getId());
				existingUserNames.add(dbUserName);
			}

			resultList.add(arr);
		}

		if (StringUtils.isEmpty(deviceName) && StringUtils.isEmpty(userName)) {
			List<String> userNames = getAllActiveUsers(cloudId,
					existingUserNames);
			for (String userNameVal : userNames) {
				Object[] arr = new Object[3];
				// Users with no present data get size 0 and an empty device name.
				arr[0] = new Long(0l);
				arr[2] = userNameVal;
				arr[1] = "";
				resultList.add(arr);
			}
			addOnlyActiveDeviceNames(cloudId, resultList, existingDeviceIds);
		}

		return resultList;
	}

	/**
	 * A missing present value counts as false; otherwise its text form is parsed, so only true, in
	 * any letter case, counts as present.
	 */
	private boolean isFilePresent(BasicDBObject dbObject) {
		boolean isPresent = false;
		if (dbObject.get("present") != null) {
			isPresent = Boolean.parseBoolean(dbObject.get("present")
					.toString());
		}
		return isPresent;
	}

	/**
	 * Adds a device condition only when deviceName is given: the ids of every device with that
	 * exact name are matched against the reference id, so several devices sharing a name are all
	 * included.
	 */
	private void addDeviceCriteria(final int cloudId, String deviceName,
			List<Criteria> list) {
		if (!StringUtils.isEmpty(deviceName)) {
			List<ObjectId> idList = getDeviceIDsForName(cloudId, deviceName);
			Criteria deviceCriteria = Criteria.where("device.$id").in(idList);
			list.add(deviceCriteria);
		}
	}

	/**
	 * Adds a case-insensitive exact user name match only when userName is given.
	 */
	private void addUserCriteria(String userName, List<Criteria> list) {
		if (!StringUtils.isEmpty(userName)) {
			Criteria userCriteria = Criteria.where("userName").regex(
					"^" + quoteRegex(userName) + "$", "i");
			list.add(userCriteria);
		}
	}

	/**
	 * Appends a zero-size row {0, device name, owner name} for each unblocked device whose id was
	 * not seen; each such device must have a user, since getUser is dereferenced.
	 */
	private void addOnlyActiveDeviceNames(final int cloudId,
			List<Object[]> resultList, List<ObjectId> existingDeviceIds) {
		List<Device> devices = getActiveDevices(cloudId, existingDeviceIds);
		for (Device device : devices) {
			Object[] arr = new Object[3];
			arr[0] = new Long(0l);
			arr[2] = device.getUser().getUserName();
			arr[1] = device.getDeviceName();
			resultList.add(arr);
		}
	}

	/**
	 * One row per unblocked device whose name matches ignoring case, or per unblocked device when
	 * no name is given. Sizes are always 0 here and no backup records are read.
	 */
	@Override
	public List<Object[]> getDeviceHistoryElement(final int cloudId,
			final String cloudName, String deviceName) {
		List<Object[]> resultList = new ArrayList<>();
		Criteria criteria = new Criteria();
		if (!StringUtils.isEmpty(deviceName))
			criteria.andOperator(Criteria.where("deviceName")
					.regex("^" + quoteRegex(deviceName) + "$", "i"),
					Criteria.where("blocked").is(false));
		else
			criteria.andOperator(Criteria.where("blocked").is(false));
		Query query = new Query(criteria);
		return getDeviceHistoryList(cloudId, resultList, query);
	}

	/**
	 * Rows are {0, device name, user name, created date}; devices without a user are skipped. The
	 * caller's list is filled and returned.
	 */
	private List<Object[]> getDeviceHistoryList(final int cloudId,
			List<Object[]> resultList, Query query) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<Device> deviceList = mongoTemplate.find(query, Device.class);
		for (Device device : deviceList) {
			if (device != null && device.getUser() != null) {
				Object[] arr = new Object[4];
				arr[0] = new Long(0l);
				arr[2] = device.getUser().getUserName();
				arr[1] = device.getDeviceName();
				arr[3] = device.getDeviceCreatedDate();
				resultList.add(arr);
			}
		}
		return resultList;
	}

	/**
	 * Size rows {size, device name, user name, created date} per user and device, from present
	 * groups only. addDeviceInfo drops groups whose device is gone or blocked or whose user is not
	 * active, and with no userName the active users with no kept row are then appended with zeros.
	 */
	@Override
	public List<Object[]> getUserHistoryElement(final int cloudId,
			final String cloudName, final String userName) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<Object[]> resultList = new ArrayList<>();
		Criteria criteria = getUserCriteria(userName);
		TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(
				BackUpImage.class,
				Aggregation.match(criteria),
				Aggregation
						.group("userName", "device",
								"present").sum("size")
						.as("size"),
				Aggregation.project("size", "userName",
						"device", "present"));
		AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(
				aggregation, BasicDBObject.class);
		List<BasicDBObject> groupResults = result.getMappedResults();
		List<String> existingUserNames = new ArrayList<>();
		for (BasicDBObject dbObject : groupResults) {
			Object[] arr = new Object[4];
			boolean isPresent = false;
			logger.debug("present object.."
					+ dbObject.get("present"));
			if (dbObject.get("present") != null) {
				isPresent = Boolean.parseBoolean(dbObject
						.get("present").toString());
			}
			if (!isPresent)
				continue;
			arr[0] = dbObject.get("size");
			String dbUserName = dbObject.get("userName").toString();
			arr[2] = dbUserName;
			addDeviceInfo(cloudId, userName, resultList, existingUserNames,
					dbObject, arr, dbUserName);
		}

		addActiveUsers(cloudId, userName, resultList, existingUserNames);
		return resultList;
	}

	/**
	 * Fills the device slots and adds the row only when the device exists, is not blocked and the
	 * user is found among active users. existingUserNames grows only for kept rows and only in the
	 * unfiltered case, so a user whose rows were all dropped is still appended later with zeros.
	 */
	private void addDeviceInfo(final int cloudId, String userName,
			List<Object[]> resultList, List<String> existingUserNames,
			BasicDBObject dbObject, Object[] arr, String dbUserName) {
		DBRef dbRef = (DBRef) dbObject.get("device");
		if (dbRef != null) {
			String deviceId = dbRef.getId().toString();
			Device device = getDeviceForId(cloudId, deviceId);
			// One user query and one device query per group, so large reports issue many lookups;
			// the map-based overload avoids these.
			User user = getUserInfoByName(cloudId, dbUserName);
			if (!(user == null || device == null || device.isBlocked())) {
				String currentDeviceName = device.getDeviceName();
				arr[1] = currentDeviceName;
				if (StringUtils.isEmpty(userName))
					existingUserNames.add(dbUserName);
				arr[3] = device.getDeviceCreatedDate();
				resultList.add(arr);
			}
		}
	}

	/**
	 * Only without a user filter: appends {0, "", user name, ""} for each active user not already
	 * in existingUserNames.
	 */
	private void addActiveUsers(final int cloudId, String userName,
			List<Object[]> resultList, List<String> existingUserNames) {
		if (StringUtils.isEmpty(userName)) {
			List<String> userNames = getAllActiveUsers(cloudId,
					existingUserNames);
			for (String userNameVal : userNames) {
				Object[] arr = new Object[4];
				arr[0] = new Long(0l);
				arr[2] = userNameVal;
				arr[1] = "";
				arr[3] = "";
				resultList.add(arr);
			}
		}
	}

	/**
	 * An empty userName yields an empty criteria that matches every record.
	 */
	private Criteria getUserCriteria(final String userName) {
		Criteria criteria = new Criteria();
		List<Criteria> list = new ArrayList<>();
		addUserCriteria(userName, list);
		if (!list.isEmpty())
			criteria.andOperator(list.toArray(new Criteria[list.size()]));
		return criteria;
	}

	/**
	 * Same rows as the single-user form, but devices and users come from the caller's maps instead
	 * of per-group queries. The match stage is empty, so every user's records are grouped whatever
	 * userName is; userName only decides whether seen names are collected and active users
	 * appended.
	 */
	@Override
	public List<Object[]> getUserHistoryElement(final int cloudId,
			final String cloudName, final String userName,
			final Map<String, User> userMap, final Map<String, Device> deviceIdMap) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<Object[]> resultList = new ArrayList<>();
		Criteria criteria = new Criteria();
		TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(
				BackUpImage.class,
				Aggregation.match(criteria),
				Aggregation
						.group("userName", "device",
								"present").sum("size")
						.as("size"),
				Aggregation.project("size", "userName",
						"device", "present"));
		AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(
				aggregation, BasicDBObject.class);
		List<BasicDBObject> groupResults = result.getMappedResults();
		List<String> existingUserNames = new ArrayList<>();
		addUserHistoryFromDbResults(userName, userMap, deviceIdMap, resultList,
				groupResults, existingUserNames);

		addActiveUsers(cloudId, userName, resultList, existingUserNames);
		return resultList;
	}

	/**
	 * Here a user name is recorded as seen for every present group, even when addUserInfo drops
	 * the row, so such users are not appended again with zeros.
	 */
	private void addUserHistoryFromDbResults(final String userName,
			final Map<String, User> userMap,
			final Map<String, Device> deviceIdMap, List<Object[]> resultList,
			List<BasicDBObject> groupResults, List<String> existingUserNames) {
		for (BasicDBObject dbObject : groupResults) {
			boolean isPresent = false;
			if (dbObject.get("present") != null) {
				isPresent = Boolean.parseBoolean(dbObject
						.get("present").toString());
			}
			if (!isPresent)
				continue;
			Object[] arr = new Object[4];
			arr[0] = dbObject.get("size");
			String dbUserName = dbObject.get("userName").toString();
			arr[2] = dbUserName;
			addUserInfo(userMap, deviceIdMap, resultList, dbObject, arr,
					dbUserName);
			if (StringUtils.isEmpty(userName))
				existingUserNames.add(dbUserName);
		}
	}

	/**
	 * deviceIdMap is keyed by the device id's string form and userMap by the user name exactly as
	 * grouped, so map keys must use the same letter case as the stored records.
	 */
	private void addUserInfo(final Map<String, User> userMap,
			final Map<String, Device> deviceIdMap, List<Object[]> resultList,
			BasicDBObject dbObject, Object[] arr, String dbUserName) {
		DBRef dbRef = (DBRef) dbObject.get("device");
		if (dbRef != null) {
			String deviceId = dbRef.getId().toString();
			Device device = deviceIdMap.get(deviceId);
			User user = userMap.get(dbUserName);
			if (!(user == null || device == null || device.isBlocked())) {
				String currentDeviceName = device.getDeviceName();
				arr[1] = currentDeviceName;
				arr[3] = device.getDeviceCreatedDate();
				resultList.add(arr);
			}
		}
	}

	/**
	 * Finds an active user whose name equals userName ignoring case; null when no active user has
	 * that name.
	 */
	public User getUserInfoByName(final int cloudId, final String userName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userName").regex(
				"^" + quoteRegex(userName) + "$", "i"), Criteria.where(ACTIVE).is(true));
		Query query = new Query(criteria);
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return paracloudMongoTemplate.findOne(query, User.class);
	}

	/**
	 * Unblocked devices, minus existingIds when that list is non-empty.
	 */
	private List<Device> getActiveDevices(final int cloudId,
			List<ObjectId> existingIds) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria deviceCriteria = new Criteria();
		if (CollectionUtils.isEmpty(existingIds)) {
			deviceCriteria
					.andOperator(Criteria.where("blocked").is(false));
		} else {
			deviceCriteria.andOperator(Criteria.where("blocked").is(
					false), Criteria.where("id").nin(existingIds));
		}
		Query query = new Query(deviceCriteria);
		return mongoTemplate.find(query, Device.class);
	}

	/**
	 * Paged size report with rows {size, user name, device name} over records whose status is not
	 * DELETED. The aggregation is rebuilt up to twice: the filtered form has no paging, the
	 * unfiltered form returns one page, and an unfiltered call with a non-zero skipValue also
	 * skips skipValue pages.
	 */
	@Override
	public List<Object[]> getTotalSizeUsed(final int cloudId, String cloudName,
			final String userName,
			final String deviceName, int skipValue) {

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<Object[]> resultList = new ArrayList<>();
		Criteria criteria = new Criteria();
		Criteria statusCriteria = Criteria.where("status").ne("DELETED");
		List<Criteria> list = new ArrayList<Criteria>();
		list.add(statusCriteria);
		addUserCriteria(userName, list);
		addDeviceCriteria(cloudId, deviceName, list);

		// statusCriteria is always in the list, so andOperator never receives an empty array here.
		criteria.andOperator(list.toArray(new Criteria[list.size()]));

		TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(
				BackUpImage.class,
				Aggregation.match(criteria),
				Aggregation
						.group("userName", "device")
						.sum("size")
						.as("size"),
				Aggregation.sort(Sort.Direction.ASC, "userName",
						"device"),
				Aggregation.project("size", "userName",
						"device"), Aggregation.sort(Sort.Direction.ASC,
						"userName"));

		// Without user or device filters the result is limited to one page of the helper
		// constant's size.
		if (StringUtils.isEmpty(deviceName)
				&& StringUtils.isEmpty(userName))
			aggregation = Aggregation.newAggregation(BackUpImage.class,
					Aggregation.match(criteria),
					Aggregation
							.group("userName", "device")
							.sum("size")
							.as("size"),
					Aggregation.sort(Sort.Direction.ASC, "userName",
							"device"),
					Aggregation.project("size", "userName",
							"device"), Aggregation.sort(Sort.Direction.ASC,
							"userName"), Aggregation.limit(PCHelperConstant
							.getReportDisplayRecords()));

		// With page size P and skipValue 3 the pipeline skips 3P groups and returns the next P;
		// the sort runs before skip and limit, so pages follow user name order.
		if (skipValue != 0 && StringUtils.isEmpty(deviceName)
				&& StringUtils.isEmpty(userName)) {
			aggregation = Aggregation.newAggregation(BackUpImage.class,
					Aggregation.match(criteria),
					Aggregation
							.group("userName", "device")
							.sum("size")
							.as("size"),
					Aggregation.sort(Sort.Direction.ASC, "userName",
							"device"),
					Aggregation.project("size", "userName",
							"device"), Aggregation.sort(Sort.Direction.ASC,
							"userName"),
					Aggregation.skip(skipValue * PCHelperConstant.getReportDisplayRecords()), Aggregation.limit(PCHelperConstant
							.getReportDisplayRecords()));
		}
		AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(
				aggregation, BasicDBObject.class);
		List<BasicDBObject> groupResults = result.getMappedResults();
		for (BasicDBObject dbObject : groupResults) {
			Object[] arr = new Object[3];
			arr[0] = dbObject.get("size");
			arr[1] = dbObject.get("userName");
			DBRef dbRef = (DBRef) dbObject.get("device");
			// Groups whose device no longer exists are dropped after paging, so a page can hold
			// fewer than P rows.
			String deviceId = dbRef.getId().toString();
			Device device = getDeviceForId(cloudId,deviceId);
			if(device == null)
				continue;
			
			arr[2] = device.getDeviceName();
			resultList.add(arr);
		}
		return resultList;
	}

	@Override
	public List<Object[]> getTotalSizeUsed(final int cloudId,
			final String cloudName, final String userName, String deviceName) {
		return Collections.emptyList();
	}

	/**
	 * Removes at most one record with that id; an unknown id removes nothing.
	 */
	@Override
	public void deleteBackupFile(final int cloudId, final String cloudName,
			final ObjectId backupId) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(backupId));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.findAndRemove(query, BackUpImage.class);
	}

	/**
	 * Returns the id of a present record of this user with the checksum, or null. No sort is
	 * given, so when several match, which one comes first is left to the database.
	 */
	@Override
	public ObjectId getBackupIDForDedupifiedFile(final int cloudId,
			final String cloudName, final String userName,
			final String md5checksum) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("present").is(true),
				Criteria.where("userName").regex(
						"^" + quoteRegex(userName) + "$", "i"),
				Criteria.where(MD5CHECKSUM).is(md5checksum));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class);
		if (!CollectionUtils.isEmpty(list)) {
			BackUpImage backUpImage = list.get(0);
			return backUpImage.getId();
		}
		return null;
	}

	/**
	 * Delegates to getBackupFileForMd5s, which selects the earliest non-deleted record per
	 * checksum.
	 */
	@Override
	public List<BackUpImage> getBackupImageForMd5s(final int cloudId,
			final String userName, final List<String> md5checksums) {
		return getBackupFileForMd5s(cloudId, userName, md5checksums);
	}

	/**
	 * Maps checksum to record id as text for the records getBackupFileForMd5s returns, skipping
	 * folder records; a checksum can appear more than once when several records carry the selected
	 * time.
	 */
	@Override
	public List<KeyValueElement> getBackupImageForDedupifiedFiles(
			final int cloudId, final String cloudName, final String userName,
			final List<String> md5checksums) {
		List<BackUpImage> list = getBackupFileForMd5s(cloudId, userName,
				md5checksums);
		List<KeyValueElement> md5AndBackupIds = new ArrayList<>();
		for (BackUpImage backUpImage : list) {
			if (backUpImage.isFolder())
				continue;
			KeyValueElement element = new KeyValueElement();
			element.setKey(backUpImage.getMd5Checksum());
			element.setValue(backUpImage.getId().toString());
			md5AndBackupIds.add(element);
		}
		return md5AndBackupIds;
	}

	/**
	 * Finds, for each checksum, the smallest lastServerModifiedTime among the user's non-deleted
	 * records, then loads records by those times through queryForBackup. For example a checksum
	 * stored at times 5 and 9 yields 5, and the record stamped 5 is returned. md5checksums must
	 * not be null, since its size is logged first.
	 */
	private List<BackUpImage> getBackupFileForMd5s(final int cloudId,
			final String userName, final List<String> md5checksums) {
		logger.debug(md5checksums.size()
				+ " @@@@STARTMD5 getBackupFileForMd5s without username  ");
		Criteria criteria = new Criteria();
		criteria.andOperator(
				Criteria.where("userName").regex(
						"^" + quoteRegex(userName) + "$", "i"),
				Criteria.where(MD5CHECKSUM).in(md5checksums),
				Criteria.where("status").ne("DELETED"));

		TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(
				BackUpImage.class,
				Aggregation.match(criteria),
				Aggregation.group(MD5CHECKSUM)
						.min("lastServerModifiedTime")
						.as("lastServerModifiedTime"),
				Aggregation.project(MD5CHECKSUM,
						"lastServerModifiedTime"));

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Query query = queryForBackup(aggregation, mongoTemplate);
		return mongoTemplate.find(query, BackUpImage.class);
	}

	/**
	 * All records of the user with any of the checksums, every version and status, in no
	 * particular order.
	 */
	@Override
	public List<BackUpImage> getBackupImageForMd5WithUserName(final int cloudId,
			final String userName, final List<String> md5checksums) {
		logger.debug(" @@@@STARTMD5 with username !!!!! ");
		Criteria criteria = new Criteria();
		criteria.andOperator(
				Criteria.where("userName").regex(
						"^" + quoteRegex(userName) + "$", "i"),
				Criteria.where(MD5CHECKSUM).in(md5checksums));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class);
		logger.debug(" @@@@ENDMD5 with username !!!!! ");
		return list;
	}

	/**
	 * Newest version of a file looked up by device UUID, path and name; null when no device has
	 * that UUID or no version matches.
	 */
	@Override
	public BackUpImage getBackupImageForDeviceUUID(final int cloudId,
			final String cloudName, final String fileName,
			final String devicePath, final String deviceUUID) {
		Device device = getDeviceForDeviceUUID(cloudId, deviceUUID);
		if (device != null) {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("device").is(device),
					Criteria.where("devicePath").is(devicePath),
					Criteria.where("fileName").is(fileName));
			Query query = new Query(criteria);
			query.with(new Sort(Sort.Direction.DESC,
					"lastServerModifiedTime"));
			query.limit(1);

			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
					.getParacloudMongoTemplate(cloudId);
			return mongoTemplate.findOne(query, BackUpImage.class);
		} else {
			return null;
		}
	}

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
	 * Unblocked devices with this exact name owned by the active user; if no such user is found
	 * the owner condition is dropped and devices of that name belonging to any user are returned.
	 */
	private List<Device> getDeviceForDeviceNameAndUserName(final int cloudId,
			String deviceName, String userName) {
		User user = getUserInfoByName(cloudId, userName);
		Criteria criteria = new Criteria();
		if (user != null)
			criteria.andOperator(Criteria.where("deviceName").is(
					deviceName), Criteria.where("user").is(user), Criteria.where("blocked").is(
					false));

		else
			criteria.andOperator(Criteria.where("deviceName").is(
					deviceName), Criteria.where("blocked").is(false));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.find(query, Device.class);
	}

	
	/**
	 * Device lookup by an id given as text, used with ids taken from grouped device references;
	 * findOne yields null when absent.
	 */
	private Device getDeviceForId(int cloudId, String deviceID) {
		
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(deviceID));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query, Device.class);
	}
	
	/**
	 * Storage used by one unblocked device from its overview, or 0 when deviceId is null, the
	 * device is blocked or missing, or it has no overview.
	 */
	@Override
	public long getStorageUsed(int cloudId, String cloudName, ObjectId userId,
			ObjectId deviceId) {
		Long total = new Long(0);
		if (deviceId != null) {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("id").is(deviceId),
					Criteria.where("blocked").is(false));
			Query query = Query.query(criteria);
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
					.getParacloudMongoTemplate(cloudId);
			Device device = mongoTemplate.findOne(query, Device.class);
			if (device != null && device.getDeviceBackupOverView() != null) {
				total = device.getDeviceBackupOverView().getStorageUtilized();
			}
		}
		return total;
	}

	/**
	 * Sums overview storage over every device the name and user lookup returns; 0 when none.
	 */
	@Override
	public long getStorageUsedForDevice(int cloudId, String cloudName,
			String deviceName, String userName) {
		Long total = new Long(0);
		List<Device> list = getDeviceForDeviceNameAndUserName(cloudId,
				deviceName, userName);
		for (Device device : list) {
			if (device != null && device.getDeviceBackupOverView() != null) {
				total = total + device.getDeviceBackupOverView()
						.getStorageUtilized();
			}
		}
		return total;
	}

	@Override
	public void saveBackupStatistics(int cloudId, String cloudName,
			BackUpImageStatistics imageStatistics) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(imageStatistics);
	}

	/**
	 * Removes every statistics entry whose user name equals userName ignoring case.
	 */
	@Override
	public void deleteStatisticsForUser(int cloudId, String cloudName,
			String userName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userName").regex(
				"^" + quoteRegex(userName) + "$", "i"));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.findAllAndRemove(query, BackUpImageStatistics.class);
	}

	/**
	 * Statistics rows {user name, extension, size total, device name, entry count}, grouped by
	 * user, extension and device name. The user filter ignores case but the device name must match
	 * exactly; with neither filter every entry is grouped.
	 */
	@Override
	public List<Object[]> getStatisticsForBackup(int cloudId, String cloudName,
			String userName, String deviceName) {
		List<Criteria> list = new ArrayList<Criteria>();

		addUserCriteria(userName, list);

		if (!StringUtils.isEmpty(deviceName)) {
			Criteria deviceCriteria = Criteria.where("deviceName").is(
					deviceName);
			list.add(deviceCriteria);
		}
		Criteria criteria = new Criteria();
		if (org.apache.commons.collections.CollectionUtils.isNotEmpty(list))
			criteria.andOperator(list.toArray(new Criteria[list.size()]));
		TypedAggregation<BackUpImageStatistics> aggregation = Aggregation
				.newAggregation(
						BackUpImageStatistics.class,
						Aggregation.match(criteria),
						Aggregation
								.group("userName", FILEEXTENSION,
										"deviceName")
								.sum("size").as("size").count()
								.as("count"),
						Aggregation.project("userName",
								FILEEXTENSION, "size",
								"deviceName", "count"));

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);

		AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(
				aggregation, BasicDBObject.class);
		List<BasicDBObject> groupResults = result.getMappedResults();
		List<Object[]> objectList = new ArrayList<>();
		for (BasicDBObject dbObject : groupResults) {
			Object[] arr = new Object[5];
			arr[0] = dbObject.get("userName");
			arr[1] = dbObject.get(FILEEXTENSION);
			arr[2] = dbObject.get("size");
			arr[3] = dbObject.get("deviceName");
			arr[4] = dbObject.get("count");
			objectList.add(arr);
		}
		return objectList;
	}

	/**
	 * Ids of all devices with exactly this name, blocked or not; an empty name matches every
	 * device.
	 */
	private List<ObjectId> getDeviceIDsForName(final int cloudId,
			final String deviceName) {
		Criteria criteria = new Criteria();
		if (!StringUtils.isEmpty(deviceName))
			criteria.andOperator(Criteria.where("deviceName").is(
					deviceName));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<Device> devices = mongoTemplate.find(query, Device.class);
		List<ObjectId> objectIds = new ArrayList<>();
		for (Device device : devices) {
			objectIds.add(device.getId());
		}
		return objectIds;
	}

	/**
	 * Sets the storage place and stamps lastServerModifiedTime with the current time, which makes
	 * this record the newest version of its name and path in the max-time lookups above.
	 * updateFirst changes at most one record, and the id condition selects at most one anyway.
	 */
	@Override
	public void updateAzureFileStatusinBackupImageTable(int cloudId,
			String cloudName, ObjectId backupId, String storagePlace) {
		Criteria criteria = Criteria.where("id").is(backupId);
		Query query = new Query(criteria);
		Update update = new Update();
		update.set("storagePlace", storagePlace);
		update.set("lastServerModifiedTime", System.currentTimeMillis());
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.updateFirst(query, update, BackUpImage.class);
	}

	/**
	 * Finds a record by device, path, name and exact time, returning the first match or null. If
	 * two records share all four values, which one is returned is left to the database.
	 */
	private BackUpImage getBackUpImageForFile(MongoTemplate mongoTemplate,
			final String fileName, final String devicePath,
			final ObjectId deviceId, final Long serverModifiedTime) {
		Criteria criteria = new Criteria();
		Device device = getDeviceForId(mongoTemplate, deviceId);
		criteria.andOperator(Criteria.where("device").is(device),
				Criteria.where("devicePath").is(devicePath),
				Criteria.where("fileName").is(fileName),
				Criteria.where("lastServerModifiedTime").is(
						serverModifiedTime));

		Query query = new Query(criteria);
		query.limit(1);
		List<BackUpImage> backUpImageList = mongoTemplate.find(query,
				BackUpImage.class);

		if (!CollectionUtils.isEmpty(backUpImageList)) {
			return backUpImageList.get(0);
		}

		return null;
	}

	/**
	 * Root form: the path must be absent rather than equal to a value.
	 */
	private BackUpImage getBackUpImageForFileForRoot(MongoTemplate mongoTemplate,
			final String fileName, final ObjectId deviceId,
			final Long serverModifiedTime) {
		Criteria criteria = new Criteria();
		Device device = getDeviceForId(mongoTemplate, deviceId);
		criteria.andOperator(Criteria.where("device").is(device),
				Criteria.where("devicePath").exists(false),
				Criteria.where("fileName").is(fileName),
				Criteria.where("lastServerModifiedTime").is(
						serverModifiedTime));

		Query query = new Query(criteria);
		query.limit(1);
		List<BackUpImage> backUpImageList = mongoTemplate.find(query,
				BackUpImage.class);

		if (!CollectionUtils.isEmpty(backUpImageList)) {
			return backUpImageList.get(0);
		}

		return null;
	}

	/**
	 * Total overview storage of the unblocked devices of the active user whose name matches
	 * ignoring case; 0 when the user is not found.
	 */
	@Override
	public long getStorageUsedByUser(final int cloudId, String userName) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Long totalSizeUsed = 0l;
		User user = getUserInfoByName(cloudId, userName);
		if (user != null) {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("blocked").is(false),
					Criteria.where("user").is(user));
			Query query = new Query(criteria);
			List<Device> list = mongoTemplate.find(query, Device.class);
			for (Device device : list) {
				if (device.getDeviceBackupOverView() != null)
					totalSizeUsed = totalSizeUsed
							+ device.getDeviceBackupOverView()
									.getStorageUtilized();
			}
		}
		return totalSizeUsed;
	}

	/**
	 * Overview storage of the device with this id, blocked or not; 0 when the device is missing or
	 * has no overview.
	 */
	@Override
	public long getTotalSizeUsedByUserForDevice(final int cloudId,
			String userName, ObjectId deviceId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		long totalSizeUsed = 0l;
		Criteria criteria = Criteria.where("id").is(deviceId);
		Query query = new Query(criteria);
		Device device = mongoTemplate.findOne(query, Device.class);
		if (device != null && device.getDeviceBackupOverView() != null)
			totalSizeUsed = device.getDeviceBackupOverView()
					.getStorageUtilized();
		return totalSizeUsed;
	}

	/**
	 * Paged device listing: -99 returns all devices, 0 the first page, and n skips n pages of the
	 * helper constant's page size.
	 */
	@Override
	public List<Object[]> getDeviceHistoryElement(final int cloudId,
			final String cloudName, String deviceName, int skipValue) {
		List<Object[]> resultList = new ArrayList<>();
		Criteria criteria = new Criteria();
		if (!StringUtils.isEmpty(deviceName))
			criteria.andOperator(Criteria.where("deviceName")
					.regex("^" + quoteRegex(deviceName) + "$", "i"),
					Criteria.where("blocked").is(false));
		else
			criteria.andOperator(Criteria.where("blocked").is(false));
		Query query = new Query(criteria);
		logger.debug("   Skip value in getDeviceHistoryElement ... aggregation ... "
				+ skipValue);

		if (skipValue != -99)
			query.limit(PCHelperConstant.getReportDisplayRecords());

		if (skipValue != 0 && skipValue != -99)
			query.skip(skipValue * PCHelperConstant.getReportDisplayRecords());
		return getDeviceHistoryList(cloudId, resultList, query);
	}

	/**
	 * Paged form of getUserHistoryElement. Values 0 and -1 both give the first page and -99 all
	 * groups; other values skip that many pages. The present check and device checks run after
	 * paging, so a page can contain fewer rows than the page size.
	 */
	@Override
	public List<Object[]> getUserHistoryElement(final int cloudId,
			final String cloudName, final String userName, int skipValue) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<Object[]> resultList = new ArrayList<>();
		Criteria criteria = getUserCriteria(userName);
		TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(
				BackUpImage.class,
				Aggregation.match(criteria),
				Aggregation
						.group("userName", "device", "present")
						.sum("size")
						.as("size"),
				// -99 turns paging off, as in getAllActiveUsers, so every row is returned.
				Aggregation.project("size", "userName",
						"device", "present"), Aggregation.limit(skipValue == -99 ? Integer.MAX_VALUE : PCHelperConstant
						.getReportDisplayRecords()));

		logger.debug("   Skip value in getUserHistoryElement ... aggregation ... "
				+ skipValue);
		if (skipValue != 0 && skipValue != -1 && skipValue != -99) {

			aggregation = Aggregation.newAggregation(BackUpImage.class,
					Aggregation.match(criteria),
					Aggregation
							.group("userName", "device", "present")
							.sum("size")
							.as("size"),
					Aggregation.project("size", "userName",
							"device", "present"),
					Aggregation.skip(skipValue * PCHelperConstant.getReportDisplayRecords()), Aggregation.limit(PCHelperConstant
							.getReportDisplayRecords()));

		}

		AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(
				aggregation, BasicDBObject.class);
		List<BasicDBObject> groupResults = result.getMappedResults();
		List<String> existingUserNames = new ArrayList<>();
		for (BasicDBObject dbObject : groupResults) {
			boolean isPresent = isFilePresent(dbObject);
			if (!isPresent)
				continue;
			Object[] arr = new Object[4];
			arr[0] = dbObject.get("size");
			String dbUserName = dbObject.get("userName").toString();
			arr[2] = dbUserName;
			addDeviceInfo(cloudId, userName, resultList, existingUserNames,
					dbObject, arr, dbUserName);
		}

		// The appended active users are fetched with the same skipValue, so they are paged
		// separately from the grouped rows.
		if (StringUtils.isEmpty(userName)) {
			List<String> userNames = getAllActiveUsers(cloudId,
					existingUserNames, skipValue);
			for (String userNameVal : userNames) {
				Object[] arr = new Object[4];
				arr[0] = new Long(0l);
				arr[2] = userNameVal;
				arr[1] = "";
				arr[3] = "";
				resultList.add(arr);
			}
		}
		return resultList;
	}

	/**
	 * Removes every backup record whose user name equals userName ignoring case.
	 */
	@Override
	public void deleteBackupImagesForUser(int cloudId, String cloudName,
			String userName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userName").regex(
				"^" + quoteRegex(userName) + "$", "i"));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.findAllAndRemove(query, BackUpImage.class);
	}

	/**
	 * Newest present version of each file directly in folderPath, loaded by id newest first.
	 */
	@Override
	public List<BackUpImage> getChildrenByFolderForAgent(final int cloudId,
			final String cloudName, final String folderPath,
			final ObjectId deviceId,
			boolean isExternalStorage) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<ObjectId> listOfBackupIds = getAggregatedBackupIdsForAgentRestore(
				mongoTemplate, folderPath, deviceId);

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").in(listOfBackupIds));

		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.DESC,
				"lastServerModifiedTime"));

		return mongoTemplate.find(query, BackUpImage.class);
	}

	/**
	 * Unlike getAggregatedBackupIds, only present records enter the groups, so a file whose newest
	 * record is absent is represented by its newest present record. The group key order differs,
	 * but getBackupIds reads the fields by name.
	 */
	private List<ObjectId> getAggregatedBackupIdsForAgentRestore(
			MongoTemplate mongoTemplate, final String folderPath,
			final ObjectId deviceId) {

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(deviceId));
		Query query = new Query(criteria);
		Device device = mongoTemplate.findOne(query, Device.class);

		criteria = new Criteria();
		criteria.andOperator(Criteria.where("device").is(device),
				Criteria.where("devicePath").is(folderPath),
				Criteria.where("present").is(true));

		TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(
				BackUpImage.class,
				Aggregation.match(criteria),
				Aggregation
						.group("devicePath", "fileName")
						.max("lastServerModifiedTime")
						.as("lastServerModifiedTime"),
				Aggregation.project("devicePath", "fileName",
						"lastServerModifiedTime"));

		return getBackupIds(mongoTemplate, deviceId, aggregation);
	}

	/**
	 * Keeps present records in input order.
	 */
	private List<BackUpImage> getFilteredBackupImageList(
			List<BackUpImage> backUpImages) {
		List<BackUpImage> filteredBackUpImages = new ArrayList<>();
		for (BackUpImage backUpImage : backUpImages) {
			if (backUpImage.isPresent())
				filteredBackUpImages.add(backUpImage);
		}
		return filteredBackUpImages;
	}

	/**
	 * Comparing the string forms of the two flags is the same as comparing the booleans: true
	 * keeps present records and false keeps absent ones.
	 */
	private List<BackUpImage> getFilteredBackupImageList(
			List<BackUpImage> backUpImages, boolean present) {
		String presentString = String.valueOf(present);
		List<BackUpImage> filteredBackUpImages = new ArrayList<>();
		for (BackUpImage backUpImage : backUpImages) {
			String presentVal = String.valueOf(backUpImage.isPresent());
			if (presentVal.equals(presentString))
				filteredBackUpImages.add(backUpImage);
		}
		return filteredBackUpImages;
	}

	/**
	 * Present records that are not folders.
	 */
	private List<BackUpImage> getFilteredBackupImageListWithoutFolders(
			List<BackUpImage> backUpImages) {
		List<BackUpImage> filteredBackUpImages = new ArrayList<>();
		for (BackUpImage backUpImage : backUpImages) {
			if (backUpImage.isPresent() && !backUpImage.isFolder())
				filteredBackUpImages.add(backUpImage);
		}
		return filteredBackUpImages;
	}

	/**
	 * Present records that have a storage place.
	 */
	private List<BackUpImage> getFilteredBackupImageListOnlyStoragePlaceExists(
			List<BackUpImage> backUpImages) {
		List<BackUpImage> filteredBackUpImages = new ArrayList<>();
		for (BackUpImage backUpImage : backUpImages) {
			if (backUpImage.isPresent() && backUpImage.getStoragePlace() != null)
				filteredBackUpImages.add(backUpImage);
		}
		return filteredBackUpImages;
	}

	/**
	 * Records that have a storage place, present or not.
	 */
	private List<BackUpImage> getFilteredBackupImageListForStoragePlaceExists(
			List<BackUpImage> backUpImages) {
		List<BackUpImage> filteredBackUpImages = new ArrayList<>();
		for (BackUpImage backUpImage : backUpImages) {
			if (backUpImage.getStoragePlace() != null)
				filteredBackUpImages.add(backUpImage);
		}
		return filteredBackUpImages;
	}

	/**
	 * insertAll inserts each image as a new document; an image whose id already exists is rejected
	 * by the database rather than replaced, unlike save.
	 */
	@Override
	public void saveBackupImageInBatch(int cloudId,
			List<BackUpImage> backUpImages) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		logger.debug("@@@@ INSERT in batches ..........");
		mongoTemplate.insertAll(backUpImages);
	}

	/**
	 * Sets only the CRC32 value; lastServerModifiedTime is left as is, so version order does not
	 * change.
	 */
	@Override
	public void updateBackupImageCR32(int cloudId, ObjectId backupId,
			long cr32Val) {
		Criteria criteria = Criteria.where("id").is(backupId);
		Query query = new Query(criteria);
		Update update = new Update();
		update.set(CRC32VAL, cr32Val);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.updateFirst(query, update, BackUpImage.class);
	}

	/**
	 * Records whose CRC32 value is in the list, across all users.
	 */
	@Override
	public List<BackUpImage> getBackupFileForCr32(final int cloudId,
			final String userName, final List<Long> crc32Vals) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(CRC32VAL).in(crc32Vals));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.find(query, BackUpImage.class);
	}

	/**
	 * Records whose lastServerModifiedTime is in the list, across every device and user.
	 */
	@Override
	public List<BackUpImage> getBackupImageForServerModifiedTime(
			final int cloudId, final List<Long> serverModifiedTimes) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("lastServerModifiedTime")
				.in(serverModifiedTimes));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.find(query, BackUpImage.class);
	}

	/**
	 * Oldest record that has an MD5 checksum; get(0) throws IndexOutOfBoundsException when no
	 * record has one.
	 */
	@Override
	public BackUpImage getBackupImageForTesting(int cloudId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(MD5CHECKSUM).exists(true));
		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.ASC,
				"lastServerModifiedTime"));
		query.limit(1);
		return mongoTemplate.find(query, BackUpImage.class).get(0);
	}

	/**
	 * Returns the ids from backupIds that have no record, by loading the records that exist and
	 * removing their ids from the caller's list. The list is changed in place and returned, so for
	 * [a, b, c] where a and c exist the caller's list becomes [b].
	 */
	@Override
	public List<ObjectId> getListOfDeletedBackupIds(int cloudId,
			String userName, List<ObjectId> backupIds) {

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);

		logger.debug("backup ids List>>>>>>>>>>" + backupIds.size());
		List<BackUpImage> backupFileList = getAllLatestBackup(mongoTemplate,
				backupIds);
		logger.debug("backupFileList>>>>>>>>>>" + backupFileList.size());
		List<ObjectId> backupIdListFromBackupImage = getListOfBackupIds(backupFileList);

		// retainAll from Commons Collections builds a new collection holding the found ids that
		// also occur in backupIds, leaving both inputs unchanged.
		@SuppressWarnings("unchecked")
		Collection<ObjectId> retainedList = org.apache.commons.collections.CollectionUtils.retainAll(
				backupIdListFromBackupImage, backupIds);

		logger.debug(" retained backupFileList size>>>>>>>>>>"
				+ retainedList.size());

		backupIds.removeAll(retainedList);

		logger.debug("backup ids List>>>>>>>>>>#############" + backupIds.size());

		return backupIds;
	}

	/**
	 * A null list gives an empty id list.
	 */
	private List<ObjectId> getListOfBackupIds(
			List<BackUpImage> backupFileList) {
		List<ObjectId> backupIdsFromBackupImage = new ArrayList<ObjectId>();
		if (backupFileList != null) {
			for (BackUpImage backUpImage : backupFileList) {
				backupIdsFromBackupImage.add(backUpImage.getId());
			}
		}
		return backupIdsFromBackupImage;
	}

	/**
	 * Up to 5000 records of the single fixed user that have an MD5 but no CRC32 yet. Once
	 * updateBackupImageCR32 stores a value a record no longer matches, so repeated calls work
	 * through the remainder in batches.
	 */
	@Override
	public List<BackUpImage> getMd5ForUpdatingCr32(int cloudId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userName").is("sampleuser"),
				Criteria.where(MD5CHECKSUM).exists(true),
				Criteria.where(CRC32VAL).exists(false));
		Query query = new Query(criteria);
		query.limit(5000);
		return mongoTemplate.find(query, BackUpImage.class);
	}

	/**
	 * Earliest non-deleted record of the user with this checksum, found through its minimum time
	 * and then loaded by that time through queryForBackup; null when none matches.
	 */
	@Override
	public BackUpImage getParentBackupFileForMd5(final int cloudId,
			final String userName, final String md5checksum) {
		logger.debug(md5checksum
				+ " @@@@STARTMD5 getBackupFileForMd5s without username  ");
		Criteria criteria = new Criteria();
		criteria.andOperator(
				Criteria.where("userName").regex(
						"^" + quoteRegex(userName) + "$", "i"),
				Criteria.where(MD5CHECKSUM).exists(true),
				Criteria.where("status").ne("DELETED"),
				Criteria.where(MD5CHECKSUM).is(md5checksum));

		TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(
				BackUpImage.class,
				Aggregation.match(criteria),
				Aggregation.group(MD5CHECKSUM)
						.min("lastServerModifiedTime")
						.as("lastServerModifiedTime"),
				Aggregation.project(MD5CHECKSUM,
						"lastServerModifiedTime"));

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Query query = queryForBackup(aggregation, mongoTemplate);
		BackUpImage parentBackupImage = mongoTemplate.findOne(query, BackUpImage.class);
		if (parentBackupImage != null)
			logger.debug("getparent backup files for md5:0");
		else
			logger.debug("get parent backup_files for md5:" + parentBackupImage);
		return parentBackupImage;
	}

	/**
	 * Runs the aggregation and builds a query on its times only. The query carries no user,
	 * checksum or device condition, so any record in the cloud stamped with one of those times
	 * matches it.
	 */
	private Query queryForBackup(TypedAggregation<BackUpImage> aggregation,
			MongoTemplate mongoTemplate) {
		AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(
				aggregation, BasicDBObject.class);
		List<BasicDBObject> groupResults = result.getMappedResults();
		List<Long> earliestTimestamps = new ArrayList<Long>();
		for (BasicDBObject dbObject : groupResults) {
			earliestTimestamps.add((Long) dbObject
					.get("lastServerModifiedTime"));
		}
		logger.debug("TOTAL deduped files Size ..... "
				+ earliestTimestamps.size());
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("lastServerModifiedTime")
				.in(earliestTimestamps));
		Query query = new Query(criteria);
		return query;
	}

	/**
	 * Returns not the record with backupId itself but the earliest non-deleted record of the user
	 * sharing its MD5 checksum; null when the id is unknown.
	 */
	@Override
	public BackUpImage getBackupFileForID(final int cloudId,
			final ObjectId backupId, String userName) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(backupId));
		Query query = new Query(criteria);
		BackUpImage backupFile = mongoTemplate.findOne(query, BackUpImage.class);
		if (backupFile != null)
			backupFile = getParentBackupFileForMd5(cloudId, userName,
					backupFile.getMd5Checksum());
		return backupFile;

	}

	/**
	 * Reads the chunk list of one backup entry from a collection named per cloud and user. The
	 * joined name is upper-cased, so cloud a and user b give PRIVACY_GATEWAY_OD_A_B. A missing
	 * collection is created first, and a newly created one yields an empty list.
	 */
	@Override
	public List<ChunkFile> getChunkFileNamesForId(final int cloudId,
			final String cloudName, final String userName, final String backupId) {
		String tableName = "privacy_gateway_od_" + cloudName + "_" + userName;
		tableName = tableName.toUpperCase();
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		if (!mongoTemplate.collectionExists(tableName)) {
			mongoTemplate.createCollection(tableName);
		}
		DBCollection backupCollection = mongoTemplate.getCollection(tableName);
		BasicDBObject query = new BasicDBObject();
		// backupId must be a 24-character hexadecimal string, or the ObjectId constructor throws
		// IllegalArgumentException.
		query.put("_id", new ObjectId(backupId));
		DBCursor cursor = backupCollection.find(query);
		List<ChunkFile> chunkFiles = new ArrayList<>();
		// Matching on _id finds at most one document, whose chunk list replaces the empty default.
		while (cursor.hasNext()) {
			DBObject dbObject = cursor.next();
			chunkFiles = getChunkFiles(dbObject);
		}
		cursor.close();

		return chunkFiles;
	}

	/**
	 * Converts the raw chunkFiles array. fileId, fileName and uploadedTimeStamp are read
	 * unconditionally, and the first two must be present because toString is called on them;
	 * fSPath, cloudStoragePath and size are copied only when set.
	 */
	private static List<ChunkFile> getChunkFiles(DBObject dbObject) {
		List<BasicDBObject> list = (List<BasicDBObject>) dbObject
				.get("chunkFiles");
		List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>();
		for (BasicDBObject chunk : list) {
			Object cloudStoragePath = chunk.get("cloudStoragePath");
			Object size = chunk.get("size");
			ChunkFile chunkFile = new ChunkFile();
			chunkFile.setFileId(chunk.get("fileId").toString());
			chunkFile.setFileName(chunk.get("fileName").toString());
			if(chunk.get("fSPath") != null){
			  chunkFile.setfSPath(chunk.get("fSPath").toString());
			}
			chunkFile.setUploadedTimeStamp((Long) chunk.get("uploadedTimeStamp"));
			if (cloudStoragePath != null)
				chunkFile.setCloudStoragePath(cloudStoragePath.toString());
			if (size != null)
				chunkFile.setSize((Long) size);
			chunkFiles.add(chunkFile);
		}
		return chunkFiles;
	}

	/**
	 * Id of the oldest record with this MD5 across the whole cloud, read straight from the BACKUP
	 * collection; an empty string when none matches.
	 */
	@Override
	public String getBackupIDForMd5(final int cloudId, final String userName,
			final String md5checksum) {
		logMessage("####Before getting BackupID for MD5####");
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		String tableName = "BACKUP";
		BasicDBObject query = new BasicDBObject(MD5CHECKSUM, md5checksum);
		DBCollection backupCollection = mongoTemplate.getCollection(tableName);
		DBCursor cursor = backupCollection.find(query);
		List<BackUpImage> list = new ArrayList<BackUpImage>();
		String backupId = "";
		while (cursor.hasNext()) {

			DBObject dbObject = cursor.next();

			BackUpImage backUpImage = mongoTemplate
					.getConverter().read(BackUpImage.class, dbObject);
			if (backUpImage != null) {
				list.add(backUpImage);
			}
		}
		cursor.close();
		if (!CollectionUtils.isEmpty(list)) {
			// Oldest last server modified time first
			Collections.sort(list, (BackUpImage c1, BackUpImage c2) -> {
				final long t2 = c2.getLastServerModifiedTime();
				final long t1 = c1.getLastServerModifiedTime();
				// For times 30, 10 and 20 the order becomes 10, 20, 30, so list.get(0) below is
				// the record stamped 10; comparing explicitly avoids subtracting the longs.
				if (t2 < t1)
					return 1;
				if (t2 == t1)
					return 0;
				return -1;
			});
		}
		if (!CollectionUtils.isEmpty(list)) {
			BackUpImage backupImage = list.get(0);
			backupId = backupImage.getId().toString();
		}
		logMessage("####After getting BackupID for MD5####");
		return backupId;
	}

	/**
	 * Every version of every record in the named container on the device, newest first.
	 */
	@Override
	public List<BackUpImage> getContainerChildren(int cloudId, String containerName,
			Device device) {
		logger.debug("getVersionsForServerBackup(int cloudId, String containerName, Device device) > BEGIN");
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("device").is(device),
				            Criteria.where("containerName").is(containerName));
		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.DESC,
				"lastServerModifiedTime"));
		logger.debug("getVersionsForServerBackup(int cloudId, String containerName, Device device) > BEFORE RETURN");
		return mongoTemplate.find(query, BackUpImage.class);
	}

	/**
	 * The record with this id as stored, or null; unlike getBackupFileForID it does not switch to
	 * the earliest record sharing its checksum.
	 */
	@Override
	public BackUpImage getBackupFileForIDOnly(int cloudId, ObjectId backupId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(backupId));
		Query query = new Query(criteria);
		return mongoTemplate.findOne(query, BackUpImage.class);
	}

}
