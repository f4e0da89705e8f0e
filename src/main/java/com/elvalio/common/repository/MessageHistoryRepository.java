/*
 * Reads message-history views over a CQL connection and reduces the rows either to one summary per
 * conversation or to a set of message IDs. Usernames are first turned into account IDs by the user
 * repository. Private fetch helpers then run one query each against an org-side, ter-side or
 * org-ter view. Some fold rows into a caller's map keyed by conversation, keeping the newest
 * message per key; others return the rows as a list. The chat-list method merges four fetches and
 * sorts the result, while the group and one-to-one history methods loop, widening the limit each
 * round and merging two lists into the caller's set through mergeList.
 */
package com.elvalio.common.repository;

import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.solnetro.srk.connector.cassandra.CassandraConnector;
import com.elvalio.common.dto.MessageShortInfoDTO;
import com.elvalio.common.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageHistoryRepository {

    private final Logger logger = LoggerFactory.getLogger(MessageHistoryRepository.class);

    /**
     * Separator placed between two account IDs to build a composite map key; the org-side and
     * ter-side helpers both put the user's own ID first, so one conversation pair yields the same
     * key from either side.
     */
    private static final String SEMI_COLON = ";";

    /**
     * Source of the session that every query in this class runs on; a fresh getConnection() call
     * is made for each statement.
     */
    private final CassandraConnector scyllaDBConnector;
    /**
     * Used only to turn usernames into the account IDs that the views are filtered on.
     */
    private final UserRepository userRepository;

    public MessageHistoryRepository(CassandraConnector scyllaDBConnector, UserRepository userRepository) {
        this.scyllaDBConnector = scyllaDBConnector;
        this.userRepository = userRepository;
    }

    @Deprecated
    private long getMessageHistoryFromOrgTableOld(String orgAccountID, long srcTimestamp, ArrayList<String> groupIdList, int recordLimit, HashMap<String, MessageShortInfoDTO> messageHistory) {
        long minTimestamp = srcTimestamp;
        try {
            String query = "SELECT imhgroupid,imhorgaccountid,imhsrctimestamp,imhmessageid,imhteraccountid from vbImOrgMessageHistoryView where ";

            // With a group list the group filter becomes an IN bound to a list, otherwise an
            // equality on one value. recordLimit is concatenated into the CQL text rather than
            // bound, so each distinct limit gives a different query string.
            query += (groupIdList != null && !groupIdList.isEmpty() ? " imhGroupId IN ? " : " imhgroupid = ? ") + " and imhOrgAccountId =? and imhSrcTimestamp <= ? limit " + recordLimit;

            // A null list means one-to-one history: the group ID is bound as an empty string and
            // rows are keyed by orgAccountID;terAccountID.
            if (groupIdList == null) {
                SimpleStatement statement = SimpleStatement.builder(query).addPositionalValues("", orgAccountID, srcTimestamp).build();

                logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());

                ResultSet resultSet = scyllaDBConnector.getConnection().execute(statement);

                for (Row row : resultSet) {
                    String groupID = row.getString("imhgroupid");
                    String terAccountID = row.getString("imhteraccountid");

                    long messageTimestamp = row.getLong("imhsrctimestamp");

                    String key = orgAccountID + SEMI_COLON + terAccountID;
                    MessageShortInfoDTO prevMsgInfo = messageHistory.get(key);
                    // An existing entry is replaced only by a strictly newer row; on equal
                    // timestamps the first row read keeps its message ID.
                    if (prevMsgInfo != null) {
                        if (prevMsgInfo.getTimestamp() < messageTimestamp) {
                            prevMsgInfo.setTimestamp(messageTimestamp);
                            prevMsgInfo.setMessageID(row.getString("imhMessageId"));
                        }
                    } else {
                        MessageShortInfoDTO shortMessageInfo = new MessageShortInfoDTO();
                        shortMessageInfo.setTimestamp(messageTimestamp);
                        shortMessageInfo.setMessageID(row.getString("imhMessageId"));
                        messageHistory.put(key, shortMessageInfo);
                    }
                    minTimestamp = Math.min(minTimestamp, messageTimestamp);
                }
            } else {

                // Group IDs go out in chunks of at most 50 per IN query. For example, 120 IDs give
                // (120 + 49) / 50 = 3 batches covering indexes 0–49, 50–99 and 100–119.
                int groupIdListSize = groupIdList.size(), batchSize = 50;
                int totalBatches = (groupIdListSize + batchSize - 1) / batchSize;

                for (int i = 0; i < totalBatches; i++) {
                    // subList is a view on groupIdList, so the list must not be changed
                    // structurally while the batches run.
                    List<String> batchGroupIDs = groupIdList.subList(i * batchSize, Math.min((i + 1) * batchSize, groupIdList.size()));

                    SimpleStatement statement = SimpleStatement.builder(query).addPositionalValues(batchGroupIDs, orgAccountID, srcTimestamp).build();

                    logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());

                    ResultSet resultSet = scyllaDBConnector.getConnection().execute(statement);

                    for (Row row : resultSet) {
                        String groupID = row.getString("imhgroupid");
                        String terAccountID = row.getString("imhteraccountid");

                        long messageTimestamp = row.getLong("imhsrctimestamp");

                        // In the group branch rows are keyed by group ID alone, so all rows from
                        // one group collapse into a single newest entry.
                        String key = groupID;
                        MessageShortInfoDTO prevMsgInfo = messageHistory.get(key);
                        if (prevMsgInfo != null) {
                            if (prevMsgInfo.getTimestamp() < messageTimestamp) {
                                prevMsgInfo.setTimestamp(messageTimestamp);
                                prevMsgInfo.setMessageID(row.getString("imhMessageId"));
                            }
                        } else {
                            MessageShortInfoDTO shortMessageInfo = new MessageShortInfoDTO();
                            shortMessageInfo.setTimestamp(messageTimestamp);
                            shortMessageInfo.setMessageID(row.getString("imhMessageId"));
                            messageHistory.put(key, shortMessageInfo);
                        }
                        minTimestamp = Math.min(minTimestamp, messageTimestamp);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return minTimestamp;
    }

    @Deprecated
    private long getMessageHistoryFromTerTableOld(String terAccountID, long srcTimestamp, ArrayList<String> groupIdList, int recordLimit, HashMap<String, MessageShortInfoDTO> messageHistory) {
        long minTimestamp = srcTimestamp;

        try {
            String query = "SELECT imhgroupid,imhorgaccountid,imhsrctimestamp,imhmessageid,imhteraccountid from vbimtermessagehistoryview where ";
            query += (groupIdList != null && !groupIdList.isEmpty() ? "imhGroupId IN ? " : " imhgroupid = ? ") + " and imhTerAccountid =? and imhsrctimestamp <= ? limit " + recordLimit;

            if (groupIdList == null) {
                SimpleStatement statement = SimpleStatement.builder(query).addPositionalValues("", terAccountID, srcTimestamp).build();

                logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());

                ResultSet resultSet = scyllaDBConnector.getConnection().execute(statement);

                for (Row row : resultSet) {
                    String groupID = row.getString("imhgroupid");
                    String orgAccountID = row.getString("imhorgaccountid");
                    long messageTimestamp = row.getLong("imhsrctimestamp");

                    // Keys a row without a group by the pair; for example ter "T1" and org "O9"
                    // give "T1;O9". A row with a group is keyed by the group ID alone.
                    String key = (groupID == null || groupID.isBlank()) ? terAccountID + SEMI_COLON + orgAccountID : groupID;
                    MessageShortInfoDTO prevMsgInfo = messageHistory.get(key);
                    if (prevMsgInfo != null) {
                        if (prevMsgInfo.getTimestamp() < messageTimestamp) {
                            prevMsgInfo.setTimestamp(messageTimestamp);
                            prevMsgInfo.setMessageID(row.getString("imhmessageid"));
                        }
                    } else {
                        MessageShortInfoDTO shortMessageInfo = new MessageShortInfoDTO();
                        shortMessageInfo.setTimestamp(messageTimestamp);
                        shortMessageInfo.setMessageID(row.getString("imhmessageid"));
                        messageHistory.put(key, shortMessageInfo);
                    }
                    minTimestamp = Math.min(minTimestamp, messageTimestamp);
                }
            } else {

                int groupIdListSize = groupIdList.size(), batchSize = 50;
                // Same batching as the org variant: at most 50 group IDs per query, with the last
                // batch holding the remainder.
                int totalBatches = (groupIdListSize + batchSize - 1) / batchSize;

                for (int i = 0; i < totalBatches; i++) {
                    List<String> batchGroupIDs = groupIdList.subList(i * batchSize, Math.min((i + 1) * batchSize, groupIdListSize));

                    SimpleStatement statement = SimpleStatement.builder(query).addPositionalValues(batchGroupIDs, terAccountID, srcTimestamp).build();

                    logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());

                    ResultSet resultSet = scyllaDBConnector.getConnection().execute(statement);

                    for (Row row : resultSet) {
                        String groupID = row.getString("imhgroupid");
                        String orgAccountID = row.getString("imhorgaccountid");
                        long messageTimestamp = row.getLong("imhsrctimestamp");

                        String key = (groupID == null || groupID.isBlank()) ? terAccountID + SEMI_COLON + orgAccountID : groupID;
                        MessageShortInfoDTO prevMsgInfo = messageHistory.get(key);
                        if (prevMsgInfo != null) {
                            if (prevMsgInfo.getTimestamp() < messageTimestamp) {
                                prevMsgInfo.setTimestamp(messageTimestamp);
                                prevMsgInfo.setMessageID(row.getString("imhmessageid"));
                            }
                        } else {
                            MessageShortInfoDTO shortMessageInfo = new MessageShortInfoDTO();
                            shortMessageInfo.setTimestamp(messageTimestamp);
                            shortMessageInfo.setMessageID(row.getString("imhmessageid"));
                            messageHistory.put(key, shortMessageInfo);
                        }
                        minTimestamp = Math.min(minTimestamp, messageTimestamp);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return minTimestamp;
    }

    /**
     * Adds the org-side conversations of orgAccountID to messageHistory. With onlyGroupByGroupId
     * false the query keeps only rows whose group ID is empty and groups by org, group and ter
     * account, giving one row per one-to-one partner. With true the group filter is dropped and
     * grouping is by org and group only.
     */
    private void fetchOrgTableForChatList(String orgAccountID, boolean onlyGroupByGroupId, HashMap<String, MessageShortInfoDTO> messageHistory) {
        try {
            String query = "SELECT imhgroupid,imhorgaccountid,imhsrctimestamp,imhmessageid,imhteraccountid from vbImChatListOrgMessageHistoryView where ";
            query += " imhOrgAccountId =? " + (onlyGroupByGroupId ? "" : " and imhGroupId ='' ") + " group by imhOrgAccountId, imhgroupid " + (onlyGroupByGroupId ? "" : " ,imhTerAccountId");
            SimpleStatement statement = SimpleStatement.builder(query).addPositionalValues(orgAccountID).build();

            logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());

            ResultSet resultSet = scyllaDBConnector.getConnection().execute(statement);

            for (Row row : resultSet) {
                String groupID = row.getString("imhgroupid");
                String terAccountID = row.getString("imhteraccountid");

                long messageTimestamp = row.getLong("imhsrctimestamp");

                // A row with a non-empty group, in group mode, is keyed by group ID; every other
                // row is keyed by orgAccountID;terAccountID. A one-to-one row from group mode can
                // therefore land on the same key as a row from the pair mode and update it when
                // newer.
                String key = onlyGroupByGroupId && !TextUtils.isEmpty(groupID) ? groupID : orgAccountID + SEMI_COLON + terAccountID;
                MessageShortInfoDTO prevMsgInfo = messageHistory.get(key);
                if (prevMsgInfo != null) {
                    if (prevMsgInfo.getTimestamp() < messageTimestamp) {
                        prevMsgInfo.setTimestamp(messageTimestamp);
                        prevMsgInfo.setMessageID(row.getString("imhMessageId"));
                    }
                } else {
                    MessageShortInfoDTO shortMessageInfo = new MessageShortInfoDTO();
                    shortMessageInfo.setTimestamp(messageTimestamp);
                    // Only a newly created entry records the partner account; a later, newer row
                    // for the same key changes the timestamp and message ID but keeps this account
                    // ID.
                    shortMessageInfo.setTerAccountId(terAccountID);
                    shortMessageInfo.setMessageID(row.getString("imhMessageId"));
                    messageHistory.put(key, shortMessageInfo);
                }
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Ter-side mirror of fetchOrgTableForChatList over the ter chat-list view, filtering on
     * terAccountID and grouping by ter account, group and, in pair mode, org account.
     */
    private void fetchTerTableForChatList(String terAccountID, boolean onlyGroupByGroupId, HashMap<String, MessageShortInfoDTO> messageHistory) {
        try {
            String query = "SELECT imhgroupid,imhorgaccountid,imhsrctimestamp,imhmessageid,imhteraccountid from vbImChatListTerMessageHistoryView where ";
            query += " imhTerAccountid=? " + (onlyGroupByGroupId ? "" : " and imhGroupId ='' ") + " group by imhTerAccountId, imhgroupid " + (onlyGroupByGroupId ? "" : " ,imhOrgAccountId");
            SimpleStatement statement = SimpleStatement.builder(query).addPositionalValues(terAccountID).build();

            logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());

            ResultSet resultSet = scyllaDBConnector.getConnection().execute(statement);

            for (Row row : resultSet) {
                String groupID = row.getString("imhgroupid");
                String orgAccountID = row.getString("imhorgaccountid");

                long messageTimestamp = row.getLong("imhsrctimestamp");

                // The key puts terAccountID first. For a user U talking to P, this gives "U;P",
                // the same key the org-side fetch builds, so both directions of one conversation
                // merge into one entry.
                String key = onlyGroupByGroupId && !TextUtils.isEmpty(groupID) ? groupID : terAccountID + SEMI_COLON + orgAccountID;
                MessageShortInfoDTO prevMsgInfo = messageHistory.get(key);
                if (prevMsgInfo != null) {
                    if (prevMsgInfo.getTimestamp() < messageTimestamp) {
                        prevMsgInfo.setTimestamp(messageTimestamp);
                        prevMsgInfo.setMessageID(row.getString("imhmessageid"));
                    }
                } else {
                    MessageShortInfoDTO shortMessageInfo = new MessageShortInfoDTO();
                    shortMessageInfo.setTimestamp(messageTimestamp);
                    // The ter-account field of the DTO receives the row's org account ID here,
                    // i.e. the account other than terAccountID.
                    shortMessageInfo.setTerAccountId(orgAccountID);
                    shortMessageInfo.setMessageID(row.getString("imhmessageid"));
                    messageHistory.put(key, shortMessageInfo);
                }
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Returns up to recordLimit rows of one group from the org view for orgAccountID, with
     * timestamps at or before srcTimestamp, one DTO per row in the order the result set yields
     * them. On error the list holds the rows read so far.
     */
    private ArrayList<MessageShortInfoDTO> fetchOrgTableForGroupChat(String orgAccountID, long srcTimestamp, String groupId, int recordLimit) {
        ArrayList<MessageShortInfoDTO> messageShortInfoDTOS = new ArrayList<>();
        try {
            String query = "SELECT imhgroupid,imhorgAccountID,imhsrctimestamp,imhmessageid,imhterAccountID from vbimorgmessagehistoryview where ";
            query += " imhgroupid = ? and imhorgAccountID =? and imhsrctimestamp <=? limit " + recordLimit;
            SimpleStatement statement = SimpleStatement.builder(query).addPositionalValues(groupId, orgAccountID, srcTimestamp).build();

            logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());

            ResultSet resultSet = scyllaDBConnector.getConnection().execute(statement);

            for (Row row : resultSet) {
                String messageId = row.getString("imhmessageid");
                String terAccountId = row.getString("imhterAccountID");

                long messageTimestamp = row.getLong("imhsrctimestamp");

                MessageShortInfoDTO messageShortInfoDTO = new MessageShortInfoDTO();
                messageShortInfoDTO.setTimestamp(messageTimestamp);
                messageShortInfoDTO.setMessageID(messageId);
                messageShortInfoDTO.setTerAccountId(terAccountId);

                messageShortInfoDTOS.add(messageShortInfoDTO);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return messageShortInfoDTOS;
    }

    /**
     * Same as fetchOrgTableForGroupChat but reads the ter view and filters on terAccountID, so the
     * group helpers together cover messages where the user appears on either side.
     */
    private ArrayList<MessageShortInfoDTO> fetchTerTableForGroupChat(String terAccountID, long srcTimestamp, String groupId, int recordLimit) {
        ArrayList<MessageShortInfoDTO> messageShortInfoDTOS = new ArrayList<>();
        try {
            String query = "SELECT imhgroupid,imhorgAccountID,imhsrctimestamp,imhmessageid,imhterAccountID from vbImTerMessageHistoryView where ";
            query += " imhGroupId = ? and imhTerAccountID =? and imhSrcTimestamp <= ? limit " + recordLimit;
            SimpleStatement statement = SimpleStatement.builder(query).addPositionalValues(groupId, terAccountID, srcTimestamp).build();

            logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());

            ResultSet resultSet = scyllaDBConnector.getConnection().execute(statement);

            for (Row row : resultSet) {
                String messageId = row.getString("imhmessageid");
                String terAccountId = row.getString("imhterAccountID");
                long messageTimestamp = row.getLong("imhsrctimestamp");

                MessageShortInfoDTO messageShortInfoDTO = new MessageShortInfoDTO();
                messageShortInfoDTO.setTimestamp(messageTimestamp);
                messageShortInfoDTO.setMessageID(messageId);
                messageShortInfoDTO.setTerAccountId(terAccountId);

                messageShortInfoDTOS.add(messageShortInfoDTO);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return messageShortInfoDTOS;
    }

    /**
     * Returns up to recordLimit rows for one ordered org/ter pair from the org-ter view, with
     * timestamps at or before timestamp. A null groupId is bound as an empty string. The DTOs
     * carry only timestamp and message ID.
     */
    private ArrayList<MessageShortInfoDTO> fetchOrgTerTableForSingleThread(String orgAccountID, String terAccountID, String groupId, long timestamp, int recordLimit) {
        ArrayList<MessageShortInfoDTO> messageShortInfoDTOS = new ArrayList<>();
        try {
            String query = "SELECT imhgroupid,imhorgAccountID,imhterAccountID,imhsrctimestamp,imhmessageid from vbimorgtermessagehistoryview where imhgroupid =? " +
                    "and imhorgAccountID =? and imhterAccountID =? and imhsrctimestamp <= ? limit " + recordLimit;
            SimpleStatement statement = SimpleStatement.builder(query).addPositionalValues((groupId == null ? "" : groupId), orgAccountID, terAccountID, timestamp).build();

            logger.info("Executing query: {} with values: {}", statement.getQuery(), statement.getPositionalValues());

            ResultSet resultSet = scyllaDBConnector.getConnection().execute(statement);

            for (Row row : resultSet) {
                String messageId = row.getString("imhMessageId");
                long messageTimestamp = row.getLong("imhSrcTimestamp");

                MessageShortInfoDTO messageShortInfoDTO = new MessageShortInfoDTO();
                messageShortInfoDTO.setTimestamp(messageTimestamp);
                messageShortInfoDTO.setMessageID(messageId);

                messageShortInfoDTOS.add(messageShortInfoDTO);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return messageShortInfoDTOS;
    }

    /**
     * Builds the user's chat list by running the pair-mode and then the group-mode fetch on both
     * the org and ter sides into one map. Because the map keeps the newest row per key, the order
     * of the four calls only matters for equal timestamps.
     */
    public List<MessageShortInfoDTO> getChatListOfUser(String username, long srcTimestamp, final int RECORD_LIMIT) throws Exception {

        logger.info("Chat list history fetching for {} where timestamp: {}", username, srcTimestamp);

        String userAccountID = userRepository.getAccountIDByUsername(username);


        HashMap<String, MessageShortInfoDTO> messageHistoryMap = new HashMap<>();

        fetchOrgTableForChatList(userAccountID, false, messageHistoryMap);
        fetchTerTableForChatList(userAccountID, false, messageHistoryMap);

        fetchOrgTableForChatList(userAccountID, true, messageHistoryMap);
        fetchTerTableForChatList(userAccountID, true, messageHistoryMap);

        ArrayList<MessageShortInfoDTO> messageShortInfoDTOS = new ArrayList<>(messageHistoryMap.values());
        // Sorts by the DTO's own natural ordering, which decides which entries the limit below
        // keeps.
        Collections.sort(messageShortInfoDTOS);

        ArrayList<MessageShortInfoDTO> result = new ArrayList<>();

        // Keeps entries at or before srcTimestamp, in sorted order, and stops once RECORD_LIMIT
        // are kept. For example, with a limit of 2 and timestamps 50, 40, 30 against srcTimestamp
        // 45, the result is 40 and 30.
        for (int count = 0; count < messageShortInfoDTOS.size(); count++) {
            MessageShortInfoDTO messageShortInfoDTO = messageShortInfoDTOS.get(count);
            if (messageShortInfoDTO.getTimestamp() <= srcTimestamp) {
                result.add(messageShortInfoDTO);
            }
            if (result.size() == RECORD_LIMIT) {
                break;
            }
        }
        return result;
    }

    /**
     * Fills the caller's messageHistory set with message IDs of one group, reading both the org
     * and ter views for the same user account. Because the set removes duplicates, rows fetched
     * again in a later round do not grow it.
     */
    public void getGroupChatHistory(String username, String groupID, long srcTimestamp, HashSet<String> messageHistory, final int RECORD_LIMIT) {

        logger.info("Group chat history fetching for {} where groupID: {} and timestamp: {}", username, groupID, srcTimestamp);

        int factor = 1;

        String userAccountID = userRepository.getAccountIDByUsername(username);

        long nextTimestamp = srcTimestamp, minTimestamp = srcTimestamp, prevNumOfMessages = 0;

        // Widen the fetch window each round until enough messages are collected or no new ones appear
        do {
            prevNumOfMessages = messageHistory.size();
            // Each round raises the per-query limit to factor × RECORD_LIMIT. With RECORD_LIMIT 20
            // this gives 20, then 40, then 60, and so on.
            ArrayList<MessageShortInfoDTO> messageShortInfoDTOS1 = fetchOrgTableForGroupChat(userAccountID, nextTimestamp, groupID, factor * RECORD_LIMIT);
            ArrayList<MessageShortInfoDTO> messageShortInfoDTOS2 = fetchTerTableForGroupChat(userAccountID, nextTimestamp, groupID, factor * RECORD_LIMIT);

            minTimestamp = mergeList(messageShortInfoDTOS1, messageShortInfoDTOS2, messageHistory, minTimestamp, RECORD_LIMIT);
            // The next round's upper bound is the smallest timestamp merged so far. The queries
            // use <=, so messages at that timestamp are read again and absorbed by the set.
            nextTimestamp = minTimestamp;
            factor++;
        } while (messageHistory.size() < RECORD_LIMIT && prevNumOfMessages != messageHistory.size());
    }

    /**
     * Fills messageHistory with one-to-one message IDs between the two users. Each round queries
     * the org-ter view in both directions: user as org with partner as ter, then the reverse. The
     * rounds end on the same limit and no-progress test as the group history.
     */
    public void getSingleThreadChatHistory(String username, String toUser, long srcTimestamp, HashSet<String> messageHistory, final int RECORD_LIMIT) {

        logger.info("One to One chat history fetching for {} where toUser: {} and timestamp: {}", username, toUser, srcTimestamp);


        String userAccountID = userRepository.getAccountIDByUsername(username);
        String toUserAccountID = userRepository.getAccountIDByUsername(toUser);
        int factor = 1;

        long nextTimestamp = srcTimestamp, minTimestamp = srcTimestamp, prevNumOfMessages = 0;

        do {
            prevNumOfMessages = messageHistory.size();
            // A null group ID makes the helper bind an empty group, so only non-group messages
            // between the pair are returned.
            ArrayList<MessageShortInfoDTO> messageShortInfoDTOS1 = fetchOrgTerTableForSingleThread(userAccountID, toUserAccountID, null, nextTimestamp, RECORD_LIMIT * factor);
            ArrayList<MessageShortInfoDTO> messageShortInfoDTOS2 = fetchOrgTerTableForSingleThread(toUserAccountID, userAccountID, null, nextTimestamp, RECORD_LIMIT * factor);

            minTimestamp = mergeList(messageShortInfoDTOS1, messageShortInfoDTOS2, messageHistory, minTimestamp, RECORD_LIMIT);
            nextTimestamp = minTimestamp;
            factor++;
        } while (messageHistory.size() < RECORD_LIMIT && prevNumOfMessages != messageHistory.size());

    }

    // Merges two newest-first lists into messageHistory until RECORD_LIMIT is reached; returns the smallest timestamp seen
    private long mergeList(ArrayList<MessageShortInfoDTO> messageShortInfoDTOS1, ArrayList<MessageShortInfoDTO> messageShortInfoDTOS2, Set<String> messageHistory, long minTimestamp, long RECORD_LIMIT) {
        // Two cursors walk the lists; each pass adds exactly one message ID, from whichever head
        // has the larger timestamp, with ties going to the first list.
        int ptr1 = 0, ptr2 = 0;

        while (ptr1 < messageShortInfoDTOS1.size() || ptr2 < messageShortInfoDTOS2.size()) {
            MessageShortInfoDTO infoDTO1 = null, infoDTO2 = null;

            if (ptr1 < messageShortInfoDTOS1.size()) {
                infoDTO1 = messageShortInfoDTOS1.get(ptr1);
            }

            if (ptr2 < messageShortInfoDTOS2.size()) {
                infoDTO2 = messageShortInfoDTOS2.get(ptr2);
            }

            if (infoDTO1 != null && infoDTO2 != null) {
                if (infoDTO1.getTimestamp() >= infoDTO2.getTimestamp()) {
                    messageHistory.add(infoDTO1.getMessageID());
                    ptr1++;
                } else {
                    messageHistory.add(infoDTO2.getMessageID());
                    ptr2++;
                }
                // When both heads exist, the minimum takes both head timestamps, including the one
                // not consumed in this pass.
                minTimestamp = Math.min(minTimestamp, Math.min(infoDTO2.getTimestamp(), infoDTO1.getTimestamp()));
            } else if (infoDTO1 != null) {
                messageHistory.add(infoDTO1.getMessageID());
                ptr1++;
                minTimestamp = Math.min(minTimestamp, infoDTO1.getTimestamp());
            } else if (infoDTO2 != null) {
                messageHistory.add(infoDTO2.getMessageID());
                ptr2++;
                minTimestamp = Math.min(minTimestamp, infoDTO2.getTimestamp());
            }

            // The limit is tested after every add. Adding an ID that is already present leaves the
            // size unchanged, so duplicates do not count toward RECORD_LIMIT.
            if (messageHistory.size() == RECORD_LIMIT) {
                break;
            }
        }
        // The returned minimum never exceeds the minTimestamp passed in, and the callers use it as
        // the next round's upper bound.
        return minTimestamp;
    }
}
