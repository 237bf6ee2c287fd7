package com.pg.factory;

import com.mongodb.MongoClient;
import com.zallavia.pcbd.util.mongodb.CascadeSaveMongoEventListener;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.context.support.GenericApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoDbFactory;

/**
 * Hands out one MongoTemplate per cloud id, on that cloud's own database: the configured prefix
 * followed by the id, so prefix "paracloud_" and cloud 7 give "paracloud_7". A template is made on
 * first use and reused after that. Every template saves new @CascadeSave references first. The
 * Mongo client and the prefix are set through their setters before the first call.
 */
public class BlukryptMongoFactoryUtils {

  private MongoClient mongoClient;

  private String databasePrefix;

  private final ConcurrentMap<Integer, MongoTemplate> templates = new ConcurrentHashMap<Integer, MongoTemplate>();

  public MongoTemplate getParacloudMongoTemplate(int cloudId) {
    return templates.computeIfAbsent(cloudId, this::createMongoTemplate);
  }

  private MongoTemplate createMongoTemplate(int cloudId) {
    MongoTemplate mongoTemplate = new MongoTemplate(
        new SimpleMongoDbFactory(mongoClient, databasePrefix + cloudId));
    // The template publishes its mapping events to this context, where the cascade listener
    // bound to the same template picks them up.
    GenericApplicationContext eventContext = new GenericApplicationContext();
    eventContext.addApplicationListener(new CascadeSaveMongoEventListener(mongoTemplate));
    eventContext.refresh();
    mongoTemplate.setApplicationContext(eventContext);
    return mongoTemplate;
  }

  public MongoClient getMongoClient() {
    return mongoClient;
  }

  public void setMongoClient(MongoClient mongoClient) {
    this.mongoClient = mongoClient;
  }

  public String getDatabasePrefix() {
    return databasePrefix;
  }

  public void setDatabasePrefix(String databasePrefix) {
    this.databasePrefix = databasePrefix;
  }

}
