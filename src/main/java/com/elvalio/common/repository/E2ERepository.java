/*
 * Keeps end-to-end encryption device records, one-time key lists and pairwise sessions, with Redis
 * as a cache in front of ScyllaDB, which is reached through the Cassandra driver. Device reads try
 * Redis first, fall back to CQL and write any row they find back into Redis. Registering a device
 * writes Redis at once and the ScyllaDB row later on the connector's thread pool. One-time keys
 * sit in one Redis list per device IMEI: registration pushes them and createSession pops one into
 * each new session. Sessions are cached under a key joining source and destination IMEIs, written
 * to e2eSessions and looked up through e2eSessions_bySrc and e2eSessions_byDest.
 */
package com.elvalio.common.repository;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.solnetro.srk.connector.cassandra.CassandraConnector;
import com.solnetro.srk.connector.redis.RedisConnector;
import com.elvalio.common.constants.redis.RedisKeySuffix;
import com.elvalio.common.dto.E2EDeviceDTO;
import com.elvalio.common.dto.E2ESessionDTO;
import com.elvalio.common.util.SerializerAndDeserializer;
import com.elvalio.common.util.TextUtils;
import com.elvalio.common.util.UuidUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every method reaches storage through the three injected collaborators, and the class keeps no
 * other mutable state, so it adds no shared state of its own between calls.
 */
public class E2ERepository {
    private final Logger logger = LoggerFactory.getLogger(E2ERepository.class);
    public static final int DEVICE_LIMIT = 5;

    private final RedisConnector redisConnector;
    private final CassandraConnector scyllaDBConnector;
    private final UserRepository userRepository;
    private static final String ZERO = "0";

    public E2ERepository(RedisConnector redisConnector, CassandraConnector scyllaDBConnector, UserRepository userRepository) {
        this.redisConnector = redisConnector;
        this.scyllaDBConnector = scyllaDBConnector;
        this.userRepository = userRepository;
    }

    /**
     * Returns the cached device when the Redis key holds JSON; otherwise it reads the single row
     * matching both account ID and IMEI from e2eUserDevices, caches it and returns it. Returns
     * null when neither store has the device, and in that case nothing is cached, so every later
     * lookup for an unknown device goes to ScyllaDB again. Any Redis, JSON or CQL failure is
     * logged and rethrown to the caller.
     */
    public E2EDeviceDTO getDeviceDTOByAccIDAndIMEI(String userAccountID, String imei) throws Exception {
        E2EDeviceDTO e2EDeviceDTO = null;
        try {
            // This key layout (account ID, identifier, IMEI) must match the one built when a
            // device is added or removed, or cache entries will be missed or left behind.
            String key = userAccountID + RedisKeySuffix.E2E_DEVICE_REDIS_KEY_IDENTIFIER + imei;
            String json = redisConnector.getJedisCluster().get(key);

            if (json != null) {
                return SerializerAndDeserializer.JacksonInstance.getInstance().readValue(json, E2EDeviceDTO.class);
            }

            logger.info("*** E2E device info is not found in Redis. Trying to find from ScyllaDB ***");

            String query = "SELECT udPinAccountID, udID, udDeviceImei, udIdentityKey, udSignatureKey, udSignedPreKey, udTimeStamp, udDescription FROM e2eUserDevices WHERE udPinAccountID = ? AND udDeviceImei = ?";
            CqlSession session = scyllaDBConnector.getConnection();

            PreparedStatement prepared = session.prepare(query);
            ResultSet resultSet = session.execute(prepared.bind(userAccountID, imei));
            // Both key columns are bound, so at most one row is expected and one() gives null when
            // there is none.
            Row row = resultSet.one();

            if (row != null) {
                e2EDeviceDTO = new E2EDeviceDTO();
                e2EDeviceDTO.setAccountID(row.getString("udPinAccountID"));
                e2EDeviceDTO.setDeviceID(row.getString("udID"));
                e2EDeviceDTO.setDeviceIMEI(row.getString("udDeviceImei"));
                e2EDeviceDTO.setIdentityKey(row.getString("udIdentityKey"));
                e2EDeviceDTO.setSignatureKey(row.getString("udSignatureKey"));
                e2EDeviceDTO.setSignPreKey(row.getString("udSignedPreKey"));
                e2EDeviceDTO.setTimeStamp(row.getLong("udTimeStamp"));
                e2EDeviceDTO.setDescription(row.getString("udDescription"));
            }

            // The entry is written with a plain SET and no expiry, so it stays until it is
            // overwritten or removeDeviceDTOsByAccIdAndImei deletes it.
            if (e2EDeviceDTO != null) {
                // Store in Redis for future lookups
                redisConnector.getJedisCluster().set(key, SerializerAndDeserializer.JacksonInstance.getInstance().writeValueAsString(e2EDeviceDTO));
            }

            return e2EDeviceDTO;

        } catch (Exception ex) {
            logger.error("", ex);
            throw ex;
        }
    }

    /**
     * Returns an empty list for a null account ID. If Redis holds any device under the account's
     * key prefix, only those cached devices are returned, even if ScyllaDB has more rows for the
     * account. Only when Redis yields none are all rows for the account read from ScyllaDB. A JSON
     * error on a cached value propagates to the caller, while a ScyllaDB error is only logged and
     * whatever rows were read before it are returned.
     */
    public ArrayList<E2EDeviceDTO> getDeviceListByAccID(String userPinAccountID) throws JsonProcessingException {
        ArrayList<E2EDeviceDTO> deviceList = new ArrayList<>();

        if (userPinAccountID == null) {
            return deviceList; // Early return for null account ID
        }

        // For account "A1" this builds "A1", then the device identifier, then "*", matching every
        // device key under that account whatever the IMEI.
        String matchPattern = userPinAccountID + RedisKeySuffix.E2E_DEVICE_REDIS_KEY_IDENTIFIER + "*";
        List<String> keyList = redisConnector.getKeyListByPattern(matchPattern);

        for (String key : keyList) {
            // Empty keys and empty values are skipped; a key that is deleted between listing and
            // reading gives an empty value and is simply left out.
            if (!TextUtils.isEmpty(key)) {
                String deviceStr = redisConnector.get(key);
                if (!TextUtils.isEmpty(deviceStr)) {
                    E2EDeviceDTO device = SerializerAndDeserializer.JacksonInstance.getInstance()
                            .readValue(deviceStr, E2EDeviceDTO.class);
                    deviceList.add(device);
                }
            }
        }

        // No ScyllaDB rows are written back to Redis on this path, so the next call with an empty
        // cache reads ScyllaDB again.
        if (!deviceList.isEmpty()) {
            return deviceList; // Return if devices found in Redis
        }

        // Fetch devices from ScyllaDB if not found in Redis
        try {
            // udIdentitykey differs in case from udIdentityKey in the single-device query;
            // unquoted CQL identifiers are case-insensitive, so both name the same column, and the
            // driver's by-name getters treat them the same way.
            String query = "SELECT udPinAccountID, udID, udDeviceImei, udIdentitykey, udSignatureKey, udSignedPreKey, udTimeStamp, udDescription " +
                    "FROM e2eUserDevices WHERE udPinAccountID = ?;";

            logger.info("CQL: {}", query);

            // Access the Cassandra connection
            CqlSession cqlSession = scyllaDBConnector.getConnection();
            ResultSet resultSet = cqlSession.execute(SimpleStatement.builder(query).addPositionalValues(userPinAccountID).build());

            // Process results
            for (Row row : resultSet) {
                E2EDeviceDTO device = E2EDeviceDTO.getInstance();
                device.setAccountID(row.getString("udPinAccountID"));
                device.setDeviceID(row.getString("udID"));
                device.setDeviceIMEI(row.getString("udDeviceImei"));
                device.setIdentityKey(row.getString("udIdentitykey"));
                device.setSignatureKey(row.getString("udSignatureKey"));
                device.setSignPreKey(row.getString("udSignedPreKey"));
                device.setTimeStamp(row.getLong("udTimeStamp"));
                device.setDescription(row.getString("udDescription"));

                deviceList.add(device);
            }
        } catch (Exception ex) {
            // The exception is swallowed here, so callers cannot tell a failed read from an
            // account with no devices.
            logger.error("Error fetching devices for userPINAccountID: {}", userPinAccountID, ex);
        }

        return deviceList; // Return the final list of devices
    }

    /**
     * Steps run in order: cache the device record, push the one-time keys, update the user's last
     * E2E login time, delete every session of this IMEI, then queue the ScyllaDB insert. Returns
     * false if any of the synchronous steps throws, but steps already done are not undone, so
     * Redis may hold the device while ScyllaDB does not. A null otpKeys throws inside the try and
     * also gives false.
     */
    public boolean addNewDeviceDTOAndRemoveSessions(E2EDeviceDTO deviceDTO, List<String> otpKeys) {
        try {
            long currentTime = System.currentTimeMillis();

            String key = deviceDTO.getAccountID() + RedisKeySuffix.E2E_DEVICE_REDIS_KEY_IDENTIFIER + deviceDTO.getDeviceIMEI();
            // store the DTO in Redis
            redisConnector.getJedisCluster().set(key, SerializerAndDeserializer.JacksonInstance.getInstance().writeValueAsString(deviceDTO));
            // Storing OTPKeys in Redis
            String redisKeyForOTPKey = deviceDTO.getDeviceIMEI() + RedisKeySuffix.E2E_DEVICE_OTP_KEY_SUFFIX;
            // LPUSH adds each element at the head, so keys [k1, k2, k3] end up as k3, k2, k1 and
            // the later LPOP in getOtpKeyByDeviceIMEI hands out k3 first.
            redisConnector.getJedisCluster().lpush(redisKeyForOTPKey, otpKeys.toArray(new String[0]));
            // update the user last e2e device login time
            userRepository.updateUserLastE2EDeviceLoginTime(deviceDTO.getAccountID(), String.valueOf(currentTime));
            // delete all the session related to the device if exist
            removeSessionDTOsByDeviceIMEI(deviceDTO.getDeviceIMEI());

            // insert DTO in ScyllaDB
            scyllaDBConnector.threadPoolExecutor.submit(() -> {
                // Runs on the connector's pool thread; exceptions are caught here and only logged,
                // so they never reach the caller, who has already received true.
                try {
                    String query = "INSERT INTO e2eUserDevices (udPinAccountID, udDeviceImei, udID, udIdentityKey, udSignatureKey, udSignedPreKey, udTimeStamp, udDescription)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
                    // The getters are read when the task runs, not when it is submitted, so the
                    // caller must not change deviceDTO after this method returns or the row may
                    // hold the changed values.
                    CqlSession cqlSession = scyllaDBConnector.getConnection();
                    // Execute the query with bound positional values
                    cqlSession.execute(SimpleStatement.builder(query)
                            .addPositionalValues(
                                    deviceDTO.getAccountID(),
                                    deviceDTO.getDeviceIMEI(),
                                    deviceDTO.getDeviceID(),
                                    deviceDTO.getIdentityKey(),
                                    deviceDTO.getSignatureKey(),
                                    deviceDTO.getSignPreKey(),
                                    deviceDTO.getTimeStamp(),
                                    deviceDTO.getDescription())
                            .build());
                } catch (Exception e) {
                    logger.error("Exception in adding new e2e device information: ", e);
                }
            });
            // True means the ScyllaDB insert was queued, not that it succeeded.
            return true;
        } catch (Exception ex) {
            logger.error("", ex);
            return false;
        }
    }


    /**
     * LPOP removes and returns the head of the device's one-time key list, so each key is handed
     * out once; an empty or missing list gives null.
     */
    private String getOtpKeyByDeviceIMEI(String deviceIMEI) {
        return redisConnector.getJedisCluster().lpop(deviceIMEI + RedisKeySuffix.E2E_DEVICE_OTP_KEY_SUFFIX);
    }

    /**
     * Returns the list length after the push, as LPUSH reports it.
     */
    public long addOtpKeyByDeviceIMEI(String deviceIMEI, String[] otpKeys) {
        return redisConnector.getJedisCluster().lpush(deviceIMEI + RedisKeySuffix.E2E_DEVICE_OTP_KEY_SUFFIX, otpKeys);
    }

    /**
     * True when the list holds at most threshold keys; with threshold 10, ten keys give true and
     * eleven give false. A missing list has length 0, so it always gives true for a threshold of
     * zero or more.
     */
    public boolean checkDeviceOtpKeyThreshold(String deviceIMEI, long threshold) {
        long listSize = redisConnector.getJedisCluster().llen(deviceIMEI + RedisKeySuffix.E2E_DEVICE_OTP_KEY_SUFFIX);
        // Check if the size is below or equal to the threshold
        return listSize <= threshold;
    }

    /**
     * Looks up every account registered with this IMEI and removes each account and IMEI pair in
     * turn. No matching rows means nothing is deleted. A CQL error, or a row whose account ID is
     * null (which makes the called method throw), stops the loop, leaving earlier pairs deleted
     * and later ones in place.
     */
    public void removeDeviceDTOsByDeviceIMEI(String deviceIMEI) throws Exception {
        String userAccountID = null;

        // fetching account id with deviceImei
        String query = "Select udPinAccountID from e2eUserDevicesViewIMEIAndAccID where udDeviceImei=?";
        SimpleStatement selectStatement = SimpleStatement.builder(query)
                .addPositionalValue(deviceIMEI)
                .build();
        CqlSession session = scyllaDBConnector.getConnection();
        ResultSet resultSet = session.execute(selectStatement);

        for (Row row : resultSet) {
            userAccountID = row.getString("udPinAccountID");
            // Delete the device information using Account ID and deviceIMEI
            removeDeviceDTOsByAccIdAndImei(userAccountID, deviceIMEI);
        }
    }

    /**
     * Clears the cached device record and the one-time key list in Redis, then deletes the row
     * from e2eUserDevices. If the CQL delete fails, the Redis entries are already gone and the
     * next lookup reloads the row from ScyllaDB into the cache. Sessions of the device are not
     * touched here.
     */
    public void removeDeviceDTOsByAccIdAndImei(String userAccountID, String deviceIMEI) throws Exception {
        // Only null is rejected; an empty string passes this check.
        if (userAccountID != null && deviceIMEI != null) {
            String key = userAccountID + RedisKeySuffix.E2E_DEVICE_REDIS_KEY_IDENTIFIER + deviceIMEI;
            // The one-time key list is keyed by IMEI alone, so removing one account's device also
            // empties the list for any other account using the same IMEI.
            String keyOtpkey = deviceIMEI + RedisKeySuffix.E2E_DEVICE_OTP_KEY_SUFFIX;
            // Deleting from Redis
            redisConnector.getJedisCluster().del(key);
            redisConnector.getJedisCluster().del(keyOtpkey);

            String query = "DELETE FROM e2eUserDevices\n" +
                    "WHERE udPinAccountID = ? AND udDeviceImei = ?;\n";
            // Creating the SimpleStatement with placeholders for binding values
            SimpleStatement statement = SimpleStatement.builder(query)
                    .addPositionalValue(userAccountID)
                    .addPositionalValue(deviceIMEI)
                    .build();

            // Deleting from ScyllaDB
            CqlSession session = scyllaDBConnector.getConnection();
            session.execute(statement);
        } else {
            throw new IllegalArgumentException("Both udPinAccountID and udDeviceImei must be provided and not empty.");
        }
    }

    /**
     * Column names shared by both session read methods; the query strings spell the same names
     * inline, so a rename has to be made in both places.
     */
    private static class SessionTableColumns {
        public static final String E2E_SESSION_ID = "e2eSessionID";
        public static final String E2E_SRC_DEVICE_IMEI = "e2eSrcDeviceImei";
        public static final String E2E_SRC_DEVICE_ID = "e2eSrcDeviceID";
        public static final String E2E_DEST_DEVICE_IMEI = "e2eDestDeviceImei";
        public static final String E2E_DEST_DEVICE_ID = "e2eDestDeviceID";
        public static final String E2E_DEST_DESC = "e2eDestDesc";
        public static final String E2E_DEST_IDK = "e2eDestIDK";
        public static final String E2E_DEST_SPK = "e2eDestSPK";
        public static final String E2E_DEST_SPK_SIG = "e2eDestSPKSig";
        public static final String E2E_DEST_OTPK = "e2eDestOTPK";
    }

    /**
     * Reads ScyllaDB only, never Redis. The IMEI is first matched as the session's source, and
     * only when that finds no row is it matched as the destination, so a source match wins.
     * Returns null when neither lookup finds the session ID; errors are logged and rethrown.
     */
    public E2ESessionDTO getSessionDTOByIMEIAndSessionID(String deviceIMEI, String sessionID) throws Exception {
        E2ESessionDTO session = null;
        try {
            // Access the Cassandra connection
            CqlSession cqlSession = scyllaDBConnector.getConnection();

            // Prepare the CQL statement for bySrc
            String queryBySrc = "SELECT e2eSessionID, e2eSrcDeviceImei, e2eSrcDeviceID, e2eDestDeviceImei, e2eDestDeviceID, e2eDestDesc, e2eDestIDK, e2eDestSPK, e2eDestSPKSig, e2eDestOTPK " +
                    "FROM e2eSessions_bySrc " +
                    "WHERE e2eSrcDeviceImei = ? AND e2eSessionID = ?";
            PreparedStatement preparedBySrc = cqlSession.prepare(queryBySrc);

            // Execute the query by Source
            BoundStatement boundBySrc = preparedBySrc.bind(deviceIMEI, sessionID);
            ResultSet resultSet = cqlSession.execute(boundBySrc);
            Row row = resultSet.one();

            // If no result from bySrc, check byDest
            if (row == null) {
                // Prepare the CQL statement for byDest
                String queryByDest = "SELECT e2eSrcDeviceImei, e2eSrcDeviceID, e2eDestDeviceImei, e2eDestDeviceID, e2eDestDesc, e2eSessionID, e2eDestIDK, e2eDestSPK, e2eDestSPKSig, e2eDestOTPK " +
                        "FROM e2eSessions_byDest " +
                        "WHERE e2eDestDeviceImei = ? AND e2eSessionID = ?";
                PreparedStatement preparedByDest = cqlSession.prepare(queryByDest);

                // Execute the query by Destination
                BoundStatement boundByDest = preparedByDest.bind(deviceIMEI, sessionID);
                resultSet = cqlSession.execute(boundByDest);
                row = resultSet.one();
            }

            // Process results if found
            if (row != null) {
                session = new E2ESessionDTO();
                session.setSrcDeviceIMEI(row.getString(SessionTableColumns.E2E_SRC_DEVICE_IMEI));
                session.setSrcDeviceID(row.getString(SessionTableColumns.E2E_SRC_DEVICE_ID));
                session.setDestDeviceIMEI(row.getString(SessionTableColumns.E2E_DEST_DEVICE_IMEI));
                session.setDestDeviceID(row.getString(SessionTableColumns.E2E_DEST_DEVICE_ID));
                session.setSessionID(row.getString(SessionTableColumns.E2E_SESSION_ID));
                session.setDestDesc(row.getString(SessionTableColumns.E2E_DEST_DESC));
                session.setDestIDK(row.getString(SessionTableColumns.E2E_DEST_IDK));
                session.setDestSPK(row.getString(SessionTableColumns.E2E_DEST_SPK));
                session.setDestSPKSig(row.getString(SessionTableColumns.E2E_DEST_SPK_SIG));
                session.setDestOTPK(row.getString(SessionTableColumns.E2E_DEST_OTPK));
            }

            return session;

        } catch (Exception ex) {
            logger.error("Error fetching session for deviceIMEI: {} and sessionID: {}", deviceIMEI, sessionID, ex);
            throw ex;
        }
    }


    /**
     * Returns sessions between deviceIMEI and each IMEI in the list, in either direction. An empty
     * or null list returns an empty list at once. The cache is used only when every other IMEI has
     * a cached session; otherwise every session is read from ScyllaDB with two IN queries and
     * nothing is written back to Redis. The database result is not deduplicated, so its size need
     * not match the input list. Errors on the database path are logged and rethrown.
     */
    public List<E2ESessionDTO> getExistingSessionsWithDeviceIMEI(String deviceIMEI, List<String> listOfOtherDeviceIMEIs) throws Exception {
        List<E2ESessionDTO> sessionsList = new ArrayList<>();
        if (listOfOtherDeviceIMEIs == null || listOfOtherDeviceIMEIs.isEmpty()) {
            return sessionsList; // Return empty list early
        }
        // Try to retrieve from Redis cache first
        for (String otherDeviceIMEI : listOfOtherDeviceIMEIs) {
            // The pair is tried as this device to the other first, then reversed, since a session
            // is cached only under the key its creator built.
            String sessionStr = redisConnector.get(deviceIMEI + RedisKeySuffix.E2E_SESSION_REDIS_KEY_IDENTIFIER + otherDeviceIMEI);
            if (TextUtils.isEmpty(sessionStr)) {
                sessionStr = redisConnector.get(otherDeviceIMEI + RedisKeySuffix.E2E_SESSION_REDIS_KEY_IDENTIFIER + deviceIMEI);
            }
            if (!TextUtils.isEmpty(sessionStr)) {
                E2ESessionDTO session = SerializerAndDeserializer.JacksonInstance.getInstance()
                        .readValue(sessionStr, E2ESessionDTO.class);
                sessionsList.add(session);
            }
        }
        // With three other IMEIs and two cache hits the sizes differ, so the two cached sessions
        // are thrown away and all three pairs are read from ScyllaDB.
        if (sessionsList.size() == listOfOtherDeviceIMEIs.size()) {
            return sessionsList;
        }
        // Clearing stops sessions that were found in the cache from being added a second time by
        // the database reads below.
        sessionsList.clear();
        try {
            // Access the Cassandra connection
            CqlSession cqlSession = scyllaDBConnector.getConnection();

            // Prepare the CQL statement for bySrc
            String queryBySrc = "SELECT e2eSessionID, e2eSrcDeviceImei, e2eSrcDeviceID, e2eDestDeviceImei, e2eDestDeviceID, e2eDestDesc, e2eDestIDK, e2eDestSPK, e2eDestSPKSig, e2eDestOTPK " +
                    "FROM e2eSessions " +
                    "WHERE e2eSrcDeviceImei = ? and e2eDestDeviceImei IN ?";

            logger.info("CQL for session: {} with values: {}, {}", queryBySrc, deviceIMEI, listOfOtherDeviceIMEIs.toArray());
            // The single marker after IN is bound to the whole Java list, so
            // listOfOtherDeviceIMEIs is passed as one value.
            PreparedStatement preparedBySrc = cqlSession.prepare(queryBySrc);

            // Execute the query by Source
            BoundStatement boundBySrc = preparedBySrc.bind(deviceIMEI, listOfOtherDeviceIMEIs);
            ResultSet resultSet = cqlSession.execute(boundBySrc);

            // Iterate over the result set
            for (Row row : resultSet) {
                E2ESessionDTO session = new E2ESessionDTO();
                session.setSessionID(row.getString(SessionTableColumns.E2E_SESSION_ID));
                session.setSrcDeviceIMEI(row.getString(SessionTableColumns.E2E_SRC_DEVICE_IMEI));
                session.setSrcDeviceID(row.getString(SessionTableColumns.E2E_SRC_DEVICE_ID));
                session.setDestDeviceIMEI(row.getString(SessionTableColumns.E2E_DEST_DEVICE_IMEI));
                session.setDestDeviceID(row.getString(SessionTableColumns.E2E_DEST_DEVICE_ID));
                session.setDestDesc(row.getString(SessionTableColumns.E2E_DEST_DESC));
                session.setDestIDK(row.getString(SessionTableColumns.E2E_DEST_IDK));
                session.setDestSPK(row.getString(SessionTableColumns.E2E_DEST_SPK));
                session.setDestSPKSig(row.getString(SessionTableColumns.E2E_DEST_SPK_SIG));
                session.setDestOTPK(row.getString(SessionTableColumns.E2E_DEST_OTPK));

                // Add session to the list
                sessionsList.add(session);
            }

            // Prepare the CQL statement for byDest
            String queryByDest = "SELECT e2eSessionID, e2eSrcDeviceImei, e2eSrcDeviceID, e2eDestDeviceImei, e2eDestDeviceID, e2eDestDesc, e2eDestIDK, e2eDestSPK, e2eDestSPKSig, e2eDestOTPK " +
                    "FROM e2eSessions " +
                    "WHERE e2eSrcDeviceImei IN ? and e2eDestDeviceImei = ? ";
            logger.info("CQL for session: {} values: {}, {}", queryByDest, listOfOtherDeviceIMEIs.toArray(), deviceIMEI);
            // The second query covers the reverse direction, where the other devices are the
            // source and this device is the destination; its rows are appended after the first
            // query's.
            PreparedStatement preparedByDest = cqlSession.prepare(queryByDest);

            // Execute the query by Destination
            BoundStatement boundByDest = preparedByDest.bind(listOfOtherDeviceIMEIs, deviceIMEI);
            resultSet = cqlSession.execute(boundByDest);

            // Iterate over the result set
            for (Row row : resultSet) {
                E2ESessionDTO session = new E2ESessionDTO();
                session.setSessionID(row.getString(SessionTableColumns.E2E_SESSION_ID));
                session.setSrcDeviceIMEI(row.getString(SessionTableColumns.E2E_SRC_DEVICE_IMEI));
                session.setSrcDeviceID(row.getString(SessionTableColumns.E2E_SRC_DEVICE_ID));
                session.setDestDeviceIMEI(row.getString(SessionTableColumns.E2E_DEST_DEVICE_IMEI));
                session.setDestDeviceID(row.getString(SessionTableColumns.E2E_DEST_DEVICE_ID));
                session.setDestDesc(row.getString(SessionTableColumns.E2E_DEST_DESC));
                session.setDestIDK(row.getString(SessionTableColumns.E2E_DEST_IDK));
                session.setDestSPK(row.getString(SessionTableColumns.E2E_DEST_SPK));
                session.setDestSPKSig(row.getString(SessionTableColumns.E2E_DEST_SPK_SIG));
                session.setDestOTPK(row.getString(SessionTableColumns.E2E_DEST_OTPK));

                // Add session to the list
                sessionsList.add(session);
            }
            logger.info("Existing session for deviceIMEI: {} is: {}", deviceIMEI, sessionsList);
            return sessionsList;
        } catch (Exception ex) {
            logger.error("Error fetching sessions for deviceIMEI: {}", deviceIMEI, ex);
            throw ex;
        }
    }

    /**
     * Rejects a null or identical source and destination IMEI. Reuses a session only if one is
     * cached under the source-to-destination key; a session cached the other way round is not
     * found here, so a new one is made. A new session gets a fresh UUID and pops one one-time key
     * from the destination's list, then is inserted into e2eSessions and cached. Failures inside
     * are logged and rethrown.
     */
    public E2ESessionDTO createSession(E2EDeviceDTO e2ESrcDeviceDTO, E2EDeviceDTO e2EDestDeviceDTO) throws Exception {
        if (e2ESrcDeviceDTO.getDeviceIMEI() != null && e2EDestDeviceDTO.getDeviceIMEI() != null) {
            // Objects.equals compares the IMEI text, so two DTOs with the same IMEI string are
            // rejected even if they are different objects.
            if (Objects.equals(e2ESrcDeviceDTO.getDeviceIMEI(), e2EDestDeviceDTO.getDeviceIMEI())) {
                throw new Exception("createSession(E2EDeviceDTO e2ESrcDeviceDTO, E2EDeviceDTO e2EDestDeviceDTO) where Source IMEI and destination IMEI should not be equal.");
            }
            E2ESessionDTO newSession = null;
            try {
                String sessionStr = redisConnector.get(e2ESrcDeviceDTO.getDeviceIMEI() + RedisKeySuffix.E2E_SESSION_REDIS_KEY_IDENTIFIER + e2EDestDeviceDTO.getDeviceIMEI());
                if (!TextUtils.isEmpty(sessionStr)) {
                    newSession = SerializerAndDeserializer.JacksonInstance.getInstance().readValue(sessionStr, E2ESessionDTO.class);
                    logger.info("session:{} found in cache.", newSession.getSessionID());
                    return newSession;
                }
                String sessionID = UuidUtil.getUUID();
                // The key is popped before the insert; if the insert then fails, it is not put
                // back on the list. An empty list gives null, and the session is stored with a
                // null one-time key.
                String destOtpKey = getOtpKeyByDeviceIMEI(e2EDestDeviceDTO.getDeviceIMEI());
                // Prepare the CQL statement for saving session
                String query = "INSERT INTO e2eSessions (e2eSessionID, e2eSrcDeviceImei, e2eSrcDeviceID, e2eDestDeviceImei, e2eDestDeviceID, e2eDestDesc, e2eDestIDK, e2eDestSPK, e2eDestSPKSig, e2eDestOTPK) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
                // The destination's signed pre-key fills the SPK column and its signature key
                // fills the SPK signature column, matching the setters used on the returned object
                // below.
                PreparedStatement preparedStatement = scyllaDBConnector.getConnection().prepare(query);
                BoundStatement boundStatement = preparedStatement.bind(
                        sessionID,
                        e2ESrcDeviceDTO.getDeviceIMEI(),
                        e2ESrcDeviceDTO.getDeviceID(),
                        e2EDestDeviceDTO.getDeviceIMEI(),
                        e2EDestDeviceDTO.getDeviceID(),
                        e2EDestDeviceDTO.getDescription(),
                        e2EDestDeviceDTO.getIdentityKey(),
                        e2EDestDeviceDTO.getSignPreKey(),
                        e2EDestDeviceDTO.getSignatureKey(),
                        destOtpKey);
                // Execute the insert statement
                scyllaDBConnector.getConnection().execute(boundStatement);
                // Create and return the created session
                newSession = new E2ESessionDTO();
                newSession.setSessionID(sessionID);
                newSession.setSrcDeviceIMEI(e2ESrcDeviceDTO.getDeviceIMEI());
                newSession.setSrcDeviceID(e2ESrcDeviceDTO.getDeviceID());
                newSession.setDestDeviceIMEI(e2EDestDeviceDTO.getDeviceIMEI());
                newSession.setDestDeviceID(e2EDestDeviceDTO.getDeviceID());
                newSession.setDestDesc(e2EDestDeviceDTO.getDescription());
                newSession.setDestIDK(e2EDestDeviceDTO.getIdentityKey());
                newSession.setDestSPK(e2EDestDeviceDTO.getSignPreKey());
                newSession.setDestSPKSig(e2EDestDeviceDTO.getSignatureKey());
                newSession.setDestOTPK(destOtpKey);
                // Store session in Redis
                redisConnector.set(e2ESrcDeviceDTO.getDeviceIMEI() + RedisKeySuffix.E2E_SESSION_REDIS_KEY_IDENTIFIER + e2EDestDeviceDTO.getDeviceIMEI(),
                        SerializerAndDeserializer.JacksonInstance.getInstance().writeValueAsString(newSession));

                logger.info("New Session is created between SrcIMEI:{} and DestIMEI:{} vice-versa.", e2ESrcDeviceDTO.getDeviceIMEI(), e2EDestDeviceDTO.getDeviceIMEI());
                return newSession;
            } catch (Exception ex) {
                logger.error("Error creating session between srcDeviceIMEI: {} and destDeviceIMEI: {}", e2ESrcDeviceDTO.getDeviceIMEI(), e2EDestDeviceDTO.getDeviceIMEI(), ex);
                throw ex;
            }
        } else {
            throw new Exception("Invalid parameter of createSession(E2EDeviceDTO e2ESrcDeviceDTO, E2EDeviceDTO e2EDestDeviceDTO) method where Source or destination device IMEI is null");
        }
    }

    /**
     * Deletes every cached session key with this IMEI as source or destination, then reads both
     * lookups to find each session's full primary key and deletes those rows from e2eSessions one
     * by one. Redis is cleared first, so if a CQL step fails the cache is already empty while rows
     * may remain; the error is logged and rethrown.
     */
    public void removeSessionDTOsByDeviceIMEI(String deviceIMEI) throws Exception {
        try {
            // Delete sessions from Redis
            List<String> redisKeys = redisConnector.getKeyListByPattern(deviceIMEI + RedisKeySuffix.E2E_SESSION_REDIS_KEY_IDENTIFIER + "*");
            for (String redisKey : redisKeys) {
                redisConnector.del(redisKey);
            }
            // The leading wildcard matches keys that end with the session identifier followed by
            // this IMEI, that is, sessions where this device is the destination.
            redisKeys = redisConnector.getKeyListByPattern("*" + RedisKeySuffix.E2E_SESSION_REDIS_KEY_IDENTIFIER + deviceIMEI);
            for (String redisKey : redisKeys) {
                redisConnector.del(redisKey);
            }

            // Access the Cassandra connection
            CqlSession cqlSession = scyllaDBConnector.getConnection();

            // Prepare the CQL statements for selecting sessions by srcDeviceIMEI and destDeviceIMEI
            String querySelectBySrcIMEI = "SELECT e2eSrcDeviceImei, e2eDestDeviceImei, e2eSessionID FROM e2eSessions_bySrc WHERE e2eSrcDeviceImei = ?;";
            String querySelectByDestIMEI = "SELECT e2eSrcDeviceImei, e2eDestDeviceImei, e2eSessionID FROM e2eSessions_byDest WHERE e2eDestDeviceImei = ?;";

            PreparedStatement preparedSelectSrcStmt = cqlSession.prepare(querySelectBySrcIMEI);
            PreparedStatement preparedSelectDestStmt = cqlSession.prepare(querySelectByDestIMEI);

            // Bind parameters
            BoundStatement boundSelectSrcStmt = preparedSelectSrcStmt.bind(deviceIMEI);
            BoundStatement boundSelectDestStmt = preparedSelectDestStmt.bind(deviceIMEI);

            // Execute queries
            ResultSet resultSetSrc = cqlSession.execute(boundSelectSrcStmt);
            ResultSet resultSetDest = cqlSession.execute(boundSelectDestStmt);

            // Delete each found session by its primary key
            String deleteQuery = "DELETE FROM e2eSessions WHERE e2eSrcDeviceImei = ? AND e2eDestDeviceImei = ? AND e2eSessionID = ?;";

            for (Row row : resultSetSrc) {
                String srcIMEI = row.getString("e2eSrcDeviceImei");
                String destIMEI = row.getString("e2eDestDeviceImei");
                String sessionID = row.getString("e2eSessionID");
                SimpleStatement simpleStatement = SimpleStatement.builder(deleteQuery).addPositionalValues(srcIMEI, destIMEI, sessionID)
                        .build();
                cqlSession.execute(simpleStatement);
            }

            for (Row row : resultSetDest) {
                String srcIMEI = row.getString("e2eSrcDeviceImei");
                String destIMEI = row.getString("e2eDestDeviceImei");
                String sessionID = row.getString("e2eSessionID");
                SimpleStatement simpleStatement = SimpleStatement.builder(deleteQuery).addPositionalValues(srcIMEI, destIMEI, sessionID)
                        .build();
                cqlSession.execute(simpleStatement);
            }

        } catch (Exception ex) {
            logger.error("Error deleting sessions for deviceIMEI: {}", deviceIMEI, ex);
            throw ex;
        }
    }

}
