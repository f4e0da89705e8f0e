/*
 * Holds the Kafka bootstrap server list read from YAML and offers it either as one random entry or
 * as a single comma-joined string.
 */
package com.solnetro.srk.connector.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Kafka {

	@JsonProperty private List<String> bootstrapServers;

	public String getOneServer() {
		int index = ConfigLoader.random(bootstrapServers.size());
		index = index % bootstrapServers.size();
		return bootstrapServers.get(index);
	}

	/**
	 * Joins entries in list order, so [a:9092, b:9092] becomes "a:9092,b:9092"; an empty list
	 * throws at get(0).
	 */
	public String getAllServers() {
		StringBuilder server = new StringBuilder(bootstrapServers.get(0));
		for (int i = 1; i < bootstrapServers.size(); i++) {
			server.append(",").append(bootstrapServers.get(i));
		}
		return server.toString();
	}

	@Override
	public String toString() {
		return "Kafka {" +
				"bootstrapServers=" + bootstrapServers +
				'}';
	}

	public List<String> getBootstrapServers() {
		return bootstrapServers;
	}

	public Kafka() {
	}

	public Kafka(List<String> bootstrapServers) {
		this.bootstrapServers = bootstrapServers;
	}

}
