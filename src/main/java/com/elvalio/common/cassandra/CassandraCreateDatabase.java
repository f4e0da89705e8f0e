/*
 * Creates the configured keyspace if it is missing. It opens a one-off session to a single node
 * without selecting a keyspace and runs CREATE KEYSPACE IF NOT EXISTS with SimpleStrategy
 * replication and durable writes. The session is closed when the statement finishes or fails.
 */
package com.elvalio.common.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.querybuilder.SchemaBuilder;
import com.solnetro.srk.connector.config.Cassandra;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraCreateDatabase {
    private static final Logger LOGGER = LoggerFactory.getLogger(CassandraCreateDatabase.class);

    /**
     * ifNotExists makes a rerun a no-op when the keyspace already exists; replicationFactor is the
     * number of replicas SimpleStrategy keeps for each row.
     */
    private static SimpleStatement createKeyspaceSimpleStrategy(String keyspaceName, int replicationFactor) {
        return SchemaBuilder.createKeyspace(keyspaceName)
                .ifNotExists().withSimpleStrategy(replicationFactor).withDurableWrites(true).build();
    }

    public static void createDatabase(Cassandra cassandraConfig) throws Exception {
        LOGGER.info("creating database");
        InetSocketAddress dbAddress = cassandraConfig.getRandomServerAddress();
        // No keyspace is set because it may not exist yet; try-with-resources closes the session
        // on success and on failure.
        try (CqlSession cqlSession = CqlSession.builder()
                .addContactPoint(dbAddress)
                .withAuthCredentials(cassandraConfig.getUser(), cassandraConfig.getPassword())
                .withLocalDatacenter(cassandraConfig.getDatacenter())
                .build();) {
            cqlSession.execute(createKeyspaceSimpleStrategy(cassandraConfig.getDatabase(), cassandraConfig.getReplicationFactor()));
            LOGGER.info("+ Keyspace '" + cassandraConfig.getDatabase() + "' created (if needed).");

        } catch (Exception e) {
            // The exception is logged and then rethrown, so the caller still sees that creation
            // failed.
            LOGGER.error("exception in createKeyspace", e);
            throw e;
        }


    }


}
