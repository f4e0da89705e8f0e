/*
 * Tests PushSenderRepository, which keeps push tokens per user and device in the cache and the
 * database, and SystemNonce, which keeps one shared nonce in Redis and renews it when it gets old.
 * Database reads are forced by deleting the user's cache key, and they are polled because the
 * writes are expected to reach the database later.
 */
package com.elvalio.common.repository;

import static com.elvalio.common.Servers.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvalio.common.Servers;
import com.elvalio.common.model.SystemNonce;
import com.solnetro.srk.connector.redis.RedisConnector;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PushSenderRepositoryTest {

    static RedisConnector redis;
    static PushSenderRepository pushTokens;

    @BeforeAll
    static void connect() throws Exception {
        redis = Servers.redis();
        pushTokens = new PushSenderRepository(redis, Servers.cassandra());
    }

    /** Reads a token from the database: the cache is emptied first. */
    static String stored(String user, String device) {
        // All of a user's tokens sit under one cache key, so deleting it forces a database read
        // for every device.
        redis.del("user:" + user + ":pushurl:user");
        return pushTokens.getPushToken(user, device);
    }

    /**
     * Writing the phone token again replaces the old value and leaves the tablet token alone.
     * Deleting the phone token removes only that entry.
     */
    @Test
    void pushTokensAreInsertedUpdatedReadAndDeleted() throws Exception {
        String user = Servers.unique("user");
        pushTokens.updateOrInsertPushToken(user, "phone", "token-1");
        pushTokens.updateOrInsertPushToken(user, "tablet", "token-2");
        assertEquals("token-1", pushTokens.getPushToken(user, "phone"));
        assertEquals("token-1", await(() -> stored(user, "phone")));
        assertEquals("token-2", await(() -> stored(user, "tablet")));

        pushTokens.updateOrInsertPushToken(user, "phone", "token-3");
        assertEquals("token-3", pushTokens.getPushToken(user, "phone"));
        assertEquals(true, await(() -> "token-3".equals(stored(user, "phone"))));
        // The cache is emptied again, so the tablet token and the full map are read back from the
        // database.
        redis.del("user:" + user + ":pushurl:user");
        assertEquals("token-2", pushTokens.getPushToken(user, "tablet"));
        assertEquals(Map.of("phone", "token-3", "tablet", "token-2"), pushTokens.getPushTokens(user));

        pushTokens.deletePushToken(user, "phone");
        assertEquals(true, await(() -> stored(user, "phone") == null));
        assertEquals(Map.of("tablet", "token-2"), pushTokens.getPushTokens(user));
    }

    /**
     * Checks that a nonce is made of 16 letters and digits and that a second call returns the same
     * one. A nonce stored six minutes ago must be replaced, and the replacement must be stable
     * across calls.
     */
    @Test
    void nonceIsKeptForFiveMinutes() throws Exception {
        redis.del("system:nonce");
        String nonce = SystemNonce.getNonce(redis);
        assertTrue(nonce.matches("[A-Za-z0-9]{16}"));
        assertEquals(nonce, SystemNonce.getNonce(redis));

        // The stored value is the nonce, a colon, and its creation time in milliseconds.
        // Backdating it by six minutes puts it past the five-minute lifetime, so the next call
        // renews it.
        redis.set("system:nonce", "oldnonce:" + (System.currentTimeMillis() - 6 * 60 * 1000));
        String renewed = SystemNonce.getNonce(redis);
        assertNotEquals("oldnonce", renewed);
        assertEquals(renewed, SystemNonce.getNonce(redis));
    }
}
