/*
 * Builds one Jedis cluster client per task and places it in a queue shared with whoever submitted
 * the task, so ready connections can be polled from there. Each call uses the addresses, password
 * and optional SSL settings captured at construction. It then takes either the plain-password path
 * or the TLS path, offers the new client to the queue and also returns it. A static counter
 * numbers the connections in log output.
 */
package com.solnetro.redis.cluster;

import com.solnetro.websocket.ssl.SSLConfiguration;
import com.solnetro.websocket.ssl.SSLContextFactory;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Connection;
import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisClientConfig;
import redis.clients.jedis.JedisCluster;

public class Connector implements Callable<JedisCluster> {

    /**
     * Queue shared with the code that submits this task; call() offers into it, so it must be the
     * same instance that consumers poll.
     */
    private final LinkedBlockingQueue<JedisCluster> clusterConnections;
    private static final Logger logger = LoggerFactory.getLogger(Connector.class);
    private final Set<HostAndPort> jedisClusterAddresses;
    private final String redisPassword;
    private final SSLConfiguration sslConfiguration;

    public Connector(LinkedBlockingQueue<JedisCluster> clusterConnections, Set<HostAndPort> jedisClusterAddresses, String redisPassword, SSLConfiguration configuration) {
        this.clusterConnections = clusterConnections;
        this.jedisClusterAddresses = jedisClusterAddresses;
        this.redisPassword = redisPassword;
        this.sslConfiguration = configuration;
    }

    @Override
    public JedisCluster call() throws Exception {
        GenericObjectPoolConfig<Connection> poolConfig = new GenericObjectPoolConfig<>();
        poolConfig.setMinIdle(1);
        poolConfig.setMaxIdle(10);
        // A negative maximum means commons-pool puts no cap on the total connections per node
        // pool.
        poolConfig.setMaxTotal(-1);
        poolConfig.setTestWhileIdle(true);
        // Borrowing a node connection waits at most 4500 ms before failing.
        poolConfig.setMaxWait(Duration.ofMillis(WAITING_TIME_FOR_RESOURCE_MILLIS));

        JedisCluster jedisCluster;
        int count = ++clusterConnectionCount;

        // SSL is used only when a key store path is set; a configuration without one falls back to
        // a plain connection.
        if (sslConfiguration == null || sslConfiguration.getKeyStoreFilePath() == null) { // generate connection without ssl
            long startTime = System.currentTimeMillis();
            logger.debug("Creating new connection [" + count + "] to redis cluster: " + jedisClusterAddresses);
            jedisCluster = new JedisCluster(jedisClusterAddresses, CONNECTION_TIMEOUT_MILLIS, SOCKET_READ_TIMEOUT_MILLIS,
                    MAXIMUM_ATTEMPT_COUNT, redisPassword, poolConfig);
            long endTime = System.currentTimeMillis();
            logger.debug("Created new cluster connection ["+count+"] to: " + jedisClusterAddresses+" timeTaken: "+(endTime-startTime));
        } else {
            // Changes the passed configuration object itself, so certificates are checked against
            // the key store instead of being trusted blindly.
            sslConfiguration.setTrustAllCerts(false);
            sslConfiguration.setUseKeystoreFile(true);
            JedisClientConfig jedisClientConfig = DefaultJedisClientConfig.builder()
                    .password(redisPassword)
                    .ssl(true)
                    .sslSocketFactory(SSLContextFactory.createSSLContext(sslConfiguration).getSocketFactory())
                    .connectionTimeoutMillis(CONNECTION_TIMEOUT_MILLIS)
                    .socketTimeoutMillis(SOCKET_READ_TIMEOUT_MILLIS)
                    .build();

            long startTime = System.currentTimeMillis();
            logger.debug("Creating new connection [" + count + "] to redis cluster: " + jedisClusterAddresses);
            jedisCluster = new JedisCluster(jedisClusterAddresses, jedisClientConfig, MAXIMUM_ATTEMPT_COUNT, poolConfig);
            long endTime = System.currentTimeMillis();
            logger.debug("Created new cluster connection ["+count+"] to: " + jedisClusterAddresses+" timeTaken: "+(endTime-startTime));
        }
        // Offering here, not only returning, lets the client reach consumers even when the
        // submitter never reads the task's result.
        clusterConnections.offer(jedisCluster);
        return jedisCluster;
    }

    private static final int WAITING_TIME_FOR_RESOURCE_MILLIS = 4500;
    private static final int CONNECTION_TIMEOUT_MILLIS = 5000;
    private static final int SOCKET_READ_TIMEOUT_MILLIS = 10000;
    /**
     * Commands are attempted once, with no retries.
     */
    private static final int MAXIMUM_ATTEMPT_COUNT = 1;
    private static int clusterConnectionCount = 0;
}
