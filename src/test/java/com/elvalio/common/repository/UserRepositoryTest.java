/*
 * Tests UserRepository lookups by username and by account ID, with users stored in the Cassandra
 * vbPin table and cached in Redis under one key per name and one per ID. It also covers updates,
 * group ID lists, renaming, buddy lists, presence and published devices. dropCache deletes both
 * user keys, which forces the next read to go to the database. Writes are treated as asynchronous,
 * so database checks are polled with await.
 */
package com.elvalio.common.repository;

import static com.elvalio.common.Servers.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.elvalio.common.Servers;
import com.elvalio.common.dto.UserDTO;
import com.solnetro.srk.connector.cassandra.CassandraConnector;
import com.solnetro.srk.connector.redis.RedisConnector;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserRepositoryTest {

    static RedisConnector redis;
    static CassandraConnector cassandra;
    static UserRepository users;

    @BeforeAll
    static void connect() throws Exception {
        cassandra = Servers.cassandra();
        redis = Servers.redis();
        users = new UserRepository(redis, cassandra);
    }

    /**
     * A user is first read from the pin table; after the table row is deleted, the lookups are
     * expected to be served from the cache. The last checks cover the batch lookups.
     */
    @Test
    void usersComeFromTheDatabaseThenFromTheCache() throws Exception {
        String name = Servers.unique("user");
        long id = Servers.newAccountID();
        Servers.insertPin(name, id);

        UserDTO user = users.getUserDTOByUsername(name);
        assertEquals(id, user.getAccountID());
        // The password and availability status are the values the test expects from the row that
        // Servers.insertPin writes.
        assertEquals("secret", user.getPassword());
        assertEquals("available", user.getAvailabilityStatus());
        assertEquals(String.valueOf(id), users.getAccountIDByUsername(name));
        assertEquals(name, users.getUsernameByAccountID(String.valueOf(id)));

        // The pin row is gone after this, so the lookups below can succeed only from the cache
        // filled by the first lookup, under both the username and the account ID keys.
        cassandra.executeSimpleStatement(SimpleStatement.newInstance("DELETE FROM vbPin WHERE pinNO = ?", name));
        assertEquals(id, users.getUserDTOByUsername(name).getAccountID());
        assertEquals(name, users.getUserDTOByAccountID(id).getUsername());
        assertTrue(users.isValidUser(name));
        assertFalse(users.isValidUser(Servers.unique("nobody")));

        String other = Servers.unique("user");
        long otherID = Servers.newAccountID();
        Servers.insertPin(other, otherID);
        assertEquals(other, users.getUserDTOByAccountID(otherID).getUsername());
        // The unknown name in the middle is skipped, so three names give two IDs, in input order.
        assertEquals(List.of(String.valueOf(id), String.valueOf(otherID)),
                users.getAccountIDByUsername(new String[]{name, Servers.unique("nobody"), other}));
        assertEquals(List.of(other, name), users.getUsernameByAccountID(new String[]{String.valueOf(otherID), String.valueOf(id)}));
    }

    @Test
    void updatesReachCacheAndDatabase() throws Exception {
        String name = Servers.newUser("user");
        UserDTO user = users.getUserDTOByUsername(name);
        user.setNote("at work");
        user.setAvailabilityStatus("busy");
        users.updateUserInfo(user);
        // The last E2E login time is set through the account ID as a string, and the next reads
        // expect it through both keys.
        users.updateUserLastE2EDeviceLoginTime(String.valueOf(user.getAccountID()), "98765");
        assertEquals("at work", users.getUserDTOByUsername(name).getNote());
        assertEquals("98765", users.getUserDTOByAccountID(user.getAccountID()).getLastE2EDeviceLoginTime());

        // Each try drops the cache first, so the result comes from the database once the writes
        // have landed.
        UserDTO stored = await(() -> {
            dropCache(name, user.getAccountID());
            UserDTO read = users.getUserDTOByUsername(name);
            return "at work".equals(read.getNote()) && "98765".equals(read.getLastE2EDeviceLoginTime()) ? read : null;
        });
        assertEquals("busy", stored.getAvailabilityStatus());
    }

    @Test
    void groupIDsOfAUserAreKeptInCacheAndDatabase() throws Exception {
        String name = Servers.newUser("user");
        UserDTO withoutGroups = users.getUserDTOByUsername(name);
        // The group list is cleared first, so the first addGroupIDToUserDTO call starts from a
        // null list.
        withoutGroups.setGroupList(null);
        users.updateUserInfo(withoutGroups);
        users.addGroupIDToUserDTO(name, "g1");
        assertEquals(Set.of("g1"), users.getUserDTOByUsername(name).getGroupList());
        users.addGroupIDToUserDTO(name, "g2");
        users.removeGroupIDFromUserDTO(name, "g1");
        // Adding g2 and then removing g1 leaves only g2, both in the list and through the account
        // ID key.
        assertEquals(Set.of("g2"), users.getGroupIDListOfUser(name));
        long id = users.getUserDTOByUsername(name).getAccountID();
        assertEquals(Set.of("g2"), users.getUserDTOByAccountID(id).getGroupList());
        assertEquals(Set.of("g2"), await(() -> {
            dropCache(name, id);
            Set<String> groups = users.getGroupIDListOfUser(name);
            return Set.of("g2").equals(groups) ? groups : null;
        }));
    }

    @Test
    void changeUsernameMovesTheUser() throws Exception {
        String oldName = Servers.unique("old");
        long id = Servers.newAccountID();
        cassandra.executeSimpleStatement(SimpleStatement.newInstance("INSERT INTO vbPin (pinNO, pinSerialNo, pinBatchID,"
                + " pinActivationTime, pinAccountID, pinIsDeleted, pinLastRegistrationTime, pinLastRegSwitchID, onlineStatus)"
                + " VALUES (?, 1004, 77, '2023-11-14', ?, 1, toTimestamp(now()), 9, 'available')", oldName, id));
        assertEquals(oldName, users.getUsernameByAccountID(String.valueOf(id)));
        String midName = Servers.unique("mid");
        users.changeUsername(oldName, midName); // the user comes from the cache
        // Dropping the cache under the middle name makes the second rename find the user in the
        // database.
        dropCache(midName, id);
        String newName = Servers.unique("new");
        users.changeUsername(midName, newName); // and now from the database
        assertEquals(newName, users.getUsernameByAccountID(String.valueOf(id)));
        // After two renames, neither earlier name resolves any more, whether through lookup,
        // validity check or user read.
        assertNull(users.getAccountIDByUsername(oldName));
        assertFalse(users.isValidUser(midName));
        dropCache(newName, id);
        assertEquals(id, users.getUserDTOByUsername(newName).getAccountID());
        assertNull(users.getUserDTOByUsername(oldName));

        // The renamed row is expected to keep each copied column as inserted. The two time columns
        // that were never set come back as null.
        String columns = "pinSerialNo, pinBatchID, pinActivationTime, pinFirstUseTime, pinExpirationTime, pinIsDeleted, pinLastRegSwitchID";
        Row row = cassandra.getConnection().execute(SimpleStatement.newInstance(
                "SELECT " + columns + " FROM vbPin WHERE pinNO = ?", newName)).one();
        assertEquals("[1004, 77, 2023-11-14T00:00:00Z, null, null, 1, 9]", Arrays.toString(
                Arrays.stream(columns.split(", ")).map(row::getObject).toArray()));
    }

    /**
     * The buddy list is read from vbBuddyList and copied into a Redis set. Presence and published
     * devices are read from Redis keys that the test sets directly.
     */
    @Test
    void buddyListPresenceAndDevices() throws Exception {
        String name = Servers.newUser("user");
        cassandra.executeSimpleStatement(SimpleStatement.newInstance(
                "INSERT INTO vbBuddyList (blUserName, blBuddyList) VALUES (?, {'ann', 'ben'})", name));
        assertEquals(Set.of("ann", "ben"), users.getUserBuddyList(name));
        assertEquals(Set.of("ann", "ben"), redis.smembers("user:" + name + ":subscribe:buddy_set"));

        // With no presence key the user counts as offline; setting presence:basic to "1" makes the
        // user online.
        assertFalse(users.isUserOnline(name));
        redis.set("user:" + name + ":presence:basic", "1");
        assertTrue(users.isUserOnline(name));
        assertEquals("1", users.getBasicStatus(name));

        // A published device is stored as device and topic joined by a colon. The test expects
        // isUserDevicePublished to match on the device part alone.
        redis.sadd("user:" + name + ":presence:published_devices", "imei-7:rh-topic");
        assertEquals(Set.of("imei-7:rh-topic"), users.getUserPublishedDevices(name));
        assertTrue(users.isUserDevicePublished(name, "imei-7"));
        assertFalse(users.isUserDevicePublished(name, "imei-8"));
    }

    /**
     * Removes both cache keys, by name and by account ID, because a read through either key could
     * otherwise hit the cache.
     */
    static void dropCache(String name, long id) {
        redis.del("user:" + name + ":user:dto");
        redis.del("user:" + id + ":user:dto:id");
    }
}
