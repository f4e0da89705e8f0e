/*
 * Runs a key pattern search on every master node at once and merges the results. Each master gets
 * its own Callable with a connection borrowed from that node's pool. A cached thread pool runs
 * them all, waits for every one, and the key sets are joined into one set, which removes
 * duplicates.
 */
package com.solnetro.redis.cluster.command;

import com.solnetro.redis.cluster.ClusterObserver;
import com.solnetro.redis.cluster.Node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import redis.clients.jedis.Connection;
import redis.clients.jedis.Jedis;

public class KEYS implements RedisCommand {

    public static Set<String> execute(final String regEx, final ClusterObserver clusterObserver) throws Exception {

        final ArrayList<CallableKeys> nodeCommands = new ArrayList<>();

        for (final Node node : clusterObserver.getClusterNodes()) {

            if (node.isMaster()) {

                final CallableKeys commandKEYS = new CallableKeys(regEx, node.getConnection());

                nodeCommands.add(commandKEYS);
            }
        }

        // With no master nodes known, the result is null, not an empty set.
        if (nodeCommands.size() == 0) {
            return null;
        }

        final ExecutorService executorService = Executors.newCachedThreadPool();

        // invokeAll blocks until every node's search has finished or failed.
        final List<Future<Set<String>>> results = executorService.invokeAll(nodeCommands);

        executorService.shutdown();

        final HashSet<String> resultKeys = new HashSet<>();

        for (final Future<Set<String>> futures : results) {

            // get rethrows a node's failure wrapped in an ExecutionException, which leaves execute
            // without a result.
            resultKeys.addAll(futures.get());
        }

        return resultKeys;
    }

    private static class CallableKeys implements Callable<Set<String>> {

        private final Jedis jedis;
        private final String regEx;

        public CallableKeys(final String regEx, final Connection connection) {

            this.regEx = regEx;
            // The Jedis client works over the connection already borrowed for this node.
            this.jedis = new Jedis(connection);
        }

        @Override
        public Set<String> call() {

            final Set<String> keys = jedis.keys(regEx);
            jedis.close();
            return keys;
        }
    }
}
