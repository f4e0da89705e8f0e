/*
 * Holds one process-wide Cassandra connector that opens a fixed array of two driver sessions when
 * it is built and hands them out. getConnector creates the single instance with double-checked
 * locking on the volatile field. The constructor calls createInitialConnections, which fills the
 * array through connect, and each session points at a randomly chosen contact point from the
 * config. getConnection returns the first session, while both execute methods run on the second
 * and log their time at debug level. close shuts down the executor, waiting up to five seconds,
 * then closes every open session.
 */
package com.solnetro.srk.connector.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.querybuilder.BuildableQuery;
import com.solnetro.srk.connector.config.Cassandra;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraConnector implements Closeable {

	private final Logger logger = LoggerFactory.getLogger(CassandraConnector.class);
	/**
	 * Volatile so the unlocked read in getConnector sees a fully constructed instance; the first
	 * successful call fixes it for the process.
	 */
	private static volatile CassandraConnector connector = null;

	private final Cassandra cassandraConfig;
	private static final int CONNECTION_SIZE = 2;
	private final CqlSession[] cqlSessionPool = new CqlSession[CONNECTION_SIZE];

	private final static int THREAD_POOL_SIZE = 5;
	public final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
			THREAD_POOL_SIZE,
			THREAD_POOL_SIZE,
			0L, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>());

	/**
	 * Only the first successful call's config is used; later calls return the existing instance
	 * and ignore their argument. If construction throws, the field stays null and the next call
	 * tries again.
	 */
	public static CassandraConnector getConnector(Cassandra cassandraConfig) throws Exception {
		if(connector == null) {
			synchronized (CassandraConnector.class) {
				if(connector == null) {
					connector = new CassandraConnector(cassandraConfig);
				}
			}
		}
		return connector;
	}

	private CassandraConnector(Cassandra cassandraConfig) throws Exception {
		logger.info("[CassandraConnector] Going to connect to Cassandra with : {}", cassandraConfig);
		this.cassandraConfig = cassandraConfig;
		createInitialConnections();
	}

	private void createInitialConnections() throws Exception {
		logger.info("[CassandraConnector] createInitialConnections of size : {}", CONNECTION_SIZE);
		try {
			// A failed connect ends the loop and is rethrown after logging, so getConnector
			// publishes no instance.
			for (int i = 0; i < CONNECTION_SIZE; i++) {
				cqlSessionPool[i] = connect(cassandraConfig);
			}
		} catch (Exception err) {
			logger.error(err.getMessage(), err);
			throw err;
		}
	}

	private CqlSession connect(Cassandra cassandraConfig) throws Exception {
		// Each call picks its own random server, so the two sessions may start from different
		// nodes.
		InetSocketAddress dbAddress = cassandraConfig.getRandomServerAddress();
		logger.info("[CassandraConnector] trying to connect to Keyspace '{}' on node '{}'", cassandraConfig.getDatabase(), dbAddress);
		CqlSession session = CqlSession.builder()
				.addContactPoint(dbAddress)
				.withAuthCredentials(cassandraConfig.getUser(),cassandraConfig.getPassword())
				.withKeyspace(cassandraConfig.getDatabase())
				.withLocalDatacenter(cassandraConfig.getDatacenter())
				.build();
		logger.info("[CassandraConnector] connected to Keyspace '{}' on node '{}'", cassandraConfig.getDatabase(), dbAddress);
		return session;
	}

	public CqlSession getConnection() {
		return cqlSessionPool[0];
	}

	@Override
	public void close() {
		try {
			threadPoolExecutor.shutdown();
			// Tasks still running after five seconds are interrupted by shutdownNow before the
			// sessions are closed.
			if (!threadPoolExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
				logger.warn("[CassandraConnector] Cassandra thread pool did not terminate");
				threadPoolExecutor.shutdownNow();
			}
			for (CqlSession session : cqlSessionPool) {
				if ((session != null) && !session.isClosed()) {
					session.close();
				}
			}
			logger.info("[CassandraConnector] Cassandra connection : free all connections");
		} catch (Exception e) {
			logger.error("[CassandraConnector] Closing", e);
		}
	}

	public String getDatabase() {
		return cassandraConfig.getDatabase();
	}

	public ResultSet executeSimpleStatement(SimpleStatement statement) throws Exception {
		long st = System.currentTimeMillis();
		CqlSession cqlSession = cqlSessionPool[1];
		ResultSet resultSet = cqlSession.execute(statement);
		logger.debug("Time to execute in DB = {}", (System.currentTimeMillis() - st));
		return resultSet;
	}

	public ResultSet executeBuildableQuery(BuildableQuery statement) throws Exception {
		long st = System.currentTimeMillis();
		CqlSession cqlSession = cqlSessionPool[1];
		ResultSet resultSet = cqlSession.execute(statement.build());
		logger.debug("Time to execute buildableQuery in DB = {}", (System.currentTimeMillis() - st));
		return resultSet;
	}

}
