/*
 * Stores a user's buddy relationships and per-buddy privacy flags in two places: Redis sets and
 * hashes act as a cache in front of the ScyllaDB tables vbBuddyInfo and vbPendingBuddyInfo. Reads
 * try Redis first, and on a miss they query the database and refill the cache. Writes change Redis
 * on the calling thread and hand the database work to the connector's threadPoolExecutor, so a
 * method can return before its database writes finish. UserRepository maps usernames to account
 * IDs and back. Registered buddies are stored by account ID, and pending contacts are stored by
 * their raw number. Privacy flags are int columns in the database and numeric strings in Redis
 * hashes, and each hash write refreshes the TimeUtil.WEEK expiry.
 */
package com.elvalio.common.repository;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.BatchStatement;
import com.datastax.oss.driver.api.core.cql.BatchStatementBuilder;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.DefaultBatchType;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.cql.SimpleStatementBuilder;
import com.datastax.oss.driver.api.querybuilder.QueryBuilder;
import com.datastax.oss.driver.api.querybuilder.select.Select;
import com.datastax.oss.driver.api.querybuilder.update.Update;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.solnetro.srk.connector.cassandra.CassandraConnector;
import com.solnetro.srk.connector.redis.RedisConnector;
import com.elvalio.common.constants.redis.RedisKeySuffix;
import com.elvalio.common.dto.UserDTO;
import com.elvalio.common.util.TextUtils;
import com.elvalio.common.util.TimeUtil;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no mutable state of its own; every method works through the three collaborators given to
 * the constructor.
 */
public class BuddyRepository {

    private final Logger logger = LoggerFactory.getLogger(BuddyRepository.class);

    /**
     * The int written to the privacy columns, and as "1" into Redis and after the separator in the
     * combined all-blocked column.
     */
    public static final int BLOCK = 1;
    /**
     * The default flag for new buddy rows, and the value isBuddyPrivacyBlocked returns when no row
     * exists.
     */
    public static final int UNBLOCK = 0;
    public static final String ALL_BLOCK_OR_UNBLOCK = "AllBlockOrUnblock";

    /**
     * Each constant carries one name that serves as both the vbBuddyInfo column and the Redis hash
     * field. updateBuddyPrivacyStatus and isBuddyPrivacyBlocked paste fieldName directly into CQL
     * text, so every value must be a valid column name.
     */
    public enum BuddyPrivacy {
        ALL_PRIVACY_BLOCKED_FIELD("biAllPrivacyBlocked"),
        PROFILE_PICTURE_BLOCKED_FIELD("biProfilePicBlocked"),
        STATUS_BLOCKED_FIELD("biStatusBlocked"),
        SEEN_BLOCKED_FIELD("biSeenBlocked");
        public final String fieldName;
        BuddyPrivacy(String fieldName) {
            this.fieldName = fieldName;
        }
    }

    /**
     * The first placeholder is the owner's account ID and the second is the buddy's. For example,
     * owner 42 and buddy 77 give "user:42:buddy:77:privacy".
     */
    private final String REDIS_BUDDY_PRIVACY_HMAP_KEY_FORMAT = "user:%s:buddy:%s:privacy";
    /**
     * The string form of UNBLOCK, used to seed new privacy hashes with every flag open.
     */
    public static final String PRIVACY_ALLOWED = "0";
    /**
     * Passed to addExpirationTimeToKey after each write to a privacy hash, so a hash that is not
     * touched again drops out of the cache.
     */
    private final long REDIS_BUDDY_PRIVACY_HMAP_KEY_EXPIRATION_TIME = TimeUtil.WEEK;

    /**
     * Joins an account ID and the all-privacy flag into the biuseraccountidwithallblocked value.
     * For example, "42;1" means owner 42 has blocked all privacy for that buddy.
     */
    private static final String SEMI_COLON = ";";
    private final RedisConnector redisConnector;
    private final CassandraConnector scyllaDBConnector;
    private final UserRepository userRepository;

    public BuddyRepository(UserRepository userRepository, RedisConnector redisConnector, CassandraConnector scyllaDBConnector) {
        this.userRepository = userRepository;
        this.redisConnector = redisConnector;
        this.scyllaDBConnector = scyllaDBConnector;
    }

    /**
     * Matches contact numbers against registered users in vbPin and returns their DTOs. Matched
     * users become buddies and the remaining numbers become pending buddies. The method re-keys
     * buddyNameMap in place, from number to account ID. It returns null when the array is empty or
     * the owner is not a valid user.
     */
    public Set<UserDTO> processContactsAndAddBuddyList(final String username, final String[] contactNumbers, final HashMap<String, String> buddyNameMap) {
        logger.info("username: {} and contact number size: {}", username, contactNumbers.length);

        if (contactNumbers.length <= 0) {
            return null;
        }

        // Duplicate numbers collapse here. After the loop below removes each matched number, this
        // same set holds only the unregistered contacts.
        Set<String> numbersSet = new HashSet<>(Arrays.asList(contactNumbers));
        if (numbersSet.isEmpty()) {
            logger.info("username: {} and unique contact number size: 0. So returning NULL Buddy list", username);
            return null;
        }

        Set<UserDTO> buddyUserDTOSet = null;
        Set<String> buddyAccountIDSet = new HashSet<>();
        try {
            long startTime = System.nanoTime();
            boolean isValidPinNo = userRepository.isValidUser(username);
            if (!isValidPinNo) {
                logger.info("User: {} is not found in redis or db. time taken: {}", username, (System.nanoTime() - startTime) * 1.0 / 1000000);
                return null;
            }

            // This account ID is the owner key for every Redis key and database row written below.
            String userAccountID = userRepository.getAccountIDByUsername(username);
            startTime = System.nanoTime();
            // The whole set is bound as one list for IN ?, and the 30-second timeout allows for
            // long contact lists.
            SimpleStatement statement = SimpleStatement
                    .builder("SELECT pinNO, pinAccountID, onlineStatus,note,pinLastRegistrationTime FROM vbPin WHERE pinNO IN ?")
                    .addPositionalValues(numbersSet)
                    .build()
                    .setTimeout(Duration.ofSeconds(30));
            logger.debug("Query: {} with positional values: {}", statement.getQuery(), statement.getPositionalValues());
            ResultSet rs = scyllaDBConnector.getConnection().execute(statement);

            UserDTO userDTO = null;

            buddyUserDTOSet = new HashSet<>();
            // hasNext only checks whether a row remains; rs.one() consumes it, so the loop ends
            // once every row has been read.
            while (rs.iterator().hasNext()) {
                Row row = rs.one();
                userDTO = new UserDTO();
                userDTO.setUsername(row.getString("pinNO"));
                userDTO.setAccountID(row.getLong("pinAccountID"));
                userDTO.setAvailabilityStatus(row.getString("onlineStatus"));
                userDTO.setNote(row.getString("note"));
                // A row with a null pinLastRegistrationTime throws here. The outer catch rethrows
                // it, so no Redis or database writes happen for the batch.
                userDTO.setLastOnlineTime(Objects.requireNonNull(row.getInstant("pinLastRegistrationTime")).toEpochMilli());
                buddyUserDTOSet.add(userDTO);

                // Removing the matched number leaves numbersSet holding only the contacts that
                // become pending buddies.
                numbersSet.remove(userDTO.getUsername());
                buddyAccountIDSet.add(String.valueOf(userDTO.getAccountID()));

                // Moves the display name from the number key to the account ID key so the insert
                // task can look it up by buddy ID. For example, {"5551234":"Ann"} becomes
                // {"77":"Ann"}. A number with no name stores null under the ID.
                buddyNameMap.put(String.valueOf(userDTO.getAccountID()), buddyNameMap.get(userDTO.getUsername()));
                buddyNameMap.remove(userDTO.getUsername());
            }

            logger.debug("User: {} has {} buddies and {} non-buddies from scyllaDB. time taken: {} ms", userAccountID, buddyAccountIDSet.size(), numbersSet.size(),
                    (System.nanoTime() - startTime) * 1.0 / 1000000);

            // Both Redis sets are written on the calling thread, so reads through getUserBuddyList
            // see the new buddies before the database insert completes.
            if (!buddyAccountIDSet.isEmpty()) {
                redisConnector.getJedisCluster().sadd(RedisKeySuffix.getKey(userAccountID, RedisKeySuffix.SUBSCRIPTION_BUDDY_SET_SUFFIX), buddyAccountIDSet.toArray(new String[0]));
            }

            if (!numbersSet.isEmpty()) {
                redisConnector.getJedisCluster().sadd(RedisKeySuffix.getKey(userAccountID, RedisKeySuffix.SUBSCRIPTION_PENDING_BUDDY_SET_SUFFIX), numbersSet.toArray(new String[0]));
            }
            // Runs after this method returns and reads buddyAccountIDSet, numbersSet and
            // buddyNameMap at that later time. Any change the caller makes to buddyNameMap
            // afterwards can change the stored names.
            scyllaDBConnector.threadPoolExecutor.execute(() -> {
                PreparedStatement preparedStatement = scyllaDBConnector.getConnection().prepare("INSERT INTO vbBuddyInfo " +
                        "(biUserAccountId, biBuddyUserAccountID,biBuddyName,biAllPrivacyBlocked,biProfilePicBlocked,biStatusBlocked,biSeenBlocked,biuseraccountidwithallblocked) " +
                        "VALUES (?,?,?,?,?,?,?,?)");
                BoundStatement boundStatement;
                // Rows are grouped into UNLOGGED batches of up to batchSize to cut round trips. An
                // unlogged batch gives no all-or-nothing guarantee across partitions.
                BatchStatementBuilder batchStatementBuilder = BatchStatement.builder(DefaultBatchType.UNLOGGED);
                int count = 0;
                int batchSize = 100;

                for (Iterator<String> iterator = buddyAccountIDSet.iterator(); iterator.hasNext(); ) {
                    count++;
                    final String buddy = iterator.next();

                    // A new buddy row starts with all four flags at UNBLOCK and the combined
                    // column set to "<owner>;0", for example "42;0". getAllPrivacyBlockedBuddySet
                    // only matches ";1", so it does not return this row.
                    boundStatement = preparedStatement.bind(userAccountID, buddy, buddyNameMap.get(buddy), UNBLOCK, UNBLOCK, UNBLOCK, UNBLOCK, userAccountID + SEMI_COLON + UNBLOCK);
                    batchStatementBuilder = batchStatementBuilder.addStatement(boundStatement);
                    logger.info("Query for batch execution: '{}' with Values:({},{},{},{},{},{},{},{})", boundStatement.getPreparedStatement().getQuery(),
                            userAccountID, buddy, buddyNameMap.get(buddy), UNBLOCK, UNBLOCK, UNBLOCK, UNBLOCK, userAccountID + SEMI_COLON + UNBLOCK);

                    // Seeds the Redis privacy hash with all four fields, so later reads hit the
                    // cache without touching vbBuddyInfo.
                    redisConnector.getJedisCluster().hmset(REDIS_BUDDY_PRIVACY_HMAP_KEY_FORMAT.formatted(userAccountID, buddy), new HashMap<>() {{
                        put(BuddyPrivacy.ALL_PRIVACY_BLOCKED_FIELD.fieldName, PRIVACY_ALLOWED);
                        put(BuddyPrivacy.PROFILE_PICTURE_BLOCKED_FIELD.fieldName, PRIVACY_ALLOWED);
                        put(BuddyPrivacy.STATUS_BLOCKED_FIELD.fieldName, PRIVACY_ALLOWED);
                        put(BuddyPrivacy.SEEN_BLOCKED_FIELD.fieldName, PRIVACY_ALLOWED);
                    }});

                    redisConnector.addExpirationTimeToKey(REDIS_BUDDY_PRIVACY_HMAP_KEY_FORMAT.formatted(userAccountID, buddy), REDIS_BUDDY_PRIVACY_HMAP_KEY_EXPIRATION_TIME);

                    try {
                        // Flushes at every hundredth statement and at the last one. For example,
                        // 250 buddies send batches at counts 100, 200 and 250. If execute throws,
                        // the builder is not replaced, so those statements go out again with the
                        // next flush.
                        if (count % batchSize == 0 || !iterator.hasNext()) {
                            BatchStatement batchStatements = batchStatementBuilder.build().setTimeout(Duration.ofMinutes(1));
                            scyllaDBConnector.getConnection().execute(batchStatements);
                            logger.info("Executed. {} Batch statements.", count);

                            batchStatementBuilder = BatchStatement.builder(DefaultBatchType.UNLOGGED);
                        }
                    } catch (Exception e) {
                        logger.error("", e);
                    }
                }


                // update pending buddy list in scyllaDB
                if (!numbersSet.isEmpty()) {
                    SimpleStatement stmt = null;
                    try {
                        // Values are bound by name through the :pendingBuddyList and
                        // :userAccountID markers, so the order of addNamedValue calls does not
                        // matter.
                        stmt = SimpleStatement.builder("Update vbPendingBuddyInfo set pbiPendingBuddyList=pbiPendingBuddyList+:pendingBuddyList where pbiuseraccountid=:userAccountID")
                                .addNamedValue("pendingBuddyList", numbersSet)
                                .addNamedValue("userAccountID", userAccountID)
                                .build();

                        scyllaDBConnector.executeSimpleStatement(stmt);
                        logger.info("Executed. Simple Statement: {} with values:{}", stmt.getQuery(), stmt.getNamedValues());
                    } catch (Exception err) {
                        logger.error("Exception updating buddy list in scyllaDB: ", err);

                        try {
                            // The fallback writes the whole number set as the column value,
                            // replacing any set already stored for this owner.
                            stmt = SimpleStatement.builder("INSERT INTO vbPendingBuddyInfo (pbiuseraccountid, pbiPendingBuddyList)  VALUES (?,?)")
                                    .addPositionalValues(userAccountID, numbersSet)
                                    .build();
                            scyllaDBConnector.executeSimpleStatement(stmt);
                            logger.info("Executed. Simple statement:{} with values: {}", stmt.getQuery(), stmt.getPositionalValues());
                        } catch (Exception ex) {
                            logger.error("Exception inserting buddy list in scyllaDB: ", ex);
                        }
                    }
                }
            });

            // Returns the buddy DTOs while the insert task may still be running.
            return buddyUserDTOSet;
        } catch (Exception e) {
            logger.error("Exception while processing Contact numbers of Username: {}", username, e);
            throw e;
        }
    }


    /**
     * Removes the given numbers from the owner's buddy and pending lists and returns DTOs for the
     * numbers that resolve to users. It returns null when the owner does not exist.
     */
    public Set<UserDTO> processAndRemoveBuddyList(final String username, final String[] numbers) throws NullPointerException, JsonProcessingException {
        long startTime = System.nanoTime();
        Set<UserDTO> removedBuddyDTOs = null;
        try {
            UserDTO userDTO = userRepository.getUserDTOByUsername(username);
            if (userDTO == null) {
                logger.info("processAndRemoveBuddyList User " + username + " not found in redis or db: time = " + (System.nanoTime() - startTime) * 1.0 / 1000000);
                return null;
            }

            String userAccountID = userRepository.getAccountIDByUsername(username);
            removedBuddyDTOs = new HashSet<>();
            Set<String> buddyAccountIDSet = new HashSet<>();

            // A number with no user gives a null DTO. It is left out of the buddy removal, but it
            // is still removed from the pending lists below.
            for (String number : numbers) {
                UserDTO dto = userRepository.getUserDTOByUsername(number);
                if (dto != null) {
                    removedBuddyDTOs.add(dto);
                    buddyAccountIDSet.add(String.valueOf(dto.getAccountID()));
                }
            }

            // The task removes the numbers from the pending set column and then deletes buddy
            // rows. A failure in the first step is only logged, so the deletes still run.
            scyllaDBConnector.threadPoolExecutor.execute(() -> {
                        SimpleStatement stmt = null;
                        try {
                            // literal inlines the number set and account ID into the query text
                            // rather than binding them as parameters.
                            Update query = QueryBuilder.update(scyllaDBConnector.getDatabase(), "vbPendingBuddyInfo")
                                    .remove("pbiPendingBuddyList", QueryBuilder.literal(new HashSet(Arrays.asList(numbers))))
                                    .whereColumn("pbiUserAccountID").isEqualTo(QueryBuilder.literal(userAccountID));

                            stmt = query.build();
                            scyllaDBConnector.executeSimpleStatement(stmt);

                            logger.info("Executed simple statement: {}.", stmt.getQuery());
                        } catch (Exception err) {
                            logger.error("Exception on removing pending buddy list from scyllaDB: ", err);
                        }

                        String queryString = "DELETE FROM vbBuddyInfo WHERE biUserAccountID=? and biBuddyUserAccountID=?";
                        PreparedStatement preparedStatement = scyllaDBConnector.getConnection().prepare(queryString);
                        BoundStatement boundStatement;
                        BatchStatementBuilder batchStatementBuilder = BatchStatement.builder(DefaultBatchType.UNLOGGED);
                        int count = 0;
                        int batchSize = 100;

                        for (Iterator<String> iterator = buddyAccountIDSet.iterator(); iterator.hasNext(); ) {
                            count++;
                            final String buddyAccountID = iterator.next();
                            boundStatement = preparedStatement.bind(userAccountID, buddyAccountID);
                            logger.info("Query for Batch execution: {} with Values: ({},{})", boundStatement.getPreparedStatement().getQuery(), userAccountID, buddyAccountID);
                            batchStatementBuilder = batchStatementBuilder.addStatement(boundStatement);

                            // Each buddy's Redis privacy hash is deleted inside this task, so the
                            // deletion happens after the method has returned.
                            redisConnector.getJedisCluster().del(REDIS_BUDDY_PRIVACY_HMAP_KEY_FORMAT.formatted(userAccountID, buddyAccountID));

                            try {
                                // Uses the same batching rule as the insert task: a flush every
                                // hundred deletes plus one for the remainder.
                                if (count % batchSize == 0 || !iterator.hasNext()) {
                                    BatchStatement batchableStatements = batchStatementBuilder.build().setTimeout(Duration.ofMinutes(1));
                                    scyllaDBConnector.getConnection().execute(batchableStatements);
                                    logger.info("Executed. {} batch statements.", count);

                                    batchStatementBuilder = BatchStatement.builder(DefaultBatchType.UNLOGGED);
                                }
                            } catch (Exception e) {
                                logger.error("Exception on deleting buddies:", e);
                            }
                        }
                    }
            );


            // These Redis removals run on the calling thread and can finish before the async
            // database deletes. Pending entries are raw numbers, so the input array is passed
            // unchanged.
            redisConnector.srem(RedisKeySuffix.getKey(userAccountID, RedisKeySuffix.SUBSCRIPTION_BUDDY_SET_SUFFIX), buddyAccountIDSet.toArray(new String[0]));
            redisConnector.srem(RedisKeySuffix.getKey(userAccountID, RedisKeySuffix.SUBSCRIPTION_PENDING_BUDDY_SET_SUFFIX), numbers);

            return removedBuddyDTOs;
        } catch (Exception error) {
            logger.error("", error);
            throw error;
        }
    }

    /**
     * Returns buddy usernames. The cache stores account IDs, which the array overload of
     * getUsernameByAccountID converts in one call. On a miss, each database row is converted one
     * at a time, and the IDs that resolve are written back to Redis.
     */
    public Set<String> getUserBuddyList(final String username) throws NullPointerException {
        final long startTime = System.nanoTime();
        CqlSession cqlSession = null;
        Set<String> buddies = null;

        try {
            String userAccountID = userRepository.getAccountIDByUsername(username);
            buddies = redisConnector.smembers(RedisKeySuffix.getKey(userAccountID, RedisKeySuffix.SUBSCRIPTION_BUDDY_SET_SUFFIX));
            // An empty Redis set counts as a miss, so a user with no cached buddies queries
            // vbBuddyInfo on every call.
            if (buddies != null && !buddies.isEmpty()) {
                logger.info("Found buddyList of user: {} in cache time: {}", username, (System.nanoTime() - startTime) * 1.0 / 1000000);
                String[] buddiesStrArr = buddies.toArray(new String[0]);
                buddies = new HashSet<>(userRepository.getUsernameByAccountID(buddiesStrArr));
                return buddies;
            }

            Select query = QueryBuilder.selectFrom(scyllaDBConnector.getDatabase(), "vbBuddyInfo")
                    .column("biUserAccountID")
                    .column("biBuddyUserAccountID")
                    .whereColumn("biUserAccountID").isEqualTo(QueryBuilder.literal(userAccountID));
            SimpleStatement statement = query.build();
            cqlSession = scyllaDBConnector.getConnection();
            ResultSet rs = cqlSession.execute(statement);

            Set<String> buddyAccountIDs = new HashSet<>();
            // buddies is created only when a row exists, so the method returns null when the owner
            // has no rows. If rows exist but none resolve, it returns an empty set and caches
            // nothing.
            for (Row row : rs) {
                if (buddies == null)
                    buddies = new HashSet<>();

                String buddyAccountID = row.getString("biBuddyUserAccountID");
                String buddyUsername = userRepository.getUsernameByAccountID(buddyAccountID);
                // Buddies whose account ID no longer maps to a username are dropped from both the
                // result and the refilled cache.
                if (buddyUsername != null) {
                    buddies.add(buddyUsername);
                    buddyAccountIDs.add(buddyAccountID);
                }
            }

            if (buddies != null && !buddies.isEmpty()) {
                redisConnector.sadd(RedisKeySuffix.getKey(userAccountID, RedisKeySuffix.SUBSCRIPTION_BUDDY_SET_SUFFIX), buddyAccountIDs);
            }

            return buddies;
        } catch (Exception error) {
            logger.error("", error);
            throw error;
        }
    }


    /**
     * Returns pending contacts as the raw numbers they were stored under; no conversion through
     * UserRepository is needed. It returns null when neither Redis nor the database has a set.
     */
    public Set<String> getUserPendingBuddyList(final String username) throws NullPointerException {
        long startTime = System.nanoTime();

        Set<String> pendingBuddies = null;
        try {
            String userAccountID = userRepository.getAccountIDByUsername(username);
            pendingBuddies = redisConnector.smembers(RedisKeySuffix.getKey(userAccountID, RedisKeySuffix.SUBSCRIPTION_PENDING_BUDDY_SET_SUFFIX));
            if (pendingBuddies != null && !pendingBuddies.isEmpty()) {
                logger.info("Found buddyList of user " + username + " in cache time = " + (System.nanoTime() - startTime) * 1.0 / 1000000);
                return pendingBuddies;
            }

            CqlSession cassandraConnection = scyllaDBConnector.getConnection();
            Select query = QueryBuilder.selectFrom(scyllaDBConnector.getDatabase(), "vbPendingBuddyInfo")
                    .column("pbiPendingBuddyList")
                    .whereColumn("pbiUserAccountID").isEqualTo(QueryBuilder.literal(userAccountID));
            SimpleStatement statement = query.build();
            ResultSet rs = cassandraConnection.execute(statement);

            // The account ID is the key used for the row, so only the first row is read.
            Row row = rs.one();
            if (row != null) {
                pendingBuddies = row.getSet("pbiPendingBuddyList", String.class);
                if (pendingBuddies != null) {
                    // Refills the pending cache so the next call returns from Redis.
                    redisConnector.sadd(RedisKeySuffix.getKey(String.valueOf(userAccountID), RedisKeySuffix.SUBSCRIPTION_PENDING_BUDDY_SET_SUFFIX), pendingBuddies);

                }
            }

            logger.info("Time to get buddyList of user " + username + " from cache or DB = " + (System.nanoTime() - startTime) * 1.0 / 1000000);
            return pendingBuddies;
        } catch (Exception err) {
            logger.error("", err);
            throw err;
        }
    }


    /**
     * Finds the buddies for whom the owner set the all-privacy flag to BLOCK, by matching the
     * combined column against "<owner>;1", for example "42;1". updateBuddyPrivacyStatus keeps that
     * column in step with the flag. The query always goes to the database, and the method returns
     * an empty set when nothing matches.
     */
    public Set<String> getAllPrivacyBlockedBuddySet(final String username) throws Exception {
        Set<String> buddies = new HashSet<>();

        try {
            String userAccountID = userRepository.getAccountIDByUsername(username);

            // Filters on the combined column as well as the owner ID, so the flag and owner are
            // matched in one equality condition.
            String query = "SELECT biBuddyUserAccountID from vbBuddyInfo WHERE biUserAccountID=? and biUserAccountidWithAllBlocked=?";
            logger.info("Query: {} with values: {}, {}", query, userAccountID, userAccountID + SEMI_COLON + BLOCK);
            SimpleStatement statement = SimpleStatement.builder(query)
                    .addPositionalValues(userAccountID, userAccountID + SEMI_COLON + BLOCK)
                    .build();

            ResultSet rs = scyllaDBConnector.getConnection().execute(statement);

            for (Row row : rs) {
                // Account IDs that do not resolve to a username are skipped.
                String buddy = userRepository.getUsernameByAccountID(row.getString("biBuddyUserAccountID"));
                if (buddy != null)
                    buddies.add(buddy);
            }

            return buddies;
        } catch (Exception err) {
            logger.error("", err);
            throw err;
        }
    }

    /**
     * @return returns Map<String,String> {biAllPrivacyBlocked,biProfilePicBlocked,biStatusBlocked,biSeenBlocked}
     */
    public Map<String, String> getBuddyPrivacyInfoMap(final String username, final String buddyUsername) {
        // Exceptions are logged and not rethrown. In that case the method returns whatever the map
        // held, which is null if the failure came before the Redis read.
        Map<String, String> privacySettings = null;
        try {
            String userAccountID = userRepository.getAccountIDByUsername(username);
            String buddyAccountID = userRepository.getAccountIDByUsername(buddyUsername);

            privacySettings = redisConnector.getJedisCluster().hgetAll(REDIS_BUDDY_PRIVACY_HMAP_KEY_FORMAT.formatted(userAccountID, buddyAccountID));
            // A non-empty cached hash is returned as is, with no database read.
            if (privacySettings != null && !privacySettings.isEmpty()) {
                return privacySettings;
            }

            String query = "SELECT biallprivacyblocked,biprofilepicblocked,biseenblocked,bistatusblocked FROM vbBuddyInfo " +
                    "where biuseraccountid=? and bibuddyuseraccountid=?";
            logger.info("Query: {} with values: {}, {}", query, userAccountID, buddyAccountID);
            SimpleStatement statement = SimpleStatement.builder(query)
                    .addPositionalValues(userAccountID, buddyAccountID)
                    .build();
            ResultSet rs = scyllaDBConnector.getConnection().execute(statement);

            Row row = rs.one();
            // When no row exists, the method returns an empty map and caches nothing, so the next
            // call queries again.
            privacySettings = new HashMap<>();
            if (row != null) {
                // Ints become strings so the map has the same format as the Redis hash, for
                // example 1 becomes "1". Lookup by the mixed-case fieldName finds the lowercase
                // selected columns because the driver treats unquoted names case-insensitively.
                privacySettings.put(BuddyPrivacy.ALL_PRIVACY_BLOCKED_FIELD.fieldName, String.valueOf(row.getInt(BuddyPrivacy.ALL_PRIVACY_BLOCKED_FIELD.fieldName)));
                privacySettings.put(BuddyPrivacy.PROFILE_PICTURE_BLOCKED_FIELD.fieldName, String.valueOf(row.getInt(BuddyPrivacy.PROFILE_PICTURE_BLOCKED_FIELD.fieldName)));
                privacySettings.put(BuddyPrivacy.SEEN_BLOCKED_FIELD.fieldName, String.valueOf(row.getInt(BuddyPrivacy.SEEN_BLOCKED_FIELD.fieldName)));
                privacySettings.put(BuddyPrivacy.STATUS_BLOCKED_FIELD.fieldName, String.valueOf(row.getInt(BuddyPrivacy.STATUS_BLOCKED_FIELD.fieldName)));
            }

            if (!privacySettings.isEmpty()) {
                // Caches the four flags with the usual expiry, so later calls return at the cache
                // check above.
                redisConnector.getJedisCluster().hmset(REDIS_BUDDY_PRIVACY_HMAP_KEY_FORMAT.formatted(userAccountID, buddyAccountID), privacySettings);
                redisConnector.addExpirationTimeToKey(REDIS_BUDDY_PRIVACY_HMAP_KEY_FORMAT.formatted(userAccountID, buddyAccountID), REDIS_BUDDY_PRIVACY_HMAP_KEY_EXPIRATION_TIME);
            }
        } catch (Exception err) {
            logger.error("", err);
        }

        return privacySettings;
    }

    /**
     * Sets one privacy flag to status for each given buddy. Redis is written per buddy on the
     * calling thread, and one database UPDATE covering all of them runs later on the executor.
     * Errors before the task is scheduled are rethrown, while database errors inside the task are
     * only logged.
     */
    public void updateBuddyPrivacyStatus(final String username, final Set<String> buddyUsernameSet, int status, BuddyPrivacy privacy) throws Exception {
        try{
            String userAccountID = userRepository.getAccountIDByUsername(username);
            Set<String> buddyAccountIDSet = new HashSet<>();
            for (String buddyUsername : buddyUsernameSet) {
                String buddyAccountID = userRepository.getAccountIDByUsername(buddyUsername);
                buddyAccountIDSet.add(buddyAccountID);

                String redisKey = REDIS_BUDDY_PRIVACY_HMAP_KEY_FORMAT.formatted(userAccountID, buddyAccountID);
                String redisField = privacy.fieldName;
                String redisValue = String.valueOf(status);

                // Only the chosen field is written, and the expiry is refreshed on every write.
                redisConnector.getJedisCluster().hset(redisKey, redisField, redisValue);
                redisConnector.addExpirationTimeToKey(redisKey, REDIS_BUDDY_PRIVACY_HMAP_KEY_EXPIRATION_TIME);
            }

            scyllaDBConnector.threadPoolExecutor.execute(() -> {
                // Placeholders are bound in order: status, the combined value when all-privacy
                // changes, the owner ID, then the buddy set for IN. For example, ALL_PRIVACY with
                // status 1 for owner 42 binds (1, "42;1", "42", {"77","88"}).
                String query = "UPDATE vbBuddyInfo SET " + privacy.fieldName + " = ?";
                // Only the all-privacy flag also rewrites biuseraccountidwithallblocked, which
                // keeps getAllPrivacyBlockedBuddySet in step with that flag.
                if (privacy == BuddyPrivacy.ALL_PRIVACY_BLOCKED_FIELD) {
                    query += ", biuseraccountidwithallblocked = ?";
                }
                query += " WHERE biUserAccountid = ? AND biBuddyuserAccountid IN ?";
                SimpleStatementBuilder statementBuilder = SimpleStatement.builder(query)
                        .addPositionalValue(status);
                if (privacy == BuddyPrivacy.ALL_PRIVACY_BLOCKED_FIELD) {
                    statementBuilder.addPositionalValue(userAccountID + SEMI_COLON + status);
                }
                statementBuilder.addPositionalValues(userAccountID, buddyAccountIDSet);
                SimpleStatement statement = statementBuilder.build();

                logger.info("Executing ScyllaDB query: '{}' with values: {}, {}, {}", statement.getQuery(), status, userAccountID, buddyAccountIDSet);
                try {
                    scyllaDBConnector.executeSimpleStatement(statement);
                    logger.info("ScyllaDB query executed successfully: '{}' with values: {}, {}, {}", statement.getQuery(), status, userAccountID, buddyAccountIDSet);
                } catch (Exception e) {
                    logger.error("Error executing ScyllaDB query: '{}' with values: {}, {}, {}", statement.getQuery(), status, userAccountID, buddyAccountIDSet, e);
                }
            });
        } catch (Exception err) {
            logger.error("Error in updateBuddyPrivacyStatus", err);
            throw err;
        }
    }

    /**
     * Returns one privacy flag, first from the Redis hash field and otherwise from vbBuddyInfo.
     * The database path does not refill the cache. When there is no row, the result stays UNBLOCK.
     */
    public int isBuddyPrivacyBlocked(final String username, final String buddyUsername, BuddyPrivacy privacy) throws NullPointerException {
        int status = UNBLOCK; //default: not blocked
        try{
            String userAccountID = userRepository.getAccountIDByUsername(username);
            String buddyAccountID = userRepository.getAccountIDByUsername(buddyUsername);
            String statusStr = redisConnector.getJedisCluster().hget(REDIS_BUDDY_PRIVACY_HMAP_KEY_FORMAT.formatted(userAccountID, buddyAccountID), privacy.fieldName);
            // A cached value must be numeric. Integer.parseInt throws otherwise, and the catch
            // below rethrows that error.
            if (!TextUtils.isEmpty(statusStr)) {
                return Integer.parseInt(statusStr);
            }

            // The column name comes from the enum constant, which fixes which column is selected.
            String query = "SELECT " + privacy.fieldName +" FROM vbBuddyInfo WHERE biUserAccountID=? and biBuddyUserAccountID=?";
            SimpleStatement simpleStatement = SimpleStatement.builder(query)
                    .addPositionalValues(userAccountID, buddyAccountID)
                    .build();

            ResultSet rs = scyllaDBConnector.getConnection().execute(simpleStatement);
            Row row = rs.one();
            if (row != null) {
                status = row.getInt(privacy.fieldName);
            }
        }catch (Exception err){
            logger.error("", err);
            throw err;
        }

        return status;
    }

}
