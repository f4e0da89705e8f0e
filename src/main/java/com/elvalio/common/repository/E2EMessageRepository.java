/*
 * Stores end-to-end message records in the e2eMessageHistory table through the Cassandra driver
 * and mirrors each record as Gson JSON in Redis for one TimeUtil.DAY. Inserts write the row first
 * and then the cache; single-message reads try Redis and fall back to the table, refilling the
 * cache; status updates write the cache at once and run the table update on the connector's thread
 * pool. Lookups by device and status rely on a derived "deviceID_status" column that
 * updateE2eMessageStatus recomputes. The column-name constants are shared by every query and by
 * the row mapping.
 */
package com.elvalio.common.repository;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.google.gson.Gson;
import com.solnetro.srk.connector.cassandra.CassandraConnector;
import com.solnetro.srk.connector.redis.RedisConnector;
import com.elvalio.common.constants.redis.RedisKeySuffix;
import com.elvalio.common.dto.E2EMessageDTO;
import com.elvalio.common.util.SerializerAndDeserializer;
import com.elvalio.common.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class E2EMessageRepository {
    private final Logger logger = LoggerFactory.getLogger(E2EMessageRepository.class);
    /**
     * Joins a device ID and a status into the composite lookup value, e.g. "dev7" and 2 give
     * "dev7_2".
     */
    public static final String UNDERSCORE = "_";
    /**
     * Column names used both to build CQL text and to read rows by name; renaming one changes
     * every query and the mapping together.
     */
    public static final String EM_MSG_ID = "emMsgID";
    public static final String EM_SESSION_ID = "emSessionID";
    public static final String EM_GROUP_ID = "emGroupID";
    public static final String EM_FROM_USER = "emFromUser";
    public static final String EM_SRC_ACCOUNT_ID = "emSrcAccountID";
    public static final String EM_SRC_DEVICE_IMEI = "emSrcDeviceImei";
    public static final String EM_SRC_DEVICE_ID = "emSrcDeviceID";
    public static final String EM_DEST_ACCOUNT_ID = "emDestAccountID";
    public static final String EM_DEST_DEVICE_IMEI = "emDestDeviceImei";
    public static final String EM_DEST_DEVICE_ID = "emDestDeviceID";
    public static final String EM_MESSAGE = "emMessage";
    public static final String EM_STATUS = "emStatus";
    public static final String EM_TIMESTAMP = "emTimeStamp";
    public static final String EM_EDIT_COUNT = "emEditCount";
    public static final String EM_BURN_AFTER = "emBurnAfter";
    public static final String EM_RECEIVE_TIME = "emReceiveTime";
    public static final String EM_DELIVERY_TIME = "emDeliveryTime";
    public static final String EM_SEEN_TIME = "emSeenTime";
    public static final String EM_FUTURE_TIME = "emFutureTime";
    public static final String EM_LAST_MODIFICATION_TIME = "emLastModificationTime";
    /**
     * Derived columns holding device ID, underscore and status; queried by
     * getMessagesByDeviceIdAndStatus and rewritten by updateE2eMessageStatus.
     */
    public static final String EM_SRC_DEVICE_ID_AND_STATUS = "emSrcDeviceIDAndStatus";
    public static final String EM_DEST_DEVICE_ID_AND_STATUS = "emDestDeviceIDAndStatus";
    private final RedisConnector redisConnector;
    /**
     * Supplies sessions through getConnection and the thread pool that runs the asynchronous
     * status update.
     */
    private final CassandraConnector scyllaDBConnector;
    /**
     * One shared Gson instance produces all cached JSON.
     */
    private static final Gson gson = SerializerAndDeserializer.GsonInstance.getInstance();

    public E2EMessageRepository(RedisConnector redisConnector, CassandraConnector scyllaDBConnector) {

        this.redisConnector = redisConnector;
        this.scyllaDBConnector = scyllaDBConnector;
    }

    /**
     * Writes the full record to the table, then caches its JSON under destination device ID,
     * RedisKeySuffix.E2E_MESSAGE and message ID for one day. Because the cache write follows
     * execute, a failed insert leaves no cache entry, while a failed cache write after a
     * successful insert leaves the row without a cached copy. Any exception is logged with the
     * message ID and rethrown.
     */
    public void insertMessage(E2EMessageDTO message) throws Exception {
        try {
            String data = gson.toJson(message);
            String key = message.getEmDestDeviceID() + RedisKeySuffix.E2E_MESSAGE + message.getEmMsgID();

            CqlSession cqlSession = scyllaDBConnector.getConnection();
            final String INSERT_QUERY = "INSERT INTO e2eMessageHistory (" +
                    EM_MSG_ID + ", " +
                    EM_SESSION_ID + ", " +
                    EM_GROUP_ID + ", " +
                    EM_FROM_USER + ", " +
                    EM_SRC_ACCOUNT_ID + ", " +
                    EM_SRC_DEVICE_IMEI + ", " +
                    EM_SRC_DEVICE_ID + ", " +
                    EM_DEST_ACCOUNT_ID + ", " +
                    EM_DEST_DEVICE_IMEI + ", " +
                    EM_DEST_DEVICE_ID + ", " +
                    EM_MESSAGE + ", " +
                    EM_STATUS + ", " +
                    EM_TIMESTAMP + ", " +
                    EM_EDIT_COUNT + ", " +
                    EM_BURN_AFTER + ", " +
                    EM_RECEIVE_TIME + ", " +
                    EM_DELIVERY_TIME + ", " +
                    EM_SEEN_TIME + ", " +
                    EM_FUTURE_TIME + ", " +
                    EM_LAST_MODIFICATION_TIME + ", " +
                    EM_SRC_DEVICE_ID_AND_STATUS + ", " +
                    EM_DEST_DEVICE_ID_AND_STATUS + ") " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // Prepared on each call; the 22 placeholders bind in the same order as the column list
            // above, so adding a column means changing both lists.
            PreparedStatement preparedStatement = cqlSession.prepare(INSERT_QUERY);
            BoundStatement boundStatement = preparedStatement.bind(
                    message.getEmMsgID(),
                    message.getEmSessionID(),
                    message.getEmGroupID(),
                    message.getEmFromUser(),
                    message.getEmSrcAccountID(),
                    message.getEmSrcDeviceImei(),
                    message.getEmSrcDeviceID(),
                    message.getEmDestAccountID(),
                    message.getEmDestDeviceImei(),
                    message.getEmDestDeviceID(),
                    message.getEmMessage(),
                    message.getEmStatus(),
                    message.getEmTimeStamp(),
                    message.getEmEditCount(),
                    message.getEmBurnAfter(),
                    message.getEmReceiveTime(),
                    message.getEmDeliveryTime(),
                    message.getEmSeenTime(),
                    message.getEmFutureTime(),
                    message.getEmLastModificationTime(),
                    message.getEmSrcDeviceIDAndStatus(),
                    message.getEmDestDeviceIDAndStatus()
            );

            cqlSession.execute(boundStatement);
            // TimeUtil.DAY is the expiry for every cache write in this class, so all cached copies
            // share one lifetime.
            redisConnector.setWithExpirationTime(key, data, TimeUtil.DAY);
            logger.debug("insertion done to cache and db;{}", data);
        }
        catch (Exception ex) {
            logger.error("Error inserting message with ID " + message.getEmMsgID() + ": " + ex.getMessage(), ex);
            throw ex;

        }
    }
    /**
     * Finds messages whose source or destination composite column equals deviceId + "_" + status,
     * with isSrcDeviceId picking the column. Returns an empty list when nothing matches and null
     * when any step throws, so callers must handle both.
     */
    public List<E2EMessageDTO> getMessagesByDeviceIdAndStatus(String deviceId, int status, boolean isSrcDeviceId) {
        try {
            CqlSession cqlSession = scyllaDBConnector.getConnection();
            String deviceIdAndStatus = deviceId + UNDERSCORE + status;

            final String query;
            if (isSrcDeviceId) {
                 query = "SELECT * FROM e2eMessageHistory WHERE " + EM_SRC_DEVICE_ID_AND_STATUS + " = ?";
            }
            else {
                query = "SELECT * FROM e2eMessageHistory WHERE " + EM_DEST_DEVICE_ID_AND_STATUS + " = ?";
            }

            PreparedStatement preparedStatement = cqlSession.prepare(query);
            BoundStatement boundStatement = preparedStatement.bind(deviceIdAndStatus);
            ResultSet resultSet = cqlSession.execute(boundStatement);

            return mapResultSetToMessages(resultSet);
        }
        catch (Exception ex) {
            logger.error("Error retrieving messages by Device ID and status: " + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Copies each row into a fresh DTO from E2EMessageDTO.getInstance, keeping result order; an
     * empty result set gives an empty list. It reads every column by name, which the SELECT * in
     * getMessagesByDeviceIdAndStatus supplies.
     */
    public List<E2EMessageDTO> mapResultSetToMessages(ResultSet resultSet) {
        List<E2EMessageDTO> messageList = new ArrayList<>();

        for (Row row : resultSet) {
            E2EMessageDTO message = E2EMessageDTO.getInstance();
            message.setEmMsgID(row.getString(EM_MSG_ID));
            message.setEmSessionID(row.getString(EM_SESSION_ID));
            message.setEmGroupID(row.getString(EM_GROUP_ID));
            message.setEmFromUser(row.getString(EM_FROM_USER));
            message.setEmSrcAccountID(row.getString(EM_SRC_ACCOUNT_ID));
            message.setEmSrcDeviceImei(row.getString(EM_SRC_DEVICE_IMEI));
            message.setEmSrcDeviceID(row.getString(EM_SRC_DEVICE_ID));
            message.setEmDestAccountID(row.getString(EM_DEST_ACCOUNT_ID));
            message.setEmDestDeviceImei(row.getString(EM_DEST_DEVICE_IMEI));
            message.setEmDestDeviceID(row.getString(EM_DEST_DEVICE_ID));
            message.setEmMessage(row.getString(EM_MESSAGE));
            message.setEmStatus(row.getInt(EM_STATUS));
            message.setEmTimeStamp(row.getLong(EM_TIMESTAMP));
            message.setEmEditCount(row.getInt(EM_EDIT_COUNT));
            message.setEmBurnAfter(row.getLong(EM_BURN_AFTER));
            message.setEmReceiveTime(row.getLong(EM_RECEIVE_TIME));
            message.setEmDeliveryTime(row.getLong(EM_DELIVERY_TIME));
            message.setEmSeenTime(row.getLong(EM_SEEN_TIME));
            message.setEmFutureTime(row.getLong(EM_FUTURE_TIME));
            message.setEmLastModificationTime(row.getLong(EM_LAST_MODIFICATION_TIME));
            message.setEmSrcDeviceIDAndStatus(row.getString(EM_SRC_DEVICE_ID_AND_STATUS));
            message.setEmDestDeviceIDAndStatus(row.getString(EM_DEST_DEVICE_ID_AND_STATUS));

            messageList.add(message);
        }
        return messageList;
    }
    /**
     * Read-through lookup: cached JSON is returned as is; otherwise the row keyed by destination
     * device ID and message ID is read, mapped and cached for one day. Returns null both when no
     * row exists and on any exception, so callers cannot tell a miss from a failure.
     */
    public E2EMessageDTO getMessageFromDB(String messageID, String deviceID) {
        try {
            // Example key: device "b2" and message "m9" give "b2:e2eMessage:m9".
            String key = deviceID + ":" + "e2eMessage" + ":" + messageID;
            String data = redisConnector.get(key);

            if (data != null) {
                return E2EMessageDTO.fromJson(data);
            } else {
                String SELECT_ON_MESSAGE_TABLE = "SELECT " +
                        EM_MSG_ID + ", " +
                        EM_SESSION_ID + ", " +
                        EM_GROUP_ID + ", " +
                        EM_FROM_USER + ", " +
                        EM_SRC_ACCOUNT_ID + ", " +
                        EM_SRC_DEVICE_IMEI + ", " +
                        EM_SRC_DEVICE_ID + ", " +
                        EM_DEST_ACCOUNT_ID + ", " +
                        EM_DEST_DEVICE_IMEI + ", " +
                        EM_DEST_DEVICE_ID + ", " +
                        EM_MESSAGE + ", " +
                        EM_STATUS + ", " +
                        EM_TIMESTAMP + ", " +
                        EM_EDIT_COUNT + ", " +
                        EM_BURN_AFTER + ", " +
                        EM_RECEIVE_TIME + ", " +
                        EM_DELIVERY_TIME + ", " +
                        EM_SEEN_TIME + ", " +
                        EM_FUTURE_TIME + ", " +
                        EM_LAST_MODIFICATION_TIME + ", " +
                        EM_SRC_DEVICE_ID_AND_STATUS + ", " +
                        EM_DEST_DEVICE_ID_AND_STATUS +

                        " FROM e2eMessageHistory WHERE " + EM_DEST_DEVICE_ID + " = ? AND " + EM_MSG_ID + " = ?";


                CqlSession session = scyllaDBConnector.getConnection();
                PreparedStatement preparedStatement = session.prepare(SELECT_ON_MESSAGE_TABLE);
                BoundStatement boundStatement = preparedStatement.bind(deviceID, messageID);
                ResultSet resultSet = session.execute(boundStatement);

                // Only the first returned row is read; no row means nothing is cached and null is
                // returned.
                Row row = resultSet.one();
                if (row == null) {
                    return null;
                }
                // Same column-to-field mapping as mapResultSetToMessages, so a column change needs
                // editing in both places.
                E2EMessageDTO message = E2EMessageDTO.getInstance();
                message.setEmMsgID(row.getString(EM_MSG_ID));
                message.setEmSessionID(row.getString(EM_SESSION_ID));
                message.setEmGroupID(row.getString(EM_GROUP_ID));
                message.setEmFromUser(row.getString(EM_FROM_USER));
                message.setEmSrcAccountID(row.getString(EM_SRC_ACCOUNT_ID));
                message.setEmSrcDeviceImei(row.getString(EM_SRC_DEVICE_IMEI));
                message.setEmSrcDeviceID(row.getString(EM_SRC_DEVICE_ID));
                message.setEmDestAccountID(row.getString(EM_DEST_ACCOUNT_ID));
                message.setEmDestDeviceImei(row.getString(EM_DEST_DEVICE_IMEI));
                message.setEmDestDeviceID(row.getString(EM_DEST_DEVICE_ID));
                message.setEmMessage(row.getString(EM_MESSAGE));
                message.setEmStatus(row.getInt(EM_STATUS));
                message.setEmTimeStamp(row.getLong(EM_TIMESTAMP));
                message.setEmEditCount(row.getInt(EM_EDIT_COUNT));
                message.setEmBurnAfter(row.getLong(EM_BURN_AFTER));
                message.setEmReceiveTime(row.getLong(EM_RECEIVE_TIME));
                message.setEmDeliveryTime(row.getLong(EM_DELIVERY_TIME));
                message.setEmSeenTime(row.getLong(EM_SEEN_TIME));
                message.setEmFutureTime(row.getLong(EM_FUTURE_TIME));
                message.setEmLastModificationTime(row.getLong(EM_LAST_MODIFICATION_TIME));
                message.setEmSrcDeviceIDAndStatus(row.getString(EM_SRC_DEVICE_ID_AND_STATUS));
                message.setEmDestDeviceIDAndStatus(row.getString(EM_DEST_DEVICE_ID_AND_STATUS));

                data = gson.toJson(message);
                // The key is rebuilt from the row's own values, which match the device and message
                // IDs used in the WHERE clause.
                key = message.getEmDestDeviceID() + ":" + "e2eMessage" + ":" + message.getEmMsgID();
                redisConnector.setWithExpirationTime(key, data, TimeUtil.DAY);

                return message;
            }
        }
        catch (Exception ex) {
            logger.error("Error retrieving message from DB: " + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Recomputes both composite columns from the DTO's current status, e.g. source "a1",
     * destination "b2" and status 3 give "a1_3" and "b2_3", caches the DTO for a day, then queues
     * the table update. The method returns before that update runs, and its failures are only
     * logged; only errors from the cache write or from queuing reach the caller.
     */
    public void updateE2eMessageStatus(@Nonnull E2EMessageDTO e2eMessageDTO) throws Exception {
        try {
            e2eMessageDTO.setEmSrcDeviceIDAndStatus(e2eMessageDTO.getEmSrcDeviceID() + UNDERSCORE + e2eMessageDTO.getEmStatus());
            e2eMessageDTO.setEmDestDeviceIDAndStatus(e2eMessageDTO.getEmDestDeviceID() + UNDERSCORE + e2eMessageDTO.getEmStatus());

            // JSON is taken after the composite fields are set, so the cached copy carries the new
            // values too.
            String data = gson.toJson(e2eMessageDTO);
            String key = e2eMessageDTO.getEmDestDeviceID() + ":" + "e2eMessage"
                    + ":" + e2eMessageDTO.getEmMsgID();

            redisConnector.setWithExpirationTime(key, data, TimeUtil.DAY);

            // The task reads the DTO when it runs, not when queued, so the caller must not change
            // the DTO after this call or the table may get values that differ from the cache.
            scyllaDBConnector.threadPoolExecutor.execute(() -> {
                try {
                    CqlSession session = scyllaDBConnector.getConnection();
                    // Only status, delivery time, seen time and the two composite columns are
                    // rewritten; other columns keep their stored values even though the cache
                    // holds the whole DTO.
                    String UPDATE_QUERY = "UPDATE e2eMessageHistory SET " +
                            EM_STATUS + " = ?, " +
                            EM_DELIVERY_TIME + " = ?, " +
                            EM_SEEN_TIME + " = ?," +
                            "emSrcDeviceIdAndStatus=?," +
                            "emDestDeviceIdAndStatus=? " +
                            " WHERE " + EM_DEST_DEVICE_ID + " = ? AND " + EM_MSG_ID + " = ?";

                    PreparedStatement preparedStatement = session.prepare(UPDATE_QUERY);

                    // Bind order follows the placeholders: the five SET values, then destination
                    // device ID and message ID for the WHERE clause.
                    BoundStatement boundStatement = preparedStatement.bind(
                            e2eMessageDTO.getEmStatus(),
                            e2eMessageDTO.getEmDeliveryTime(),
                            e2eMessageDTO.getEmSeenTime(),
                            e2eMessageDTO.getEmSrcDeviceIDAndStatus(),
                            e2eMessageDTO.getEmDestDeviceIDAndStatus(),
                            e2eMessageDTO.getEmDestDeviceID(),
                            e2eMessageDTO.getEmMsgID()
                    );

                    session.execute(boundStatement);
                }
                catch (Exception err) {
                    // Logged only: the cache already holds the new status, so after a failure here
                    // cache and table can differ until the cache entry expires.
                    logger.error(err.getMessage(), err);
                }
            });
        }
        catch (Exception e) {
            logger.error("Error updating message status", e);
            throw e;
        }
    }
}
