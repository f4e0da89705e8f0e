// What a calling service does with the library: settings, schema, connectors, a group, a message and the broker.
// Run from the project's root, with the servers started and the library built:
//   java -cp 'target/classes:target/dependency/*' example/Example.java config/settings.yaml

import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.elvalio.common.cassandra.CassandraCreateDatabase;
import com.elvalio.common.cassandra.CassandraInitializeTables;
import com.elvalio.common.dto.GroupDTO;
import com.elvalio.common.dto.MessageInfoDTO;
import com.elvalio.common.repository.GroupRepository;
import com.elvalio.common.repository.MessageRepository;
import com.elvalio.common.repository.UserRepository;
import com.elvalio.common.util.UuidUtil;
import com.solnetro.srk.connector.broker.KafkaTopic;
import com.solnetro.srk.connector.broker.MessageBroker;
import com.solnetro.srk.connector.broker.MessageBrokerTopics;
import com.solnetro.srk.connector.cassandra.CassandraConnector;
import com.solnetro.srk.connector.config.ConfigLoader;
import com.solnetro.srk.connector.config.YamlConfig;
import com.solnetro.srk.connector.redis.RedisConnector;

import java.io.File;
import java.util.Set;

/**
 * Runs against live servers. The order below creates the keyspace before connecting and the tables
 * before any row is written, the same order Servers.cassandra uses in the tests.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // args[0] is the settings path. With no argument this throws
        // ArrayIndexOutOfBoundsException before anything connects.
        YamlConfig config = ConfigLoader.readYaml(new File(args[0]), YamlConfig.class);
        System.out.println("Settings: " + config);

        CassandraCreateDatabase.createDatabase(config.getCassandra());
        CassandraConnector cassandra = CassandraConnector.getConnector(config.getCassandra());
        CassandraInitializeTables.createTables(cassandra.getConnection());
        RedisConnector redis = RedisConnector.getConnector(config.getRedis());
        System.out.println("Keyspace and tables ready, Redis cluster connected");

        // Users belong to another service, which fills vbPin
        for (Object[] user : new Object[][]{{"alice", 1001L}, {"bob", 1002L}}) {
            // Each row binds the name and then the long account ID, in the order of the two
            // placeholders. The registration time comes from the database server's clock.
            cassandra.executeSimpleStatement(SimpleStatement.newInstance(
                    "INSERT INTO vbPin (pinNO, pinAccountID, pinIsDeleted, pinLastRegistrationTime, onlineStatus, note)"
                            + " VALUES (?, ?, 0, toTimestamp(now()), 'available', '')", user[0], user[1]));
        }
        // The lookups below read the vbPin rows inserted just above, so both names must be present
        // before the repositories run.
        UserRepository users = new UserRepository(redis, cassandra);
        System.out.println("Users: alice=" + users.getAccountIDByUsername("alice") + " bob=" + users.getAccountIDByUsername("bob"));

        GroupRepository groups = new GroupRepository(redis, cassandra, users);
        GroupDTO group = new GroupDTO();
        // A fresh UUID for each run means each run creates a new group rather than overwriting an
        // old one.
        group.setGroupID(UuidUtil.getUUID());
        group.setGroupName("Friends");
        group.setGroupCreator("alice");
        group.setGroupMembers(Set.of("alice", "bob"));
        group.setGroupAdmins(Set.of("alice"));
        group.setGroupCreationTime(System.currentTimeMillis());
        groups.createGroup(group);
        System.out.println("Group created: " + groups.getGroupInfo(group.getGroupID()));

        MessageRepository messages = new MessageRepository(redis, cassandra, users);
        MessageInfoDTO message = new MessageInfoDTO();
        message.setMessageID(UuidUtil.getUUID());
        message.setFromUser("alice");
        message.setToUser("bob");
        message.setSrcTimeStamp(System.currentTimeMillis());
        // Received time is set from the source timestamp, so both fields hold the same
        // milliseconds.
        message.setMessageReceivedTime(message.getSrcTimeStamp());
        message.setMessageContent("Hello Bob");
        messages.saveIMMessageInfoDTO(message);
        // The message is read back for bob, the receiver it was saved for.
        MessageInfoDTO read = messages.getMessageInfoDTO(message.getMessageID(), "bob");
        System.out.println("Message read back: " + read.getFromUser() + " -> " + read.getToUser() + ": " + read.getMessageContent());

        // The topic name carries a fresh UUID, so each run sends to a topic no earlier run used.
        MessageBroker broker = MessageBroker.getInstance(config.getKafka(), "example",
                new KafkaTopic("example-" + UuidUtil.getUUID(), "example-group", 1, (short) 1));
        broker.sendDataToMessageModule(read.getMessageID(), read.getMessageContent());
        broker.stopBroker();
        System.out.println("Message sent to Kafka topic " + MessageBrokerTopics.TOPIC_MESSAGE);

        cassandra.close();
        redis.close();
        // System.exit ends the JVM whatever threads the clients left running.
        System.exit(0);
    }
}
