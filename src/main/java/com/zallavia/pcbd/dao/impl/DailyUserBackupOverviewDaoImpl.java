/*
 * Keeps one daily storage snapshot per user, device UUID and storage date in the MongoDB database
 * that the factory returns for a cloudId. Saving reads the device's cloud storage figure and
 * merges the incoming storage map into any snapshot already stored for that day, replacing that
 * document. It then subtracts the map's total from the cloud figure, saves, and purges that user's
 * older snapshots for the device. The factory must be set before any call.
 */
package com.zallavia.pcbd.dao.impl;

import com.zallavia.pcbd.dao.DailyUserBackupOverviewDao;
import com.zallavia.pcbd.domain.DailyUserBackupOverView;
import com.zallavia.pcbd.domain.Device;
import com.pg.factory.BlukryptMongoFactoryUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class DailyUserBackupOverviewDaoImpl implements
		DailyUserBackupOverviewDao {
	Logger logger = Logger.getLogger(DailyUserBackupOverviewDaoImpl.class);

	/**
	 * Left null until setBlukryptMongoFactoryUtils is called; every query dereferences it to pick
	 * the per-cloud template.
	 */
	BlukryptMongoFactoryUtils blukryptMongoFactoryUtils;

	public BlukryptMongoFactoryUtils getBlukryptMongoFactoryUtils() {
		return blukryptMongoFactoryUtils;
	}

	public void setBlukryptMongoFactoryUtils(
			BlukryptMongoFactoryUtils blukryptMongoFactoryUtils) {
		this.blukryptMongoFactoryUtils = blukryptMongoFactoryUtils;
	}

	private static final String DEVICE_UUID = "deviceUUID";

	@Override
	public DailyUserBackupOverView getDailyUserBackupOverview(int cloudId,
            String userName, String deviceUUID, long storageDate) {
		Criteria criteria = new Criteria();
		// The user name matches whole and case-insensitively, with regex characters quoted:
		// "Alice" finds "alice" but not "alice2". A null name becomes the text "null" through
		// String.valueOf.
		criteria.andOperator(Criteria.where("userName").regex(
				Pattern.compile("^" + Pattern.quote(String.valueOf(userName)) + "$",
						Pattern.CASE_INSENSITIVE)), Criteria
				.where(DailyUserBackupOverviewDaoImpl.DEVICE_UUID).is(
						deviceUUID),  Criteria.where("storageDate")
								.is(storageDate));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate =  blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query,
				DailyUserBackupOverView.class);
	}

	@Override
	public void saveDailyUserBackupOverView(int cloudId,
			DailyUserBackupOverView userBackupOverView) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		// Read before the merge; it is the device's recorded storage, or 0 when no device has this
		// UUID or the device has no overview.
		long storageUtilizedInCloud = getCloudStorageUsed(cloudId, userBackupOverView.getDeviceUUID());
		long storageUtilizedInPg = 0;
		
		 DailyUserBackupOverView existingDailyUserBackupOverView = getDailyUserBackupOverview(
				cloudId, userBackupOverView.getUserName(), userBackupOverView.getDeviceUUID(),
				userBackupOverView.getStorageDate());
		 
		logger.debug(userBackupOverView.getStorageUtilizedInPg()+ "...before save storage details............ " + userBackupOverView.getStorageUtilizedInCloud());
		// When a snapshot is already stored for the same storage date, the merged map replaces the
		// incoming one and the old document is deleted, so the save below takes its place.
		if (existingDailyUserBackupOverView != null) {
			Map<String, Long> blukrytStorageMap = updatePgStorage( userBackupOverView, existingDailyUserBackupOverView);
			userBackupOverView.setBlukryptStorageUtilized(blukrytStorageMap);
			//remove the existedUserbackupOverView if contains the existed entry.
			mongoTemplate.remove(existingDailyUserBackupOverView);
			
		}
		
		// Totals the map, e.g. {A:100, B:50} gives 150.
		if(userBackupOverView.getBlukryptStorageUtilized()!=null){
			for (Map.Entry<String, Long> entry : userBackupOverView.getBlukryptStorageUtilized().entrySet()) {
				 Long value = entry.getValue();
				 storageUtilizedInPg +=value;
			}
		}
		logger.debug(storageUtilizedInCloud+"....storage utilized........."+storageUtilizedInPg);
		// Only a positive cloud figure is reduced: 1000 minus 150 gives 850, while 0 stays 0
		// whatever the map holds. A map total above the cloud figure yields a negative value.
		if(storageUtilizedInCloud > 0){
			storageUtilizedInCloud = storageUtilizedInCloud - storageUtilizedInPg;
		}
		
		userBackupOverView.setStorageUtilizedInCloud(storageUtilizedInCloud);
		mongoTemplate.save(userBackupOverView);
		
		 // entries older than 30 days are purged
		 Calendar cal = Calendar.getInstance();     
		 // The cutoff is now minus 30 calendar days in epoch milliseconds, and lt keeps a snapshot
		 // dated exactly at the cutoff.
		 cal.add(Calendar.DATE, -30);
		// Purge failures are logged and swallowed, so the snapshot saved above is kept. A snapshot
		// saved with a date before the cutoff is removed by this same purge.
		try {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("userName").regex(
					Pattern.compile("^" + Pattern.quote(String.valueOf(userBackupOverView.getUserName()))
							+ "$", Pattern.CASE_INSENSITIVE)),
					Criteria.where(DailyUserBackupOverviewDaoImpl.DEVICE_UUID)
							.is(userBackupOverView.getDeviceUUID()),
					 Criteria.where ( "storageDate" )
										 .lt(cal.getTimeInMillis()));
			Query query = new Query(criteria);
			mongoTemplate.remove(query, DailyUserBackupOverView.class);
		} catch (Exception e) {
			logger.trace(" save overview report error....."+e);
			logger.error("........unable to save overview report........"+cal.getTimeInMillis());
		}
		
	}
	
	/**
	 * Copies only the first entry that the incoming map's iterator yields, overwriting that key
	 * and keeping the others: existing {A:10, B:20} with incoming {B:30} gives {A:10, B:30}. The
	 * existing snapshot's own map is changed and returned, or a new map is used when it has none.
	 */
	private Map<String,Long> updatePgStorage(
            DailyUserBackupOverView userBackupOverView, DailyUserBackupOverView existingDailyUserBackupOverView) {
		Map<String,Long> blukrytStorageMap = userBackupOverView.getBlukryptStorageUtilized();
		Map<String,Long> existingBlukrytStorageMap = existingDailyUserBackupOverView.getBlukryptStorageUtilized();
		if(existingBlukrytStorageMap == null){
			existingBlukrytStorageMap = new HashMap<>();
		}
		if(blukrytStorageMap !=null){
			Set<Map.Entry<String, Long>> entrySet =blukrytStorageMap.entrySet ();
			if(!entrySet.isEmpty()){
				Map.Entry<String, Long> entry = entrySet.iterator().next();
				String key = entry.getKey();
				 Long value = entry.getValue();
				 existingBlukrytStorageMap.remove(key);
				 existingBlukrytStorageMap.put(key, value);
			}
		}
	return existingBlukrytStorageMap;
	}

	/**
	 * Filters on deviceUUID alone, not on user, and takes the first match.
	 */
	private Device getDeviceForDeviceUUID(int cloudId, String deviceUUID) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria
				.where(DailyUserBackupOverviewDaoImpl.DEVICE_UUID).is(deviceUUID));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query, Device.class);
	}
	
		public long getCloudStorageUsed (int cloudId, String deviceUUID ) {
	    Device device =  getDeviceForDeviceUUID (cloudId, deviceUUID );
	    long totalSize = 0;
	    if(device !=null && device.getDeviceBackupOverView ()!=null)
		 totalSize  = device.getDeviceBackupOverView ().getStorageUtilized ();
	    logger.debug(deviceUUID+".....cloud storage used for deviceuuid ..... "+totalSize);
		return totalSize ;

	}

}
