/*
 * Wraps one hash float increment as a Callable so it can be run on an executor; call returns the
 * field's value after adding value to parameter in the hash at key.
 */
package com.solnetro.redis.cluster.command;

import java.util.concurrent.Callable;

import redis.clients.jedis.JedisCluster;

public class HINCRBYFLOAT implements Callable<Double> {

    private JedisCluster jedisCluster;
    private String key;
    private String parameter;
    private double value;

    public HINCRBYFLOAT(JedisCluster jedisCluster, String key, String parameter, double value) {
        this.jedisCluster = jedisCluster;
        this.key = key;
        this.parameter = parameter;
        this.value = value;
    }

    @Override
    public Double call() throws Exception {

        return jedisCluster.hincrByFloat(key, parameter, value);

    }
}
