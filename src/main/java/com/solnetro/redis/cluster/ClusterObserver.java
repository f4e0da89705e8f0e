package com.solnetro.redis.cluster;

import com.solnetro.websocket.ssl.SSLConfiguration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Connection;
import redis.clients.jedis.ConnectionPool;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

/**
 * Keeps a pool of JedisCluster instances: idle ones in freeConnections, handed-out ones in
 * inUseConnections. New instances are built in the background by Connector tasks, which put them
 * straight into freeConnections.
 */
public class ClusterObserver {

    private final ArrayList<Node> clusterNodes = new ArrayList<>();
    private String entryNodeAddress;
    private Node myNode;
    private Logger logger;
    private Set<HostAndPort> clusterAddresses;
    private String redisPassword;
    private ConcurrentHashMap<String, Set<String>> tableToSlotKey;
    private int maxConnectionCount;
    private SSLConfiguration sslConfiguration;
    private LinkedBlockingQueue<JedisCluster> freeConnections;
    private Vector<JedisCluster> inUseConnections;
    private ThreadPoolExecutor executorService;

    private void init(String redisHost, int redisPort, String redisPassword, int maxConnectionCount) {
        logger = LoggerFactory.getLogger("ClusterObserver[" + ID++ + "]");
        this.clusterAddresses = new HashSet<>();
        try {
            // The host is resolved to an IP so that entryNodeAddress uses the ip:port form
            // compared in loadClusterNodes. If the host is unknown, the error is only logged:
            // clusterAddresses stays empty and entryNodeAddress stays null, so myNode is never
            // set.
            String hostAddress = InetAddress.getByName(redisHost).getHostAddress();
            entryNodeAddress = hostAddress + ":" + redisPort;

            HostAndPort hostAndPort = new HostAndPort(hostAddress, redisPort);
            this.clusterAddresses.add(hostAndPort);
        } catch (UnknownHostException e) {
            logger.error("Exception", e);
        }

        this.redisPassword = redisPassword;

        this.tableToSlotKey = new ConcurrentHashMap<>();
        this.maxConnectionCount = maxConnectionCount;

        this.freeConnections = new LinkedBlockingQueue<>();
        // 20 fixed threads with an unbounded queue. Its active count and queue size are read in
        // getClusterConnection to count connections still being built.
        this.executorService = new ThreadPoolExecutor(20, 20, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        this.inUseConnections = new Vector<>();
    }

    /**
     * Create cluster instance using 'entryNodeAddress' and 'password'.
     * 'entryNodeAddress' should be in format hostName:port.
     * 'hostName' can be DNS name or in dotted decimal format.
     * 'port' is port address of any of cluster node. Only one node needed.
     *
     * Maximum number of free connection will be 10.
     *
     * @param entryNodeAddress redis cluster entry node. redis cluster host name:port
     * @param redisPassword redis server authentication password
     */
    public ClusterObserver(String entryNodeAddress, String redisPassword) {
        // Expects "host:port". Without a colon this throws ArrayIndexOutOfBoundsException, and a
        // non-numeric port throws NumberFormatException.
        String[] arr = entryNodeAddress.split(":");
        init(arr[0].trim(), Integer.parseInt(arr[1].trim()), redisPassword, MAX_FREE_CLUSTER_CONNECTION);
    }

    /**
     * Create cluster instance with redis cluster host and port.
     * This address can be DNS name or in dotted decimal format.
     *
     * Maximum number of free connection will be 10.
     * @param redisHost redis server host name or IP address
     * @param redisPort Redis server port number
     * @param redisPassword redis server authentication password
     */
    public ClusterObserver(String redisHost, int redisPort, String redisPassword) {
        init(redisHost, redisPort, redisPassword, MAX_FREE_CLUSTER_CONNECTION);
    }

    /**
     * Create cluster instance with redis cluster host and port.
     * This address can be DNS name or in dotted decimal format.
     *
     * Maximum number of free connection will be 'maxConnectionCount'.
     * @param redisHost redis server host name or IP address
     * @param redisPort Redis server port number
     * @param redisPassword redis server authentication password
     * @param maxConnectionCount maximum number of free connection in connection pool
     */
    public ClusterObserver(String redisHost, int redisPort, String redisPassword, int maxConnectionCount) {
        init(redisHost, redisPort, redisPassword, maxConnectionCount);
    }

    /**
     * Call this method to connect with redis using SSL. If this is not set then connection will be without SSL.
     * SSL is used only when 'keyStoreFilePath' is set; certificates are then checked against that key store.
     * 'keyStoreFilePath' should contain a valid path where java key store file is present. This key store should
     * already contain the redis cerficate. If this path is wrong connection can't be established.
     * @param sslConfiguration WebSocket SSL parameters
     */
    public void setSslConfiguration(SSLConfiguration sslConfiguration) {
        this.sslConfiguration = sslConfiguration;
    }

    /**
     * Load cluster nodes from redis server to this class. Also set's this node if present in cluster.
     */
    public void loadClusterNodes() {
        logger.debug("Loading cluster nodes. entryNodeAddress: '" + entryNodeAddress + "'");

        JedisCluster jedisCluster = getClusterConnection();

        Map<String, ConnectionPool> nodes = null;
        // Up to 3 tries, 1 s apart, while the cluster reports no nodes. An interrupt stops
        // retrying and restores the interrupt flag.
        for (int i = 0; i < 3; i++) {
            nodes = jedisCluster.getClusterNodes();
            logger.debug("Cluster nodeCount: " + nodes.size());
            if (nodes.size() > 0) {
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        freeConnection(jedisCluster);

        String nodeList = null;
        Set<String> keySet = nodes.keySet();
        // Takes the node list from the first node that answers. A failing node is logged and the
        // next one is tried.
        for (String key:keySet) {
            try {
                ConnectionPool jedisPool = nodes.get(key);
                Connection connection = jedisPool.getResource();
                Jedis jedis = new Jedis(connection);
                nodeList = jedis.clusterNodes();
                jedis.close();
                logger.debug("Key: " + keySet + " nodeData:\n" + nodeList);
            } catch (Exception ex) {
                logger.error("Exception while getting node information", ex);
                continue;
            }
            break;
        }
        // Reached when every node failed, or when no nodes were reported after the retries.
        if (nodeList == null) {
            logger.error("Can't get cluster nodes. Exiting");
            throw new UnsupportedOperationException("Can't get cluster nodes. May be not cluster");
        }

        // The list is rebuilt from scratch. Each line of the node list is one node.
        clusterNodes.clear();
        String[] array = nodeList.split("\n");
        for (String nodeLine:array) {
            Node node = new Node(nodeLine);
            clusterNodes.add(node);
            String nodeKey = node.getHostIpPort();
            if (nodeKey.equals(entryNodeAddress)) {
                myNode = node;
                logger.debug("Setting my node: " + myNode);
            }
            // The pool is looked up by ip:port. It is null if that node was not in the map
            // returned by getClusterNodes.
            node.setConnection(nodes.get(nodeKey));
        }
    }

    /**
     * Returns redis cluster connection instance. All redis operation execute on this instance.
     * This can return connection from already created connection pool or there will be a new instance created.
     * @return redis cluster connection
     */
    public JedisCluster getClusterConnection() {
        // A queued instance that is still listed as in use is dropped from the queue rather than
        // handed out twice.
        JedisCluster jedisCluster = freeConnections.poll();
        while (jedisCluster != null) {
            if (inUseConnections.contains(jedisCluster)) {
                jedisCluster = freeConnections.poll();
            } else {
                break;
            }
        }

        // Builders already running or queued count as coming free. Example: max 10, 3 free, 2
        // active, 1 queued gives 4 new Connector tasks. Connections in use are not counted.
        int requiredFreeConnection = maxConnectionCount - freeConnections.size() - executorService.getActiveCount() - executorService.getQueue().size();
        while (requiredFreeConnection > 0) {
            Connector connector = new Connector(freeConnections, clusterAddresses, redisPassword, sslConfiguration);
            executorService.submit(connector);
            requiredFreeConnection--;
        }

        // If nothing was free, wait up to 10 s for a Connector to deliver one. A timeout or an
        // interrupt ends in a RuntimeException.
        if (jedisCluster == null) {
            try {
                jedisCluster = freeConnections.poll(10, TimeUnit.SECONDS);
                if (jedisCluster == null) {
                    throw new RuntimeException("Can't create redis connection to "+clusterAddresses);
                }
            } catch (InterruptedException ex) {
                logger.error("Exception while getting free connection", ex);
                throw new RuntimeException("Can't create redis connection to "+clusterAddresses);
            }
        }
        // Every instance handed out stays tracked here until freeConnection is called.
        inUseConnections.add(jedisCluster);
        return jedisCluster;
    }

    public int getNumOfInUseConnections() {
        return inUseConnections.size();
    }

    public int getNumOfFreeConnections() {
        return freeConnections.size();
    }

    /**
     * Returns all cluster nodes
     * @return list of all cluster nodes
     */
    public ArrayList<Node> getClusterNodes() {
        return clusterNodes;
    }

    /**
     * Returns my node. Each instance is assigned to a cluster node.
     * @return this node. Any node which is instance connect to.
     */
    public Node getMyNode() {
        return myNode;
    }

    /**
     * Return connection to pool so that later on it can be used or to closed the pool is it's maximum size is reached.
     * This should be called every time you are done using redis connection.
     */
    public void freeConnection(JedisCluster jedisCluster) {
        if (jedisCluster == null) {
            return;
        }
        inUseConnections.remove(jedisCluster);
        // The free queue may hold up to twice maxConnectionCount. Example: with max 10 and 20
        // already free, the returned instance is closed instead of queued.
        if (freeConnections.size() >= maxConnectionCount * 2) {
            jedisCluster.close();
        } else {
            freeConnections.offer(jedisCluster);
        }
    }

    /**
     * Return slot keys we have writes to for table 'tableName'. This is not
     * total key; this is list of keys where first section is computed to be slot number.
     * This can be used to find this run owner node for the table.
     *
     * @param tableName name of the table for which you want key
     * @return list of keys created from this for table
     */
    public Set<String> getSlotKeysForTable(String tableName) {
        // Returns null both for a null name and for a table with no saved keys.
        if (tableName != null) {
            return tableToSlotKey.get(tableName);
        }
        return null;
    }

    /**
     * If not already added add 'slotKey' to list for table 'tableName'. And also add this to owner node.
     *
     * @param tableName name of table
     * @param slotKey key added to table's list
     * @return true if added successfully
     */
    public boolean saveSlotKeyForTable(String tableName, String slotKey) {
        if (tableName == null || tableName.isEmpty()) {
            return false;
        }
        if (slotKey == null || slotKey.isEmpty()) {
            return false;
        }
        // myNode decides whether the key is its own. The key is recorded for the table either way.
        if (myNode != null) {
            myNode.saveSlotKeyIfMine(tableName, slotKey);
        }
        // computeIfAbsent creates one set per table even with concurrent callers. Adding a key
        // that is already there returns false.
        Set<String> keyList = tableToSlotKey.computeIfAbsent(tableName, k -> ConcurrentHashMap.newKeySet());
        return keyList.add(slotKey);
    }

    /**
     * Called on close. Free everything which can be freed.
     */
    public void onClose() {
        // Builders are stopped first, so connections they finish within the 10 s wait are already
        // queued when the queue is closed and cleared.
        executorService.shutdownNow();
        try {
            executorService.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Close errors are ignored so that one failing instance does not stop the rest from
        // closing.
        for (JedisCluster jedisCluster:inUseConnections) {
            try {
                jedisCluster.close();
            } catch (Exception ignored) {
            }
        }
        inUseConnections.clear();
        for (JedisCluster jedisCluster:freeConnections) {
            try {
                jedisCluster.close();
            } catch (Exception ignored) {
            }
        }
        freeConnections.clear();
    }

    private static final int MAX_FREE_CLUSTER_CONNECTION = 10;
    private static int ID = 0;
}
