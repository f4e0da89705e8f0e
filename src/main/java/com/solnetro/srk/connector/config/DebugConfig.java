/*
 * Two debug flags read from YAML, both off unless the config sets them; toString prints them for
 * logging.
 */
package com.solnetro.srk.connector.config;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DebugConfig {

	@JsonProperty
	boolean logKafka = false;
	@JsonProperty
	boolean logTime = false;

	@Override
	public String toString() {
		return "DebugConfig {" +
				"logKafka=" + logKafka +
				", logTime=" + logTime +
				'}';
	}

	public boolean isLogKafka() {
		return logKafka;
	}

	public boolean isLogTime() {
		return logTime;
	}
}
