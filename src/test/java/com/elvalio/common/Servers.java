package com.elvalio.common;

import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.elvalio.common.cassandra.CassandraCreateDatabase;
import com.elvalio.common.cassandra.CassandraInitializeTables;
import com.solnetro.srk.connector.cassandra.CassandraConnector;
import com.solnetro.srk.connector.config.ConfigLoader;
import com.solnetro.srk.connector.config.YamlConfig;
import com.solnetro.srk.connector.redis.RedisConnector;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;
import java.util.concurrent.Callable;

/** The real servers that scripts/servers.sh starts, reached through config/settings.yaml, as a service joins them. */
public final class Servers {

    /**
     * This is a relative path read at class load, so tests must run from the project root; a read
     * failure surfaces as ExceptionInInitializerError.
     */
    public static final YamlConfig CONFIG = read("config/settings.yaml");

    private static CassandraConnector cassandra;

    public static YamlConfig read(String path) {
        try {
            return ConfigLoader.readYaml(new File(path), YamlConfig.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Creates the keyspace and the tables once, then hands out the connector. */
    public static synchronized CassandraConnector cassandra() throws Exception {
        if (cassandra == null) {
            CassandraCreateDatabase.createDatabase(CONFIG.getCassandra());
            cassandra = CassandraConnector.getConnector(CONFIG.getCassandra());
            CassandraInitializeTables.createTables(cassandra.getConnection());
            // Tests also need the E2E message notification table, which createTables does not make
            // here.
            CassandraInitializeTables.e2EMessageNotificationTable(cassandra.getConnection());
        }
        return cassandra;
    }

    public static RedisConnector redis() throws Exception {
        return RedisConnector.getConnector(CONFIG.getRedis());
    }

    /** A name no other test run has used, so that nothing cached or stored before can pass for a new value. */
    public static String unique(String prefix) {
        // Twelve hex characters carry 48 random bits, for example "bob3f2a9c01d4e7".
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** Adds a user the way the service that owns vbPin does: plain CQL. */
    public static void insertPin(String pinNo, long accountID) throws Exception {
        cassandra().executeSimpleStatement(SimpleStatement.newInstance(
                "INSERT INTO vbPin (pinNO, pinAccountID, pinBillingPassword, pinIsDeleted, pinLastRegistrationTime, onlineStatus, note)"
                        + " VALUES (?, ?, 'secret', 0, toTimestamp(now()), 'available', '')", pinNo, accountID));
    }

    /** A new user in vbPin with a unique name and account ID; returns the name. */
    public static String newUser(String prefix) throws Exception {
        String name = unique(prefix);
        insertPin(name, newAccountID());
        return name;
    }

    public static long newAccountID() {
        // The range is from 1e9 up to Long.MAX_VALUE, exclusive. Collisions are unlikely and are
        // not checked.
        return java.util.concurrent.ThreadLocalRandom.current().nextLong(1_000_000_000L, Long.MAX_VALUE);
    }

    /** Polls until the call gives a non-null value other than false, and fails after ten seconds without one. */
    public static <T> T await(Callable<T> call) throws Exception {
        // The call is made once more after the deadline, so the last value seen can arrive after
        // the ten seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            T value = call.call();
            // Only null and Boolean.FALSE mean "not yet"; an empty set counts as reached.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached within ten seconds, last value: " + value);
            }
            Thread.sleep(50);
        }
    }

    private Servers() {}
}
