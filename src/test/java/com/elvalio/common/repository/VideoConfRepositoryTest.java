/*
 * Tests VideoConfRepository, which keeps each conference in Redis under its conference ID and its
 * group ID, keeps each user's running conferences as a set of group IDs, and stores conferences in
 * Cassandra. The member and conference helpers build test data from real users, because member IDs
 * are account IDs looked up by username. Cache keys are deleted to force database reads. Both IDs
 * issued by the repository are expected to be new on each call. getRunningConfDetails is expected
 * to rebuild the cache for conferences that have not ended.
 */
package com.elvalio.common.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvalio.common.Servers;
import com.elvalio.common.dto.VideoConfDTO;
import com.elvalio.common.dto.VideoConfMemberDTO;
import com.solnetro.srk.connector.redis.RedisConnector;

import java.util.HashMap;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VideoConfRepositoryTest {

    static RedisConnector redis;
    static UserRepository users;
    static VideoConfRepository conferences;

    @BeforeAll
    static void connect() throws Exception {
        redis = Servers.redis();
        users = new UserRepository(redis, Servers.cassandra());
        conferences = new VideoConfRepository(redis, Servers.cassandra(), users);
    }

    /**
     * The member ID is the account ID looked up by username, so the user must already exist.
     */
    static VideoConfMemberDTO member(String username, short status) {
        VideoConfMemberDTO member = new VideoConfMemberDTO();
        member.setMemberID(users.getAccountIDByUsername(username));
        member.setMemeberStatus(status);
        return member;
    }

    /**
     * Makes an unsaved conference with a new ID from the repository, a unique group and fixed
     * times. The initiator counts as joined and every other member as notified.
     */
    static VideoConfDTO conference(String initiator, String... members) {
        VideoConfDTO conference = new VideoConfDTO();
        conference.setConferenceID(conferences.getNewConfID().toString());
        conference.setGroupID(Servers.unique("group"));
        conference.setInitiator(initiator);
        conference.setConftype((short) 1);
        conference.setInitiationTime(1_000_000);
        conference.setStartTime(1_000_500);
        HashMap<String, VideoConfMemberDTO> byMember = new HashMap<>();
        for (String member : members) {
            byMember.put(member, member(member, member.equals(initiator)
                    ? VideoConfMemberDTO.STATUS_JOINED : VideoConfMemberDTO.STATUS_NOTIFICATION_SENT));
        }
        conference.setStatusByMember(byMember);
        return conference;
    }

    /**
     * Creates a conference, reads it from the cache and from the database, records ben joining,
     * and ends it.
     */
    @Test
    void conferencesAreCreatedReadUpdatedAndEnded() throws Exception {
        String ann = Servers.newUser("ann");
        String ben = Servers.newUser("ben");
        VideoConfDTO conference = conference(ann, ann, ben);
        String id = conference.getConferenceID();
        String group = conference.getGroupID();
        conferences.createConferenceInfo(conference);
        assertEquals(conference, conferences.getConferenceInfo(id));
        assertEquals(conference, conferences.getConferenceInfoByGroupID(group));
        // Creating the conference puts its group ID in each member's running set.
        assertEquals(Set.of(group), conferences.getRunningConferencesByUser(ben));

        // Deleting the ID cache key makes this read go to the database. The member map is expected
        // to keep usernames as keys and each member's status.
        redis.del(id + ":v_conference:id");
        VideoConfDTO stored = conferences.getConferenceInfo(id);
        assertEquals(group, stored.getGroupID());
        assertEquals(ann, stored.getInitiator());
        assertEquals(1_000_500, stored.getStartTime());
        assertEquals(Set.of(ann, ben), stored.getStatusByMember().keySet());
        assertEquals(VideoConfMemberDTO.STATUS_JOINED, stored.getStatusByMember().get(ann).getMemeberStatus());

        VideoConfMemberDTO joined = member(ben, VideoConfMemberDTO.STATUS_JOINED);
        conference.getStatusByMember().put(ben, joined);
        // Only the changed member is passed; the read after the group-ID key is deleted is still
        // expected to show ben as joined.
        conferences.updateConfStatus(conference, joined);
        redis.del(group + ":v_conference:group_id");
        assertEquals(VideoConfMemberDTO.STATUS_JOINED,
                conferences.getConferenceInfoByGroupID(group).getStatusByMember().get(ben).getMemeberStatus());

        conference.setEndTime(1_009_000);
        // A null member together with an end time ends the conference, and the initiator's running
        // set is expected to be empty afterwards.
        conferences.updateConfStatus(conference, null);
        assertEquals(Set.of(), conferences.getRunningConferencesByUser(ann));
        redis.del(id + ":v_conference:id");
        assertEquals(1_009_000, conferences.getConferenceInfo(id).getEndTime());
    }

    @Test
    void groupAndRunningConferenceMaps() throws Exception {
        String ann = Servers.newUser("ann");
        VideoConfDTO conference = conference(ann, ann);
        String otherGroup = Servers.unique("group");
        // The group-ID map can point a conference at any group, not only its own, and removing the
        // entry makes the lookup return null.
        conferences.addConferenceToMapByGroupID(otherGroup, conference);
        assertEquals(conference, conferences.getConferenceInfoByGroupID(otherGroup));
        conferences.removeConferenceFromMapByGroupID(otherGroup);
        assertNull(conferences.getConferenceInfoByGroupID(otherGroup));

        conferences.addRunningConferenceGroupIDByUser(ann, "g1");
        conferences.addRunningConferenceGroupIDByUser(ann, "g2");
        conferences.removeRunningConferenceGroupIDByUser(ann, "g1");
        assertEquals(Set.of("g2"), conferences.getRunningConferencesByUser(ann));
        // A user with no running conferences gets an empty set, not null.
        assertEquals(Set.of(), conferences.getRunningConferencesByUser(Servers.unique("nobody")));
        assertNotEquals(conferences.getNewConfID(), conferences.getNewConfID());
        assertNotEquals(conferences.getNewMemberID(), conferences.getNewMemberID());
    }

    /**
     * After both conferences are dropped from the cache and the running group is taken out of
     * ann's set, reloading is expected to restore only the conference with no end time: its cache
     * keys return and ann's running set holds its group again.
     */
    @Test
    void runningConferencesAreLoadedBackIntoTheCache() throws Exception {
        String ann = Servers.newUser("ann");
        VideoConfDTO running = conference(ann, ann);
        VideoConfDTO ended = conference(ann, ann);
        ended.setEndTime(2_000_000);
        conferences.createConferenceInfo(running);
        conferences.createConferenceInfo(ended);
        for (VideoConfDTO conference : new VideoConfDTO[]{running, ended}) {
            redis.del(conference.getConferenceID() + ":v_conference:id");
            redis.del(conference.getGroupID() + ":v_conference:group_id");
        }
        conferences.removeRunningConferenceGroupIDByUser(ann, running.getGroupID());

        conferences.getRunningConfDetails();
        assertNotNull(redis.get(running.getConferenceID() + ":v_conference:id"));
        assertNotNull(redis.get(running.getGroupID() + ":v_conference:group_id"));
        assertNull(redis.get(ended.getConferenceID() + ":v_conference:id"));
        assertTrue(conferences.getRunningConferencesByUser(ann).contains(running.getGroupID()));
        assertFalse(conferences.getRunningConferencesByUser(ann).contains(ended.getGroupID()));
    }
}
