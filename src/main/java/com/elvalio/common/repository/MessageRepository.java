/*
 * Stores and reads chat message records, keeping a Redis copy of each message alongside rows in
 * the imMessageHistory CQL table. Reads check the cache first, fall back to the table, and write
 * what they find back into the cache. Most writes refresh the cache at once and hand the CQL work
 * to the connector's thread pool, so callers return before the table changes. Rows are addressed
 * by message ID, receiver and sender account IDs, source timestamp and group ID, with usernames
 * mapped to account IDs through UserRepository. The delete methods mark rows by writing the
 * negative Constant values into the edit count instead of removing them.
 */
package com.elvalio.common.repository;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.BatchStatement;
import com.datastax.oss.driver.api.core.cql.BatchStatementBuilder;
import com.datastax.oss.driver.api.core.cql.BatchType;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.BoundStatementBuilder;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.cql.SimpleStatementBuilder;
import com.datastax.oss.driver.api.querybuilder.insert.Insert;
import com.datastax.oss.driver.api.querybuilder.select.Select;
import com.datastax.oss.driver.api.querybuilder.update.Update;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.solnetro.srk.connector.cassandra.CassandraConnector;
import com.solnetro.srk.connector.redis.RedisConnector;
import com.elvalio.common.constants.application.IMProcessor;
import com.elvalio.common.constants.redis.RedisKeySuffix;
import com.elvalio.common.dto.MessageInfoDTO;
import com.elvalio.common.error.InvalidSerializedValueException;
import com.elvalio.common.util.SerializerAndDeserializer;
import com.elvalio.common.util.TextUtils;
import com.elvalio.common.util.TimeUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.datastax.oss.driver.api.querybuilder.QueryBuilder.insertInto;
import static com.datastax.oss.driver.api.querybuilder.QueryBuilder.literal;
import static com.datastax.oss.driver.api.querybuilder.QueryBuilder.selectFrom;
import static com.datastax.oss.driver.api.querybuilder.QueryBuilder.update;

/**
 * All fields are final and set once by the constructor, so concurrent callers and the queued pool
 * tasks share only the two connectors and the UserRepository.
 */
public class MessageRepository {
    private final Logger logger = LoggerFactory.getLogger(MessageRepository.class);
    /**
     * Separator used in the Redis keys, the session ID, and the '<accountID>;<status>' values
     * stored in imhOrgWithStatus and imhTerWithStatus.
     */
    private static final String SEMI_COLON = ";";
    /**
     * Rows fetched per page by the paged reads. Iterating their result sets pulls later pages as
     * needed, so the number of rows returned is not capped at this value.
     */
    public static final int PAGE_SIZE = 100;
    private final RedisConnector redisConnector;
    /**
     * Supplies the keyspace name, the CqlSession and the thread pool that runs the asynchronous
     * writes.
     */
    private final CassandraConnector scyllaDBConnector;
    private final UserRepository userRepository;

    /**
     * Sentinel values written to imhEditCount to mark deletion. Real edit counts are zero or more,
     * so a negative count means a delete state. SRC hides the message for the sender, TER hides it
     * for the receiver, and EVERYONE is set once both have hidden it; deleteChatThread shows how
     * SRC and TER combine into EVERYONE.
     */
    public enum Constant {
        DELETE_FROM_EVERYONE(-1),
        DELETE_FROM_SRC(-2),
        DELETE_FROM_TER(-3);

        public final int value;

        Constant(int i) {
            this.value = i;
        }
    }

    /**
     * Only stores the collaborators. Nothing is opened or checked here, so a null collaborator
     * fails only when a method first uses it.
     */
    public MessageRepository(RedisConnector redisConnector,
                             CassandraConnector cassandraConnector,
                             UserRepository userRepository) {
        this.redisConnector = redisConnector;
        this.scyllaDBConnector = cassandraConnector;
        this.userRepository = userRepository;
    }

    /**
     * Serializes the DTO to JSON and stores it for TimeUtil.HOUR under one of two keys. When a
     * receiver is given, the key is '<msgId>;<terNumber>' plus the per-receiver suffix; otherwise
     * it is '<msgId>' plus the message-only suffix. For msgId m1 and ter u2 the key starts
     * 'm1;u2'. A null or empty terNumber selects the message-only key. getMessageInfoDTO repeats
     * this key rule, so the two must stay identical or reads will miss.
     */
    public void cacheMessageInfoDTO(String msgId, String terNumber, MessageInfoDTO messageInfo) throws JsonProcessingException {
        String redisKey = null;
        if (terNumber != null && !terNumber.isEmpty()) {
            redisKey = msgId + SEMI_COLON + terNumber + RedisKeySuffix.MESSAGE_INFO_BY_MSG_ID_AND_TER_NUM_SUFFIX;
        } else {
            redisKey = msgId + RedisKeySuffix.MESSAGE_INFO_BY_MSG_ID_SUFFIX;
        }
        redisConnector.setWithExpirationTime(redisKey, SerializerAndDeserializer.JacksonInstance.serialize(messageInfo), TimeUtil.HOUR);
    }

    /**
     * Cache-aside read. It builds the same key as cacheMessageInfoDTO and returns the cached copy
     * when there is one. Otherwise it reads the table, filtering by receiver when terNumber is
     * non-empty, and caches any non-null result for an hour. A miss in both places returns null
     * and caches nothing, so repeated lookups of an unknown message reach the database every time.
     */
    public MessageInfoDTO getMessageInfoDTO(String msgId, String terNumber) throws JsonProcessingException {
        long startTime = System.nanoTime();
        String redisKey = null;
        if (terNumber != null && !terNumber.isEmpty()) {
            redisKey = msgId + SEMI_COLON + terNumber + RedisKeySuffix.MESSAGE_INFO_BY_MSG_ID_AND_TER_NUM_SUFFIX;
        } else {
            redisKey = msgId + RedisKeySuffix.MESSAGE_INFO_BY_MSG_ID_SUFFIX;
        }
        String msgInfoString = redisConnector.get(redisKey);
        MessageInfoDTO infoDTO = null;
        if (!TextUtils.isEmpty(msgInfoString)) {
            // Elapsed nanoseconds divided by 1,000,000 gives milliseconds; for example, 2,500,000
            // ns logs 2.5.
            logger.info("Found ter:{} message info with key: {} in cache time = {}", terNumber, msgId, (System.nanoTime() - startTime) * 1.0 / 1000000);
            // A cache hit returns without touching the table. A write that skips the cache, such
            // as updateMessageInfoDTO, stays invisible here until the cached entry expires.
            infoDTO = SerializerAndDeserializer.JacksonInstance.getInstance().readValue(msgInfoString, MessageInfoDTO.class);
            return infoDTO;
        }
        // Passing true makes getMessageFromDB treat terNumber as the receiver to filter on. With
        // an empty terNumber the filter is skipped anyway.
        infoDTO = getMessageFromDB(msgId, terNumber, true);
        if (infoDTO != null) {
            redisConnector.setWithExpirationTime(redisKey, SerializerAndDeserializer.JacksonInstance.serialize(infoDTO), TimeUtil.HOUR);
        }
        return infoDTO;
    }

    /**
     * @param messageID    a message ID to get data from db
     * @param terNo        a user pin, used to filter by receiver only if terNoIsTerNumber is true
     * @param terNoIsTerNumber whether terNo is a receiver user pin to filter by
     * @return MessageInfoDTO
     */
    public MessageInfoDTO getMessageFromDB(final String messageID, final String terNo, final boolean terNoIsTerNumber) {
        // Builds a SELECT by message ID, optionally narrowed to one receiver, and maps only the
        // first row returned. Without the receiver filter, a message stored once per receiver
        // yields just one of those rows. Returns null when nothing matches.
        MessageInfoDTO messageInfoDTO = null;
        try {
            Row row;
            long start = System.currentTimeMillis();
            // literal() writes the values into the query text instead of binding them, so the
            // logged query shows the actual IDs.
            Select query = selectFrom(scyllaDBConnector.getDatabase(), "imMessageHistory")
                    .column("imhOrgAccountID")
                    .column("imhTerAccountID")
                    .column("imhGroupID")
                    .column("imhSessionID")
                    .column("imhMessageID")
                    .column("imhSrcTimestamp")
                    .column("imhReceivedTimestamp")
                    .column("imhFutureTimestamp")
                    .column("imhDeliveryTime")
                    .column("imhSeenTime")
                    .column("imhMessage")
                    .column("imhBurnAfter")
                    .column("imhEditCount")
                    .column("imhStatus")
                    .whereColumn("imhMessageID").isEqualTo(literal(messageID));

            // The receiver filter applies only when all three conditions hold. The same test below
            // decides where toUser comes from, so both copies must change together.
            if (terNo != null && !terNo.isEmpty() && terNoIsTerNumber) {
                String terAccID = userRepository.getAccountIDByUsername(terNo);
                query = query.whereColumn("imhTerAccountID").isEqualTo(literal(terAccID));
            }
            SimpleStatement statement = query.build();
            logger.info("Get message from DB. Query: {}", statement.getQuery());
            CqlSession cassandraConnection = scyllaDBConnector.getConnection();
            ResultSet rs = cassandraConnection.execute(statement);
            // rs.one() reads at most one row; any further rows are ignored.
            if ((row = rs.one()) != null) {
                messageInfoDTO = new MessageInfoDTO();
                messageInfoDTO.setMessageID(row.getString("imhMessageID"));
                messageInfoDTO.setGroupID(row.getString("imhGroupID"));
                // The sender name always comes from looking up the row's account ID. The receiver
                // name is copied from terNo when filtering, saving one lookup.
                messageInfoDTO.setFromUser(userRepository.getUsernameByAccountID(row.getString("imhOrgAccountID")));
                if (terNo != null && !terNo.isEmpty() && terNoIsTerNumber) {
                    messageInfoDTO.setToUser(terNo);
                } else {
                    messageInfoDTO.setToUser(userRepository.getUsernameByAccountID(row.getString("imhTerAccountID")));
                }
                messageInfoDTO.setSessionID(row.getString("imhSessionID"));
                // The driver's primitive getters return 0 for a null column, so a missing
                // timestamp or count reads as 0 rather than failing.
                messageInfoDTO.setSrcTimeStamp(row.getLong("imhSrcTimestamp"));
                messageInfoDTO.setMessageReceivedTime(row.getLong("imhReceivedTimestamp"));
                messageInfoDTO.setMessageFutureTimeStamp(row.getLong("imhFutureTimestamp"));
                messageInfoDTO.setMessageDeliveryTime(row.getLong("imhDeliveryTime"));
                messageInfoDTO.setMessageSeenTime(row.getLong("imhSeenTime"));
                messageInfoDTO.setMessageContent(row.getString("imhMessage"));
                messageInfoDTO.setBurnAfterReadInSec(row.getInt("imhBurnAfter"));
                messageInfoDTO.setMessageEditCount(row.getInt("imhEditCount"));
                messageInfoDTO.setMessageStatus(row.getInt("imhStatus"));
            }
            logger.debug("time required: {} for fetching messageHistory from DB by messageID:{} ter:{}", (System.currentTimeMillis() - start), messageID, terNo);
            return messageInfoDTO;
        } catch (Exception ex) {
            logger.error("error while scylla action", ex);
            throw ex;
        }
    }

    /**
     * Fetches every row whose message ID is in the set and returns one DTO per row. A message
     * stored once per receiver therefore returns several entries. Each row costs two username
     * lookups. Returns an empty list when no row matches.
     */
    public List<MessageInfoDTO> getMessageFromDB(final Set<String> messageIDSet) {
        List<MessageInfoDTO> messageInfoDTOList = new ArrayList<>();
        try {
            long startTime = System.currentTimeMillis();

            // The IN clause takes a single bound list, so the statement text stays the same for
            // any set size.
            StringBuilder queryBuilder = new StringBuilder("SELECT ")
                    .append("imhOrgAccountID, imhTerAccountID, imhGroupID, imhSessionID, imhMessageID, imhSrcTimestamp, ")
                    .append("imhReceivedTimestamp, imhFutureTimestamp, imhDeliveryTime, imhSeenTime, imhMessage, ")
                    .append("imhBurnAfter, imhEditCount, imhStatus FROM imMessageHistory ")
                    .append("WHERE imhMessageID IN ? ");

            CqlSession cassandraConnection = scyllaDBConnector.getConnection();
            // Prepared again on every call.
            PreparedStatement preparedStatement = cassandraConnection.prepare(queryBuilder.toString());
            BoundStatementBuilder boundStatementBuilder = preparedStatement.boundStatementBuilder();
            // The set is copied into a list because setList binds a List to the single IN marker
            // at index 0.
            boundStatementBuilder.setList(0, new ArrayList<>(messageIDSet), String.class);
            BoundStatement boundStatement =
                    boundStatementBuilder.setPageSize(PAGE_SIZE).build();

            logger.info("Get message from DB. Query: {} with positional values:{}", boundStatement.getPreparedStatement().getQuery(), messageIDSet);
            ResultSet rs = cassandraConnection.execute(boundStatement);
            logger.info("Query executed. Time required: {} ms for fetching message info", (System.currentTimeMillis() - startTime));
            // Iterating the result set fetches later pages on demand, so rows beyond the first 100
            // are still returned.
            for (Row row : rs) {
                MessageInfoDTO messageInfoDTO = new MessageInfoDTO();
                messageInfoDTO.setMessageID(row.getString("imhMessageID"));
                messageInfoDTO.setFromUser(userRepository.getUsernameByAccountID(row.getString("imhOrgAccountID")));
                messageInfoDTO.setToUser(userRepository.getUsernameByAccountID(row.getString("imhTerAccountID")));
                messageInfoDTO.setGroupID(row.getString("imhGroupID"));
                messageInfoDTO.setSessionID(row.getString("imhSessionID"));
                messageInfoDTO.setSrcTimeStamp(row.getLong("imhSrcTimestamp"));
                messageInfoDTO.setMessageReceivedTime(row.getLong("imhReceivedTimestamp"));
                messageInfoDTO.setMessageFutureTimeStamp(row.getLong("imhFutureTimestamp"));
                messageInfoDTO.setMessageDeliveryTime(row.getLong("imhDeliveryTime"));
                messageInfoDTO.setMessageSeenTime(row.getLong("imhSeenTime"));
                messageInfoDTO.setMessageContent(row.getString("imhMessage"));
                messageInfoDTO.setBurnAfterReadInSec(row.getInt("imhBurnAfter"));
                messageInfoDTO.setMessageEditCount(row.getInt("imhEditCount"));
                messageInfoDTO.setMessageStatus(row.getInt("imhStatus"));
                messageInfoDTOList.add(messageInfoDTO);
            }
            return messageInfoDTOList;
        } catch (Exception ex) {
            logger.error("Error while querying ScyllaDB", ex);
            throw ex;
        }
    }

    /**
     * Validates the DTO, fills in its session ID, caches it under both keys, then queues the
     * insert on the connector's thread pool. The method returns once the task is queued. An
     * exception from the insert or the username lookups therefore happens on the pool thread and
     * is not caught by the catch below. The task reads messageInfo when it runs, so callers must
     * not change the object after this call.
     */
    public void saveIMMessageInfoDTO(final MessageInfoDTO messageInfo) throws Exception {
        long startTime = System.nanoTime();
        try {
            logger.info("Saving MessageInfoDTO: {}", messageInfo);
            // The group ID may be empty but not null; the one-to-one queries in deleteChatThread
            // look rows up by an empty group ID. A source timestamp of zero or below is rejected.
            if (TextUtils.isEmpty(messageInfo.getMessageID()) || TextUtils.isEmpty(messageInfo.getFromUser())
                    || TextUtils.isEmpty(messageInfo.getToUser()) || messageInfo.getGroupID() == null || messageInfo.getSrcTimeStamp() <= 0) {
                throw new Exception("Invalid message info comes to save. Please check messageID: " + messageInfo.getMessageID() + ", fromUser: "
                        + messageInfo.getFromUser() + ", toUser: " + messageInfo.getToUser() + ", GroupID: " + messageInfo.getGroupID() + ", timestamp: " + messageInfo.getSrcTimeStamp());
            }
            // Sender equal to receiver is refused before anything is cached.
            if (messageInfo.getFromUser().equals(messageInfo.getToUser())) {
                throw new Exception("Failed to save message in ScyllaDB. From user and To user are the same. MessageID: " + messageInfo.getMessageID());
            }
            // The session ID has the form 'messageID;fromUser;;srcTimestamp;toUser' with an empty
            // third field, for example 'm1;u1;;1700;u2'. deserializeMessageSessionID reads fields
            // 0, 1, 3 and 4, so both must keep this layout.
            messageInfo.setSessionID(messageInfo.getMessageID() + SEMI_COLON + messageInfo.getFromUser() + SEMI_COLON
                    + SEMI_COLON + messageInfo.getSrcTimeStamp() + SEMI_COLON + messageInfo.getToUser());
            // Both keys are written before the insert runs, so getMessageInfoDTO can return the
            // message before it reaches the table.
            cacheMessageInfoDTO(messageInfo.getMessageID(), null, messageInfo);
            cacheMessageInfoDTO(messageInfo.getMessageID(), messageInfo.getToUser(), messageInfo);

            scyllaDBConnector.threadPoolExecutor.execute(() -> {
                // Usernames become account IDs on the pool thread; a failed lookup stops the
                // insert without the caller knowing.
                String orgAccountID = userRepository.getAccountIDByUsername(messageInfo.getFromUser());
                String terAccountID = userRepository.getAccountIDByUsername(messageInfo.toUser);
                CqlSession cassandraConnection = scyllaDBConnector.getConnection();
                long time = System.currentTimeMillis();
                long nanoTime = System.nanoTime();

                // The status is stored a second time joined to each account ID, for example
                // 'A7;0', so getMessageInfoDTOByUserPinAndStatus can find rows by one column. Both
                // updateMessageStatus methods rewrite these columns together with imhStatus.
                String imhOrgWithStatus = orgAccountID + SEMI_COLON + messageInfo.getMessageStatus();
                String imhTerWithStatus = terAccountID + SEMI_COLON + messageInfo.getMessageStatus();

                // The write timestamp, in microseconds, is wall-clock milliseconds times 1000 plus
                // the sub-millisecond microseconds of nanoTime. For nanoTime 5,123,456,789 that is
                // 5,123,456 minus 5,123,000, which adds 456. When nanoTime is 1,000,000 or less,
                // nothing is subtracted and nanoTime/1000 is added whole.
                Insert query = insertInto(scyllaDBConnector.getDatabase(), "imMessageHistory")
                        .value("imhMessageID", literal(messageInfo.getMessageID()))
                        .value("imhTerAccountID", literal(terAccountID))
                        .value("imhSrcTimestamp", literal(messageInfo.getSrcTimeStamp()))
                        .value("imhOrgAccountID", literal(orgAccountID))
                        .value("imhGroupID", literal(messageInfo.getGroupID()))
                        .value("imhSessionID", literal(messageInfo.getSessionID()))
                        .value("imhReceivedTimestamp", literal(messageInfo.getMessageReceivedTime()))
                        .value("imhFutureTimestamp", literal(messageInfo.getMessageFutureTimeStamp()))
                        .value("imhLastModificationTime", literal(System.currentTimeMillis()))
                        .value("imhMessage", literal(messageInfo.getMessageContent()))
                        .value("imhBurnAfter", literal(messageInfo.getBurnAfterReadInSec()))
                        .value("imhEditCount", literal(messageInfo.getMessageEditCount()))
                        .value("imhStatus", literal(messageInfo.getMessageStatus()))
                        .value("imhDeliveryTime", literal(messageInfo.getMessageDeliveryTime()))
                        .value("imhSeenTime", literal(messageInfo.getMessageSeenTime()))
                        .value("imhOrgWithStatus", literal(imhOrgWithStatus))
                        .value("imhTerWithStatus", literal(imhTerWithStatus))
                        .usingTimestamp(time * 1000 + nanoTime / 1000 - (nanoTime > 1000000 ? (nanoTime / 1000000) * 1000 : 0));
                // The ten-minute timeout applies to this insert only; the group update below uses
                // the default.
                SimpleStatement statement = query.build().setTimeout(Duration.ofMinutes(10));
                logger.info("Store into ScyllaDB: {} with positionalValues: {}", statement.getQuery(), statement.getPositionalValues());
                cassandraConnection.execute(statement);

                // Group messages also update the group's last-modification time. A null or empty
                // group ID skips this.
                if (!TextUtils.isEmpty(messageInfo.getGroupID())) {
                    Update updateQuery = update(scyllaDBConnector.getDatabase(), "vbGroupDetails")
                            .setColumn("gdLastModificationTime", literal(System.currentTimeMillis()))
                            .whereColumn("gdGroupId").isEqualTo(literal(messageInfo.getGroupID()));
                    statement = updateQuery.build();
                    cassandraConnection.execute(statement);
                }
                // startTime was taken before the task was queued, so the logged time includes time
                // spent waiting in the pool.
                logger.info("createMessage Time to process and insert message in DB: {}", (System.nanoTime() - startTime) * 1.0 / 1000000);
            });
        } catch (Exception err) {
            logger.error("Error in storing message info DTO", err);
            throw err;
        }
    }

    /**
     * Queues one task that turns each session ID into an UPDATE and runs them all as one UNLOGGED
     * batch. Any failure, including a malformed session ID, is logged and drops the whole batch.
     * Cache entries already rewritten for earlier IDs keep the new status. The method returns
     * before any work is done, and the caller never sees an exception from the task.
     */
    public void updateMessageStatus(final List<String> sessionIDs, final int newStatus) throws Exception {
        scyllaDBConnector.threadPoolExecutor.execute(() -> {
            try {
                // An UNLOGGED batch skips the batch log, so if it fails partway some rows may be
                // updated and others not.
                BatchStatementBuilder batchBuilder = BatchStatement.builder(BatchType.UNLOGGED);
                for (String sessionId : sessionIDs) {
                    // Throws for a session ID with fewer than five ';' fields, which ends the
                    // whole task.
                    HashMap<String, Object> deserializedSessionID = deserializeMessageSessionID(sessionId);
                    String messageID = deserializedSessionID.get("messageID").toString();
                    String orgAccountID = userRepository.getAccountIDByUsername(deserializedSessionID.get("fromUser").toString());
                    String terAccountID = userRepository.getAccountIDByUsername(deserializedSessionID.get("toUser").toString());
                    // Reads the current record through the cache, falling back to the table, so
                    // the stored timestamp and group ID can fill the WHERE clause.
                    MessageInfoDTO messageInfoDTO = getMessageInfoDTO(messageID, deserializedSessionID.get("toUser").toString());
                    // A missing message is skipped instead of failing the batch.
                    if (messageInfoDTO == null) {
                        logger.error("Message of sessionID {} not found, its status is not updated", sessionId);
                        continue;
                    }
                    messageInfoDTO.setMessageStatus(newStatus);
                    // The delivery or seen time is set to now; any other status leaves both times
                    // unchanged.
                    if (newStatus == IMProcessor.STATUS_DELIVERED) {
                        messageInfoDTO.setMessageDeliveryTime(System.currentTimeMillis());
                    } else if (newStatus == IMProcessor.STATUS_SEEN) {
                        messageInfoDTO.setMessageSeenTime(System.currentTimeMillis());
                    }
                    // Only the per-receiver cache key is refreshed here. The message-only key
                    // keeps the old status until it expires or is rewritten.
                    cacheMessageInfoDTO(messageID, deserializedSessionID.get("toUser").toString(), messageInfoDTO);
                    // The time column is appended only for delivered or seen. The positional
                    // values below must add the matching time in the same branch and order:
                    // status, org-with-status, ter-with-status, optional time, then the five key
                    // columns.
                    String query = "UPDATE imMessageHistory SET imhStatus = ?, imhOrgWithStatus=?, imhTerWithStatus=?";
                    if (newStatus == IMProcessor.STATUS_DELIVERED) {
                        query += ", imhDeliveryTime=? ";
                    } else if (newStatus == IMProcessor.STATUS_SEEN) {
                        query += ", imhSeenTime=? ";
                    }
                    // A CQL UPDATE must name every primary-key column, so these five columns
                    // together locate one row.
                    query += " WHERE imhMessageID = ? and imhTerAccountID=? and imhSrcTimestamp=? and imhOrgAccountID=? and imhGroupId=? ";

                    SimpleStatementBuilder statementBuilder =
                            SimpleStatement.builder(query)
                                    .addPositionalValue(newStatus)
                                    .addPositionalValue(orgAccountID + SEMI_COLON + newStatus)
                                    .addPositionalValue(terAccountID + SEMI_COLON + newStatus);

                    if (newStatus == IMProcessor.STATUS_DELIVERED) {
                        statementBuilder.addPositionalValue(messageInfoDTO.getMessageDeliveryTime());
                    } else if (newStatus == IMProcessor.STATUS_SEEN) {
                        statementBuilder.addPositionalValue(messageInfoDTO.getMessageSeenTime());
                    }
                    statementBuilder.addPositionalValue(messageInfoDTO.getMessageID())
                            .addPositionalValue(terAccountID)
                            .addPositionalValue(messageInfoDTO.getSrcTimeStamp())
                            .addPositionalValue(orgAccountID)
                            .addPositionalValue(messageInfoDTO.getGroupID());
                    batchBuilder.addStatement(statementBuilder.build());
                }
                CqlSession cassandraConnection = scyllaDBConnector.getConnection();
                // The timeout grows with the batch at ten minutes per session ID; for example, 3
                // IDs give 30 minutes.
                BatchStatement batchStatement = batchBuilder.build().setTimeout(Duration.ofMinutes(sessionIDs.size() * 10L));
                cassandraConnection.execute(batchStatement);
                logger.info("Message status updated successfully. Where number of SessionIDs: {} and newStatus = {}", sessionIDs.size(), newStatus);
            } catch (Exception err) {
                logger.error("Error in updating message status when list of sessionIds are used.", err);
            }
        });
    }

    /**
     * Splits a session ID built by saveIMMessageInfoDTO into named fields, skipping the empty
     * field 2. String.split drops trailing empty fields, so an ID ending in an empty toUser has
     * only four parts and is rejected. Fields beyond the fifth are ignored.
     */
    private HashMap<String, Object> deserializeMessageSessionID(final String serializedSessionID) throws Exception {
        String[] partsOfSessionID = serializedSessionID.split(SEMI_COLON);
        HashMap<String, Object> deserializedKeyAndValue = new HashMap<>();
        // For example, 'm1;u1;;1700;u2' splits into five parts and passes; 'm1;u1;1700;u2' has
        // four and throws.
        if (partsOfSessionID.length < 5) {
            throw new InvalidSerializedValueException("serializedSessionID value is of wrong format. Format should be 'messageID;Org;;SrcTimestamp;ter'");
        }
        deserializedKeyAndValue.put("messageID", partsOfSessionID[0]);
        deserializedKeyAndValue.put("fromUser", partsOfSessionID[1]);
        deserializedKeyAndValue.put("srcTimestamp", partsOfSessionID[3]);
        deserializedKeyAndValue.put("toUser", partsOfSessionID[4]);
        return deserializedKeyAndValue;
    }

    /**
     * Updates the cache on the calling thread, then queues the CQL update. The cached copy takes
     * its delivery or seen time from infoDTO. The WHERE clause uses infoDTO's own timestamp and
     * group ID, so the caller must pass the message's real key values. Errors in the queued update
     * are only logged.
     */
    public void updateMessageStatus(final MessageInfoDTO infoDTO) throws Exception {
        // Sender equal to receiver is refused before any lookup or cache write.
        if (infoDTO.getFromUser().equals(infoDTO.getToUser())) {
            throw new Exception("Failed to update message status in ScyllaDB. From user and To user are the same. MessageID: " + infoDTO.getMessageID());
        }
        String messageID = infoDTO.getMessageID();
        String orgAccountID = userRepository.getAccountIDByUsername(infoDTO.getFromUser());
        String terAccountID = userRepository.getAccountIDByUsername(infoDTO.getToUser());
        int newStatus = infoDTO.getMessageStatus();
        // Loads the current message so that only the status and the matching time change in the
        // cached copy.
        MessageInfoDTO messageInfoDTO = getMessageInfoDTO(messageID, infoDTO.getToUser());
        messageInfoDTO.setMessageStatus(newStatus);
        if (newStatus == IMProcessor.STATUS_DELIVERED) {
            messageInfoDTO.setMessageDeliveryTime(infoDTO.getMessageDeliveryTime());
        } else if (newStatus == IMProcessor.STATUS_SEEN) {
            messageInfoDTO.setMessageSeenTime(infoDTO.getMessageSeenTime());
        }
        cacheMessageInfoDTO(messageID, infoDTO.getToUser(), messageInfoDTO);
        // Everything below runs on the pool, after the method has already returned.
        scyllaDBConnector.threadPoolExecutor.execute(() -> {
            try {
                // The same placeholder order rules as the batch version apply: the optional time
                // sits between the status columns and the five key columns.
                String query = "UPDATE imMessageHistory SET imhStatus = ?, imhOrgWithStatus=?, imhTerWithStatus=?";
                if (newStatus == IMProcessor.STATUS_DELIVERED) {
                    query += ", imhDeliveryTime=? ";
                } else if (newStatus == IMProcessor.STATUS_SEEN) {
                    query += ", imhSeenTime=? ";
                }
                query += " WHERE imhMessageID = ? and imhTerAccountID=? and imhSrcTimestamp=? and imhOrgAccountID=? and imhGroupId=?";

                SimpleStatementBuilder statementBuilder =
                        SimpleStatement.builder(query)
                                .addPositionalValue(newStatus)
                                .addPositionalValue(orgAccountID + SEMI_COLON + newStatus)
                                .addPositionalValue(terAccountID + SEMI_COLON + newStatus);

                if (newStatus == IMProcessor.STATUS_DELIVERED) {
                    statementBuilder.addPositionalValue(infoDTO.getMessageDeliveryTime());
                } else if (newStatus == IMProcessor.STATUS_SEEN) {
                    statementBuilder.addPositionalValue(infoDTO.getMessageSeenTime());
                }
                statementBuilder.addPositionalValue(infoDTO.getMessageID())
                        .addPositionalValue(terAccountID)
                        .addPositionalValue(infoDTO.getSrcTimeStamp())
                        .addPositionalValue(orgAccountID)
                        .addPositionalValue(infoDTO.getGroupID());

                SimpleStatement statement = statementBuilder.build();
                logger.info("Query: {}", statement.getQuery());
                scyllaDBConnector.getConnection().execute(statement);
                logger.info("Message status updated successfully. Where new status: {} and MessageID: {}", newStatus, messageID);
            } catch (Exception ex) {
                logger.error("Error updating status of MessageInfoDTO into scylla DB", ex);
            }
        });
    }

    /**
     * Rewrites the future timestamp, text and edit count of one row on the calling thread, and the
     * status as well when the edit count is positive. The cache is not touched, and a failure
     * reaches the caller. The statement is prepared again on every call.
     */
    public void updateMessageInfoDTO(final MessageInfoDTO infoDTO) throws Exception {
        if (infoDTO.getFromUser().equals(infoDTO.getToUser())) {
            throw new Exception("Failed to update message Info in ScyllaDB due to From user and To user are the same. MessageID: " + infoDTO.getMessageID());
        }
        CqlSession session = null;
        StringBuilder sql = new StringBuilder("UPDATE imMessageHistory SET imhFutureTimeStamp=?, imhMessage=?, imhEditCount=?");
        // With a positive edit count there are nine markers, otherwise eight. The bind sequence
        // below must follow the same condition.
        if (infoDTO.getMessageEditCount() > 0)
            sql.append(", imhStatus=?");
        sql.append(" WHERE imhMessageId=? and imhTerAccountId=? and imhSrcTimestamp=? and imhOrgAccountId=? and imhGroupId=?");
        session = scyllaDBConnector.getConnection();
        PreparedStatement ps = session.prepare(sql.toString());
        BoundStatement boundStatement = ps.bind();

        // i tracks the marker index. With edit count 2, the status goes at index 3 and the group
        // ID at 8; without it, the group ID is at 7.
        int i = 0;
        long futureTimeStamp = infoDTO.getMessageFutureTimeStamp();
        // Zero means no schedule, so the source timestamp is stored instead. For example, future 0
        // with source 1700 writes 1700.
        if (futureTimeStamp == 0) {
            futureTimeStamp = infoDTO.getSrcTimeStamp();
        }
        // A driver BoundStatement is immutable and each setter returns a new one, so every result
        // must be reassigned.
        boundStatement = boundStatement.setLong(i++, futureTimeStamp);
        boundStatement = boundStatement.setString(i++, infoDTO.getMessageContent());
        boundStatement = boundStatement.setInt(i++, (int) infoDTO.getMessageEditCount());
        if (infoDTO.getMessageEditCount() > 0) {
            boundStatement = boundStatement.setInt(i++, infoDTO.getMessageStatus());
        }
        boundStatement = boundStatement.setString(i++, infoDTO.getMessageID());
        boundStatement = boundStatement.setString(i++, userRepository.getAccountIDByUsername(infoDTO.getToUser()));
        boundStatement = boundStatement.setLong(i++, infoDTO.getSrcTimeStamp());
        boundStatement = boundStatement.setString(i++, userRepository.getAccountIDByUsername(infoDTO.getFromUser()));
        boundStatement = boundStatement.setString(i, infoDTO.getGroupID());
        logger.info("CQL: {}", ps.getQuery());
        session.execute(boundStatement);
        logger.debug("**** Message Updated. Set futureTimestamp: {}, messageContent:{}, editCount: {}, Status: {} where messageID:{}, srcTimestamp: {} ****", infoDTO.getMessageFutureTimeStamp(), infoDTO.getMessageContent(), infoDTO.getMessageEditCount(), infoDTO.getMessageStatus(), infoDTO.getMessageID(), infoDTO.getSrcTimeStamp());
    }

    /**
     * Writes messageInfo's edit count onto every affected row. For a group message, all receiver
     * rows for that message ID are reloaded from the table; for a one-to-one message only the
     * given DTO is used. The caches are updated at once and the table on the pool. Returns true
     * once the task is queued, so a failed table update is only logged.
     */
    public boolean deleteMessage(MessageInfoDTO messageInfo) throws JsonProcessingException {
        try {
            List<MessageInfoDTO> messageInfoDTOList;
            if (!TextUtils.isEmpty(messageInfo.getGroupID())) {
                // Group messages have one row per receiver, so the table, not the caller's DTO,
                // supplies every receiver and key value.
                messageInfoDTOList = getMessageFromDB(new HashSet<>(List.of(messageInfo.getMessageID())));
            } else {
                // The immutable list is fine here because the loop changes only the DTOs inside
                // it.
                messageInfoDTOList = List.of(messageInfo);
            }
            if (messageInfoDTOList == null) {
                return false;
            }
            for (MessageInfoDTO messageInfoDTO : messageInfoDTOList) {
                // The caller's edit count, such as a negative Constant value, replaces whatever
                // the row held.
                messageInfoDTO.setMessageEditCount(messageInfo.getMessageEditCount());
                // Both cache keys are refreshed so reads with or without a receiver see the new
                // count.
                cacheMessageInfoDTO(messageInfoDTO.getMessageID(), null, messageInfoDTO);
                cacheMessageInfoDTO(messageInfoDTO.getMessageID(), messageInfoDTO.getToUser(), messageInfoDTO);
            }
            scyllaDBConnector.threadPoolExecutor.execute(() -> {
                try {
                    CqlSession session = scyllaDBConnector.getConnection();
                    for (MessageInfoDTO infoDTO : messageInfoDTOList) {
                        // Rows whose sender equals receiver are skipped with a warning rather than
                        // failing the whole task.
                        if (infoDTO.getFromUser().equals(infoDTO.getToUser())) {
                            logger.warn("From user and To user are the same while deleting single message from one-one or group chat thread. MessageID: {}", messageInfo.getMessageID());
                            continue;
                        }
                        String sql = "UPDATE imMessageHistory SET imhEditCount = ? WHERE imhMessageID=? and imhTerAccountId=? and imhSrctimestamp=? and imhOrgAccountId=? and imhGroupId=?";
                        // Prepared again for every row; the statement text does not change between
                        // rows.
                        PreparedStatement ps = session.prepare(SimpleStatement.builder(sql).build());
                        BoundStatement boundStatement = ps.bind().setTimeout(Duration.ofMinutes(10));

                        int i = 0;
                        boundStatement = boundStatement.setInt(i++, (int) infoDTO.getMessageEditCount());
                        boundStatement = boundStatement.setString(i++, infoDTO.getMessageID());
                        boundStatement = boundStatement.setString(i++, userRepository.getAccountIDByUsername(infoDTO.getToUser()));
                        boundStatement = boundStatement.setLong(i++, infoDTO.getSrcTimeStamp());
                        boundStatement = boundStatement.setString(i++, userRepository.getAccountIDByUsername(infoDTO.getFromUser()));
                        boundStatement = boundStatement.setString(i, infoDTO.getGroupID());

                        logger.info("**** Message Deleted. Whose MessageID:{}, old time stamp:{} ****", infoDTO.getMessageID(), infoDTO.getMessageOldTimestamp());
                        session.execute(boundStatement);
                    }
                } catch (Exception error) {
                    logger.error("Exception at deleting messages in ScyllaDB:", error);
                }
            });
            return true;
        } catch (Exception e) {
            logger.error("Exception at updating messages:", e);
            throw e;
        }
    }

    /**
     * Hides a one-to-one thread for fromUser in two synchronous passes over a view keyed by group,
     * sender and receiver, using an empty group ID. The first pass covers messages fromUser sent
     * and the second those it received. Rows already hidden for fromUser, or deleted for everyone,
     * match neither branch and stay as they are. Failures are logged and rethrown.
     */
    public void deleteChatThread(@Nonnull String fromUser, @Nonnull String toUser) throws Exception {
        try {
            if (Objects.equals(fromUser, toUser)) {
                throw new Exception("From user and To user are the same while deleting single message from one-one or group chat thread. FromUser: " + fromUser + ", toUser: " + toUser);
            }
            String orgAccountId = userRepository.getAccountIDByUsername(fromUser);
            String terAccountId = userRepository.getAccountIDByUsername(toUser);
            String query = "SELECT imhgroupid,imhorgAccountID,imhterAccountID,imhsrctimestamp,imhmessageid,imheditcount from vbImOrgTerMessageHistoryView where imhGroupId =? and imhOrgAccountID=? and imhTerAccountID =?";
            // The empty group ID limits the match to one-to-one rows; the ten-minute timeout
            // covers reading the whole thread.
            SimpleStatement statement = SimpleStatement.builder(query).addPositionalValues("", orgAccountId, terAccountId).build().setTimeout(Duration.ofMinutes(10));
            logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());
            ResultSet resultSet = scyllaDBConnector.getConnection().execute(statement);
            for (Row row : resultSet) {
                String messageID = row.getString("imhmessageid");
                long timestamp = row.getLong("imhsrctimestamp");
                int editCount = row.getInt("imheditcount");

                // A sent message not yet deleted gets the sender-deleted mark (-2). If the
                // receiver already hid it (-3), it becomes deleted for everyone (-1). Both
                // branches set the delete-received status. For example, edit count 4 becomes -2,
                // -3 becomes -1, and -2 or -1 is left alone.
                if (editCount >= 0) {
                    String sql = "UPDATE imMessageHistory SET imhEditCount=?, imhStatus=? WHERE imhMessageID=? and imhTerAccountid=? and imhSrcTimestamp=? and imhOrgAccountId=? and imhGroupId=?";
                    // Positional values follow the markers: edit count, status, message ID,
                    // receiver, timestamp, sender, then the empty group ID.
                    statement = SimpleStatement.builder(sql).addPositionalValues(Constant.DELETE_FROM_SRC.value, IMProcessor.STATUS_DELETE_OK_RECEIVED, messageID, terAccountId, timestamp, orgAccountId, "").build();
                    scyllaDBConnector.getConnection().execute(statement);
                } else if (editCount == Constant.DELETE_FROM_TER.value) {
                    String sql = "UPDATE imMessageHistory SET imhEditCount=?, imhStatus=? WHERE imhMessageID=? and imhTerAccountid=? and imhSrctimestamp=? and imhOrgAccountId=? and imhGroupId=?";
                    statement = SimpleStatement.builder(sql).addPositionalValues(Constant.DELETE_FROM_EVERYONE.value, IMProcessor.STATUS_DELETE_OK_RECEIVED, messageID, terAccountId, timestamp, orgAccountId, "").build();
                    scyllaDBConnector.getConnection().execute(statement);
                }
            }

            // The second pass swaps roles. fromUser is now the receiver, so the view is queried
            // with terAccountId as sender and orgAccountId as receiver.
            query = "SELECT imhgroupid,imhorgAccountID,imhterAccountID,imhsrctimestamp,imhmessageid, imheditcount from vbImOrgTerMessageHistoryView where imhGroupId =? and imhOrgAccountID=? and imhTerAccountID =?";
            statement = SimpleStatement.builder(query).addPositionalValues("", terAccountId, orgAccountId).build().setTimeout(Duration.ofMinutes(10));
            logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());
            resultSet = scyllaDBConnector.getConnection().execute(statement);
            for (Row row : resultSet) {
                String messageID = row.getString("imhmessageid");
                long timestamp = row.getLong("imhsrctimestamp");
                int editCount = row.getInt("imheditcount");

                // A received message gets the receiver-deleted mark (-3) with its status
                // unchanged. If the sender already hid it (-2), it becomes -1 with the
                // delete-received status.
                if (editCount >= 0) {
                    String sql = "UPDATE imMessageHistory SET imhEditCount=? WHERE imhMessageID=? and imhTerAccountId=? and imhSrcTimestamp=? and imhOrgAccountId=? and imhGroupId=?";
                    statement = SimpleStatement.builder(sql).addPositionalValues(Constant.DELETE_FROM_TER.value, messageID, orgAccountId, timestamp, terAccountId, "").build();
                    scyllaDBConnector.getConnection().execute(statement);
                } else if (editCount == Constant.DELETE_FROM_SRC.value) {
                    String sql = "UPDATE imMessageHistory SET imhEditCount=?, imhStatus=? WHERE imhMessageID=? and imhTerAccountId=? and imhSrctimestamp=? and imhOrgAccountId=? and imhGroupId=?";
                    statement = SimpleStatement.builder(sql).addPositionalValues(Constant.DELETE_FROM_EVERYONE.value, IMProcessor.STATUS_DELETE_OK_RECEIVED, messageID, orgAccountId, timestamp, terAccountId, "").build();
                    scyllaDBConnector.getConnection().execute(statement);
                }
            }
        } catch (Exception ee) {
            logger.error("Exception at deleting chat thread: ", ee);
            throw ee;
        }
    }

    /**
     * Applies the same two-pass marking as deleteChatThread, but inside one group. The first pass
     * covers rows fromUser sent, one per receiver; the second covers rows fromUser received. Rows
     * whose sender and receiver account match are skipped. Errors are logged and not rethrown,
     * unlike in deleteChatThread.
     */
    public void deleteGroupChatThread(String fromUser, String groupID) throws JsonProcessingException {
        try {
            String orgAccountId = userRepository.getAccountIDByUsername(fromUser);
            // This view is keyed by group and sender, so it returns every receiver row of each
            // message fromUser sent to the group.
            String query = "SELECT imhGroupId,imhorgAccountID,imhterAccountID,imhsrctimestamp,imhmessageid,imheditcount from vbImOrgMessageHistoryView where imhGroupId =? and imhOrgAccountID=?";
            SimpleStatement statement = SimpleStatement.builder(query).addPositionalValues(groupID, orgAccountId).build().setTimeout(Duration.ofMinutes(10));
            logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());
            ResultSet resultSet = scyllaDBConnector.getConnection().execute(statement);
            for (Row row : resultSet) {
                String messageID = row.getString("imhmessageid");
                // The receiver comes from each row, since a group message has a separate row per
                // receiver.
                String terAccountId = row.getString("imhTerAccountID");
                long timestamp = row.getLong("imhsrctimestamp");
                int editCount = row.getInt("imheditcount");
                if (Objects.equals(orgAccountId, terAccountId)) {
                    logger.warn("From user and To user are the same while deleting group chat thread utterly. FromUser: {}, groupID: {}", fromUser, groupID);
                    continue;
                }
                if (editCount >= 0) {
                    String sql = "UPDATE imMessageHistory SET imhEditCount=?, imhStatus=? WHERE imhMessageID=? and imhTerAccountid=? and imhSrctimestamp=? and imhOrgAccountId=? and imhGroupId=?";
                    statement = SimpleStatement.builder(sql).addPositionalValues(Constant.DELETE_FROM_SRC.value, IMProcessor.STATUS_DELETE_OK_RECEIVED, messageID, terAccountId, timestamp, orgAccountId, groupID).build();
                    scyllaDBConnector.getConnection().execute(statement);
                } else if (editCount == Constant.DELETE_FROM_TER.value) {
                    String sql = "UPDATE imMessageHistory SET imhEditCount=?, imhStatus=? WHERE imhMessageID=? and imhTerAccountid=? and imhSrctimestamp=? and imhOrgAccountId=? and imhGroupId=?";
                    statement = SimpleStatement.builder(sql).addPositionalValues(Constant.DELETE_FROM_EVERYONE.value, IMProcessor.STATUS_DELETE_OK_RECEIVED, messageID, terAccountId, timestamp, orgAccountId, groupID).build();
                    scyllaDBConnector.getConnection().execute(statement);
                }
            }

            // This view is keyed by group and receiver, so it returns the messages fromUser
            // received in the group.
            query = "SELECT imhgroupid,imhorgAccountID,imhterAccountID,imhsrctimestamp,imhmessageid, imheditcount from vbimtermessagehistoryview where imhGroupId =? and imhteraccountid=?";
            statement = SimpleStatement.builder(query).addPositionalValues(groupID, orgAccountId).build().setTimeout(Duration.ofMinutes(10));
            logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());
            resultSet = scyllaDBConnector.getConnection().execute(statement);
            for (Row row : resultSet) {
                String messageID = row.getString("imhmessageid");
                // In this pass terAccountId holds the row's sender and orgAccountId the receiver,
                // so the WHERE binds them in swapped positions.
                String terAccountId = row.getString("imhorgAccountID");
                long timestamp = row.getLong("imhsrctimestamp");
                int editCount = row.getInt("imheditcount");
                if (Objects.equals(orgAccountId, terAccountId)) {
                    logger.warn("From user and To user are the same while deleting group chat thread utterly. FromUser: {}, groupID: {}", fromUser, groupID);
                    continue;
                }
                if (editCount >= 0) {
                    String sql = "UPDATE imMessageHistory SET imhEditCount=? WHERE imhMessageID=? and imhTerAccountId=? and imhSrcTimestamp=? and imhOrgAccountId=? and imhGroupId=?";
                    statement = SimpleStatement.builder(sql).addPositionalValues(Constant.DELETE_FROM_TER.value, messageID, orgAccountId, timestamp, terAccountId, groupID).build();
                    scyllaDBConnector.getConnection().execute(statement);
                } else if (editCount == Constant.DELETE_FROM_SRC.value) {
                    String sql = "UPDATE imMessageHistory SET imhEditCount=?, imhStatus=? WHERE imhMessageID=? and imhTerAccountId=? and imhSrctimestamp=? and imhOrgAccountId=? and imhGroupId=?";
                    statement = SimpleStatement.builder(sql).addPositionalValues(Constant.DELETE_FROM_EVERYONE.value, IMProcessor.STATUS_DELETE_OK_RECEIVED, messageID, orgAccountId, timestamp, terAccountId, groupID).build();
                    scyllaDBConnector.getConnection().execute(statement);
                }
            }
        } catch (Exception ee) {
            logger.error("Exception at deleting chat thread: ", ee);
        }
    }

    public void clearAllChatThread() {

    }

    /**
     * Lists a user's messages in one status, as sender when isOrg is true and as receiver
     * otherwise. It matches the combined 'accountID;status' column written on insert and on status
     * updates; for example, account A7 with status 2 matches 'A7;2'. Results are paged by
     * PAGE_SIZE with a ten-minute timeout, and iteration reads every page.
     */
    public List<MessageInfoDTO> getMessageInfoDTOByUserPinAndStatus(final String userPin, final int messageStatus, final boolean isOrg) {
        List<MessageInfoDTO> messages = new ArrayList<>();
        try {
            String userAccountID = userRepository.getAccountIDByUsername(userPin);
            String query = "SELECT imhmessageid, imhTerAccountID, imhsrctimestamp, imhOrgAccountID, imhburnafter, imhdeliverytime, imheditcount, imhfuturetimestamp, imhgroupid, imhmessage, imhreceivedtimestamp, imhlastmodificationtime, imhseentime, imhsessionid, imhstatus FROM imMessageHistory";
            // The choice of column decides the role: imhOrgWithStatus matches the user as sender,
            // imhTerWithStatus as receiver.
            query += isOrg ? " WHERE imhOrgWithStatus = ?" : " WHERE imhTerWithStatus = ?";
            SimpleStatement statement = SimpleStatement.builder(query).addPositionalValue(userAccountID + SEMI_COLON + messageStatus).setTimeout(Duration.ofMinutes(10)).setPageSize(PAGE_SIZE).build();
            CqlSession cassandraConnection = scyllaDBConnector.getConnection();
            ResultSet rs = cassandraConnection.execute(statement);
            for (Row row : rs) {
                MessageInfoDTO messageInfoDTO = new MessageInfoDTO();
                messageInfoDTO.setMessageID(row.getString("imhmessageid"));
                messageInfoDTO.setGroupID(row.getString("imhgroupid"));
                messageInfoDTO.setMessageStatus(row.getInt("imhStatus"));
                messageInfoDTO.setFromUser(userRepository.getUsernameByAccountID(row.getString("imhOrgAccountID")));
                messageInfoDTO.setToUser(userRepository.getUsernameByAccountID(row.getString("imhTerAccountID")));
                messageInfoDTO.setSessionID(row.getString("imhsessionid"));
                messageInfoDTO.setMessageContent(row.getString("imhmessage"));
                messageInfoDTO.setMessageEditCount(row.getInt("imheditcount"));
                messageInfoDTO.setBurnAfterReadInSec(row.getInt("imhburnafter"));
                messageInfoDTO.setSrcTimeStamp(row.getLong("imhSrcTimestamp"));
                messageInfoDTO.setMessageReceivedTime(row.getLong("imhReceivedTimestamp"));
                messageInfoDTO.setMessageFutureTimeStamp(row.getLong("imhFutureTimestamp"));
                messageInfoDTO.setMessageDeliveryTime(row.getLong("imhDeliveryTime"));
                messageInfoDTO.setMessageSeenTime(row.getLong("imhSeenTime"));

                messages.add(messageInfoDTO);
            }
            return messages;
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
            throw err;
        }
    }
    /**
     * Scans for rows with status -1 whose future timestamp is before the given time. ALLOW
     * FILTERING lets CQL filter on these non-key columns without a key restriction. Unlike the
     * other readers, it keeps raw account IDs with no username lookup.
     */
    public List<MessageInfoDTO> getPendingFutureMessages(long timestamp) throws Exception {
        List<MessageInfoDTO> pendingMessages = new ArrayList<>();
        try {
            String query = "SELECT imhMessageID, imhTerAccountID, imhSrcTimestamp, imhOrgAccountID, imhGroupID, imhSessionID, imhStatus, imhMessage, imhFutureTimestamp, imhDeliveryTime, imhSeenTime, imhBurnAfter " +
                    "FROM imMessageHistory WHERE imhStatus = -1 AND imhFutureTimestamp < ? ALLOW FILTERING;";
            logger.info("CQL for future messages: {}", query);
            CqlSession cqlSession = scyllaDBConnector.getConnection();
            // The timestamp is the only bound value; the status -1 is fixed in the query text.
            // Results are read PAGE_SIZE rows per page.
            ResultSet resultSet = cqlSession.execute(SimpleStatement.builder(query).addPositionalValue(timestamp).setPageSize(PAGE_SIZE).build());
            for (Row row : resultSet) {
                MessageInfoDTO messageInfo = new MessageInfoDTO();
                messageInfo.setMessageID(row.getString("imhMessageID"));
                // The receiver's account ID is stored in terTableKey and the sender's account ID
                // in fromUser; neither is turned into a username.
                messageInfo.setTerTableKey(row.getString("imhTerAccountID"));
                messageInfo.setSrcTimeStamp(row.getLong("imhSrcTimestamp"));
                messageInfo.setFromUser(row.getString("imhOrgAccountID"));
                messageInfo.setGroupID(row.getString("imhGroupID"));
                messageInfo.setSessionID(row.getString("imhSessionID"));
                messageInfo.setMessageStatus(row.getInt("imhStatus"));
                messageInfo.setMessageContent(row.getString("imhMessage"));
                messageInfo.setMessageFutureTimeStamp(row.getLong("imhFutureTimestamp"));
                messageInfo.setMessageDeliveryTime(row.getLong("imhDeliveryTime"));
                messageInfo.setMessageSeenTime(row.getLong("imhSeenTime"));
                messageInfo.setBurnAfterReadInSec(row.getInt("imhBurnAfter"));
                pendingMessages.add(messageInfo);
            }
            logger.info("Fetch total future messages: {} Time taken: {}", pendingMessages.size(), System.currentTimeMillis() - timestamp);
            return pendingMessages;
        } catch (Exception ex) {
            logger.error("Error fetching pending future messages", ex);
            throw ex;
        }
    }
}
