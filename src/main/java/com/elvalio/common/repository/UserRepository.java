/*
 * Caches user records from the vbPin table in Redis and resolves usernames and account IDs in both
 * directions. Lookups check Redis first. They go to the database when the cached copy is absent or
 * its last sync is older than TimeUtil.WEEK, and each database hit rewrites two cache entries, one
 * keyed by username and one by account ID. Two Redis hashes map username to account ID and back;
 * the single and array resolvers read them and fall back to the full lookups, which refill them.
 * Writes update the cache and push the change to the table, either on the caller's thread
 * (username change) or on the connector's thread pool (status, groups, E2E login time). Presence,
 * device and buddy queries read their own Redis keys.
 */
package com.elvalio.common.repository;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.cql.SimpleStatementBuilder;
import com.datastax.oss.driver.api.querybuilder.QueryBuilder;
import com.datastax.oss.driver.api.querybuilder.select.Select;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.solnetro.srk.connector.cassandra.CassandraConnector;
import com.solnetro.srk.connector.redis.RedisConnector;
import com.elvalio.common.constants.redis.RedisKeySuffix;
import com.elvalio.common.constants.websocket.MessageConstants;
import com.elvalio.common.dto.UserDTO;
import com.elvalio.common.util.TextUtils;
import com.elvalio.common.util.TimeUtil;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserRepository {
    private final Logger logger = LoggerFactory.getLogger(UserRepository.class);

    private final RedisConnector redisConnector;
    /**
     * Redis hash whose fields are account IDs as decimal strings and whose values are usernames;
     * getUserDTOByAccountID sets a field on each successful lookup and deleteUser clears one.
     */
    private final String REDIS_KEY_USERNAME_BY_ACCOUNT_ID = "UsernameByAccountIDMap";
    /**
     * Redis hash from username to account ID string; getUserDTOByUsername sets a field on every
     * successful lookup, whether the record came from cache or table.
     */
    private final String REDIS_KEY_ACCOUNT_ID_BY_USERNAME = "AccountIDByUsernameMap";

    private final CassandraConnector scyllaDBConnector;
    /**
     * Appended to both SELECTs so readPinColumns can read the same seven columns from either
     * result; insertUser writes them back under the same names.
     */
    private static final String PIN_COLUMNS = "pinSerialNo, pinBatchID, pinActivationTime, pinFirstUseTime, pinExpirationTime, pinIsDeleted, pinLastRegSwitchID";


    public UserRepository(RedisConnector redisConnector, CassandraConnector scyllaDBConnector) {
        this.redisConnector = redisConnector;
        this.scyllaDBConnector = scyllaDBConnector;
    }

    /**
     * Returns the user for a username, or null when neither cache nor vbPin has it. A cached copy
     * is used as is unless its last sync is more than TimeUtil.WEEK milliseconds old, in which
     * case the row is reread and both cache entries rewritten. Any failure is logged and rethrown.
     */
    public UserDTO getUserDTOByUsername(String username) throws JsonProcessingException, NullPointerException {
        UserDTO user = null;
        CqlSession session = null;
        try {
            long startTime = System.nanoTime();
            String userString = redisConnector.get(RedisKeySuffix.getKey(username, RedisKeySuffix.USER_DTO));
            if (!TextUtils.isEmpty(userString)) {
                // Elapsed time is logged in milliseconds: a gap of 2,500,000 ns prints as 2.5.
                logger.info("Found user {} in cache time = {}", username, (System.nanoTime() - startTime) * 1.0 / 1000000);
                user = UserDTO.fromJSON(userString);
            }

            // Example: a copy synced at T and read at T + TimeUtil.WEEK + 1 is refetched, while at
            // exactly T + TimeUtil.WEEK it is kept because the test is strictly greater. If the
            // refetch finds no row, the stale cached user is still returned.
            if (user == null || (System.currentTimeMillis() - user.getLastSyncTimeWithDB() > TimeUtil.WEEK)) {
                startTime = System.nanoTime();
                // The named binding passes username as a bound value rather than splicing it into
                // the CQL text.
                SimpleStatement statement = SimpleStatement.builder("SELECT pinNO, pinAccountID, pinBillingPassword, onlineStatus," +
                                "note, pinGroupList, pinLastRegistrationTime,laste2edevicelogintime," + PIN_COLUMNS + " FROM vbPin WHERE pinNO=:pin")
                        .addNamedValue("pin", username).build();

                session = scyllaDBConnector.getConnection();
                ResultSet rs = session.execute(statement);
                Row row;
                if ((row = rs.one()) != null) {
                    user = UserDTO.getInstance();
                    user.setUsername(row.getString("pinNo"));
                    user.setAccountID(row.getLong("pinAccountID"));
                    user.setAvailabilityStatus(row.getString("onlineStatus"));
                    user.setNote(row.getString("note"));
                    // A null laste2edevicelogintime comes back from getLong as 0, so the field
                    // holds "0", which insertUser can still parse.
                    user.setLastE2EDeviceLoginTime(String.valueOf(row.getLong("laste2edevicelogintime")));
                    user.setGroupList(row.getSet("pinGroupList", String.class));
                    // A row with no pinLastRegistrationTime throws NullPointerException here,
                    // before anything is cached.
                    user.setLastOnlineTime(Objects.requireNonNull(row.getInstant("pinLastRegistrationTime")).toEpochMilli());
                    user.setPassword(row.getString("pinBillingpassword"));
                    readPinColumns(user, row);
                    // Stamped before caching so the copies written below count as fresh for the
                    // next TimeUtil.WEEK.
                    user.setLastSyncTimeWithDB(System.currentTimeMillis());

                    //cache user
                    logger.debug("caching UserDTO: {} in redis server.", user.toJSON());
                    // Both keys get the same JSON so a later lookup by username or by account ID
                    // finds this copy.
                    redisConnector.set(RedisKeySuffix.getKey(username, RedisKeySuffix.USER_DTO), user.toJSON());
                    redisConnector.set(RedisKeySuffix.getKey(String.valueOf(user.getAccountID()), RedisKeySuffix.USER_DTO_BY_ID), user.toJSON());

                    logger.debug("Found user {} in DB time = {}", username, (System.nanoTime() - startTime) * 1.0 / 1000000);
                }
            }

            // Runs on cache hits too, which keeps the username-to-ID hash filled for
            // getAccountIDByUsername.
            if (user != null)
                redisConnector.getJedisCluster().hset(REDIS_KEY_ACCOUNT_ID_BY_USERNAME, username, String.valueOf(user.getAccountID()));

        } catch (Exception error) {
            logger.error("", error);
            throw error;
        }
        return user;
    }


    /**
     * Copies the current record under the new pinNO, then removes the old row and its cache
     * entries; an unknown old name does nothing. Inserting first means a failure there leaves the
     * old row untouched, while a failure in deleteUser leaves both rows present. Because
     * insertUser rewrites the by-ID cache entry with the new name, that entry is already correct
     * when the old one is removed.
     */
    public void changeUsername(String oldUsername, String newUsername) throws Exception {
        try {
            UserDTO newUserDTO = getUserDTOByUsername(oldUsername);
            if (newUserDTO != null) {
                newUserDTO.setUsername(newUsername);
                insertUser(newUserDTO);
                deleteUser(oldUsername, newUserDTO.getAccountID());
            }

        } catch (Exception err) {
            logger.error("Failed to changeUsername,=", err);
            throw err;
        }
    }

    /**
     * Deletes the row keyed by the old username, its username-keyed cache entry and both hash
     * fields, so the next ID-to-name lookup misses the hash and rereads the by-ID entry. The by-ID
     * cache entry is left as insertUser wrote it.
     */
    private void deleteUser(String oldUsername, long accountID) throws Exception {
        try {

            final String query = "DELETE FROM vbPin WHERE pinNO = ?";
            SimpleStatement statement = SimpleStatement.builder(query)
                    .addPositionalValue(oldUsername).build();
            scyllaDBConnector.getConnection().execute(statement);
            redisConnector.del(RedisKeySuffix.getKey(oldUsername, RedisKeySuffix.USER_DTO));
            redisConnector.getJedisCluster().hdel(REDIS_KEY_ACCOUNT_ID_BY_USERNAME, oldUsername);
            redisConnector.getJedisCluster().hdel(REDIS_KEY_USERNAME_BY_ACCOUNT_ID, String.valueOf(accountID));
        } catch (Exception err) {
            logger.error("Error in oldUsername deletion operation: ", err);

            throw err;
        }
    }

    /** Reads the PIN_COLUMNS that insertUser writes back, nulls kept. */
    private static void readPinColumns(UserDTO user, Row row) {
        // row.get with a boxed class returns null for a null column, where getLong would give 0.
        user.setPinSerialNo(row.get("pinSerialNo", Long.class));
        user.setPinBatchID(row.get("pinBatchID", Long.class));
        // toMillis keeps a missing timestamp as null instead of turning it into 0.
        user.setPinActivationTime(toMillis(row.getInstant("pinActivationTime")));
        user.setPinFirstUseTime(toMillis(row.getInstant("pinFirstUseTime")));
        user.setPinExpirationTime(toMillis(row.getInstant("pinExpirationTime")));
        user.setIsDeleted(row.get("pinIsDeleted", Short.class));
        user.setLastRegSwitchID(row.get("pinLastRegSwitchID", Integer.class));
    }

    /**
     * Converts a nullable Instant to epoch milliseconds and passes null through.
     */
    private static Long toMillis(Instant time) {
        return time == null ? null : time.toEpochMilli();
    }

    /**
     * Writes every column the SELECTs read, plus pinLastModificationTime set to now, then caches
     * the record under both keys. The sixteen positional values must stay in the same order as the
     * column list.
     */
    private void insertUser(UserDTO newUserDTO) throws Exception {
        try {
            final String query = "INSERT INTO vbPin (pinNO, pinSerialNo, pinBatchID, pinActivationTime, pinFirstUseTime, pinExpirationTime," +
                    " pinAccountID, pinBillingPassword, pinIsDeleted, pinLastModificationTime, pinLastRegistrationTime, pinLastRegSwitchID," +
                    " onlineStatus, note, pinGroupList,laste2edevicelogintime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)";

            // The last value parses the DTO's text E2E login time back to a long. A non-numeric
            // string throws NumberFormatException while the statement is built, so nothing reaches
            // the table or cache.
            SimpleStatementBuilder statementBuilder = SimpleStatement.builder(query)
                    .addPositionalValue(newUserDTO.getUsername())
                    .addPositionalValue(newUserDTO.getPinSerialNo())
                    .addPositionalValue(newUserDTO.getPinBatchID())
                    .addPositionalValue(newUserDTO.getPinActivationTime())
                    .addPositionalValue(newUserDTO.getPinFirstUseTime())
                    .addPositionalValue(newUserDTO.getPinExpirationTime())
                    .addPositionalValue(newUserDTO.getAccountID())
                    .addPositionalValue(newUserDTO.getPassword())
                    .addPositionalValue(newUserDTO.getIsDeleted())   // pinIsDeleted
                    .addPositionalValue(System.currentTimeMillis()) // pinLastModificationTime
                    .addPositionalValue(newUserDTO.getLastOnlineTime())
                    .addPositionalValue(newUserDTO.getLastRegSwitchID())
                    .addPositionalValue(newUserDTO.getAvailabilityStatus())  // onlineStatus
                    .addPositionalValue(newUserDTO.getNote())
                    .addPositionalValue(newUserDTO.getGroupList())
                    .addPositionalValue(Long.parseLong(newUserDTO.getLastE2EDeviceLoginTime()));
            SimpleStatement statement = statementBuilder.build();
            // The table write runs on the caller's thread, so the cache is updated only after it
            // succeeds.
            scyllaDBConnector.getConnection().execute(statement);
            redisConnector.set(RedisKeySuffix.getKey(newUserDTO.getUsername(), RedisKeySuffix.USER_DTO), newUserDTO.toJSON());
            redisConnector.set(RedisKeySuffix.getKey(String.valueOf(newUserDTO.getAccountID()), RedisKeySuffix.USER_DTO_BY_ID), newUserDTO.toJSON());
        } catch (Exception err) {
            logger.error("failed to insert into vbPin with new username", err);
            throw err;
        }
    }

    /**
     * Works like getUserDTOByUsername but is keyed by account ID. It reads the by-ID cache entry,
     * rereads vbPin by pinAccountID when the entry is missing or older than TimeUtil.WEEK, and
     * rewrites both cache entries. Only the first matching row is used.
     */
    public UserDTO getUserDTOByAccountID(long id) throws JsonProcessingException, NullPointerException {
        UserDTO userDTO = null;
        CqlSession session = null;
        try {
            long startTime = System.nanoTime();
            String userString = redisConnector.get(RedisKeySuffix.getKey(String.valueOf(id), RedisKeySuffix.USER_DTO_BY_ID));
            if (!TextUtils.isEmpty(userString)) {
                userDTO = UserDTO.fromJSON(userString);
                logger.info("Found user by id {} in cache time = {}", id, (System.nanoTime() - startTime) * 1.0 / 1000000);
            }

            if (userDTO == null || (System.currentTimeMillis() - userDTO.getLastSyncTimeWithDB()) > TimeUtil.WEEK) {
                startTime = System.nanoTime();
                SimpleStatement statement = SimpleStatement.builder("SELECT pinNO, pinAccountID, pinBillingPassword, onlineStatus," +
                                "note,pinGroupList, pinLastRegistrationTime,lastE2EDeviceLoginTime," + PIN_COLUMNS + " FROM vbPin WHERE pinAccountID=:accountID")
                        .addNamedValue("accountID", id).build();
                logger.info("Executing {}", statement.getQuery());

                ResultSet rs = scyllaDBConnector.getConnection().execute(statement);
                Row row;
                if ((row = rs.one()) != null) {
                    userDTO = UserDTO.getInstance();

                    userDTO.setUsername(row.getString("pinNo"));
                    userDTO.setAccountID(row.getLong("pinAccountID"));
                    userDTO.setAvailabilityStatus(row.getString("onlineStatus"));
                    userDTO.setGroupList(row.getSet("pinGroupList", String.class));
                    userDTO.setNote(row.getString("note"));
                    userDTO.setLastE2EDeviceLoginTime(String.valueOf(row.getLong("laste2edevicelogintime")));
                    userDTO.setLastOnlineTime(Objects.requireNonNull(row.getInstant("pinLastRegistrationTime")).toEpochMilli());
                    userDTO.setPassword(row.getString("pinBillingpassword"));
                    readPinColumns(userDTO, row);
                    userDTO.setLastSyncTimeWithDB(System.currentTimeMillis());

                    //cache user
                    logger.debug("caching UserDTO: {} in redis server.", userDTO.toJSON());
                    redisConnector.set(RedisKeySuffix.getKey(userDTO.getUsername(), RedisKeySuffix.USER_DTO), userDTO.toJSON());
                    // The by-ID key uses the id argument, which equals the row's pinAccountID
                    // because the query filtered on it.
                    redisConnector.set(RedisKeySuffix.getKey(String.valueOf(id), RedisKeySuffix.USER_DTO_BY_ID), userDTO.toJSON());

                    logger.debug("Found user by account id {} pin {} in DB time = {}", id, userDTO.getUsername(), (System.nanoTime() - startTime) * 1.0 / 1000000);
                }
            }

            // Refreshes the ID-to-username hash on every successful lookup, cache hit included.
            if (userDTO != null)
                redisConnector.getJedisCluster().hset(REDIS_KEY_USERNAME_BY_ACCOUNT_ID, String.valueOf(id), userDTO.getUsername());

        } catch (Exception error) {
            logger.error("", error);
            throw error;
        }
        return userDTO;
    }

    /**
     * Writes the caller's DTO to both cache keys at once, then updates status, note and
     * pinLastRegistrationTime in vbPin on the connector's thread pool. The table step does not
     * block the caller and its errors are only logged, so the cache may hold values the table
     * lacks. Other fields changed on the DTO reach only the cache.
     */
    public void updateUserInfo(UserDTO userDTO) throws JsonProcessingException {
        try {
            // Resetting the sync time keeps the lookups from rereading the table for
            // TimeUtil.WEEK, so the cached values win until then.
            userDTO.setLastSyncTimeWithDB(System.currentTimeMillis());
            long startTime = System.nanoTime();
            redisConnector.set(RedisKeySuffix.getKey(userDTO.getUsername(), RedisKeySuffix.USER_DTO), userDTO.toJSON());
            redisConnector.set(RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), RedisKeySuffix.USER_DTO_BY_ID), userDTO.toJSON());
            logger.debug(" Time to update user in cache = {}", (System.nanoTime() - startTime) * 1.0 / 1000000);

            SimpleStatement statement = SimpleStatement.builder("UPDATE vbPin set onlineStatus=:status," +
                    "note=:note,pinLastRegistrationTime=:time WHERE pinNO=:pin")
                    .addNamedValue("status", userDTO.getAvailabilityStatus())
                    .addNamedValue("note", userDTO.getNote())
                    .addNamedValue("time", userDTO.getLastOnlineTime())
                    .addNamedValue("pin", userDTO.getUsername()).build();
            scyllaDBConnector.threadPoolExecutor.submit(() -> {
                try {
                    scyllaDBConnector.executeSimpleStatement(statement);
                } catch (Exception e) {
                    logger.error("Exception in updateUserInfo: {}", statement.getQuery(), e);
                }
            });
        } catch (Exception error) {
            logger.error("", error);
            throw error;
        }
    }

    /**
     * Returns the buddy set from Redis, or from vbBuddyList when the Redis set is empty or
     * missing, and copies a found set back into Redis. An empty Redis set counts as a miss. When
     * no row exists, the empty or null Redis result is returned.
     */
    @Deprecated
    public Set<String> getUserBuddyList(String username) throws NullPointerException {
        long startTime = System.nanoTime();
        CqlSession session = null;
        Set<String> buddyList = null;
        try {
            buddyList = redisConnector.smembers(RedisKeySuffix.getKey(username, RedisKeySuffix.SUBSCRIPTION_BUDDY_SET_SUFFIX));
            if (buddyList != null && buddyList.size() > 0) {
                logger.info("Found buddyList of user " + username + " in cache time = "
                        + (System.nanoTime() - startTime) * 1.0 / 1000000);
                return buddyList;
            }

            // QueryBuilder.literal puts the username into the CQL text as a literal instead of
            // binding it.
            Select query = QueryBuilder.selectFrom(scyllaDBConnector.getDatabase(), "vbBuddyList")
                    .column("blUserName").column("blBuddyList").whereColumn("blUserName").isEqualTo(QueryBuilder.literal(username));
            SimpleStatement statement = query.build();

            session = scyllaDBConnector.getConnection();
            ResultSet rs = session.execute(statement);
            Row row;
            if ((row = rs.one()) != null) {
                buddyList = row.getSet("blBuddyList", String.class);
                if (buddyList != null) {
                    redisConnector.sadd(RedisKeySuffix.getKey(username, RedisKeySuffix.SUBSCRIPTION_BUDDY_SET_SUFFIX), buddyList);
                }
            }

            logger.info("Time to get buddyList of user " + username + " from cache or DB = " + (System.nanoTime() - startTime) * 1.0 / 1000000);
        } catch (Exception error) {
            logger.error("", error);
            throw error;
        }
        return buddyList;
    }

    /**
     * Returns the cached presence value, or the offline status when the key is absent; a Redis
     * error is logged and also yields offline.
     */
    @Deprecated
    public String getBasicStatus(String username) {
        String status = MessageConstants.BASIC_STATUS.BASIC_STATUS_OFFLINE.STATUS();
        try {
            status = Objects.requireNonNullElse(redisConnector.get(RedisKeySuffix.getKey(username, RedisKeySuffix.PRESENCE_BASIC_SUFFIX)), status);
        } catch (Exception error) {
            logger.error("", error);
        }
        return status;
    }

    /**
     * True only when the cached presence equals the online status. A missing key gives null and so
     * false, and a Redis error leaves the offline default, also false.
     */
    public boolean isUserOnline(String username) {
        String status = MessageConstants.BASIC_STATUS.BASIC_STATUS_OFFLINE.STATUS();
        try {
            status = redisConnector.get(RedisKeySuffix.getKey(username, RedisKeySuffix.PRESENCE_BASIC_SUFFIX));
        } catch (Exception error) {
            logger.error("", error);
        }

        return Objects.equals(MessageConstants.BASIC_STATUS.BASIC_STATUS_ONLINE.STATUS(), status);
    }

    /**
     * A user counts as valid when an account ID can be resolved from the hash, the cache or the
     * table; any exception counts as invalid.
     */
    public boolean isValidUser(String username) {
        boolean status = false;
        try {
            String accountID = getAccountIDByUsername(username);
            if (accountID != null)
                status = true;
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
        }
        return status;
    }

    /**
     * Matches any published-device entry that starts with imei, so a prefix is enough. An empty
     * set or any exception in the scan gives false.
     */
    public boolean isUserDevicePublished(String username, String imei) {
        boolean status = false;
        try {
            Set<String> devices = getUserPublishedDevices(username);
            for (String imeiAndRhTopic : devices) {
                if (imeiAndRhTopic.startsWith(imei)) {
                    status = true;
                    break;
                }
            }
        } catch (Exception error) {
            logger.error("", error);
        }
        return status;
    }

    /**
     * Returns the Redis set of published devices; on error the empty set created here is returned
     * instead.
     */
    public Set<String> getUserPublishedDevices(String username) {
        Set<String> devices = new HashSet<String>();
        try {
            devices = redisConnector.smembers(RedisKeySuffix.getKey(username, RedisKeySuffix.PRESENCE_PUBLISHED_DEVICE_LIST_SUFFIX));
        } catch (Exception error) {
            logger.error("", error);
        }
        return devices;
    }

    /**
     * Resolves an account ID string from the username hash and falls back to getUserDTOByUsername,
     * which also refills the hash. Null or blank input returns null without touching Redis, and
     * errors are logged and give null.
     */
    public String getAccountIDByUsername(String username) {
        String accountID = null;
        if (username == null || username.isBlank())
            return accountID;

        UserDTO user = null;
        try {
            accountID = redisConnector.getJedisCluster().hget(REDIS_KEY_ACCOUNT_ID_BY_USERNAME, username);
            if (accountID == null) {
                user = getUserDTOByUsername(username);
                if (user != null)
                    accountID = String.valueOf(user.getAccountID());
            }

        } catch (Exception err) {
            logger.error(err.getMessage(), err);
        }

        return accountID;
    }

    /**
     * HMGET returns one slot per username in input order, null where the hash has no field. Each
     * null slot is filled through getUserDTOByUsername at the same index, and slots still null are
     * removed at the end. With input [a, b, c] and b unknown, the result is [idA, idC], so
     * positions no longer match the input.
     */
    public List<String> getAccountIDByUsername(String[] usernameList) {

        List<String> accountIDByUsernameList = null;
        try {

            if (usernameList == null || usernameList.length == 0)
                return accountIDByUsernameList;

            UserDTO user = null;
            accountIDByUsernameList = redisConnector.getJedisCluster().hmget(REDIS_KEY_ACCOUNT_ID_BY_USERNAME, usernameList);
            if (accountIDByUsernameList.isEmpty())
                return accountIDByUsernameList;

            // The fill loop must run before removeIf, because the index i is what ties a slot to
            // usernameList[i].
            for (int i = 0; i < accountIDByUsernameList.size(); i++) {
                String accountID = accountIDByUsernameList.get(i);
                if (accountID == null) {
                    user = getUserDTOByUsername(usernameList[i]);
                    if (user != null) accountIDByUsernameList.set(i, String.valueOf(user.getAccountID()));
                }
            }

            accountIDByUsernameList.removeIf(Objects::isNull);

        } catch (Exception err) {
            // On an exception the list is returned as it stands, possibly with unfilled nulls, or
            // as null if HMGET itself failed.
            logger.error(err.getMessage(), err);
        }

        return accountIDByUsernameList;

    }

    /**
     * Resolves a username from the ID hash and falls back to getUserDTOByAccountID. A non-numeric
     * ID throws NumberFormatException, which is logged and yields null.
     */
    public String getUsernameByAccountID(String accountID) {
        String username = null;
        if (accountID == null || accountID.isBlank())
            return username;

        UserDTO user = null;
        try {
            long startTime = System.currentTimeMillis();
            username = redisConnector.getJedisCluster().hget(REDIS_KEY_USERNAME_BY_ACCOUNT_ID, accountID);
            if (username == null) {
                user = getUserDTOByAccountID(Long.parseLong(accountID));
                if (user != null)
                    username = user.getUsername();
            }
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
        } finally {
            // The DTO goes to UserDTO.returnInstance once its username has been read; user stays
            // null when the hash answered.
            UserDTO.returnInstance(user);
        }

        return username;
    }

    /**
     * Does the array lookup from IDs to usernames, filling slots by index and dropping nulls as
     * the username version does. A non-numeric ID stops the loop, and the list is returned as it
     * stood, nulls included.
     */
    public List<String> getUsernameByAccountID(String[] accountIDList) {

        List<String> usernameByAccountIDList = null;
        if (accountIDList == null || accountIDList.length == 0)
            return usernameByAccountIDList;

        UserDTO user = null;
        try {
            usernameByAccountIDList = redisConnector.getJedisCluster().hmget(REDIS_KEY_USERNAME_BY_ACCOUNT_ID, accountIDList);
            if (usernameByAccountIDList.isEmpty())
                return usernameByAccountIDList;

            for (int i = 0; i < usernameByAccountIDList.size(); i++) {
                String username = usernameByAccountIDList.get(i);
                if (username == null) {
                    user = getUserDTOByAccountID(Long.parseLong(accountIDList[i]));
                    if (user != null) usernameByAccountIDList.set(i, user.getUsername());
                }
            }

            usernameByAccountIDList.removeIf(Objects::isNull);

        } catch (Exception err) {
            logger.error(err.getMessage(), err);
        }

        return usernameByAccountIDList;

    }

    /**
     * Returns the group set from the user lookup; the direct pinGroupList query runs only when
     * that lookup found no user. Errors are logged and rethrown.
     */
    public Set<String> getGroupIDListOfUser(String username) throws JsonProcessingException {
        Set<String> groupIDList = null;

        try {
            UserDTO userDTO = getUserDTOByUsername(username);
            if (userDTO != null)
                return userDTO.getGroupList();

            String query = "SELECT pinGroupList from vbPin where pinNo=?";
            SimpleStatement statement = SimpleStatement.builder(query)
                    .addPositionalValue(username).build();

            ResultSet rs = scyllaDBConnector.getConnection().execute(statement);
            Row row;
            if ((row = rs.one()) != null) {
                groupIDList = row.getSet("pinGroupList", String.class);
            }
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
            throw err;
        }

        return groupIDList;
    }

    /**
     * Adds groupID to the user's group set, rewrites both cache entries, then writes the whole set
     * to vbPin on the thread pool. A duplicate groupID leaves the set unchanged but still triggers
     * both writes, and table errors are only logged.
     */
    public void addGroupIDToUserDTO(String username, String groupID) throws Exception {

        try {
            UserDTO userDTO = getUserDTOByUsername(username);
            // A missing set is replaced by a new empty one so the add has something to work on.
            Set<String> groupList = userDTO.getGroupList() == null ? new HashSet<>() : userDTO.getGroupList();
            groupList.add(groupID);
            userDTO.setGroupList(groupList);
            redisConnector.set(RedisKeySuffix.getKey(username, RedisKeySuffix.USER_DTO), userDTO.toJSON());
            redisConnector.set(RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), RedisKeySuffix.USER_DTO_BY_ID), userDTO.toJSON());
            // The task captures the same set object that was cached, and the UPDATE overwrites the
            // whole column with it rather than appending.
            scyllaDBConnector.threadPoolExecutor.execute(() -> {
                try {
                    String query = "UPDATE vbPin set pinGroupList=? where pinNo=?";
                    SimpleStatement statement = SimpleStatement.builder(query)
                            .addPositionalValue(groupList)
                            .addPositionalValue(username).build();

                    scyllaDBConnector.getConnection().execute(statement);
                } catch (Exception err1) {
                    logger.error("Exception on scylla update", err1);
                }
            });
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
            throw err;
        }
    }


    /**
     * Removes groupID from the cached group set and rewrites both cache entries; the table is
     * updated on the thread pool only when the user has a set. Removing an absent ID still
     * rewrites the cache.
     */
    public void removeGroupIDFromUserDTO(String username, String groupID) throws Exception {

        try {
            UserDTO userDTO = getUserDTOByUsername(username);
            Set<String> groupList = userDTO.getGroupList();
            if (groupList != null)
                groupList.remove(groupID);
            redisConnector.set(RedisKeySuffix.getKey(username, RedisKeySuffix.USER_DTO), userDTO.toJSON());
            redisConnector.set(RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), RedisKeySuffix.USER_DTO_BY_ID), userDTO.toJSON());

            if (groupList != null) {
                scyllaDBConnector.threadPoolExecutor.execute(() -> {
                    try {
                        String query = "UPDATE vbPin set pinGroupList=? where pinNo=?";
                        SimpleStatement statement = SimpleStatement.builder(query)
                                .addPositionalValue(groupList)
                                .addPositionalValue(username).build();

                        scyllaDBConnector.getConnection().execute(statement);
                    } catch (Exception err1) {
                        logger.error("Exception on scylla update", err1);
                    }
                });
            }
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
            throw err;
        }
    }

    /**
     * Stores hash as the user's E2E login time in both cache entries and in vbPin, the table on
     * the thread pool. The value must be a decimal long because it is parsed for the column; a
     * non-numeric value throws after the cache has already been updated.
     */
    public void updateUserLastE2EDeviceLoginTime(String userAccountID, String hash) throws JsonProcessingException {
        try {
            UserDTO userDTO = getUserDTOByAccountID(Long.parseLong(userAccountID));
            // Marking the copy fresh keeps lookups on it for TimeUtil.WEEK.
            userDTO.setLastSyncTimeWithDB(System.currentTimeMillis());
            userDTO.setLastE2EDeviceLoginTime(hash);

            long startTime = System.nanoTime();
            redisConnector.set(RedisKeySuffix.getKey(userDTO.getUsername(), RedisKeySuffix.USER_DTO), userDTO.toJSON());
            redisConnector.set(RedisKeySuffix.getKey(String.valueOf(userDTO.getAccountID()), RedisKeySuffix.USER_DTO_BY_ID), userDTO.toJSON());
            logger.debug("** Time to update user in cache: {} ms **", (System.nanoTime() - startTime) * 1.0 / 1000000);


            SimpleStatement statement = SimpleStatement.builder("UPDATE vbPin set lastE2eDeviceLoginTime=:hash " +
                            " WHERE pinNO=:pin")
                    .addNamedValue("hash", Long.parseLong(userDTO.getLastE2EDeviceLoginTime()))
                    .addNamedValue("pin", userDTO.getUsername()).build();
            scyllaDBConnector.threadPoolExecutor.submit(() -> {
                try {
                    scyllaDBConnector.executeSimpleStatement(statement);
                } catch (Exception e) {
                    logger.error("Exception in updateUserInfo: {}", statement.getQuery(), e);
                }
            });
        } catch (Exception error) {
            logger.error("", error);
            throw error;
        }
    }
}
