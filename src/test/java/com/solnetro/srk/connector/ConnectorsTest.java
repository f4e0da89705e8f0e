/*
 * Checks the connector layer against running services. YAML settings files must load into
 * YamlConfig, and the Cassandra connector must bind to its keyspace with the full expected schema.
 * The older Cassandra connector must hand out and reclaim sessions and fail on an unreachable
 * host. RedisConnector is run through strings, expiry, sets, hashes, pattern key listing and
 * deletion on the cluster. Servers supplies shared connectors and unique names, so tests do not
 * clash with data left by earlier runs.
 */
package com.solnetro.srk.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.servererrors.InvalidQueryException;
import com.datastax.oss.driver.api.querybuilder.QueryBuilder;
import com.elvalio.common.Servers;
import com.elvalio.common.cassandra.CassandraConnectorOld;
import com.solnetro.srk.connector.cassandra.CassandraConnector;
import com.solnetro.srk.connector.config.Cassandra;
import com.solnetro.srk.connector.config.YamlConfig;
import com.solnetro.srk.connector.redis.RedisConnector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.exceptions.JedisDataException;

class ConnectorsTest {

    @Test
    void settingsFileReadsIntoYamlConfig(@TempDir Path folder) throws Exception {
        YamlConfig config = Servers.read("config/settings.yaml");
        // With a single bootstrap server, getAllServers returns just that address.
        assertEquals(List.of("127.0.0.1:9092"), config.getKafka().getBootstrapServers());
        assertEquals("127.0.0.1:9092", config.getKafka().getAllServers());
        assertEquals(List.of("127.0.0.1:6380"), config.getRedis().getServers());
        assertEquals("redispass", config.getRedis().getPassword());
        assertEquals(8, config.getRedis().getMaxConnectionSize());
        // The plain settings file has no TLS block, so the SSL configuration is null; the TLS file
        // checked below supplies a keystore path.
        assertNull(config.getRedis().getSslConfiguration());
        assertEquals("127.0.0.1:9042", config.getCassandra().getOneServer());
        assertEquals("cassandra", config.getCassandra().getUser());
        assertEquals("elvalio", config.getCassandra().getDatabase());
        assertEquals("DC1", config.getCassandra().getDatacenter());
        assertEquals(1, config.getCassandra().getReplicationFactor());
        // A YAML file holding only presenceConfig still reads into YamlConfig; JUnit removes the
        // @TempDir folder after the test.
        Path presence = Files.writeString(folder.resolve("presence.yaml"),
                "presenceConfig:\n  sendAutomaticNotifyForPublishInfoChange: true\n");
        assertTrue(Servers.read(presence.toString()).getPresenceConfig().isSendAutomaticNotifyForPublishInfoChange());
        assertEquals("target/servers/redis-tls/redis.jks", Servers.read("config/settings-tls.yaml").getRedis()
                .getSslConfiguration().getKeyStoreFilePath());
    }

    @Test
    void cassandraConnectorRunsStatementsInTheCreatedKeyspace() throws Exception {
        CassandraConnector connector = Servers.cassandra();
        // The session is bound to the configured keyspace, so the unqualified table names below
        // resolve there.
        assertEquals("elvalio", connector.getConnection().getKeyspace().orElseThrow().asInternal());
        String client = Servers.unique("customer");
        // Writes with a bound SimpleStatement and reads back with a QueryBuilder select on a
        // literal account id, so both execute paths hit the same table.
        connector.executeSimpleStatement(SimpleStatement.newInstance(
                "INSERT INTO vbClient (clAccountID, clCustomerID) VALUES (?, ?)", 4711L, client));
        Row row = connector.executeBuildableQuery(QueryBuilder.selectFrom("vbClient").column("clCustomerID")
                .whereColumn("clAccountID").isEqualTo(QueryBuilder.literal(4711L))).one();
        assertEquals(client, row.getString("clCustomerID"));
    }

    @Test
    void everyTableIndexAndViewIsCreated() throws Exception {
        // Compares the full sets of tables, views and indexes, so an extra or missing schema
        // object fails. Cassandra stores unquoted identifiers in lower case, which is why the
        // expected names are lower case while the statements write vbClient.
        CqlSession session = Servers.cassandra().getConnection();
        assertEquals(Set.of("vbclient", "vbpin", "vbgroupdetails", "vbgroupchatpendingnotification", "immessagehistory",
                        "vbconfcall", "vbconfcalldetails", "vbbuddyinfo", "vbpendingbuddyinfo", "vbbuddylist",
                        "vbeventnotification", "vbreportedcontent", "vbpushnotificationurl", "e2euserdevices",
                        "e2esessions", "e2emessagehistory", "e2emessagenotification"),
                names(session, "SELECT table_name FROM system_schema.tables WHERE keyspace_name = 'elvalio'"));
        assertEquals(Set.of("vbimorgmessagehistoryview", "vbimtermessagehistoryview", "vbimorgtermessagehistoryview",
                        "vbimchatlistorgmessagehistoryview", "vbimchatlisttermessagehistoryview",
                        "e2euserdevicesviewimeiandaccid", "e2esessions_bysrc", "e2esessions_bydest"),
                names(session, "SELECT view_name FROM system_schema.views WHERE keyspace_name = 'elvalio'"));
        assertEquals(Set.of("vbbuddyinfo_biuseraccountidwithallblocked_idx", "vbclient_clcustomerid_idx",
                        "vbpin_pinaccountid_idx", "msghistory_imhorgwithstatus_idx", "msghistory_imhterwithstatus_idx",
                        "vbconfcall_cccallendtime_idx", "vbconfcall_ccgroupid_idx", "vbconfcalldetails_ccdmember_idx",
                        "vbpushnotificationurl_pnpushurl_idx", "emsrcdeviceidandstatus_idx", "emdestdeviceidandstatus_idx"),
                names(session, "SELECT index_name FROM system_schema.indexes WHERE keyspace_name = 'elvalio'"));
    }

    /**
     * Runs a system_schema query and collects the first column of every row into a set.
     */
    private static Set<String> names(CqlSession session, String query) {
        return session.execute(query).all().stream().map(row -> row.getString(0)).collect(Collectors.toSet());
    }

    @Test
    void oldConnectorHandsOutAndTakesBackSessions() throws Exception {
        // The result is discarded; the call runs the shared Cassandra setup before the old
        // connector issues any statements.
        Servers.cassandra();
        CassandraConnectorOld old = CassandraConnectorOld.getConnector(Servers.CONFIG.getCassandra());
        CqlSession first = old.getConnection();
        CqlSession second = old.getConnection();
        // Reference comparison: two sessions taken without freeing must be different objects.
        assertFalse(first == second);
        old.freeConnection(first);
        old.freeConnection(second);
        String client = Servers.unique("old");
        // Statements still run after both sessions are freed. A query on an unknown table must
        // surface the driver's InvalidQueryException.
        old.executeSimpleStatement(SimpleStatement.newInstance(
                "INSERT INTO vbClient (clAccountID, clCustomerID) VALUES (?, ?)", 4712L, client));
        assertEquals(client, old.executeSimpleStatement(SimpleStatement.newInstance(
                "SELECT clCustomerID FROM vbClient WHERE clAccountID = 4712")).one().getString(0));
        assertThrows(InvalidQueryException.class, () -> old.executeSimpleStatement(SimpleStatement.newInstance(
                "SELECT clCustomerID FROM noSuchTable")));
        old.close();

        // Nothing listens on port 1 of localhost, so getConnection must give up with
        // IllegalStateException; assertTimeoutPreemptively aborts after 30 seconds if it keeps
        // trying instead.
        Cassandra unreachable = new Cassandra(List.of("127.0.0.1:1"), "cassandra", "cassandra", "elvalio", 1, "DC1");
        CassandraConnectorOld broken = CassandraConnectorOld.getConnector(unreachable);
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(IllegalStateException.class, broken::getConnection));
        broken.close();
    }

    @Test
    void redisConnectorWorksOnTheCluster() throws Exception {
        RedisConnector redis = Servers.redis();
        // The braces make the whole unique name a hash tag, so every derived key (":short",
        // ":later", ":set", ":hash") lands in one slot and the two-key del below is allowed in
        // cluster mode.
        String key = "{" + Servers.unique("key") + "}";
        redis.set(key, "v1");
        assertEquals("v1", redis.get(key));
        // The test treats 300 as milliseconds: the 600 ms sleep must outlast both expiries for the
        // null checks to pass.
        redis.setWithExpirationTime(key + ":short", "v2", 300);
        assertEquals("v2", redis.get(key + ":short"));
        redis.set(key + ":later", "v3");
        redis.addExpirationTimeToKey(key + ":later", 300);
        Thread.sleep(600);
        assertNull(redis.get(key + ":short"));
        assertNull(redis.get(key + ":later"));

        redis.sadd(key + ":set", "a");
        // Mixes the single-member, collection and array forms: after adding a, b, c, d and
        // removing a then b, only c and d remain.
        redis.sadd(key + ":set", Set.of("b", "c", "d"));
        redis.srem(key + ":set", "a");
        redis.srem(key + ":set", new String[]{"b"});
        assertEquals(Set.of("c", "d"), redis.smembers(key + ":set"));

        redis.hset(key + ":hash", Map.of("f1", "1", "f2", "2"));
        redis.hset(key + ":hash", "f3", "3");
        redis.hdel(key + ":hash", "f1");
        assertTrue(redis.hexists(key + ":hash", "f2"));
        assertFalse(redis.hexists(key + ":hash", "f1"));
        assertEquals("3", redis.hget(key + ":hash", "f3"));
        // A missing field (f9) in hdel is ignored; only f2 is removed, leaving f3.
        redis.hdel(key + ":hash", "f2", "f9");
        assertEquals(Map.of("f3", "3"), redis.hgetAll(key + ":hash"));

        String tag = Servers.unique("tag");
        // "{:keys:}" is the hash tag shared by all three keys, so they sit in one slot; the
        // pattern still filters to the two with this test's prefix.
        redis.set(tag + "{:keys:}1", "x");
        redis.set(tag + "{:keys:}2", "y");
        redis.set("other{:keys:}3", "z");
        assertEquals(Set.of(tag + "{:keys:}1", tag + "{:keys:}2"), Set.copyOf(redis.getKeyListByPattern(tag + "{:keys:}*")));
        redis.set(tag + ":plain", "w");
        // A pattern with no hash tag must also work, returning the single match as a list.
        assertEquals(List.of(tag + ":plain"), redis.getKeyListByPattern(tag + ":p*"));
        // sadd on a string key hits Redis's wrong-type error, raised as JedisDataException.
        assertThrows(JedisDataException.class, () -> redis.sadd(tag + ":plain", "not a set"));

        redis.del(key);
        redis.del(key + ":set", key + ":hash");
        assertNull(redis.get(key));
        // A deleted set reads back as an empty set, not null.
        assertEquals(Set.of(), redis.smembers(key + ":set"));
    }
}
