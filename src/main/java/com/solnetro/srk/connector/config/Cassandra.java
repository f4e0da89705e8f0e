/*
 * Holds the Cassandra settings read from YAML, with replication factor and datacenter defaulting
 * to 2 and DC1 when absent, and picks a random server for each connection. Server entries are
 * host:port strings, and toString masks the password for logging.
 */
package com.solnetro.srk.connector.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.InetSocketAddress;
import java.util.List;

public class Cassandra {

	@JsonProperty private List<String> servers;
	@JsonProperty private String user;
	@JsonProperty private String password;
	@JsonProperty private String database;

	@JsonProperty
	private int replicationFactor = 2;// default is 2
	@JsonProperty
	private String datacenter = "DC1";// default is DC1

	public Cassandra(List<String> servers, String user, String password, String database, int replicationFactor,String datacenter) {
		this.servers = servers;
		this.user = user;
		this.password = password;
		this.database = database;
		this.replicationFactor = replicationFactor;
		this.datacenter = datacenter;
	}

	/**
	 * Returns the raw host:port entry without parsing it.
	 */
	public String getOneServer() {
		int index = ConfigLoader.random(servers.size());
		index = index % servers.size();
		return servers.get(index);
	}

	/**
	 * Splits the chosen entry on the colon, so "node1:9042" gives host node1 and port 9042. An
	 * entry without a port throws ArrayIndexOutOfBoundsException, and a non-numeric port throws
	 * NumberFormatException. An empty list fails earlier, in ConfigLoader.random.
	 */
	public InetSocketAddress getRandomServerAddress() throws Exception {
		int index = ConfigLoader.random(servers.size());
		index = index % servers.size();
		String server[] = servers.get(index).split(":");
		return new InetSocketAddress(server[0],Integer.parseInt(server[1]));
	}

	@Override
	public String toString() {
		return "Cassandra {" +
				"servers=" + servers +
				", user='" + user + '\'' +
				", password='****'" +
				", database='" + database + '\'' +
				", replicationFactor=" + replicationFactor +
				", datacenter='" + datacenter + '\'' +
				'}';
	}

	public List<String> getServers() {
		return servers;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getDatabase() {
		return database;
	}

	public int getReplicationFactor() {
		return replicationFactor;
	}

	public String getDatacenter() {
		return datacenter;
	}

	public Cassandra() {
	}

}
