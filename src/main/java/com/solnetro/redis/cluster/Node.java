/*
 * Builds one cluster node from a space-separated node description line and turns the slot ranges
 * it serves into a pool of per-slot keys. The constructor parses the line before anything else, so
 * the address, flags and slot keys are set before the logger is named and before any key is handed
 * out. Tables are then tied to slot keys: getSlotKeyForTable either reuses a table's stored key or
 * takes the next free one, and saveSlotKeyIfMine records mappings learned elsewhere. Connections
 * come from a pool that must be supplied through setConnection before getConnection is called.
 */
package com.solnetro.redis.cluster;

import com.solnetro.redis.cluster.slot.SlotKeys;
import com.solnetro.redis.cluster.slot.SlotRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Connection;
import redis.clients.jedis.ConnectionPool;

public class Node {

    private String nodeId;
    private String hostIp;
    private int hostPort = 0;
    private int busPort = 0;

    private String flags;

    private String masterID;
    private long lastPendingPingTime;
    private long lastPongReceivedTime;
    private int configurationEpoch;
    private String status;
    /**
     * One entry per slot token in the description line, kept in the order the tokens appear.
     */
    private ArrayList<SlotRange> slotServed = new ArrayList<>();
    private ConnectionPool connection;
    private boolean isMaster;

    /**
     * Holds one key per served slot, in the order the slots were parsed, and shrinks as keys are
     * claimed; a node whose line has no slot tokens starts with it empty.
     */
    private final Vector<String> availableSlotKeys = new Vector<>();
    private final Logger logger;

    /**
     * Table name to slot key; more than one table may map to the same key through
     * saveSlotKeyIfMine.
     */
    private final HashMap<String, String> tableNameToSlotKey;

    public Node(String info) {
        parse(info);
        // The logger is created after parse because its name needs hostIp and hostPort, e.g.
        // "Node[host:7000]".
        this.logger = LoggerFactory.getLogger("Node[" + getHostIpPort() + "]");
        this.tableNameToSlotKey = new HashMap<>();
    }

    public String getHostIpPort() {
        return hostIp + ":" + hostPort;
    }

    public String getHostIp() {
        return hostIp;
    }

    public int getHostPort() {
        return hostPort;
    }

    public void setConnection(ConnectionPool connection) {
        this.connection = connection;
    }

    /**
     * Each call borrows a connection from the pool, so setConnection must have been called first.
     */
    public Connection getConnection() {
        return connection.getResource();
    }

    public boolean isMaster() {
        return isMaster;
    }

    private void parse(String info) {
        // Fields are read by position after splitting on single spaces: 0 id, 1 address, 2 flags,
        // 3 master id, 4 and 5 ping and pong times, 6 epoch, 7 link status, then slot ranges.
        String[] array = info.split(" ");

        for (int i = 0; i < array.length; i++) {

            switch (i) {
                case 0: {
                    nodeId = array[i];
                    break;
                }
                case 1: {
                    parseNodeAddress(array[i]);
                    break;
                }
                case 2: {
                    flags = array[i];
                    // Flags are one comma-separated token such as "myself,master", so a substring
                    // check is used instead of an equality test.
                    isMaster = flags.contains("master");
                    break;
                }
                case 3: {
                    masterID = array[i];
                    break;
                }
                case 4: {
                    lastPendingPingTime = Long.parseLong(array[i]);
                    break;
                }
                case 5: {
                    lastPongReceivedTime = Long.parseLong(array[i]);
                    break;
                }
                case 6: {
                    configurationEpoch = Integer.parseInt(array[i]);
                    break;
                }
                case 7: {
                    status = array[i];
                    break;
                }
                default: {
                    // Every token from index 8 on is taken as a slot range; "0-2" adds the keys
                    // for slots 0, 1 and 2 in that order.
                    final SlotRange slotRange = new SlotRange(array[i]);
                    slotServed.add(slotRange);
                    for (int index = slotRange.minSlot; index <= slotRange.maxSlot; index++) {
                        availableSlotKeys.add(SlotKeys.getKeyForSlot(index));
                    }
                }
            }
        }
    }

    private void parseNodeAddress(String address) {
        // An address such as "host:7000@17000" gives hostIp "host" and passes "7000@17000" to
        // parsePorts; a token with no colon sets only hostIp.
        String[] array = address.split(":");

        for (int i = 0; i < array.length; i++) {
            switch (i) {
                case 0: {
                    hostIp = array[i];
                    break;
                }
                case 1: {
                    parsePorts(array[i]);
                    break;
                }
            }
        }
    }

    private void parsePorts(String ports) {
        String[] array = ports.split("@");

        // Both ports start as the client port, so busPort equals hostPort when there is no "@"
        // part.
        hostPort = busPort = Integer.parseInt(array[0]);

        if (array.length > 1) {
            // Anything after a comma is dropped, so "7000@17000,name" gives busPort 17000.
            busPort = Integer.parseInt(array[1].split(",")[0]);
        }
    }

    @Override
    public String toString() {
        return "Node{" +
                "nodeId='" + nodeId + '\'' +
                ", hostIp='" + hostIp + '\'' +
                ", hostPort=" + hostPort +
                ", busPort=" + busPort +
                ", flags='" + flags + '\'' +
                ", masterID='" + masterID + '\'' +
                ", lastPendingPingTime=" + lastPendingPingTime +
                ", lastPongReceivedTime=" + lastPongReceivedTime +
                ", configurationEpoch=" + configurationEpoch +
                ", status='" + status + '\'' +
                ", slotServed=" + slotServed +
                '}';
    }

    public String getNextFreeSlotKey() throws IllegalAccessException {

        // The list is empty when the line had no slot tokens, as on a replica, or when every key
        // has already been claimed.
        if (availableSlotKeys.size() == 0) {

            final String errorMessage = "Node " + this.getHostIpPort() + " is a slave or all slot keys have been distributed";

            logger.debug(errorMessage);

            throw new IllegalAccessException(errorMessage);
        }

        // Taking the head hands keys out in parse order, lowest listed slot first.
        final String slotKey = availableSlotKeys.remove(0);

        logger.debug("Remaining available slot key count: " + availableSlotKeys.size());

        return slotKey;
    }

    /**
     * Synchronized so that two callers asking for the same new table get one key; a repeated table
     * name always returns its stored key, and a failed claim leaves the map unchanged.
     */
    public synchronized String getSlotKeyForTable(String tableName) throws IllegalAccessException {

        String slotKey = tableNameToSlotKey.get(tableName);

        if (slotKey == null) {

            slotKey = getNextFreeSlotKey();

            tableNameToSlotKey.put(tableName, slotKey);
        }

        return slotKey;
    }

    /**
     * Maps the table to the slot key if this node still has the key available (claiming it)
     * or already has it assigned to another table.
     */
    public void saveSlotKeyIfMine(final String tableName, final String slotKey) {

        if (availableSlotKeys.contains(slotKey)) {

            availableSlotKeys.remove(slotKey);

            tableNameToSlotKey.put(tableName, slotKey);

        } else if (tableNameToSlotKey.containsValue(slotKey)) {

            // The table shares a key that this node already gave to another table; a key that is
            // neither free nor mapped here is ignored.
            tableNameToSlotKey.put(tableName, slotKey);
        }
    }
}
