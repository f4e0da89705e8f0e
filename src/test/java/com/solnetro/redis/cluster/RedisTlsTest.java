/*
 * Repeats set and get over TLS using settings-tls.yaml, once through RedisConnector and once
 * through ClusterObserver. For the observer, setSslConfiguration is called before the first
 * getClusterConnection. loadClusterNodes runs after that connection is freed, checking that node
 * discovery also works over TLS and reports the configured entry address as the observer's own
 * node.
 */
package com.solnetro.redis.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elvalio.common.Servers;
import com.solnetro.srk.connector.config.Redis;
import com.solnetro.srk.connector.redis.RedisConnector;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisCluster;

class RedisTlsTest {

    static final Redis TLS = Servers.read("config/settings-tls.yaml").getRedis();

    @Test
    void redisConnectorWorksOverTls() throws Exception {
        RedisConnector redis = RedisConnector.getConnector(TLS);
        String key = Servers.unique("tls");
        redis.set(key, "secret");
        assertEquals("secret", redis.get(key));
    }

    @Test
    void clusterObserverConnectsOverTls() {
        ClusterObserver observer = new ClusterObserver(TLS.getServers().get(0), TLS.getPassword());
        observer.setSslConfiguration(TLS.getSslConfiguration());
        JedisCluster cluster = observer.getClusterConnection();
        String key = Servers.unique("tls");
        cluster.set(key, "sealed");
        assertEquals("sealed", cluster.get(key));
        observer.freeConnection(cluster);
        observer.loadClusterNodes();
        assertEquals(TLS.getServers().get(0), observer.getMyNode().getHostIpPort());
        observer.onClose();
    }
}
