/*
 * Keeps each user's per-device push tokens in a Redis hash keyed by the user name, backed by the
 * Cassandra table vbPushNotificationURL. Reads check the Redis hash first and fall back to
 * Cassandra, writing what they find back into Redis. When the hash key is missing, getPushToken
 * first calls getPushTokens to load the whole hash. Insert, update and delete first read the
 * current token through getPushToken. They then submit the CQL statement to the connector's thread
 * pool, so the database change finishes after the method returns.
 */
package com.elvalio.common.repository;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.querybuilder.QueryBuilder;
import com.datastax.oss.driver.api.querybuilder.delete.Delete;
import com.datastax.oss.driver.api.querybuilder.insert.Insert;
import com.datastax.oss.driver.api.querybuilder.update.Update;
import com.solnetro.srk.connector.cassandra.CassandraConnector;
import com.solnetro.srk.connector.redis.RedisConnector;
import com.elvalio.common.constants.redis.RedisKeySuffix;
import com.elvalio.common.util.TextUtils;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushSenderRepository {
    private final Logger logger = LoggerFactory.getLogger(VideoConfRepository.class);

    private final RedisConnector redisConnector;
    private final CassandraConnector cassandraConnector;

    public PushSenderRepository(RedisConnector redisConnector, CassandraConnector cassandraConnector) {
        this.redisConnector = redisConnector;
        this.cassandraConnector = cassandraConnector;
    }

    /**
     * Returns the token for one device; when neither Redis nor Cassandra has one, the result is
     * whatever the Redis lookup returned.
     */
    public String getPushToken(String userName, String deviceId) {
        CqlSession cqlSession = null;
        long startTime = System.nanoTime();
        // Check in cache
        String pushToken =
                redisConnector.hget(
                        RedisKeySuffix.getKey(userName, RedisKeySuffix.PUSH_URLS_USERNAME_SUFFIX), deviceId);
        // Only a non-empty cached value ends the lookup; anything else falls through to Cassandra.
        if (!TextUtils.isEmpty(pushToken)) {
            logger.info(
                    "Found push token for userName: {}, deviceID: {} in cache time {}",
                    userName,
                    deviceId,
                    (double) (System.nanoTime() - startTime) * 1.0 / (1000 * 1000));
            return pushToken;
        }
        // Get from DB
        try {
            SimpleStatement statement =
                    SimpleStatement.builder(
                                    "SELECT pnUserName, pnDeviceID, pnPushURL FROM vbPushNotificationURL WHERE pnUserName=:userName and pnDeviceID=:deviceId")
                            .addNamedValue("userName", userName)
                            .addNamedValue("deviceId", deviceId)
                            .build();
            cqlSession = cassandraConnector.getConnection();
            ResultSet rs = cqlSession.execute(statement);
            // Only the first row is read; no row leaves pushToken as the cache result.
            Row row = rs.one();
            if (row != null) {
                pushToken = row.getString("pnPushURL");
                logger.debug("caching pushToken: {} in redis server.", pushToken);
                // The whole hash is loaded before this one field is added. Otherwise hset would
                // create a hash holding only this device, and getPushTokens would later treat that
                // non-empty hash as complete and hide the user's other devices.
                if (!redisConnector.getJedisCluster().exists(RedisKeySuffix.getKey(userName, RedisKeySuffix.PUSH_URLS_USERNAME_SUFFIX))) {
                    getPushTokens(userName);
                }
                redisConnector.hset(
                        RedisKeySuffix.getKey(userName, RedisKeySuffix.PUSH_URLS_USERNAME_SUFFIX),
                        deviceId,
                        pushToken);
                logger.debug(
                        "Found pushurl for user {} in DB time = {}",
                        userName,
                        (double) (System.nanoTime() - startTime) * 1.0 / (1000 * 1000));
            }
            return pushToken;
        } catch (Exception error) {
            logger.error("", error);
            // The failure is logged and then rethrown, so callers still see it.
            throw error;
        }
    }

    /**
     * Returns a device-ID-to-token map for every device the user has, from Redis if the hash is
     * non-empty, otherwise from Cassandra.
     */
    public Map<String, String> getPushTokens(String userName) {
        CqlSession cqlSession = null;
        long startTime = System.nanoTime();
        // Check in cache
        Map<String, String> pushTokens =
                redisConnector.hgetAll(
                        RedisKeySuffix.getKey(userName, RedisKeySuffix.PUSH_URLS_USERNAME_SUFFIX));
        // A null or empty hash counts as a cache miss.
        if (pushTokens != null && !pushTokens.isEmpty()) {
            logger.info(
                    "Found push token for userName: {} in cache time {}",
                    userName,
                    (double) (System.nanoTime() - startTime) * 1.0 / (1000 * 1000));
            return pushTokens;
        }
        // Get from DB
        try {
            SimpleStatement statement =
                    SimpleStatement.builder(
                            "SELECT pnUserName, pnDeviceID, pnPushURL FROM vbPushNotificationURL WHERE pnUserName=:userName ")
                            .addNamedValue("userName", userName)
                            .build();
            cqlSession = cassandraConnector.getConnection();
            ResultSet rs = cqlSession.execute(statement);
            List<Row> rows = rs.all();
            if (rows != null) {
                String deviceID;
                String pushToken;
                pushTokens = new HashMap<>();
                for (Row row : rows) {
                    deviceID = row.getString("pnDeviceID");
                    pushToken = row.getString("pnPushURL");
                    // A repeated device ID would keep the last row's token.
                    pushTokens.put(deviceID, pushToken);
                }
                logger.debug("caching pushTokens: {} in redis server.", pushTokens);
                // Empty maps are not cached, so a user with no rows leaves no Redis key, and each
                // call queries Cassandra again and returns the empty map.
                if(!pushTokens.isEmpty()){
                    redisConnector.hset(
                            RedisKeySuffix.getKey(userName, RedisKeySuffix.PUSH_URLS_USERNAME_SUFFIX),
                            pushTokens);
                }
                logger.debug(
                        "Found pushurls for user {} in DB time = {}",
                        userName,
                        (double) (System.nanoTime() - startTime) * 1.0 / (1000 * 1000));
            }
            return pushTokens;
        } catch (Exception error) {
            logger.error("", error);
            throw error;
        }
    }
    /**
     * Stores a token for a device. It inserts when none exists, updates when it differs, and skips
     * the database write when it is unchanged. The Redis field is always set.
     */
    public void updateOrInsertPushToken(String userName, String deviceId, String pushToken) {
        long startTime = System.nanoTime();
        try {
            // These two readings build the insert's microsecond write timestamp further down.
            long time = System.currentTimeMillis();
            long nanoTime = System.nanoTime();
        	// This lookup may itself fill the Redis hash from Cassandra.
        	String currentPushToken = getPushToken(userName, deviceId);
            if (TextUtils.isEmpty(currentPushToken)) {
                // The timestamp is wall-clock milliseconds times 1000 plus the sub-millisecond
                // microseconds of nanoTime. For example, time=1,000 and nanoTime=5,123,456,789
                // give 1,000,000 + 5,123,456 - 5,123,000 = 1,000,456.
                Insert query =
                        QueryBuilder.insertInto(
                                        cassandraConnector.getDatabase(), "vbPushNotificationURL")
                                .value(
                                        "pnUserName",
                                        QueryBuilder.literal(userName))
                                .value(
                                        "pnDeviceID",
                                        QueryBuilder.literal(deviceId))
                                .value(
                                        "pnPushURL",
                                        QueryBuilder.literal(pushToken))
                                .value(
                                        "pnLastModificationTime",
                                        QueryBuilder.literal(Instant.ofEpochMilli(System.currentTimeMillis())))
                                .usingTimestamp(time * 1000 + nanoTime / 1000 - (nanoTime > 1000_000 ? (nanoTime / 1000_000) * 1000 : 0));

                // The insert runs on the connector's pool. The method returns before it completes,
                // and a failure is only logged, never thrown to the caller.
                cassandraConnector.threadPoolExecutor.submit(
                        () -> {
                            try {
                                cassandraConnector.executeBuildableQuery(query);
                            } catch (Exception e) {
                                logger.error(
                                        "Exception in insert: {}",
                                        query.build().getQuery(),
                                        e);
                            }
                        });
            } else if (!pushToken.equals(currentPushToken)) {
                // This branch runs only when a token exists and differs from the new one; equal
                // tokens cause no Cassandra write.
                Update query =
                        QueryBuilder.update(cassandraConnector.getDatabase(), "vbPushNotificationURL")
                        .setColumn("pnPushURL", QueryBuilder.literal(pushToken) )
                        .setColumn("pnLastModificationTime", QueryBuilder.literal(Instant.ofEpochMilli(System.currentTimeMillis())) )
                        .whereColumn("pnUserName").isEqualTo(QueryBuilder.literal(userName))
                        .whereColumn("pnDeviceID").isEqualTo(QueryBuilder.literal(deviceId));
                // Like the insert, the update is asynchronous and its failures are only logged.
                cassandraConnector.threadPoolExecutor.submit(
                        () -> {
                            try {
                                cassandraConnector.executeBuildableQuery(query);
                            } catch (Exception e) {
                                logger.error(
                                        "Exception in update: {}",
                                        query.build().getQuery(),
                                        e);
                            }
                        });
            }
            // The hash is seeded for the same reason as in getPushToken, so adding one field does
            // not make the cache look complete with a single device.
            if (!redisConnector.getJedisCluster().exists(RedisKeySuffix.getKey(userName, RedisKeySuffix.PUSH_URLS_USERNAME_SUFFIX))) {
                getPushTokens(userName);
            }
            // Redis is updated on the calling thread, so reads see the new token even before the
            // queued Cassandra write has run.
            redisConnector.hset(
                    RedisKeySuffix.getKey(userName, RedisKeySuffix.PUSH_URLS_USERNAME_SUFFIX),
                    deviceId,
                    pushToken);
            // The logged time covers the lookup, the task submission and the Redis update, not the
            // queued database write.
            logger.info(
                    "updateOrInsertPushToken Time to process and insert PushToken in DB: {}",
                    (double) (System.nanoTime() - startTime) * 1.0 / (1000 * 1000));
        } catch (Exception ex) {
            // Exceptions from the lookup or from Redis reach here and are rethrown; failures of
            // the queued statements do not.
            logger.error("updateOrInsertPushToken Exception inserting PushToken ", ex);
            throw ex;
        }

    }

    /**
     * Removes a device's token from Cassandra and then from Redis, both inside one asynchronous
     * task.
     */
    public void deletePushToken(String userName, String deviceId) {
        long startTime = System.nanoTime();
        try {
            long time = System.currentTimeMillis();
            long nanoTime = System.nanoTime();
            String currentPushToken = getPushToken(userName, deviceId);
            // With no current token, nothing is queued and the call only logs its timing.
            if (!TextUtils.isEmpty(currentPushToken)) {
              
                Delete query =
                		QueryBuilder.deleteFrom(cassandraConnector.getDatabase(), "vbPushNotificationURL")
                		.whereColumn("pnUserName").isEqualTo(QueryBuilder.literal(userName))
                		.whereColumn("pnDeviceID").isEqualTo(QueryBuilder.literal(deviceId));
                        
                cassandraConnector.threadPoolExecutor.submit(
                        () -> {
                            try {
                                cassandraConnector.executeBuildableQuery(query);
                                // The Redis field is removed only after the Cassandra delete
                                // returns without an exception. If the delete fails, the cache
                                // keeps the token and later reads still return it.
                                redisConnector.hdel(RedisKeySuffix.getKey(userName, RedisKeySuffix.PUSH_URLS_USERNAME_SUFFIX), deviceId);
                            } catch (Exception e) {
                                logger.error(
                                        "Exception in update: {}",
                                        query.build().getQuery(),
                                        e);
                            }
                        });
            }
            
            // As in the insert path, this time excludes the queued delete.
            logger.info(
                    "deletePushToken Time to process and delete PushToken in DB: {}",
                    (double) (System.nanoTime() - startTime) * 1.0 / (1000 * 1000));
        } catch (Exception ex) {
            logger.error("deletePushToken Exception deleting PushToken ", ex);
            throw ex;
        }

    }
}
