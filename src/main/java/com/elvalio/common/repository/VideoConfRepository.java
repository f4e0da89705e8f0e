/*
 * Reads and writes video conference records, keeping two Cassandra tables and Redis in step:
 * vbConfCall holds one row per conference and vbConfCallDetails holds one row per conference
 * member. Redis holds each conference as JSON under two keys, its conference ID plus a suffix and
 * its group ID plus a suffix. Redis also holds, for each username, a set of group IDs of
 * conferences still running. Lookups read Redis first and, on a miss, rebuild the DTO from both
 * tables and write it back to the cache. Write paths and rebuilds also resolve member account IDs
 * to usernames through the user repository. They then add the group ID to those per-user sets, or
 * remove it, treating an end time of zero or less as still running.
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
import com.elvalio.common.dto.UserDTO;
import com.elvalio.common.dto.VideoConfDTO;
import com.elvalio.common.dto.VideoConfMemberDTO;
import com.elvalio.common.util.TextUtils;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no conference state of its own; every call goes straight to Cassandra, Redis or the user
 * repository, so two callers updating the same conference can interleave their cache and table
 * writes.
 */
public class VideoConfRepository {

    private final Logger logger = LoggerFactory.getLogger(VideoConfRepository.class);

    private final RedisConnector redisConnector;

    private final CassandraConnector cassandraConnector;

    /**
     * Turns the numeric account IDs stored in the member column into user records, whose usernames
     * key the member map and the per-user running sets.
     */
    private final UserRepository userRepository;

    public VideoConfRepository(RedisConnector redisConnector, CassandraConnector cassandraConnector, UserRepository userRepository) {
        this.redisConnector = redisConnector;
        this.cassandraConnector = cassandraConnector;
        this.userRepository = userRepository;
    }

    /**
     * Returns a fresh random UUID that nothing here checks against existing rows; its string form
     * is what the other methods later parse back with UUID.fromString.
     */
    public UUID getNewConfID() {
        return UUID.randomUUID();
    }

    /**
     * Like getNewConfID, a random UUID for a member, neither stored nor checked by this class.
     */
    public UUID getNewMemberID() {
        return UUID.randomUUID();
    }

    /**
     * Returns the conference for a conference ID, from the cache if present, otherwise rebuilt
     * from both tables and cached; returns null when neither store has it, and a miss is not
     * cached, so repeated lookups of an unknown ID query Cassandra each time.
     */
    public VideoConfDTO getConferenceInfo(String conferenceID) throws JsonProcessingException {
        VideoConfDTO confDTO = null;
        CqlSession cassandraConnection = null;
        try {
            long startTime = System.nanoTime();

            // Key is the raw conference ID string with the by-ID suffix appended; the group lookup
            // uses a different suffix, so the two keys never collide even if an ID equals a group
            // ID.
            String conferenceString = redisConnector.get(conferenceID + RedisKeySuffix.VIDEO_CONFERENCE_INFO_BY_ID_SUFFIX);
            // A null or empty cached string counts as a miss, as does JSON that decodes to null,
            // since only a null confDTO triggers the database path.
            if (!TextUtils.isEmpty(conferenceString)) {
                // Elapsed nanoseconds divided by one million gives milliseconds as a double, for
                // example 2,500,000 ns logs as 2.5.
                logger.info("Found conference with ID: {} in cache time = {}", conferenceID, (System.nanoTime() - startTime) * 1.0 / 1000000);
                confDTO = VideoConfDTO.fromJSON(conferenceString);
            }

            if (confDTO == null) {
                logger.info("Conference with id : {} not found in cache. Checking DB", conferenceID);

                cassandraConnection = cassandraConnector.getConnection();

                // UUID.fromString throws IllegalArgumentException for a malformed ID, but only on
                // a cache miss; a malformed ID that happens to be cached is still answered.
                Select query = QueryBuilder.selectFrom(cassandraConnector.getDatabase(), "vbConfCall")
                        .column("ccID")
                        .column("ccGroupID")
                        .column("ccInitiatorID")
                        .column("ccConfType")
                        .column("ccConfSetupTime")
                        .column("ccCallStartTime")
                        .column("ccCallEndTime")
                        .whereColumn("ccID").isEqualTo(QueryBuilder.literal(UUID.fromString(conferenceID)));

                SimpleStatement statement = query.build();

                ResultSet rs = cassandraConnection.execute(statement);

                // Only the first row is used; with no row the method falls through and returns
                // null without touching Redis.
                Row row = rs.one();
                if (row != null) {
                    confDTO = new VideoConfDTO();
                    confDTO.setConferenceID(String.valueOf(row.getUuid("ccID")));
                    confDTO.setGroupID(row.getString("ccGroupID"));
                    confDTO.setInitiator(row.getString("ccInitiatorID"));
                    confDTO.setConftype(row.getShort("ccConfType"));
                    // A null timestamp column leaves the DTO field at whatever default
                    // VideoConfDTO gives it, and the end-time default then decides the running
                    // check below.
                    Instant confInitTime = row.getInstant("ccConfSetupTime");
                    if (confInitTime != null) {
                        confDTO.setInitiationTime(confInitTime.toEpochMilli());
                    }

                    Instant confStartTime = row.getInstant("ccCallStartTime");
                    if (confStartTime != null) {
                        confDTO.setStartTime(confStartTime.toEpochMilli());
                    }

                    Instant confEndTime = row.getInstant("ccCallEndTime");
                    if (confEndTime != null) {
                        confDTO.setEndTime(confEndTime.toEpochMilli());
                    }
                    // Loads every member row of the same conference; an empty result yields an
                    // empty member map and a joined count left unchanged.
                    query = QueryBuilder.selectFrom(cassandraConnector.getDatabase(), "vbConfCallDetails")
                            .column("ccdConfID")
                            .column("ccdMember")
                            .column("ccdMemberStatus")
                            .column("ccdMemberJoinedType")
                            .whereColumn("ccdConfID").isEqualTo(QueryBuilder.literal(UUID.fromString(conferenceID)));

                    statement = query.build();

                    rs = cassandraConnection.execute(statement);

                    List<Row> rows = rs.all();
                    HashMap<String, VideoConfMemberDTO> statusByMember = new HashMap<>();
                    for (Row mem : rows) {
                        VideoConfMemberDTO memberDTO = new VideoConfMemberDTO();
                        memberDTO.setMemberID(mem.getString("ccdMember"));
                        memberDTO.setMemeberStatus(mem.getShort("ccdMemberStatus"));
                        memberDTO.setVideoStaus(mem.getShort("ccdMemberJoinedType"));

                        // Long.parseLong throws NumberFormatException if the member column is not
                        // numeric; that aborts the rebuild before anything is cached, and the
                        // exception is logged and rethrown.
                        UserDTO member = userRepository.getUserDTOByAccountID(Long.parseLong(memberDTO.getMemberID()));
                        // A member whose account has no user record is left out of the map and the
                        // running sets, yet still counts toward the joined total below.
                        if (member != null) {
                            statusByMember.put(member.getUsername(), memberDTO);
                            // An end time of zero or less marks the conference as running, so the
                            // group ID goes into the member's set; any positive end time removes
                            // it, which keeps the sets repaired each time a conference is rebuilt.
                            if (confDTO.getEndTime() <= 0) {
                                addRunningConferenceGroupIDByUser(member.getUsername(), confDTO.getGroupID());
                            } else {
                                removeRunningConferenceGroupIDByUser(member.getUsername(), confDTO.getGroupID());
                            }
                        }
                        if (memberDTO.getMemeberStatus() == VideoConfMemberDTO.STATUS_JOINED){
                            confDTO.increaseJoinedMemberCount();
                        }
                    }
                    confDTO.setStatusByMember(statusByMember);
                    // Caches only under the conference-ID key; the group-ID key is filled by the
                    // group lookup or by the write methods.
                    redisConnector.set(conferenceID + RedisKeySuffix.VIDEO_CONFERENCE_INFO_BY_ID_SUFFIX, confDTO.toJSON());
                }
            }
            return confDTO;
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
            throw err;
        }
    }

    /**
     * Same read-through flow as getConferenceInfo but keyed by group ID, with its own cache key,
     * and returning null when no conference has that group.
     */
    public VideoConfDTO getConferenceInfoByGroupID(String groupID) throws JsonProcessingException {
        VideoConfDTO confDTO = null;
        CqlSession cassandraConnection = null;
        try {
            long startTime = System.nanoTime();

            // Uses the by-group suffix, so a hit here says nothing about whether the by-ID key is
            // cached.
            String conferenceString = redisConnector.get(groupID + RedisKeySuffix.VIDEO_CONFERENCE_INFO_BY_GROUP_ID_SUFFIX);
            if (!TextUtils.isEmpty(conferenceString)) {
                logger.info("Found conference with ID: {} in cache time = {}", groupID, (System.nanoTime() - startTime) * 1.0 / 1000000);
                confDTO = VideoConfDTO.fromJSON(conferenceString);
            }

            if (confDTO == null) {
                logger.info("Conference with id : {} not found in cache. Checking DB", groupID);

                cassandraConnection = cassandraConnector.getConnection();

                Select query = QueryBuilder.selectFrom(cassandraConnector.getDatabase(), "vbConfCall")
                        .column("ccID")
                        .column("ccGroupID")
                        .column("ccConfType")
                        .column("ccInitiatorID")
                        .column("ccConfSetupTime")
                        .column("ccCallStartTime")
                        .column("ccCallEndTime")
                        .whereColumn("ccGroupID").isEqualTo(QueryBuilder.literal(groupID));

                SimpleStatement statement = query.build();

                ResultSet rs = cassandraConnection.execute(statement);

                // If several conference rows share the group ID, only the first one Cassandra
                // returns is used and cached for the group.
                Row row = rs.one();
                if (row != null) {
                    confDTO = new VideoConfDTO();
                    confDTO.setConferenceID(String.valueOf(row.getUuid("ccID")));
                    confDTO.setGroupID(row.getString("ccGroupID"));
                    confDTO.setConftype(row.getShort("ccConfType"));
                    confDTO.setInitiator(row.getString("ccInitiatorID"));

                    Instant confInitTime = row.getInstant("ccConfSetupTime");
                    if (confInitTime != null) {
                        confDTO.setInitiationTime(confInitTime.toEpochMilli());
                    }

                    Instant confStartTime = row.getInstant("ccCallStartTime");
                    if (confStartTime != null) {
                        confDTO.setStartTime(confStartTime.toEpochMilli());
                    }

                    Instant confEndTime = row.getInstant("ccCallEndTime");
                    if (confEndTime != null) {
                        confDTO.setEndTime(confEndTime.toEpochMilli());
                    }

                    // Members are looked up by the conference ID read from the row, because the
                    // details table is keyed by conference, not group.
                    query = QueryBuilder.selectFrom(cassandraConnector.getDatabase(), "vbConfCallDetails")
                            .column("ccdConfID")
                            .column("ccdMember")
                            .column("ccdMemberStatus")
                            .column("ccdMemberJoinedType")
                            .whereColumn("ccdConfID").isEqualTo(QueryBuilder.literal(UUID.fromString(confDTO.getConferenceID())));

                    statement = query.build();

                    rs = cassandraConnection.execute(statement);

                    List<Row> rows = rs.all();
                    HashMap<String, VideoConfMemberDTO> statusByMember = new HashMap<>();
                    for (Row mem : rows) {
                        VideoConfMemberDTO memberDTO = new VideoConfMemberDTO();
                        memberDTO.setMemberID(mem.getString("ccdMember"));
                        memberDTO.setMemeberStatus(mem.getShort("ccdMemberStatus"));
                        memberDTO.setVideoStaus(mem.getShort("ccdMemberJoinedType"));

                        UserDTO member = userRepository.getUserDTOByAccountID(Long.parseLong(memberDTO.getMemberID()));
                        if (member != null) {
                            statusByMember.put(member.getUsername(), memberDTO);
                            if (confDTO.getEndTime() <= 0) {
                                addRunningConferenceGroupIDByUser(member.getUsername(), confDTO.getGroupID());
                            } else {
                                removeRunningConferenceGroupIDByUser(member.getUsername(), confDTO.getGroupID());
                            }
                        }

                        if (memberDTO.getMemeberStatus() == VideoConfMemberDTO.STATUS_JOINED){
                            confDTO.increaseJoinedMemberCount();
                        }
                    }
                    confDTO.setStatusByMember(statusByMember);
                    // Caches only under the group key, so a later getConferenceInfo for the same
                    // conference still misses and queries Cassandra.
                    redisConnector.set(groupID + RedisKeySuffix.VIDEO_CONFERENCE_INFO_BY_GROUP_ID_SUFFIX, confDTO.toJSON());
                }
            }
            return confDTO;
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
            throw err;
        }
    }

    /**
     * Overwrites any existing entry for the group without touching the by-ID key or Cassandra.
     */
    public void addConferenceToMapByGroupID(@Nonnull String groupID, @Nonnull VideoConfDTO confDTO) throws JsonProcessingException {
        redisConnector.set(groupID + RedisKeySuffix.VIDEO_CONFERENCE_INFO_BY_GROUP_ID_SUFFIX, confDTO.toJSON());
    }

    /**
     * Deletes only the group key; the by-ID cache entry and the per-user running sets are left as
     * they are.
     */
    public void removeConferenceFromMapByGroupID(String groupID) {
        redisConnector.del(groupID + RedisKeySuffix.VIDEO_CONFERENCE_INFO_BY_GROUP_ID_SUFFIX);
    }

    /**
     * Set semantics make repeated adds of the same group ID a no-op, so callers may add on every
     * rebuild or update.
     */
    public void addRunningConferenceGroupIDByUser(@Nonnull String member, @Nonnull String groupID) {
        redisConnector.sadd(member + RedisKeySuffix.VIDEO_CONFERENCE_RUNNING_CONFERENCE_BY_USER, groupID);
    }

    public void removeRunningConferenceGroupIDByUser(@Nonnull String member, @Nonnull String groupID) {
        redisConnector.srem(member + RedisKeySuffix.VIDEO_CONFERENCE_RUNNING_CONFERENCE_BY_USER, groupID);
    }

    /**
     * Never returns null: a null from Redis becomes an immutable empty set, so callers must not
     * try to modify the result.
     */
    public Set<String> getRunningConferencesByUser(@Nonnull String user) {
        Set<String> runningConferences = redisConnector.smembers(user + RedisKeySuffix.VIDEO_CONFERENCE_RUNNING_CONFERENCE_BY_USER);
        return runningConferences == null ? Collections.emptySet() : runningConferences;
    }

    /**
     * Inserts the conference row and one details row per member, updates each member's running
     * set, and only after every insert has succeeded writes the conference to both cache keys; any
     * failure is logged and rethrown, leaving earlier inserts in place.
     */
    public void createConferenceInfo(VideoConfDTO confDTO) throws Exception {

        long startTime = System.nanoTime();
        CqlSession cassandraConnection = null;

        try {
            // Example of the write timestamp: with time 1,000 ms and nanoTime 5,123,456, nanoTime
            // / 1000 is 5,123 and the subtracted part is 5 * 1000 = 5,000, giving 1,000,000 + 123
            // = 1,000,123 microseconds.
            long time = System.currentTimeMillis();
            long nanoTime = System.nanoTime();

            // write timestamp in microseconds: wall-clock millis plus the sub-millisecond part of nanoTime
            Insert query = QueryBuilder.insertInto(cassandraConnector.getDatabase(), "vbConfCall")
                    .value("ccID", QueryBuilder.literal(UUID.fromString(confDTO.getConferenceID())))
                    .value("ccGroupID", QueryBuilder.literal(confDTO.getGroupID()))
                    .value("ccInitiatorID", QueryBuilder.literal(confDTO.getInitiator()))
                    .value("ccConfSetupTime", QueryBuilder.literal(Instant.ofEpochMilli(confDTO.getInitiationTime())))
                    .value("ccCallStartTime", QueryBuilder.literal(Instant.ofEpochMilli(confDTO.getStartTime())))
                    .value("ccCallEndTime", QueryBuilder.literal(Instant.ofEpochMilli(confDTO.getEndTime())))
                    .value("ccConfType", QueryBuilder.literal(confDTO.getConftype()))
                    .usingTimestamp(time * 1000 + nanoTime / 1000 - (nanoTime > 1000000 ? (nanoTime / 1000000) * 1000 : 0));

            SimpleStatement statement = query.build();

            // The connection is taken only after the first statement is built, so a bad conference
            // ID fails in UUID.fromString before any connection is requested.
            cassandraConnection = cassandraConnector.getConnection();

            cassandraConnection.execute(statement);

            // Map keys are usernames in DTOs built by this class, but the row stores
            // memberDTO.getMemberID(), the account ID, so the key itself is never written.
            for (String member : confDTO.getStatusByMember().keySet()) {
                VideoConfMemberDTO memberDTO = confDTO.getStatusByMember().get(member);
                // Every member row reuses the conference row's timestamp, computed once above, so
                // all rows of one create carry the same write time.
                query = QueryBuilder.insertInto(cassandraConnector.getDatabase(), "vbConfCallDetails")
                        .value("ccdConfID", QueryBuilder.literal(UUID.fromString(confDTO.getConferenceID())))
                        .value("ccdMember", QueryBuilder.literal(memberDTO.getMemberID()))
                        .value("ccdMemberStatus", QueryBuilder.literal(memberDTO.getMemeberStatus()))
                        .value("ccdMemberJoinedType", QueryBuilder.literal(memberDTO.getVideoStaus()))
                        .usingTimestamp(time * 1000 + nanoTime / 1000 - (nanoTime > 1000000 ? (nanoTime / 1000000) * 1000 : 0));

                statement = query.build();

                cassandraConnection.execute(statement);

                // The member ID must parse as a long; a NumberFormatException here stops the loop
                // after this member's row was inserted and before the cache is written.
                UserDTO userDTO = userRepository.getUserDTOByAccountID(Long.parseLong(memberDTO.getMemberID()));
                if (userDTO != null) {
                    if (confDTO.getEndTime() <= 0) {
                        addRunningConferenceGroupIDByUser(userDTO.getUsername(), confDTO.getGroupID());
                    } else {
                        removeRunningConferenceGroupIDByUser(userDTO.getUsername(), confDTO.getGroupID());
                    }
                }
            }
            // Both cache keys get the same JSON, so by-ID and by-group lookups return identical
            // data after a create.
            redisConnector.set(confDTO.getConferenceID() + RedisKeySuffix.VIDEO_CONFERENCE_INFO_BY_ID_SUFFIX, confDTO.toJSON());
            redisConnector.set(confDTO.getGroupID() + RedisKeySuffix.VIDEO_CONFERENCE_INFO_BY_GROUP_ID_SUFFIX, confDTO.toJSON());

            logger.info("createConference Time to process and insert conference in DB: {}", (System.nanoTime() - startTime) * 1.0 / 1000000);
        } catch (Exception ex) {
            logger.error("createConference Exception inserting conference ", ex);
            throw ex;

        }
    }

    /**
     * Writes the conference to both cache keys, updates start and end times in Cassandra,
     * refreshes every mapped member's running set, and, when a member is passed, also stores that
     * member's status; memberDTO may be null to update only the conference.
     */
    public void updateConfStatus(@Nonnull VideoConfDTO confDTO, @Nullable VideoConfMemberDTO memberDTO) throws Exception {
        long startTime = System.nanoTime();

        // The connection is requested before the try, so a failure here propagates without being
        // logged by this method.
        CqlSession cassandraConnection = cassandraConnector.getConnection();
        try {
            // Redis is written before Cassandra, so if a later statement throws, the cache already
            // holds the new state while the table may not.
            redisConnector.set(confDTO.getConferenceID() + RedisKeySuffix.VIDEO_CONFERENCE_INFO_BY_ID_SUFFIX, confDTO.toJSON());
            redisConnector.set(confDTO.getGroupID() + RedisKeySuffix.VIDEO_CONFERENCE_INFO_BY_GROUP_ID_SUFFIX, confDTO.toJSON());

            // Only the two call times change; an end time of 0 is stored as the epoch instant,
            // which later reads back as 0 and so as still running.
            Update query = QueryBuilder.update(cassandraConnector.getDatabase(), "vbConfCall")
                    .setColumn("ccCallStartTime", QueryBuilder.literal(Instant.ofEpochMilli(confDTO.getStartTime())))
                    .setColumn("ccCallEndTime", QueryBuilder.literal(Instant.ofEpochMilli(confDTO.getEndTime())))
                    .whereColumn("ccID").isEqualTo(QueryBuilder.literal(UUID.fromString(confDTO.getConferenceID())));

            SimpleStatement statement = query.build();

            cassandraConnection.execute(statement);

            // Each member in the map gets the group ID added or removed, so ending a conference
            // with a positive end time clears it from every mapped member's set.
            for(VideoConfMemberDTO memDTO : confDTO.getStatusByMember().values()){
                UserDTO userDTO = userRepository.getUserDTOByAccountID(Long.parseLong(memDTO.getMemberID()));
                if (userDTO != null) {
                    if (confDTO.getEndTime() <= 0) {
                        addRunningConferenceGroupIDByUser(userDTO.getUsername(), confDTO.getGroupID());
                    } else {
                        removeRunningConferenceGroupIDByUser(userDTO.getUsername(), confDTO.getGroupID());
                    }
                }
            }

            // Updates just the status column of one details row; the joined type and other members
            // stay as stored.
            if (memberDTO != null) {
                query = QueryBuilder.update(cassandraConnector.getDatabase(), "vbConfCallDetails")
                        .setColumn("ccdMemberStatus", QueryBuilder.literal(memberDTO.getMemeberStatus()))
                        .whereColumn("ccdConfID").isEqualTo(QueryBuilder.literal(UUID.fromString(confDTO.getConferenceID())))
                        .whereColumn("ccdMember").isEqualTo(QueryBuilder.literal(memberDTO.getMemberID()));

                statement = query.build();

                cassandraConnection.execute(statement);

                // If this member is also in the map, this repeats the loop's add or remove for the
                // same set and value, which changes nothing because set add and remove are
                // idempotent.
                UserDTO userDTO = userRepository.getUserDTOByAccountID(Long.parseLong(memberDTO.getMemberID()));
                if (userDTO != null) {
                    if (confDTO.getEndTime() <= 0) {
                        addRunningConferenceGroupIDByUser(userDTO.getUsername(), confDTO.getGroupID());
                    } else {
                        removeRunningConferenceGroupIDByUser(userDTO.getUsername(), confDTO.getGroupID());
                    }
                }
            }
            logger.info("updateGroup Time to process and update group in DB = " + (System.nanoTime() - startTime) * 1.0 / 1000000);
        } catch (Exception ex) {
            logger.error("updateGroup Exception inserting buddy list ", ex);
            throw ex;
        }
    }

    /**
     * Rebuilds the cache from Cassandra for conferences with end time 0: each one is reassembled
     * with its members, members' running sets are refreshed, and both cache keys are overwritten;
     * nothing is returned.
     */
    public void getRunningConfDetails(){
        CqlSession cassandraConnection = null;
        try{
            cassandraConnection = cassandraConnector.getConnection();

            // Filters on an end time equal to the literal 0, the value stored for a conference
            // whose end time is still 0.
            Select query = QueryBuilder.selectFrom(cassandraConnector.getDatabase(), "vbConfCall")
                    .column("ccID")
                    .column("ccGroupID")
                    .column("ccInitiatorID")
                    .column("ccConfType")
                    .column("ccConfSetupTime")
                    .column("ccCallStartTime")
                    .column("ccCallEndTime")
                    .whereColumn("ccCallEndTime").isEqualTo(QueryBuilder.literal(0));

            SimpleStatement statement = query.build();

            ResultSet rs = cassandraConnection.execute(statement);

            // All matching conference rows are read into memory at once before any member query
            // runs.
            List<Row> rows = rs.all();

            for (Row row : rows) {
                VideoConfDTO confDTO = new VideoConfDTO();
                confDTO.setConferenceID(String.valueOf(row.getUuid("ccID")));
                confDTO.setGroupID(row.getString("ccGroupID"));
                confDTO.setInitiator(row.getString("ccInitiatorID"));
                confDTO.setConftype(row.getShort("ccConfType"));

                Instant confInitTime = row.getInstant("ccConfSetupTime");
                if (confInitTime != null) {
                    confDTO.setInitiationTime(confInitTime.toEpochMilli());
                }

                Instant confStartTime = row.getInstant("ccCallStartTime");
                if (confStartTime != null) {
                    confDTO.setStartTime(confStartTime.toEpochMilli());
                }

                Instant confEndTime = row.getInstant("ccCallEndTime");
                if (confEndTime != null) {
                    confDTO.setEndTime(confEndTime.toEpochMilli());
                }

                query = QueryBuilder.selectFrom(cassandraConnector.getDatabase(), "vbConfCallDetails")
                        .column("ccdConfID")
                        .column("ccdMember")
                        .column("ccdMemberStatus")
                        .column("ccdMemberJoinedType")
                        .whereColumn("ccdConfID").isEqualTo(QueryBuilder.literal(UUID.fromString(confDTO.getConferenceID())));

                statement = query.build();

                rs = cassandraConnection.execute(statement);

                List<Row> memRows = rs.all();
                HashMap<String, VideoConfMemberDTO> statusByMember = new HashMap<>();
                for (Row mem : memRows) {
                    VideoConfMemberDTO memberDTO = new VideoConfMemberDTO();
                    memberDTO.setMemberID(mem.getString("ccdMember"));
                    memberDTO.setMemeberStatus(mem.getShort("ccdMemberStatus"));
                    memberDTO.setVideoStaus(mem.getShort("ccdMemberJoinedType"));

                    UserDTO member = userRepository.getUserDTOByAccountID(Long.parseLong(memberDTO.getMemberID()));
                    if (member != null) {
                        statusByMember.put(member.getUsername(), memberDTO);
                        if (confDTO.getEndTime() <= 0) {
                            addRunningConferenceGroupIDByUser(member.getUsername(), confDTO.getGroupID());
                        } else {
                            removeRunningConferenceGroupIDByUser(member.getUsername(), confDTO.getGroupID());
                        }
                    }
                    if (memberDTO.getMemeberStatus() == VideoConfMemberDTO.STATUS_JOINED){
                        confDTO.increaseJoinedMemberCount();
                    }
                }
                confDTO.setStatusByMember(statusByMember);
                // Unlike the read-through lookups, this writes both keys, so either lookup will
                // hit the cache afterwards.
                redisConnector.set(confDTO.getConferenceID() + RedisKeySuffix.VIDEO_CONFERENCE_INFO_BY_ID_SUFFIX, confDTO.toJSON());
                redisConnector.set(confDTO.getGroupID() + RedisKeySuffix.VIDEO_CONFERENCE_INFO_BY_GROUP_ID_SUFFIX, confDTO.toJSON());
            }
        } catch (Exception ee){
            // Errors are logged and not rethrown, so a failure on one conference stops the refresh
            // of the rest and the caller cannot tell.
            logger.error("Exception at getting current running conferences", ee);
        }
    }
}
