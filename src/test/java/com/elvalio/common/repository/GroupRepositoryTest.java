/*
 * Tests GroupRepository against live Redis and Cassandra, which the Servers helpers supply. Groups
 * are created and changed, then read back both from the cache and from the database once the cache
 * key is deleted; the tests also check pending group notifications and the push payload built for
 * a group message. The repositories are built once and shared by every test. Each test makes its
 * own users and group IDs through Servers.newUser and Servers.unique, so tests do not share keys.
 * Database writes are treated as asynchronous, so database reads go through await until the
 * expected state appears.
 */
package com.elvalio.common.repository;

import static com.elvalio.common.Servers.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvalio.common.Servers;
import com.elvalio.common.dto.GroupDTO;
import com.elvalio.common.dto.MessageInfoDTO;
import com.elvalio.common.dto.PushMessageDTO;
import com.elvalio.common.push.PushNotification;
import com.solnetro.srk.connector.redis.RedisConnector;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GroupRepositoryTest {

    /**
     * Shared by every test and set once in connect before any test runs.
     */
    static RedisConnector redis;
    static UserRepository users;
    static GroupRepository groups;

    @BeforeAll
    static void connect() throws Exception {
        // The user repository has to exist before the group repository, because GroupRepository
        // takes it as a constructor argument.
        redis = Servers.redis();
        users = new UserRepository(redis, Servers.cassandra());
        groups = new GroupRepository(redis, Servers.cassandra(), users);
    }

    /**
     * Builds a group with a unique ID and the creator as its only admin, stores it with
     * createGroup, and returns the same object so callers can compare it with what is read back.
     */
    static GroupDTO newGroup(String creator, Set<String> members) throws Exception {
        GroupDTO group = new GroupDTO();
        group.setGroupID(Servers.unique("group"));
        group.setGroupName("Team");
        group.setGroupCreator(creator);
        // Callers pass immutable Set.of values, so members and admins are placed into mutable
        // HashSets before the group is stored.
        group.setGroupMembers(new HashSet<>(members));
        group.setGroupAdmins(new HashSet<>(Set.of(creator)));
        // The pending-notification test expects this creation time back as the timestamp of the
        // create notification.
        group.setGroupCreationTime(System.currentTimeMillis());
        groups.createGroup(group);
        return group;
    }

    /** The group as the database has it, once the asynchronous writes show the expected members. */
    static GroupDTO stored(String groupID, Set<String> members) throws Exception {
        // The lambda returns null while the members differ, and await treats null as not ready
        // yet.
        return await(() -> {
            // Deleting the group's cache key on every try makes getGroupInfo read the database
            // instead of the cached copy; the key format must match the one the repository writes.
            redis.del(groupID + ":group:id");
            GroupDTO read = groups.getGroupInfo(groupID);
            return members.equals(read.getGroupMembers()) ? read : null;
        });
    }

    /**
     * Walks one group through creation, a member joining and leaving, an admin handover and a
     * rename, and checks both the cached view and the stored view after each stage.
     */
    @Test
    void groupIsCreatedChangedAndReadFromCacheAndDatabase() throws Exception {
        String ann = Servers.newUser("ann");
        String ben = Servers.newUser("ben");
        String cat = Servers.newUser("cat");
        String dov = Servers.newUser("dov");
        GroupDTO group = newGroup(ann, Set.of(ann, ben, cat));
        String id = group.getGroupID();
        // The first read comes right after createGroup and is expected to equal the object that
        // was passed in, field for field.
        assertEquals(group, groups.getGroupInfo(id));
        GroupDTO fromDatabase = stored(id, Set.of(ann, ben, cat));
        assertEquals(ann, fromDatabase.getGroupCreator());
        assertEquals(Set.of(ann), fromDatabase.getGroupAdmins());
        assertEquals("Team", fromDatabase.getGroupName());
        // Creating the group adds its ID to the group list of each member, cat included.
        assertTrue(users.getGroupIDListOfUser(cat).contains(id));

        long now = System.currentTimeMillis();
        // ann is passed as the member making the change; the same timestamp is reused for each
        // later change.
        groups.addMemberToGroup(Set.of(dov), ann, id, now);
        assertEquals(Set.of(ann, ben, cat, dov), groups.getGroupInfo(id).getGroupMembers());
        stored(id, Set.of(ann, ben, cat, dov));
        // dov's group list is updated asynchronously, so it is polled rather than read once.
        assertTrue(await(() -> users.getGroupIDListOfUser(dov).contains(id)));

        // Five changes in a row: cat leaves, ben becomes an admin, ann stops being one, and the
        // topic and image change. The cached reads below are expected to show them at once.
        groups.removeMemberFromGroup(Set.of(cat), ann, id, now);
        groups.addAdminToGroup(Set.of(ben), ann, id, now, true);
        groups.removeAdminFromGroup(Set.of(ann), ann, id, now, true);
        groups.updateGroupTopic(id, "Renamed", ann, now);
        groups.updateGroupImage(id, "team.png", ann, now);
        GroupDTO cached = groups.getGroupInfo(id);
        assertEquals(Set.of(ann, ben, dov), cached.getGroupMembers());
        assertEquals(Set.of(ben), cached.getGroupAdmins());
        assertFalse(users.getGroupIDListOfUser(cat).contains(id));
        assertTrue(users.getGroupIDListOfUser(ben).contains(id));

        GroupDTO read = stored(id, Set.of(ann, ben, dov));
        assertEquals(Set.of(ben), read.getGroupAdmins());
        assertEquals("Renamed", read.getGroupName());
        assertEquals("team.png", read.getGroupImage());
        // Six changes have been made since creation (add member, remove member, add admin, remove
        // admin, topic, image), and the stored version is expected to be 6.
        assertEquals(6, read.getGroupVersion());
    }

    /**
     * Only ben gets a pending notification, because ann created the group. Answering with the
     * newest event's timestamp clears the older create event as well as the topic event.
     */
    @Test
    void pendingNotificationsUntilTheMemberResponds() throws Exception {
        String ann = Servers.newUser("ann");
        String ben = Servers.newUser("ben");
        GroupDTO group = newGroup(ann, Set.of(ann, ben));

        List<GroupDTO> pending = groups.getPendingGroupChatNotification(ben);
        assertEquals(1, pending.size());
        // The notification carries the full member list and, below, the group's creation time as
        // its timestamp.
        assertEquals(GroupDTO.GROUP_CHAT_GROUP_CREATE, pending.get(0).getActionType());
        assertEquals(Set.of(ann, ben), pending.get(0).getGroupMembers());
        assertEquals(group.getGroupCreationTime(), pending.get(0).getTimestamp());
        assertEquals(List.of(), groups.getPendingGroupChatNotification(ann));

        groups.updateGroupTopic(group.getGroupID(), "Renamed", ann, System.currentTimeMillis());
        // After the rename, the newest event is expected first in ben's list.
        GroupDTO topic = groups.getPendingGroupChatNotification(ben).get(0);
        assertEquals(GroupDTO.GROUP_CHAT_TOPIC_UPDATE, topic.getActionType());
        assertEquals("Renamed", topic.getGroupName());

        // This passes the topic event's timestamp, yet the list is expected to be empty
        // afterwards, including the earlier create event.
        groups.updateEventResponse(ben, group.getGroupID(), topic.getTimestamp());
        assertEquals(List.of(), groups.getPendingGroupChatNotification(ben));
    }

    /**
     * Checks the push payload for a group message and for a call that has no group.
     */
    @Test
    void pushMessageCarriesGroupNameCallTimeToLiveAndFutureTime() throws Exception {
        String ann = Servers.newUser("ann");
        String ben = Servers.newUser("ben");
        GroupDTO group = newGroup(ann, Set.of(ann, ben));

        MessageInfoDTO message = new MessageInfoDTO();
        message.setMessageID("msg-1");
        message.setFromUser(ann);
        message.setToUser(ben);
        message.setGroupID(group.getGroupID());
        message.setMessageContent("hello");
        message.setMessageReceivedTime(1000);
        message.setMessageFutureTimeStamp(5000);
        PushMessageDTO push = PushNotification.getPushMessageDTO(message, groups);
        // The callid is the message ID followed by key=value pairs joined with "{{}}". grpName and
        // the "@Team" title come from the stored group, and sendFutureTime is the message's future
        // timestamp of 5000.
        assertEquals("msg-1{{}}grpID=" + group.getGroupID() + "{{}}im.e2e=0{{}}grpName=Team{{}}sendFutureTime=5000{{}}title=@Team",
                push.callid);
        assertEquals(PushNotification.MESSAGE_TIME_TO_LIVE, push.timeToLive);
        assertEquals("hello", push.message);
        // A plain message is expected to carry subType -1 and an empty response message.
        assertEquals(-1, push.subType);
        assertEquals("", push.responsemessage);

        MessageInfoDTO call = new MessageInfoDTO();
        call.setMessageID("call-1");
        call.setType(PushNotification.PUSH_TYPE_CALL);
        // The call has no group, sender or content, so the callid keeps only the message ID and an
        // empty title, and the call time-to-live is used instead of the message one.
        PushMessageDTO callPush = PushNotification.getPushMessageDTO(call, groups);
        assertEquals(PushNotification.CALL_TIME_TO_LIVE, callPush.timeToLive);
        assertEquals("call-1{{}}title=", callPush.callid);
    }
}
