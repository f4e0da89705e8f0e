/*
 * Exercises ClusterObserver against the live Redis cluster given first in the shared test
 * configuration. It covers slot-key lookup, pooled JedisCluster connections, node discovery,
 * per-table slot-key assignment, node-line parsing and the KEYS and HINCRBYFLOAT commands.
 * loaded() builds an observer and calls loadClusterNodes, which must run before getMyNode or KEYS
 * give results. Connections taken with getClusterConnection are handed back with freeConnection
 * before onClose, so the in-use and free counts stay checkable.
 */
package com.solnetro.redis.cluster;

import static com.elvalio.common.Servers.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvalio.common.Servers;
import com.solnetro.redis.cluster.command.HINCRBYFLOAT;
import com.solnetro.redis.cluster.command.KEYS;
import com.solnetro.redis.cluster.slot.SlotKeys;
import com.solnetro.srk.connector.config.Redis;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

class ClusterObserverTest {

    /**
     * ENTRY is the first host:port listed; it is both the connection entry point and the address
     * the observer must report for its own node.
     */
    static final Redis REDIS = Servers.CONFIG.getRedis();
    static final String ENTRY = REDIS.getServers().get(0);

    /**
     * Returns an observer with its node list already loaded; the caller owns it and closes it.
     */
    static ClusterObserver loaded() {
        ClusterObserver observer = new ClusterObserver(ENTRY, REDIS.getPassword());
        observer.loadClusterNodes();
        return observer;
    }

    @Test
    void slotKeysHashToTheirSlotsOnTheServer() {
        // A Redis cluster splits keys into 16384 hash slots, so SlotKeys must hold one key per
        // slot.
        assertEquals(16384, SlotKeys.getTotalKeySize());
        Node node = loaded().getMyNode();
        try (Jedis jedis = new Jedis(node.getConnection())) {
            // Samples every 331st slot (0, 331, … 16219; the next step, 16550, is past the end)
            // and asks the server which slot each key hashes to, so the table is checked against
            // the server's own hashing.
            for (int slot = 0; slot < 16384; slot += 331) {
                assertEquals(slot, jedis.clusterKeySlot(SlotKeys.getKeyForSlot(slot)));
            }
            // The stepped loop never reaches the last slot, so 16383 is checked on its own.
            assertEquals(16383, jedis.clusterKeySlot(SlotKeys.getKeyForSlot(16383)));
        }
    }

    @Test
    void everyConstructorHandsOutAndTakesBackConnections() throws Exception {
        // The three constructors take a host:port string, a separate IP and port, or an IP, port
        // and a count of 2; each must pass the same loop.
        List<ClusterObserver> observers = List.of(new ClusterObserver(ENTRY, REDIS.getPassword()),
                new ClusterObserver(REDIS.getServerIP(ENTRY), REDIS.getServerPort(ENTRY), REDIS.getPassword()),
                new ClusterObserver(REDIS.getServerIP(ENTRY), REDIS.getServerPort(ENTRY), REDIS.getPassword(), 2));
        for (ClusterObserver observer : observers) {
            String key = Servers.unique("observer");
            JedisCluster first = observer.getClusterConnection();
            JedisCluster second = observer.getClusterConnection();
            // Two calls must hand out distinct connections, both counted as in use, yet both see
            // the same cluster data.
            assertNotEquals(first, second);
            assertEquals(2, observer.getNumOfInUseConnections());
            first.set(key, "value");
            assertEquals("value", second.get(key));
            observer.freeConnection(first);
            observer.freeConnection(second);
            assertEquals(0, observer.getNumOfInUseConnections());
            // Polled through await instead of read once, and only a lower bound is required, so
            // the test does not depend on when freed connections reach the free side.
            assertTrue(await(() -> observer.getNumOfFreeConnections() >= 2));
            observer.onClose();
            assertEquals(0, observer.getNumOfFreeConnections());
        }
    }

    @Test
    void nodesAreLoadedAndHandOutSlotKeysPerTable() throws Exception {
        ClusterObserver observer = new ClusterObserver(ENTRY, REDIS.getPassword());
        // Saving a slot key for a table succeeds even before any nodes are loaded.
        assertTrue(observer.saveSlotKeyForTable("early", SlotKeys.getKeyForSlot(9)));
        observer.loadClusterNodes();
        // The test cluster has a single node, so the observer's own node is that node, listed
        // under ENTRY and a master.
        assertEquals(1, observer.getClusterNodes().size());
        Node myNode = observer.getMyNode();
        assertEquals(ENTRY, myNode.getHostIpPort());
        assertTrue(myNode.isMaster());

        // A table's first request takes the lowest free key (slot 0), and repeats for the same
        // table return that key; users then gets slot 1, leaving slot 2 next free.
        String orders = myNode.getSlotKeyForTable("orders");
        assertEquals(SlotKeys.getKeyForSlot(0), orders);
        assertEquals(orders, myNode.getSlotKeyForTable("orders"));
        assertEquals(SlotKeys.getKeyForSlot(1), myNode.getSlotKeyForTable("users"));
        assertEquals(SlotKeys.getKeyForSlot(2), myNode.getNextFreeSlotKey());

        String claimed = SlotKeys.getKeyForSlot(3);
        // Claiming slot 3 for payments works once; the repeat, an empty table name and a null key
        // are refused with false, and the next free key moves past 3 to 4.
        assertTrue(observer.saveSlotKeyForTable("payments", claimed));
        assertFalse(observer.saveSlotKeyForTable("payments", claimed));
        assertFalse(observer.saveSlotKeyForTable("", claimed));
        assertFalse(observer.saveSlotKeyForTable("payments", null));
        assertEquals(Set.of(claimed), observer.getSlotKeysForTable("payments"));
        assertEquals(claimed, myNode.getSlotKeyForTable("payments"));
        assertEquals(SlotKeys.getKeyForSlot(4), myNode.getNextFreeSlotKey());
        // saveSlotKeyIfMine lets a second table share a key this node already gave out, so refunds
        // resolves to the orders key.
        myNode.saveSlotKeyIfMine("refunds", orders);
        assertEquals(orders, myNode.getSlotKeyForTable("refunds"));
        observer.onClose();
    }

    @Test
    void nodeLinesAreParsed() throws Exception {
        // Node is built from one node line; the address is cut at '@', so the bus port 17001 stays
        // out of getHostIpPort and getHostPort.
        Node replica = new Node("abc 127.0.0.1:7001@17001 slave def 10 20 3 connected");
        assertEquals("127.0.0.1:7001", replica.getHostIpPort());
        assertEquals(7001, replica.getHostPort());
        assertFalse(replica.isMaster());
        // A replica owns no slots, so asking it for a free slot key throws IllegalAccessException.
        assertThrows(IllegalAccessException.class, replica::getNextFreeSlotKey);
        // Text after a comma in the address field is dropped too.
        assertEquals("127.0.0.1:7001", new Node("abc 127.0.0.1:7001@17001,redis-a slave def 10 20 3 connected").getHostIpPort());

        // "10-11 20" expands to slots 10, 11 and 20: the range yields two keys in order, slot 20
        // goes to table t, and with all three used, table u gets IllegalAccessException.
        Node master = new Node("def 127.0.0.1:7002@17002 master - 0 0 1 connected 10-11 20");
        assertTrue(master.isMaster());
        assertEquals(SlotKeys.getKeyForSlot(10), master.getNextFreeSlotKey());
        assertEquals(SlotKeys.getKeyForSlot(11), master.getNextFreeSlotKey());
        assertEquals(SlotKeys.getKeyForSlot(20), master.getSlotKeyForTable("t"));
        assertThrows(IllegalAccessException.class, () -> master.getSlotKeyForTable("u"));
    }

    @Test
    void keysOfEveryMasterAndHashIncrements() throws Exception {
        ClusterObserver observer = loaded();
        JedisCluster cluster = observer.getClusterConnection();
        // The unique prefix keeps keys from earlier runs out of the match; the "other" key must
        // not match.
        String prefix = Servers.unique("keys");
        cluster.set(prefix + ":a", "1");
        cluster.set(prefix + ":b", "2");
        cluster.set(Servers.unique("other"), "3");
        // KEYS runs the pattern on every master the observer knows and merges the results into one
        // set.
        assertEquals(Set.of(prefix + ":a", prefix + ":b"), KEYS.execute(prefix + ":*", observer));

        String hash = Servers.unique("hash");
        // HINCRBYFLOAT returns the new value, 0 + 1.5 = 1.5 then 1.5 + 2.5 = 4.0; Redis stores it
        // without a trailing ".0", so hget reads "4".
        assertEquals(1.5, new HINCRBYFLOAT(cluster, hash, "total", 1.5).call());
        assertEquals(4.0, new HINCRBYFLOAT(cluster, hash, "total", 2.5).call());
        assertEquals("4", cluster.hget(hash, "total"));
        observer.freeConnection(cluster);
        observer.onClose();
    }
}
