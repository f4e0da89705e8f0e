/*
 * Holds one process-wide JedisCluster client built from a Redis config object and offers thin
 * wrappers for string, set, hash, key-expiry and scan commands. getConnector creates the single
 * instance lazily with double-checked locking. The private constructor resolves one seed server to
 * an IP address, builds a connection pool config, and opens the cluster client over TLS when a
 * keystore path is configured, or without TLS otherwise. Each wrapper gets that shared client
 * through getJedisCluster and issues one command. Wrappers differ on failure: some log and
 * rethrow, while others log and return null, false, a partial list or nothing.
 */
package com.solnetro.srk.connector.redis;

import com.solnetro.srk.connector.config.Redis;
import com.solnetro.websocket.ssl.SSLConfiguration;
import com.solnetro.websocket.ssl.SSLContextFactory;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Connection;
import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisClientConfig;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.ScanIteration;
import redis.clients.jedis.params.SetParams;

public class RedisConnector
{
    private static final Logger logger = LoggerFactory.getLogger(RedisConnector.class);

    private static final int MINIMUM_POOL_SIZE = 1000;

    private static final int MAXIMUM_POOL_SIZE = 4000;

    /**
     * Volatile so that the unsynchronized first check in getConnector sees a fully constructed
     * instance once another thread has published it.
     */
    private volatile static RedisConnector connector = null;

    /**
     * The config is used only on the first successful call; later calls return the existing
     * instance and ignore their argument. If construction throws, the field stays null and the
     * next call tries again.
     */
    public static RedisConnector getConnector(Redis config)  throws Exception
    {
        if (connector == null)
        {
            synchronized (RedisConnector.class)
            {
                if (connector == null)
                {
                    connector = new RedisConnector(config);
                }
            }
        }
        return connector;

    }
    private RedisConnector(Redis config)  throws Exception
    {
        // Only this one server seeds the client; JedisCluster discovers the remaining cluster
        // nodes from it.
        String server = config.getOneServer();
        String redisPassword = config.getPassword();

        Set<HostAndPort> jedisClusterAddresses = new HashSet<>();

        try {
            // Resolving the host name up front means an unknown host fails here, with the
            // exception logged and rethrown before any pool is built.
            final String hostAddress = InetAddress.getByName(config.getServerIP(server)).getHostAddress();

            final HostAndPort hostAndPort = new HostAndPort(hostAddress,config.getServerPort(server));
            jedisClusterAddresses.add(hostAndPort);


        } catch (Exception e)
        {
            logger.error("Exception",e);
            throw e;
        }
        JedisCluster jedisCluster;
        try
        {

            // Idle bounds come from the config, a negative max total tells commons-pool to impose
            // no cap on connections, and borrowing blocks for at most four seconds.
            GenericObjectPoolConfig<Connection> poolConfig = new GenericObjectPoolConfig<>();
            poolConfig.setMinIdle(config.getMinConnectionSize());
            poolConfig.setMaxIdle(config.getMaxConnectionSize());
            poolConfig.setMaxTotal(-1);
            // Idle connections are validated when the pool's evictor runs.
            poolConfig.setTestWhileIdle(true);
            poolConfig.setMaxWait( Duration.ofSeconds(4));
            int count =1;
            sslConfiguration = config.getSslConfiguration();
            // TLS is chosen only when an SSL configuration exists and names a keystore file. On
            // that path, trust-all is turned off and keystore use is turned on before the SSL
            // context is built from the configuration.
            if (sslConfiguration!=null && sslConfiguration.getKeyStoreFilePath()!=null)
            {
                sslConfiguration.setTrustAllCerts(false);
                sslConfiguration.setUseKeystoreFile(true);
                long startTime;
                // On this path both the connect timeout and the socket timeout are 5000 ms.
                JedisClientConfig jedisClientConfig = DefaultJedisClientConfig.builder().password(redisPassword).ssl(true).sslSocketFactory(SSLContextFactory.createSSLContext(sslConfiguration).getSocketFactory()).connectionTimeoutMillis(5000).socketTimeoutMillis(5000).build();
                startTime = System.currentTimeMillis();
                logger.debug("Creating new connection ["+(count)+"] to redis cluster: "+jedisClusterAddresses);

                // The third argument is the maximum number of attempts per command. At 1, a failed
                // command is not retried.
                jedisCluster = new JedisCluster(jedisClusterAddresses, jedisClientConfig, 1,poolConfig );
                long endTime = System.currentTimeMillis();
                logger.debug("Created new cluster connection ["+(count)+"] to: "+jedisClusterAddresses+" timeTaken: "+(endTime-startTime));
            }
            else
            {
                long startTime =System.currentTimeMillis();
                logger.debug("Creating new connection ["+(count)+"] to redis cluster: "+jedisClusterAddresses);
                // Without TLS: 5000 ms connection timeout, 10000 ms socket timeout, one attempt
                // per command, and the password from the config.
                jedisCluster = new JedisCluster(jedisClusterAddresses, 5000, 10000,  1, redisPassword, poolConfig);
                long endTime =System.currentTimeMillis();
                logger.debug("Created new cluster connection ["+(count)+"] to: "+jedisClusterAddresses+" timeTaken: "+(endTime-startTime));
            }

            // The field is assigned only after the client is built, so a failed build leaves it
            // null and the exception propagates out of getConnector.
            this.jedisCluster = jedisCluster;
        }
        catch (Exception err)
        {
            logger.error(err.getMessage(),err);
            throw err;
        }
    }


    /**
     * Shared by every wrapper method and set once, in the constructor.
     */
    JedisCluster jedisCluster = null;
    private SSLConfiguration sslConfiguration;


    public JedisCluster getJedisCluster() {
        return jedisCluster;
    }

    /**
     * Closing affects every caller, since getConnector keeps returning this same instance with its
     * closed client.
     */
    public void close() {
        jedisCluster.close();
    }



    /**
     * On failure this returns null rather than an empty set; the error is only logged.
     */
    public Set<String> smembers(final String key) {

        JedisCluster jedisCluster = null;
        Set<String> redisSet = null;
        try {
            jedisCluster = getJedisCluster();
            redisSet=jedisCluster.smembers(key);

        }
        catch (Exception e) {
            logger.error("", e);
        }
        return redisSet;
    }

    public String get(final String key) {

        JedisCluster jedisCluster = null;
        String value = null;
        try {
            jedisCluster = getJedisCluster();
            value=jedisCluster.get(key);

        }
        catch (Exception e) {
            logger.error("", e);
        }
        return value;
    }


    public void set(final String key, String value) {

        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.set(key, value);
        }
        catch (Exception e) {
            logger.error("", e);
            throw e;
        }
    }

    /**
     * A positive millisTime stores the value with a PX expiry; for example, 30000 keeps the key
     * for 30 seconds. Zero or a negative value uses a plain SET, which stores the value with no
     * expiry.
     */
    public void setWithExpirationTime(final String key, String value, long millisTime) {

        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            if (millisTime > 0) {
                jedisCluster.set(key, value, new SetParams().px(millisTime));
            } else {
                jedisCluster.set(key, value);
            }
        }
        catch (Exception e) {
            logger.error("", e);
            throw e;
        }
    }

    /**
     * PEXPIRE replaces any existing timeout with millisTime milliseconds from now.
     */
    public void addExpirationTimeToKey(final String key, long millisTime) {

        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.pexpire(key, millisTime);
        }
        catch (Exception e) {
            logger.error("", e);
            throw e;
        }
    }

    public void sadd(final String key, String value) {

        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.sadd(key, value);
        }
        catch (Exception e) {
            logger.error("", e);
            throw e;
        }
    }


    /**
     * The set is converted to an array for the variadic SADD. Unlike the single-value overload,
     * failures here are logged and not rethrown.
     */
    public void sadd(final String key, Set<String> valueSet) {

        JedisCluster jedisCluster = null;
        try {

            jedisCluster = getJedisCluster();

            jedisCluster.sadd(key, valueSet.toArray(new String[valueSet.size()]));


        }
        catch (Exception e) {
            logger.error("", e);
        }
    }

    public void srem(final String key, String value) {

        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.srem(key, value);

        }
        catch (Exception e) {
            logger.error("", e);
            throw e;
        }
    }

    /**
     * This array overload logs errors and swallows them, while the single-value srem rethrows.
     */
    public void srem(final String key, String[] valueArray) {

        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.srem(key, valueArray);

        }
        catch (Exception e) {
            logger.error("", e);
        }
    }

    public void del(final String key) {

        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.del(key);

        }
        catch (Exception e) {
            logger.error("", e);
            throw e;
        }
    }


    /**
     * In cluster mode a multi-key DEL needs all keys in one hash slot. If the command fails, the
     * error is only logged.
     */
    public void del(final String ...key) {

        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.del(key);

        }
        catch (Exception e) {
            logger.error("", e);
        }
    }


    /**
     * All map entries are written in one HSET; failures are logged and not rethrown.
     */
    public void hset(final String key, Map<String,String> map) {

        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.hset(key, map);

        }
        catch (Exception e) {
            logger.error("", e);
        }
    }

    public void hset(final String key, String field, final String value) {

        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.hset(key,field, value);

        }
        catch (Exception e) {
            logger.error("", e);
            throw e;
        }
    }

    public void hdel(final String key, final String field) {

        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.hdel(key,field);

        }
        catch (Exception e) {
            logger.error("", e);
            throw e;
        }
    }

    public void hdel(final String key, final String ...field) {

        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
            jedisCluster.hdel(key,field);

        }
        catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * Returns false both when the field is absent and when the command fails, so callers cannot
     * tell the two cases apart.
     */
    public boolean hexists(final String key, final String field) {

        JedisCluster jedisCluster = null;
        try {
            jedisCluster = getJedisCluster();
           return jedisCluster.hexists(key,field);

        }
        catch (Exception e) {
            logger.error("", e);
        }
        return false;
    }


    public String hget(final String key, final String field) {

        JedisCluster jedisCluster = null;
        try {

            jedisCluster = getJedisCluster();
            return jedisCluster.hget(key, field);

        }
        catch (Exception e) {
            logger.error("", e);
        }
        return null;
    }

    /**
     * A failed call returns null after logging.
     */
    public Map<String,String> hgetAll(final String key) {

        JedisCluster jedisCluster = null;
        try {

            jedisCluster = getJedisCluster();
            return jedisCluster.hgetAll(key);
        }
        catch (Exception e) {
            logger.error("", e);
        }
        return null;
    }

    /**
     * Walks the keyspace with SCAN using a count hint of 100 per batch, collecting keys that match
     * the glob pattern across the cluster nodes until the iteration reports completion. On an
     * error, the keys gathered so far are returned.
     */
    public List<String> getKeyListByPattern(String matchPattern) {
        List<String> keys = new ArrayList<>();
        try {
            JedisCluster jedisCluster = getJedisCluster();
            ScanIteration scanIteration = jedisCluster.scanIteration(100, matchPattern);
            do {
                // Scan through the keys matching the pattern, node by node
                keys.addAll(scanIteration.nextBatchList());
            } while (!scanIteration.isIterationCompleted());


        }catch (Exception ex)
        {
            logger.error("Error fetching data from Redis: ",ex);
        }
        return keys;
    }

}
