/*
 * Keeps a process-wide pool of Cassandra driver sessions. A lazily built singleton opens up to
 * four sessions in the background at startup. Callers borrow a session with getConnection and must
 * hand it back with freeConnection, and executeSimpleStatement wraps that borrow-run-return cycle
 * around one statement. Idle sessions wait in the blocking queue freeConnections and borrowed ones
 * are listed in inUseConnections. A fixed four-thread executor opens replacement sessions when a
 * borrow leaves the queue short, and close shuts everything down and clears the singleton.
 */
package com.elvalio.common.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.solnetro.srk.connector.config.Cassandra;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraConnectorOld implements Closeable {
    /**
     * Volatile so the double-checked locking in getConnector publishes a fully built instance to
     * other threads; close sets it back to null.
     */
    private static volatile CassandraConnectorOld connector = null;
    private final Logger LOGGER = LoggerFactory.getLogger(CassandraConnectorOld.class);

    /**
     * Serves as both the executor's thread count and the target number of idle sessions;
     * freeConnection keeps up to twice this many idle.
     */
    private static final int FREE_CONNECTION_QUEUE_SIZE = 4;
    private static final int CONNECTION_WAIT_SECONDS = 10;
    private final Cassandra cassandraConfig;

    private final LinkedBlockingQueue<CqlSession> freeConnections = new LinkedBlockingQueue<>();
    /**
     * Vector gives a synchronized list, since several threads borrow and return sessions at once.
     */
    private final Vector<CqlSession> inUseConnections = new Vector<>();
    private final ThreadPoolExecutor connectionService;

    /**
     * The config argument is only used when the pool is first built; later calls return the
     * existing pool whatever config they pass.
     */
    public static CassandraConnectorOld getConnector(Cassandra cassandraConfig) throws Exception {
        if (connector == null) {
            synchronized (CassandraConnectorOld.class) {
                if (connector == null)
                    connector = new CassandraConnectorOld(cassandraConfig);
            }
        }
        return connector;
    }

    private CassandraConnectorOld(Cassandra cassandraConfig) throws Exception {
        // Core and max size are equal and the queue is unbounded, so at most four connect tasks
        // run at once and any extra ones wait.
        connectionService = new ThreadPoolExecutor(
                FREE_CONNECTION_QUEUE_SIZE,
                FREE_CONNECTION_QUEUE_SIZE,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>());
        LOGGER.info("[CassandraConnector] Going to connect to Cassandra with : " + cassandraConfig);
        this.cassandraConfig = cassandraConfig;
        //Init the connections
        createInitialConnections();
    }

    private void createInitialConnections() {
        LOGGER.info("[CassandraConnector] createInitialConnections of size : {}", FREE_CONNECTION_QUEUE_SIZE);
        // The tasks run asynchronously, so the constructor returns before any session exists and
        // an early getConnection may block. A failed connect is only logged; the next
        // getConnection's refill count covers the gap.
        for (int i = 0; i < FREE_CONNECTION_QUEUE_SIZE; i++)
            connectionService.submit(() -> {
                try {
                    freeConnections.add(connect(cassandraConfig));
                } catch (Exception e) {
                    LOGGER.error("[CassandraConnector] Exception while connecting", e);
                }
            });
    }

    private CqlSession connect(Cassandra cassandraConfig) throws Exception {
        // Each session has a single contact point, taken from whatever address
        // getRandomServerAddress returns.
        InetSocketAddress dbAddress = cassandraConfig.getRandomServerAddress();
        LOGGER.info("[CassandraConnector] trying to connect to Keyspace '{}' on node '{}'", cassandraConfig.getDatabase(), dbAddress);
        CqlSession session = CqlSession.builder()
                .addContactPoint(dbAddress)
                .withAuthCredentials(cassandraConfig.getUser(), cassandraConfig.getPassword())
                .withKeyspace(cassandraConfig.getDatabase())
                .withLocalDatacenter(cassandraConfig.getDatacenter())
                .build();
        LOGGER.info("[CassandraConnector] connected to Keyspace '{}' on node '{}'", cassandraConfig.getDatabase(), dbAddress);
        return session;
    }

    public CqlSession getConnection() {
        LOGGER.info("[CassandraConnector] Current connection pool size: {} inUseConnections size: {} requiredFreeConnection: {}",
                freeConnections.size(),
                inUseConnections.size(),
                FREE_CONNECTION_QUEUE_SIZE - freeConnections.size() - connectionService.getActiveCount() - connectionService.getQueue().size());

        // skip free sessions that are already handed out
        CqlSession session;
        // Polls until the queue is empty (null) or yields a session not already listed as in use;
        // any skipped session is dropped from the queue.
        while (true) {
            session = freeConnections.poll();
            if(session == null || !inUseConnections.contains(session))
                break;
        }
        // Counts idle sessions plus connects running or waiting against the target. For example, 1
        // idle, 2 active tasks and 0 queued gives 4-1-2-0 = 1 new task. A zero or negative result
        // submits nothing.
        int requiredFreeConnection = FREE_CONNECTION_QUEUE_SIZE - freeConnections.size() - connectionService.getActiveCount() - connectionService.getQueue().size();
        while (requiredFreeConnection-- > 0)
            connectionService.submit(() -> {
                // Rechecked inside the task because the queue may have filled between submit and
                // run; with four or more idle sessions the task does nothing.
                if (FREE_CONNECTION_QUEUE_SIZE - freeConnections.size() > 0) {
                    try {
                        freeConnections.add(connect(cassandraConfig));
                    } catch (Exception e) {
                        LOGGER.error("[CassandraConnector] Exception while connecting", e);
                    }
                } else
                    LOGGER.info("[CassandraConnector] Already have enough connections so ignoring this connection request: {}", freeConnections.size());
            });
        // Only when the immediate poll found nothing does this block, up to
        // CONNECTION_WAIT_SECONDS, for a background connect or a returned session.
        if (session == null)
            try {
                session = freeConnections.poll(CONNECTION_WAIT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOGGER.error("[CassandraConnector] Exception while getting free connection", e);
                // Restores the interrupt flag. The session stays null, so the exception below is
                // thrown.
                Thread.currentThread().interrupt();
            }
        if (session == null)
            throw new IllegalStateException("[CassandraConnector] No connection to Cassandra could be had");
        // Listing it lets close shut sessions that are still borrowed.
        inUseConnections.add(session);
        return session;
    }

    /**
     * A null session is ignored, so the finally in executeSimpleStatement can call this when
     * getConnection threw.
     */
    public void freeConnection(CqlSession session) {
        if (session != null) {
            LOGGER.info("[CassandraConnector] Freeing a connection for reuse or closing if there are too many. Now Available FreeConnections: {}", freeConnections.size());
            inUseConnections.remove(session);
            // A closed session is just dropped rather than queued again.
            if (!session.isClosed()) {
                // With 8 idle sessions the returned one is closed; with 7 it is queued, so returns
                // alone push the idle count to at most 8.
                if (freeConnections.size() >= FREE_CONNECTION_QUEUE_SIZE * 2)
                    session.close();
                else
                    freeConnections.offer(session);
            }
        }
    }

    @Override
    public void close() {
        try {
            // shutdown lets queued connect tasks finish; after 5 seconds shutdownNow interrupts
            // them.
            connectionService.shutdown();
            if (!connectionService.awaitTermination(5, TimeUnit.SECONDS))
                connectionService.shutdownNow();
            for (CqlSession session : freeConnections) {
                if (session != null && !session.isClosed())
                    session.close();
            }
            freeConnections.clear();
            for (CqlSession session : inUseConnections) {
                if (session != null && !session.isClosed())
                    session.close();
            }
            inUseConnections.clear();
            // Clearing the singleton lets the next getConnector build a new pool.
            connector = null;
            LOGGER.info("[CassandraConnector] Cassandra connection : free all connections");
        } catch (Exception e) {
            LOGGER.error("[CassandraConnector] Closing", e);
        }
    }

    public String getDatabase() {
        return cassandraConfig.getDatabase();
    }


    /**
     * Borrows a session, runs the statement and logs the elapsed milliseconds at debug level. The
     * session goes back in the finally block whether the call succeeds or fails, and errors are
     * logged and rethrown.
     */
    public ResultSet executeSimpleStatement(SimpleStatement statement) throws Exception {
        CqlSession cqlSession = null;
        ResultSet resultSet = null;
        try {
            long st = System.currentTimeMillis();
            cqlSession = getConnection();
            resultSet = cqlSession.execute(statement);
            LOGGER.debug("Time to execute in DB = {}", (System.currentTimeMillis() - st));
        } catch (Exception err) {
            LOGGER.error("", err);
            throw err;
        } finally {
            freeConnection(cqlSession);
        }
        return resultSet;
    }

    /**
     * Hands the caller's session to CassandraInitializeTables; none of the pool's state is used.
     */
    @Deprecated
    public void createTables(CqlSession session) throws Exception {
        CassandraInitializeTables.createTables(session);
    }


}
