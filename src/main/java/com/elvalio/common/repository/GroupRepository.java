/*
 * Keeps chat group records in the Cassandra table vbGroupDetails, with a Redis copy of each
 * group's JSON in front of it, and writes one pending-notification row per member for every group
 * change. getGroupInfo reads the cache first and falls back to the table, turning the stored
 * account IDs into usernames before it caches the result. The member, admin, topic and image
 * methods each load the group through getGroupInfo, edit the username-based DTO, bump its version
 * and rewrite the cache. They then apply a targeted CQL update, converting usernames to account
 * IDs where a set column changes, and fan out notifications through
 * addToGroupChatPendingNotification. getPendingGroupChatNotification lists a member's
 * notifications, and updateEventResponse clears one by flagging it rather than deleting it.
 */
package com.elvalio.common.repository;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.querybuilder.QueryBuilder;
import com.datastax.oss.driver.api.querybuilder.insert.Insert;
import com.datastax.oss.driver.api.querybuilder.select.Select;
import com.datastax.oss.driver.api.querybuilder.update.Update;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.solnetro.srk.connector.cassandra.CassandraConnector;
import com.solnetro.srk.connector.redis.RedisConnector;
import com.elvalio.common.constants.redis.RedisKeySuffix;
import com.elvalio.common.dto.GroupDTO;
import com.elvalio.common.util.SerializerAndDeserializer;
import com.elvalio.common.util.TextUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state of its own beyond the logger and the three collaborators passed to the
 * constructor.
 */
public class GroupRepository {
    private final Logger logger = LoggerFactory.getLogger(GroupRepository.class);
    /**
     * Cache for serialized GroupDTO JSON, keyed by group ID plus
     * RedisKeySuffix.GROUP_INFO_BY_ID_SUFFIX; the cached DTO holds usernames, not account IDs.
     */
    private final RedisConnector redisConnector;
    /**
     * Supplies sessions, the keyspace name through getDatabase, and the threadPoolExecutor that
     * addMemberToGroup uses for its deferred write.
     */
    private final CassandraConnector cassandraConnector;
    /**
     * Translates between the usernames used in DTOs and the account IDs stored in vbGroupDetails,
     * and keeps each user's list of group IDs in step.
     */
    private final UserRepository userRepository;
    public GroupRepository(RedisConnector redisConnector, CassandraConnector cassandraConnector, UserRepository userRepository) {
        this.redisConnector = redisConnector;
        this.cassandraConnector = cassandraConnector;
        this.userRepository = userRepository;
    }
    /**
     * Returns the group with usernames in its creator, admin and member fields, or null when
     * neither the cache nor the table has it. A cache hit skips Cassandra and the user lookups. A
     * miss costs one row read plus three username lookups and refills the cache. Any failure,
     * including cached JSON that cannot be parsed, is logged and rethrown.
     */
    public GroupDTO getGroupInfo(String groupID) throws JsonProcessingException {
        GroupDTO groupDTO = null;
        CqlSession cassandraConnection = null;
        try {
            long startTime = System.nanoTime();
            String groupString = redisConnector.get(groupID + RedisKeySuffix.GROUP_INFO_BY_ID_SUFFIX);
            // An empty or missing cache value counts as a miss, so the database is consulted.
            if (!TextUtils.isEmpty(groupString)) {
                // Elapsed time is logged in milliseconds: nanoseconds divided by one million, so
                // 2,500,000 ns logs as 2.5.
                logger.info("Found group with ID: {} in cache time = {}", groupID, (System.nanoTime() - startTime) * 1.0 / 1000000L);
                groupDTO = SerializerAndDeserializer.JacksonInstance.getInstance().readValue(groupString, GroupDTO.class);
            }
            if (groupDTO == null) {
                logger.info("Group with id : {} not found in cache. Checking DB", groupID);
                // A session is obtained only on a cache miss.
                cassandraConnection = cassandraConnector.getConnection();
                Select query = QueryBuilder.selectFrom(cassandraConnector.getDatabase(), "vbGroupDetails")
                        .column("gdGroupId")
                        .column("gdGroupName")
                        .column("gdGroupCreator")
                        .column("gdAdminList")
                        .column("gdMemberList")
                        .column("gdGroupCreationTime")
                        .column("gdLastModificationTime")
                        .column("gdGroupImage")
                        .column("gdVersion")
                        .column("gdIsE2E")
                        .whereColumn("gdGroupId").isEqualTo(QueryBuilder.literal(groupID));

                SimpleStatement statement = query.build();
                ResultSet rs = cassandraConnection.execute(statement);
                // Only the first row is read; with no row, groupDTO stays null, nothing is cached
                // and null is returned.
                Row row = rs.one();
                if (row != null) {
                    groupDTO = new GroupDTO();

                    groupDTO.setGroupID(row.getString("gdGroupId"));
                    groupDTO.setGroupName(row.getString("gdGroupName"));

                    // the DB stores account IDs; the DTO carries usernames
                    groupDTO.setGroupCreator(userRepository.getUsernameByAccountID(row.getString("gdGroupCreator")));
                    groupDTO.setGroupAdmins(row.getSet("gdAdminList", String.class));
                    // The raw account-ID set is held only long enough to become an array for the
                    // batch lookup, and the next line replaces it with the username set.
                    List<String> groupAdminUsernames = userRepository.getUsernameByAccountID(groupDTO.getGroupAdmins().toArray(new String[0]));

                    groupDTO.setGroupAdmins(new HashSet<>(groupAdminUsernames));
                    groupDTO.setGroupMembers(row.getSet("gdMemberList", String.class));
                    List<String> groupMemberUsernames = userRepository.getUsernameByAccountID(groupDTO.getGroupMembers().toArray(new String[0]));
                    groupDTO.setGroupMembers(new HashSet<>(groupMemberUsernames));
                    // Times are epoch milliseconds, as createGroup writes them.
                    groupDTO.setGroupCreationTime(row.getLong("gdGroupCreationTime"));
                    groupDTO.setLastModificationTime(row.getLong("gdLastModificationTime"));
                    groupDTO.setGroupImage(row.getString("gdGroupImage"));
                    groupDTO.setGroupVersion(row.getInt("gdVersion"));
                    groupDTO.setE2E(row.getShort("gdIsE2E"));
                    // The cache is written only after every field is converted, so cached JSON
                    // carries usernames, and later cache hits rely on that.
                    redisConnector.set(groupID + RedisKeySuffix.GROUP_INFO_BY_ID_SUFFIX, groupDTO.toJSON());
                }
            }
            return groupDTO;
        } catch (Exception err){
            logger.error(err.getMessage(), err);
            throw err;
        }

    }

    /**
     * Expects groupDTO to carry usernames for the creator, admins and members. It writes the row
     * with account IDs, then notifies and links each member, and caches the DTO as given.
     * Notification failures are swallowed inside addToGroupChatPendingNotification. A failure in
     * the lookups, the insert, the user updates or the cache write is logged and rethrown.
     */
    public void createGroup(GroupDTO groupDTO) throws Exception {
        long startTime = System.nanoTime();
        try {
            String[] groupMemberStrArr = new String[groupDTO.getGroupMembers().size()];
            String[] groupAdminStrArr = new String[groupDTO.getGroupAdmins().size()];
            Iterator<String> groupMemberIter = groupDTO.getGroupMembers().iterator();
            Iterator<String> groupAdminIter = groupDTO.getGroupAdmins().iterator();

            // Both arrays are filled in a single pass bounded by the member count, and an admin is
            // copied on each pass while admins remain. With 3 members and 2 admins, the admin
            // array is filled on passes 0 and 1, and on pass 2 the admin iterator is exhausted.
            for (int i = 0; i < groupDTO.getGroupMembers().size(); i++) {
                if (groupMemberIter.hasNext()) {
                    groupMemberStrArr[i] = groupMemberIter.next();
                }
                if (groupAdminIter.hasNext()) {
                    groupAdminStrArr[i] = groupAdminIter.next();
                }
            }
            Set<String> groupMemberIds = new HashSet<>(userRepository.getAccountIDByUsername(groupMemberStrArr));
            Set<String> groupAdminIds = new HashSet<>(userRepository.getAccountIDByUsername(groupAdminStrArr));
            // The creator goes through the single-name overload, which returns one account ID
            // rather than a list.
            String groupCreatorAccID = userRepository.getAccountIDByUsername(groupDTO.getGroupCreator());

            long time = System.currentTimeMillis();
            // Worked example of the write timestamp: time = 1000 ms and nanoTime = 5,123,456 ns
            // give 5123 µs minus 5 × 1000, a sub-millisecond part of 123, so the timestamp is
            // 1,000,000 + 123 = 1,000,123 µs. When nanoTime is at most one million, nothing is
            // subtracted.
            long nanoTime = System.nanoTime();
            // write timestamp in microseconds: wall-clock millis plus the sub-millisecond part of nanoTime
            Insert query = QueryBuilder.insertInto(cassandraConnector.getDatabase(), "vbGroupDetails")
                    .value("gdGroupId", QueryBuilder.literal(groupDTO.getGroupID()))
                    .value("gdGroupName", QueryBuilder.literal(groupDTO.getGroupName()))
                    .value("gdGroupCreator", QueryBuilder.literal(groupCreatorAccID))
                    .value("gdAdminList", QueryBuilder.literal(groupAdminIds))
                    .value("gdMemberList", QueryBuilder.literal(groupMemberIds))
                    .value("gdGroupCreationTime", QueryBuilder.literal(time))
                    .value("gdLastModificationTime", QueryBuilder.literal(time))
                    .value("gdGroupImage", QueryBuilder.literal(groupDTO.getGroupImage()))
                    .value("gdVersion", QueryBuilder.literal(groupDTO.getGroupVersion()))
                    .value("gdIsE2E", QueryBuilder.literal(groupDTO.getE2E()))
                    .usingTimestamp((time * 1000) + (nanoTime / 1000) - (nanoTime > 1000000L ? (nanoTime / 1000000L) * 1000 : 0));
            CqlSession cassandraConnection = cassandraConnector.getConnection();
            // The group row is inserted before any notification or user link, so if the insert
            // fails, no notifications are written.
            cassandraConnection.execute(query.build());
            // Every notification uses the DTO's own creation time as its event time, so
            // updateEventResponse must be given that same value to clear it. The creator's own row
            // is written but flagged, because member equals actionPerformedBy.
            for (String member : groupDTO.getGroupMembers()) {
                addToGroupChatPendingNotification(cassandraConnection, groupDTO.getGroupID(), member, groupDTO.getGroupCreationTime(), GroupDTO.GROUP_CHAT_GROUP_CREATE, groupDTO.getGroupMembers(), groupDTO.getGroupName(), groupDTO.getGroupCreator(), true);
                userRepository.addGroupIDToUserDTO(member, groupDTO.getGroupID());
            }
            // The cache receives the username-based DTO, matching what getGroupInfo builds on a
            // miss.
            redisConnector.set(groupDTO.getGroupID() + RedisKeySuffix.GROUP_INFO_BY_ID_SUFFIX, groupDTO.toJSON());
            logger.info("createGroup Time to process and insert group in DB: {}", (System.nanoTime() - startTime) * 1.0 / 1000000L);
        } catch (Exception ex) {
            logger.error("createGroup Exception inserting buddy list ", ex);
            throw ex;
        }
    }
    /**
     * Writes one notification row for a single recipient, with a fresh random UUID in gcpnID. The
     * row is written even when it should not be shown; such rows carry gcpnIsDeleted = 1, which
     * getPendingGroupChatNotification filters out. Exceptions are logged and not rethrown, so one
     * failed row does not stop the caller's loop over members.
     */
    private void addToGroupChatPendingNotification(CqlSession cassandraConnection, String groupID, String member, long timestamp, short actionType, Set<String> members, String name, String actionPerformedBy, boolean addPendingEvent) {
        long startTime = System.nanoTime();
        try {
            // the user who performed the action needs no pending event
            int isDeleted = 0;
            // With addPendingEvent false, every recipient's row is flagged, so the event is stored
            // but is listed for no one.
            if (member.equals(actionPerformedBy) || !addPendingEvent) {
                isDeleted = 1;
            }
            long time = System.currentTimeMillis();
            // These two clock reads feed the same microsecond write-timestamp formula traced in
            // createGroup.
            long nanoTime = System.nanoTime();
            // gcpnTimestamp holds the caller's event time as an Instant, separate from the write
            // timestamp; updateEventResponse and getPendingGroupChatNotification both work with it
            // in epoch milliseconds.
            Insert query = QueryBuilder.insertInto(cassandraConnector.getDatabase(), "vbGroupChatPendingNotification")
                    .value("gcpnID", QueryBuilder.literal(UUID.randomUUID()))
                    .value("gcpnGroupID", QueryBuilder.literal(groupID))
                    .value("gcpnMember", QueryBuilder.literal(member))
                    .value("gcpnTimestamp", QueryBuilder.literal(Instant.ofEpochMilli(timestamp)))
                    .value("gcpnActionType", QueryBuilder.literal(actionType))
                    .value("gcpnMembers", QueryBuilder.literal(members))
                    .value("gcpnGroupName", QueryBuilder.literal(name))
                    .value("gcpnActionPerformedBy", QueryBuilder.literal(actionPerformedBy))
                    .value("gcpnIsDeleted", QueryBuilder.literal(isDeleted))
                    .usingTimestamp((time * 1000) + (nanoTime / 1000) - (nanoTime > 1000000L ? (nanoTime / 1000000L) * 1000 : 0));
            SimpleStatement statement = query.build();
            cassandraConnection.execute(statement);
            logger.info("createGroupNotification Time to process and insert group in DB = " + (System.nanoTime() - startTime) * 1.0 / 1000000L);
        } catch (Exception ex) {
            logger.error("createGroupNotification Exception inserting buddy list ", ex);
        }

    }

    /**
     * Updates the cache on the calling thread and returns. The Cassandra append, the notifications
     * and the user links run later on the connector's thread pool, and their failures are only
     * logged, so the caller sees success even if that deferred work fails. If the group is absent,
     * getGroupInfo returns null and the dereference throws; the catch logs that and rethrows it.
     */
    public void addMemberToGroup(Set<String> groupMembers, String fromUser, String groupID, long timestamp) throws Exception {
        long startTime = System.nanoTime();
        try {
            GroupDTO groupDTO = getGroupInfo(groupID);
            // The added usernames join the cached set; any name already present stays a single
            // entry, because it is a set.
            groupDTO.getGroupMembers().addAll(groupMembers);
            groupDTO.increaseGroupVersion();
            groupDTO.setLastModificationTime(timestamp);
            redisConnector.set(groupID + RedisKeySuffix.GROUP_INFO_BY_ID_SUFFIX, groupDTO.toJSON());
            // The task captures groupDTO after its version bump, so the row receives the same
            // version the cache already holds.
            cassandraConnector.threadPoolExecutor.execute(() -> {
                try {
                    // The conversion to account IDs runs inside the task, so its cost does not
                    // delay the caller.
                    Set<String> memberAccIdSet = new HashSet<>(userRepository.getAccountIDByUsername(groupMembers.toArray(new String[0])));
                    Update query = QueryBuilder.update(cassandraConnector.getDatabase(), "vbGroupDetails")
                            .append("gdMemberList", QueryBuilder.literal(memberAccIdSet))
                            .setColumn("gdLastModificationTime", QueryBuilder.literal(System.currentTimeMillis()))
                            .setColumn("gdVersion", QueryBuilder.literal(groupDTO.getGroupVersion()))
                            .whereColumn("gdGroupId").isEqualTo(QueryBuilder.literal(groupID));
                    SimpleStatement statement = query.build();
                    CqlSession cassandraConnection = cassandraConnector.getConnection();
                    cassandraConnection.execute(statement);
                    // The loop covers every member, including the ones just added, and each
                    // notification's member set is only the newly added usernames.
                    // addGroupIDToUserDTO is also called for members who were already in the
                    // group.
                    for (String member : groupDTO.getGroupMembers()) {
                        addToGroupChatPendingNotification(cassandraConnection, groupDTO.getGroupID(), member, groupDTO.getGroupCreationTime(), GroupDTO.GROUP_CHAT_MEMBER_ADD, groupMembers, groupDTO.getGroupName(), fromUser, true);
                        userRepository.addGroupIDToUserDTO(member, groupID);
                    }
                    // startTime was captured before the task was queued, so the logged time
                    // includes any wait in the pool.
                    logger.info("updateGroup Time to process and update group in DB: {}", ((System.nanoTime() - startTime) * 1.0 / 1000000L));
                }catch (Exception err){
                    logger.error(err.getMessage(), err);
                }
            });

        } catch (Exception ex) {
            logger.error("updateGroup Exception inserting buddy list ", ex);
            throw ex;
        }
    }

    /**
     * Runs entirely on the calling thread: the cache first, then the CQL set removal, then
     * notifications and unlinking. A failure after the cache write is logged and rethrown with the
     * cache already changed.
     */
    public void removeMemberFromGroup(Set<String> groupMembers, String fromUser, String groupID, long timestamp) throws Exception {
        long startTime = System.nanoTime();
        CqlSession cassandraConnection = null;
        try {
            GroupDTO groupDTO = getGroupInfo(groupID);
            // Usernames that are not in the cached set are ignored by removeAll.
            groupDTO.getGroupMembers().removeAll(groupMembers);
            groupDTO.increaseGroupVersion();
            groupDTO.setLastModificationTime(timestamp);
            redisConnector.set(groupID + RedisKeySuffix.GROUP_INFO_BY_ID_SUFFIX, groupDTO.toJSON());
            Set<String> memberAccIdSet = new HashSet<>(userRepository.getAccountIDByUsername(groupMembers.toArray(new String[0])));
            // remove subtracts only the listed account IDs from gdMemberList and leaves the rest
            // of the set as stored.
            Update query = QueryBuilder.update(cassandraConnector.getDatabase(), "vbGroupDetails")
                    .remove("gdMemberList", QueryBuilder.literal(memberAccIdSet))
                    .setColumn("gdLastModificationTime", QueryBuilder.literal(System.currentTimeMillis()))
                    .setColumn("gdVersion", QueryBuilder.literal(groupDTO.getGroupVersion()))
                    .whereColumn("gdGroupId").isEqualTo(QueryBuilder.literal(groupID));
            SimpleStatement statement = query.build();
            cassandraConnection = cassandraConnector.getConnection();
            cassandraConnection.execute(statement);
            // Notifications reach only the members left after removal; removed members get none
            // but are unlinked from the group in the next loop.
            for (String member : groupDTO.getGroupMembers()) {
                addToGroupChatPendingNotification(cassandraConnection, groupDTO.getGroupID(), member, groupDTO.getGroupCreationTime(), GroupDTO.GROUP_CHAT_MEMBER_DELETE, groupMembers, groupDTO.getGroupName(), fromUser, true);
            }
            for (String member : groupMembers) {
                userRepository.removeGroupIDFromUserDTO(member, groupID);
            }
            logger.info("removeMemberFromGroup Time to process and update group in DB: {}", ((System.nanoTime() - startTime) * 1.0 / 1000000L));

        } catch (Exception ex) {
            logger.error("updateGroup Exception: ", ex);
            throw ex;
        }
    }


    /**
     * Adds usernames to the admin set, with the same order as removeMemberFromGroup: cache, then
     * database, then notifications, all on the calling thread. Every member, not only the new
     * admins, gets a notification whose member set is the added admins. addPendingEvent decides
     * whether those rows are listed.
     */
    public void addAdminToGroup(Set<String> groupAdmins, String fromUser, String groupID, long timestamp, boolean addPendingEvent) throws Exception {
        long startTime = System.nanoTime();
        CqlSession cassandraConnection = null;
        try {
            GroupDTO groupDTO = getGroupInfo(groupID);
            groupDTO.getGroupAdmins().addAll(groupAdmins);
            groupDTO.increaseGroupVersion();
            groupDTO.setLastModificationTime(timestamp);
            redisConnector.set(groupID + RedisKeySuffix.GROUP_INFO_BY_ID_SUFFIX, groupDTO.toJSON());
            Set<String> adminMemberAccIdSet = new HashSet<>(userRepository.getAccountIDByUsername(groupAdmins.toArray(new String[0])));
            // append adds the account IDs to gdAdminList in place rather than replacing the
            // column.
            Update query = QueryBuilder.update(cassandraConnector.getDatabase(), "vbGroupDetails")
                    .append("gdAdminList", QueryBuilder.literal(adminMemberAccIdSet))
                    .setColumn("gdLastModificationTime", QueryBuilder.literal(System.currentTimeMillis()))
                    .setColumn("gdVersion", QueryBuilder.literal(groupDTO.getGroupVersion()))
                    .whereColumn("gdGroupId").isEqualTo(QueryBuilder.literal(groupID));
            SimpleStatement statement = query.build();
            cassandraConnection = cassandraConnector.getConnection();
            cassandraConnection.execute(statement);
            for (String member : groupDTO.getGroupMembers()) {
                addToGroupChatPendingNotification(cassandraConnection, groupDTO.getGroupID(), member, groupDTO.getGroupCreationTime(), GroupDTO.GROUP_CHAT_ADD_ADMIN, groupAdmins, groupDTO.getGroupName(), fromUser, addPendingEvent);
            }
            logger.info("addAdminToGroup Time to process and update group in DB = {}", (System.nanoTime() - startTime) * 1.0 / 1000000L);
        } catch (Exception ex) {
            logger.error("updateGroup::addAdminToGroup Exception", ex);
            throw ex;
        }
    }

    /**
     * Removes usernames from the cached admin set and subtracts their account IDs from
     * gdAdminList, then notifies every member with GROUP_CHAT_REMOVE_ADMIN and the removed admins
     * as the member set. addPendingEvent controls visibility as in addAdminToGroup.
     */
    public void removeAdminFromGroup(Set<String> groupAdmins, String fromUser, String groupID, long timestamp, boolean addPendingEvent) throws Exception {
        long startTime = System.nanoTime();
        CqlSession cassandraConnection = null;
        try {
            GroupDTO groupDTO = getGroupInfo(groupID);
            groupDTO.getGroupAdmins().removeAll(groupAdmins);
            groupDTO.increaseGroupVersion();
            groupDTO.setLastModificationTime(timestamp);
            redisConnector.set(groupID + RedisKeySuffix.GROUP_INFO_BY_ID_SUFFIX, groupDTO.toJSON());
            // This lookup runs after the cache is updated, so a failure here is rethrown with the
            // cache already changed.
            Set<String> adminMemberAccIdSet = new HashSet<>(userRepository.getAccountIDByUsername(groupAdmins.toArray(new String[0])));
            Update query = QueryBuilder.update(cassandraConnector.getDatabase(), "vbGroupDetails")
                    .remove("gdAdminList", QueryBuilder.literal(adminMemberAccIdSet))
                    .setColumn("gdLastModificationTime", QueryBuilder.literal(System.currentTimeMillis()))
                    .setColumn("gdVersion", QueryBuilder.literal(groupDTO.getGroupVersion()))
                    .whereColumn("gdGroupId").isEqualTo(QueryBuilder.literal(groupID));
            // Logs the CQL text, which includes the values that QueryBuilder.literal inlines into
            // the statement.
            logger.info(query.toString());
            SimpleStatement statement = query.build();
            cassandraConnection = cassandraConnector.getConnection();
            cassandraConnection.execute(statement);
            for (String member : groupDTO.getGroupMembers()) {
                addToGroupChatPendingNotification(cassandraConnection, groupDTO.getGroupID(), member, groupDTO.getGroupCreationTime(), GroupDTO.GROUP_CHAT_REMOVE_ADMIN, groupAdmins, groupDTO.getGroupName(), fromUser, addPendingEvent);
            }
            logger.info("removeAdminFromGroup Time to process and update group in DB: {}", ((System.nanoTime() - startTime) * 1.0 / 1000000L));

        } catch (Exception ex) {
            logger.error("updateGroup::removeAdminFromGroup Exception:", ex);
            throw ex;
        }

    }

    /**
     * Renames the group in the cache and the table, then notifies every member. Each
     * notification's member set is empty, because getPendingGroupChatNotification reads the name
     * column for this action type instead.
     */
    public void updateGroupTopic(String groupID, String groupName, String fromUser, long timestamp) throws Exception {
        long startTime = System.nanoTime();
        CqlSession cassandraConnection = null;
        try {
            GroupDTO groupDTO = getGroupInfo(groupID);
            groupDTO.setGroupName(groupName);
            groupDTO.increaseGroupVersion();
            groupDTO.setLastModificationTime(timestamp);
            redisConnector.set(groupID + RedisKeySuffix.GROUP_INFO_BY_ID_SUFFIX, groupDTO.toJSON());
            Update query = QueryBuilder.update(cassandraConnector.getDatabase(), "vbGroupDetails")
                    .setColumn("gdGroupName", QueryBuilder.literal(groupDTO.getGroupName()))
                    .setColumn("gdLastModificationTime", QueryBuilder.literal(System.currentTimeMillis()))
                    .setColumn("gdVersion", QueryBuilder.literal(groupDTO.getGroupVersion()))
                    .whereColumn("gdGroupId").isEqualTo(QueryBuilder.literal(groupID));
            SimpleStatement statement = query.build();
            cassandraConnection = cassandraConnector.getConnection();
            cassandraConnection.execute(statement);
            for (String member : groupDTO.getGroupMembers()) {
                addToGroupChatPendingNotification(cassandraConnection, groupDTO.getGroupID(), member, groupDTO.getGroupCreationTime(), GroupDTO.GROUP_CHAT_TOPIC_UPDATE, new HashSet<>(), groupDTO.getGroupName(), fromUser, true);
            }
            logger.info("updateGroup Time to process and update group in DB:{}", ((System.nanoTime() - startTime) * 1.0 / 1000000L));
        } catch (Exception ex) {
            logger.error("updateGroup Exception inserting buddy list ", ex);
            throw ex;
        }
    }

    /**
     * Follows the same flow as updateGroupTopic, but for the image column, with
     * GROUP_CHAT_UPDATE_IMAGE as the action type.
     */
    public void updateGroupImage(String groupID, String groupImage, String fromUser, long timestamp) throws Exception {
        long startTime = System.nanoTime();
        try {
            GroupDTO groupDTO = getGroupInfo(groupID);
            groupDTO.setGroupImage(groupImage);
            groupDTO.increaseGroupVersion();
            groupDTO.setLastModificationTime(timestamp);
            redisConnector.set(groupID + RedisKeySuffix.GROUP_INFO_BY_ID_SUFFIX, groupDTO.toJSON());
            Update query = QueryBuilder.update(cassandraConnector.getDatabase(), "vbGroupDetails")
                    .setColumn("gdGroupImage", QueryBuilder.literal(groupDTO.getGroupImage()))
                    .setColumn("gdLastModificationTime", QueryBuilder.literal(System.currentTimeMillis()))
                    .setColumn("gdVersion", QueryBuilder.literal(groupDTO.getGroupVersion()))
                    .whereColumn("gdGroupId").isEqualTo(QueryBuilder.literal(groupID));
            SimpleStatement statement = query.build();
            CqlSession cassandraConnection = cassandraConnector.getConnection();
            cassandraConnection.execute(statement);
            for (String member : groupDTO.getGroupMembers()) {
                // the image is carried in the group name column of the notification
                addToGroupChatPendingNotification(cassandraConnection, groupDTO.getGroupID(), member, groupDTO.getGroupCreationTime(), GroupDTO.GROUP_CHAT_UPDATE_IMAGE, new HashSet<>(), groupDTO.getGroupImage(), fromUser, true);
            }
            logger.info("updateGroup Time to process and update group in DB = " + (System.nanoTime() - startTime) * 1.0 / 1000000L);
        } catch (Exception ex) {
            logger.error("updateGroup Exception inserting buddy list ", ex);
            throw ex;
        }
    }

    /**
     * Marks one recipient's notification as handled by setting gcpnIsDeleted, and leaves the row
     * in place so later listings skip it. timestamp must equal the stored gcpnTimestamp to the
     * millisecond; the change methods store the group's creation time there. Failures are logged
     * and rethrown.
     */
    public void updateEventResponse(String fromUser, String groupID, long timestamp) throws Exception {
        long startTime = System.nanoTime();
        CqlSession cassandraConnection = null;
        try {
            Update query = QueryBuilder.update(cassandraConnector.getDatabase(), "vbGroupChatPendingNotification")
                    .setColumn("gcpnIsDeleted", QueryBuilder.literal(1))
                    .whereColumn("gcpnGroupId").isEqualTo(QueryBuilder.literal(groupID))
                    .whereColumn("gcpnMember").isEqualTo(QueryBuilder.literal(fromUser))
                    .whereColumn("gcpnTimestamp").isEqualTo(QueryBuilder.literal(Instant.ofEpochMilli(timestamp)));
            SimpleStatement statement = query.build();
            cassandraConnection = cassandraConnector.getConnection();
            cassandraConnection.execute(statement);
            logger.info("updateGroup Time to process and update group in DB = " + (System.nanoTime() - startTime) * 1.0 / 1000000L);
        } catch (Exception ex) {
            logger.error("updateEventResponse Exception ", ex);
            throw ex;
        }
    }

    /**
     * Returns the listed notifications for one recipient as GroupDTOs, in the order Cassandra
     * returns them. Errors are logged and not rethrown, so a failure yields an empty list or just
     * the entries built before it.
     */
    public ArrayList<GroupDTO> getPendingGroupChatNotification(String fromUser) {
        ArrayList<GroupDTO> pendingNotifications = new ArrayList<>();
        CqlSession cassandraConnection = null;
        try {
            Select query = QueryBuilder.selectFrom(cassandraConnector.getDatabase(), "vbGroupChatPendingNotification")
                    .column("gcpnGroupID")
                    .column("gcpnMember")
                    .column("gcpnTimestamp")
                    .column("gcpnActionType")
                    .column("gcpnMembers")
                    .column("gcpnGroupName")
                    .column("gcpnActionPerformedBy")
                    .column("gcpnIsDeleted")
                    .whereColumn("gcpnMember").isEqualTo(QueryBuilder.literal(fromUser));
            SimpleStatement statement = query.build();
            cassandraConnection = cassandraConnector.getConnection();
            ResultSet rs = cassandraConnection.execute(statement);
            // rs.all() pulls every page of results into memory at once.
            List<Row> rows = rs.all();
            if(!rows.isEmpty()) {
                for (Row row : rows) {
                    // Skips rows flagged by addToGroupChatPendingNotification or
                    // updateEventResponse.
                    if (row.getShort("gcpnIsDeleted") == 1) {
                        continue;
                    }
                    GroupDTO groupDTO = new GroupDTO();
                    groupDTO.setGroupID(row.getString("gcpnGroupID"));
                    // fromUser here is set to the recipient member whose rows were queried.
                    groupDTO.setFromUser(row.getString("gcpnMember"));
                    // The stored short action code is narrowed to a byte before it is compared
                    // with the GroupDTO action constants below.
                    groupDTO.setActionType((byte) row.getShort("gcpnActionType"));
                    Instant instantTime = row.getInstant("gcpnTimestamp");
                    if(instantTime != null) {
                        groupDTO.setTimestamp(instantTime.toEpochMilli());
                    }
                    // For topic and image changes, the name column carries the new name or image,
                    // as written by updateGroupTopic and updateGroupImage. For every other action,
                    // the changed usernames come from gcpnMembers instead.
                    if (groupDTO.getActionType() == GroupDTO.GROUP_CHAT_TOPIC_UPDATE) {
                        groupDTO.setGroupName(row.getString("gcpnGroupName"));
                    } else if (groupDTO.getActionType() == GroupDTO.GROUP_CHAT_UPDATE_IMAGE) {
                        groupDTO.setGroupName(row.getString("gcpnGroupName"));
                    } else {
                        groupDTO.setGroupMembers(row.getSet("gcpnMembers",String.class));
                    }
                    pendingNotifications.add(groupDTO);
                }
            }
        }catch (Exception err){
            logger.error(err.getMessage(), err);
        }
        return pendingNotifications;
    }
}
