/*
 * Marker interface with no methods, implemented by KEYS.
 */
package com.solnetro.redis.cluster.command;

public interface RedisCommand {
}
