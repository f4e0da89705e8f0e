/*
 * Integration tests against the live Redis and Cassandra that Servers reaches. Each test makes
 * fresh users, so runs never share buddies. The tests check buddy and pending lists and the four
 * privacy flags. Many checks delete a Redis key and then read again through await, which polls for
 * up to ten seconds, so the value must be rebuilt from Cassandra even when the database write
 * lands late.
 */
package com.elvalio.common.repository;

import static com.elvalio.common.Servers.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elvalio.common.Servers;
import com.elvalio.common.dto.UserDTO;
import com.elvalio.common.repository.BuddyRepository.BuddyPrivacy;
import com.solnetro.srk.connector.redis.RedisConnector;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BuddyRepositoryTest {

    static RedisConnector redis;
    static UserRepository users;
    static BuddyRepository buddies;

    /**
     * One set of repositories serves every test, and Servers.cassandra creates the keyspace and
     * the tables only on its first call.
     */
    @BeforeAll
    static void connect() throws Exception {
        redis = Servers.redis();
        users = new UserRepository(redis, Servers.cassandra());
        buddies = new BuddyRepository(users, redis, Servers.cassandra());
    }

    @Test
    void contactsBecomeBuddiesOrPendingAndCanBeRemoved() throws Exception {
        String owner = Servers.newUser("owner");
        String bob = Servers.newUser("bob");
        String carl = Servers.newUser("carl");
        // Dan is only a unique name with no vbPin row, so he is expected on the pending list, not
        // among the buddies.
        String dan = Servers.unique("dan");
        HashMap<String, String> names = new HashMap<>(Map.of(bob, "Bob", carl, "Carl", dan, "Dan"));

        // Bob is passed twice but appears once in the result, since both the result and the lists
        // are sets.
        Set<UserDTO> added = buddies.processContactsAndAddBuddyList(owner, new String[]{bob, carl, dan, bob}, names);
        assertEquals(Set.of(bob, carl), added.stream().map(UserDTO::getUsername).collect(Collectors.toSet()));
        assertEquals(Set.of(bob, carl), buddies.getUserBuddyList(owner));
        assertEquals(Set.of(dan), buddies.getUserPendingBuddyList(owner));

        // Only carl counts as a removed buddy. Dan leaves the pending list instead, which the next
        // check confirms.
        Set<UserDTO> removed = buddies.processAndRemoveBuddyList(owner, new String[]{carl, dan});
        assertEquals(Set.of(carl), removed.stream().map(UserDTO::getUsername).collect(Collectors.toSet()));
        assertEquals(Set.of(bob), buddies.getUserBuddyList(owner));
        String ownerID = users.getAccountIDByUsername(owner);
        // Each poll deletes the cached pending set under
        // user:<accountID>:subscribe:pending_buddy_set, so the read comes from the database, and
        // the poll ends once that read is empty.
        assertEquals(Set.of(), await(() -> {
            redis.del("user:" + ownerID + ":subscribe:pending_buddy_set");
            Set<String> pending = buddies.getUserPendingBuddyList(owner);
            return pending.isEmpty() ? pending : null;
        }));
        assertEquals(Set.of(bob), await(() -> {
            redis.del("user:" + ownerID + ":subscribe:buddy_set");
            Set<String> fromDatabase = buddies.getUserBuddyList(owner);
            // A database list of size one means carl's removal has reached Cassandra.
            return fromDatabase != null && fromDatabase.size() == 1 ? fromDatabase : null;
        }));
        // A contact who was removed can be added again.
        buddies.processContactsAndAddBuddyList(owner, new String[]{carl}, names);
        assertEquals(Set.of(bob, carl), buddies.getUserBuddyList(owner));
    }

    @Test
    void privacyOfEachKindIsBlockedAndReadBack() throws Exception {
        String owner = Servers.newUser("owner");
        String bob = Servers.newUser("bob");
        String carl = Servers.newUser("carl");
        buddies.processContactsAndAddBuddyList(owner, new String[]{bob, carl}, new HashMap<>());
        // Right after a buddy is added, all four flags are expected to read "0".
        Map<String, String> open = Map.of("biAllPrivacyBlocked", "0", "biProfilePicBlocked", "0",
                "biStatusBlocked", "0", "biSeenBlocked", "0");
        assertEquals(open, buddies.getBuddyPrivacyInfoMap(owner, bob));

        String privacyKey = "user:" + users.getAccountIDByUsername(owner) + ":buddy:"
                + users.getAccountIDByUsername(bob) + ":privacy";
        assertEquals(open, await(() -> {
            redis.del(privacyKey);
            Map<String, String> fromDatabase = buddies.getBuddyPrivacyInfoMap(owner, bob);
            return fromDatabase.isEmpty() ? null : fromDatabase;
        }));

        // Each privacy kind is blocked in turn and kinds already blocked stay blocked. Blocking
        // bob must leave carl unblocked, and the block must still read back after the cached
        // privacy map is deleted.
        for (BuddyPrivacy privacy : BuddyPrivacy.values()) {
            assertEquals(BuddyRepository.UNBLOCK, buddies.isBuddyPrivacyBlocked(owner, bob, privacy));
            buddies.updateBuddyPrivacyStatus(owner, Set.of(bob), BuddyRepository.BLOCK, privacy);
            assertEquals(BuddyRepository.BLOCK, buddies.isBuddyPrivacyBlocked(owner, bob, privacy));
            assertEquals(BuddyRepository.UNBLOCK, buddies.isBuddyPrivacyBlocked(owner, carl, privacy));
            assertEquals(true, await(() -> {
                redis.del(privacyKey);
                return buddies.isBuddyPrivacyBlocked(owner, bob, privacy) == BuddyRepository.BLOCK;
            }));
        }
        // After the loop every kind is blocked for bob, so he is in the all-blocked set and
        // biSeenBlocked reads "1".
        assertEquals(Set.of(bob), buddies.getAllPrivacyBlockedBuddySet(owner));
        assertEquals("1", buddies.getBuddyPrivacyInfoMap(owner, bob).get("biSeenBlocked"));
    }
}
