/*
 * Holds Redis settings read from YAML: a host:port server list, a password and connection-pool
 * size bounds. It also holds three optional keystore values that have no JsonProperty annotation
 * and are filled through their public setters. getOneServer picks a random entry, and getServerIP
 * and getServerPort split such an entry. getSslConfiguration turns the keystore values into an SSL
 * setup only when all three are present. toString masks the password and leaves out the keystore
 * values.
 */
package com.solnetro.srk.connector.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.solnetro.websocket.ssl.SSLConfiguration;

import java.util.List;

public class Redis {

	@JsonProperty private List<String> servers;
	@JsonProperty private String password;
	@JsonProperty private int minConnectionSize;
	@JsonProperty private int maxConnectionSize;
	private String redisKeystorePath;
	private String redisKeystorePass;
	private String redisKeystoreAliasPass;

	public Redis(List<String> servers, String password) {
		this.servers = servers;
		this.password = password;
	}

	public String getOneServer() {
		int index = ConfigLoader.random(servers.size());
		index = index % servers.size();
		return servers.get(index);
	}

	public SSLConfiguration getSslConfiguration() {
		// Returns null unless path, store password and key password are all set, so a partial
		// keystore setup yields null rather than a half-built configuration.
		if (redisKeystorePath == null || redisKeystorePass == null || redisKeystoreAliasPass == null) {
			return null;
		}
		return SSLConfiguration.builder()
				.keyStoreFilePath(redisKeystorePath)
				.keyStoreFilePassword(redisKeystorePass)
				.keyStoreKeyPassword(redisKeystoreAliasPass).build();
	}

	/**
	 * For "cache1:6379" this gives cache1 and getServerPort gives 6379; an entry without a colon
	 * makes getServerPort throw ArrayIndexOutOfBoundsException.
	 */
	public String getServerIP(String server) {
		return server.split(":")[0];
	}

	public int getServerPort(String server) {
		return Integer.parseInt(server.split(":")[1]);
	}

	@Override
	public String toString() {
		return "Redis {" +
				"servers=" + servers +
				", password='****'" +
				", minConnectionSize='" + minConnectionSize + '\'' +
				", maxConnectionSize='" + maxConnectionSize + '\'' +
				'}';
	}

	public List<String> getServers() {
		return servers;
	}

	public String getPassword() {
		return password;
	}

	public int getMinConnectionSize() {
		return minConnectionSize;
	}

	public int getMaxConnectionSize() {
		return maxConnectionSize;
	}

	public String getRedisKeystorePath() {
		return redisKeystorePath;
	}

	public String getRedisKeystorePass() {
		return redisKeystorePass;
	}

	public String getRedisKeystoreAliasPass() {
		return redisKeystoreAliasPass;
	}

	public Redis() {}

	public void setRedisKeystorePath(String redisKeystorePath) {
		this.redisKeystorePath = redisKeystorePath;
	}

	public void setRedisKeystorePass(String redisKeystorePass) {
		this.redisKeystorePass = redisKeystorePass;
	}

	public void setRedisKeystoreAliasPass(String redisKeystoreAliasPass) {
		this.redisKeystoreAliasPass = redisKeystoreAliasPass;
	}

}
