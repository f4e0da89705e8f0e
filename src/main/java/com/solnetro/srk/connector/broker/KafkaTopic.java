/*
 * Lombok-generated data holder for a topic's name, group id, partition and replication factor.
 */
package com.solnetro.srk.connector.broker;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class KafkaTopic {
	private String topicName;
	private String groupId;
	private int partition;
	private short replicationFactor;
}
