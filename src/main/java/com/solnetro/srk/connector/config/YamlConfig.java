/*
 * Root of the YAML configuration, which Jackson maps into one section object each for Kafka,
 * Redis, Cassandra, debug flags and presence settings. A section missing from the file leaves its
 * getter returning null. toString prints sections through their own toString, so Redis and
 * Cassandra passwords appear masked.
 */
package com.solnetro.srk.connector.config;

import com.fasterxml.jackson.annotation.JsonProperty;

public class YamlConfig {

	@JsonProperty
	private Kafka kafka;
	@JsonProperty
	private Redis redis;
	@JsonProperty
	private Cassandra cassandra;
	@JsonProperty
	private DebugConfig debugConfig;
	@JsonProperty
	private PresenceConfig presenceConfig;

	@Override
	public String toString() {
		return "YamlConfig {" +
				"redis=" + redis +
				", cassandra=" + cassandra +
				", kafka=" + kafka +
				", presenceConfig=" + presenceConfig +
				'}';
	}

	public Kafka getKafka() {
		return kafka;
	}

	public Redis getRedis() {
		return redis;
	}

	public Cassandra getCassandra() {
		return cassandra;
	}

	public DebugConfig getDebugConfig() {
		return debugConfig;
	}

	public PresenceConfig getPresenceConfig() {
		return presenceConfig;
	}

}
