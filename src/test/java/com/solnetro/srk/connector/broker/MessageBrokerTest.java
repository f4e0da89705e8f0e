/*
 * Drives MessageBroker against a running Kafka, with a separate Admin client that inspects topics,
 * consumer groups and topic configs from outside. Each test gets a broker from getInstance for a
 * uniquely named topic and group. It registers a callback with setOnMessageReceived, produces
 * records and checks what arrives, then calls stopBroker. consume() waits for a probe record to
 * make the round trip before the real records are sent. The tests cover topic creation and its
 * config, routing to each module topic, the request-handler message format, caller-supplied
 * producer and consumer properties, and the cleanup done on stop.
 */
package com.solnetro.srk.connector.broker;

import static com.elvalio.common.Servers.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvalio.common.Servers;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnetro.srk.connector.config.Kafka;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.management.ObjectName;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConsumerGroupListing;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MessageBrokerTest {

    static final Kafka KAFKA = Servers.CONFIG.getKafka();
    /**
     * Created once before all tests and closed after them; the helper methods below share it.
     */
    static Admin admin;

    @BeforeAll
    static void connect() {
        admin = Admin.create(Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, KAFKA.getAllServers()));
    }

    @AfterAll
    static void close() {
        admin.close();
    }

    /**
     * The helpers block on the admin futures, so each call reflects the cluster's state at that
     * moment.
     */
    static Set<String> topics() throws Exception {
        return admin.listTopics().names().get();
    }

    static Set<String> groups() throws Exception {
        return admin.listConsumerGroups().all().get().stream().map(ConsumerGroupListing::groupId).collect(Collectors.toSet());
    }

    /**
     * Unique names keep tests and repeated runs from seeing each other's topics and groups; one
     * partition and replication factor 1 fit a single-broker setup.
     */
    static KafkaTopic topic() {
        return new KafkaTopic(Servers.unique("topic"), Servers.unique("group"), 1, (short) 1);
    }

    /** Starts the broker's consumer and returns what it receives, once a probe shows it has joined its group. */
    static BlockingQueue<String[]> consume(MessageBroker broker, String topicName) throws Exception {
        // Each record is queued as a key and value pair, so the test thread can wait on it with a
        // timeout.
        BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
        broker.setOnMessageReceived((key, value) -> received.add(new String[]{key, value}));
        // Each attempt produces a probe and waits up to 300 ms for any record to come back, and
        // await repeats the attempt until the consumer is receiving.
        await(() -> {
            broker.produceData(topicName, "probe", "probe");
            return received.poll(300, TimeUnit.MILLISECONDS);
        });
        // The pause and clear drop any late copies of earlier probes, so they are not mistaken for
        // the test's own records.
        Thread.sleep(300);
        received.clear();
        return received;
    }

    @Test
    void consumerTopicIsCreatedRecordsArriveAndStopCleansUp() throws Exception {
        KafkaTopic topic = topic();
        MessageBroker broker = MessageBroker.getInstance(KAFKA, "test-app", topic);
        // getInstance creates the consumer topic itself; creation is asynchronous on the cluster,
        // so its presence is polled.
        assertTrue(await(() -> topics().contains(topic.getTopicName())));
        ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, topic.getTopicName());
        Config config = admin.describeConfigs(List.of(resource)).all().get().get(resource);
        // The broker must create its topic with compaction and lz4 compression, read back through
        // describeConfigs.
        assertEquals("compact", config.get("cleanup.policy").value());
        assertEquals("lz4", config.get("compression.type").value());

        KafkaTopic more = topic();
        broker.createTopicsIfNotExists(List.of(more));
        assertTrue(await(() -> topics().contains(more.getTopicName())));

        BlockingQueue<String[]> received = consume(broker, topic.getTopicName());
        for (int i = 0; i < 3; i++) {
            broker.produceData(topic.getTopicName(), "key-" + i, "value-" + i);
        }
        Map<String, String> records = new HashMap<>();
        // Collected into a map because arrival order is not asserted; each poll waits up to 10
        // seconds, and a timeout yields null and fails on record[0].
        for (int i = 0; i < 3; i++) {
            String[] record = received.poll(10, TimeUnit.SECONDS);
            records.put(record[0], record[1]);
        }
        assertEquals(Map.of("key-0", "value-0", "key-1", "value-1", "key-2", "value-2"), records);

        JsonObject message = new JsonObject();
        message.addProperty("type", 3);
        message.addProperty("rhTopicName", "rh-1");
        // The request-handler path keys the record by the receiver, adds recvr and imei to the
        // JSON and strips rhTopicName before sending.
        broker.sendDataToRequestHandlerModule(topic.getTopicName(), "bob", "imei-9", message);
        String[] record = received.poll(10, TimeUnit.SECONDS);
        assertEquals("bob", record[0]);
        JsonObject sent = JsonParser.parseString(record[1]).getAsJsonObject();
        assertEquals("bob", sent.get("recvr").getAsString());
        assertEquals("imei-9", sent.get("imei").getAsString());
        assertFalse(sent.has("rhTopicName"));

        // The group exists while the broker runs. stopBroker must end the worker threads, which
        // executor default names start with "pool-", delete the consumer topic and remove the
        // group.
        assertTrue(groups().contains(topic.getGroupId()));
        broker.stopBroker();
        assertTrue(await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("pool-"))));
        assertFalse(topics().contains(topic.getTopicName()));
        assertFalse(groups().contains(topic.getGroupId()));
        // The extra topic outlives stopBroker and is deleted separately; the check right after
        // deleteTopic, without await, expects deletion to be done when it returns.
        broker.deleteTopic(more.getTopicName());
        assertFalse(topics().contains(more.getTopicName()));
    }

    @Test
    void eachModuleHasItsTopic() throws Exception {
        MessageBroker broker = MessageBroker.getInstance(KAFKA, "modules-app", topic());
        List<String> moduleTopics = List.of(MessageBrokerTopics.TOPIC_PRESENCE, MessageBrokerTopics.TOPIC_SUBSCRIPTION,
                MessageBrokerTopics.TOPIC_GROUP, MessageBrokerTopics.TOPIC_MESSAGE, MessageBrokerTopics.TOPIC_VIDEO_CALL,
                MessageBrokerTopics.TOPIC_SEND_PUSH_MESSAGE, MessageBrokerTopics.TOPIC_MISCELLANEOUS);
        List<KafkaTopic> kafkaTopics = new ArrayList<>();
        for (String name : moduleTopics) {
            kafkaTopics.add(new KafkaTopic(name, "unused", 1, (short) 1));
        }
        // The seven module topics must exist before the plain consumer below is assigned their
        // partitions.
        broker.createTopicsIfNotExists(kafkaTopics);
        assertTrue(await(() -> topics().containsAll(moduleTopics)));

        // A plain consumer with no group id and manually assigned partitions, so no group is
        // created and no offsets are committed.
        Properties properties = new Properties();
        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, KAFKA.getAllServers());
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties, new StringDeserializer(), new StringDeserializer())) {
            List<TopicPartition> partitions = moduleTopics.stream().map(name -> new TopicPartition(name, 0)).collect(Collectors.toList());
            consumer.assign(partitions);
            // seekToEnd is lazy; calling position forces it now, so only records sent after this
            // point are read.
            consumer.seekToEnd(partitions);
            partitions.forEach(consumer::position);

            String key = Servers.unique("key");
            broker.sendDataToPresenceModule(key, "presence");
            broker.sendDataToSubscriptionModule(key, "subscription");
            broker.sendDataToGroupModule(key, "group");
            broker.sendDataToMessageModule(key, "message");
            broker.sendDataToVideoCallModule(key, "video");
            broker.sendDataToPushSenderModule(key, "push");
            broker.sendDataToMiscellaneousModule(key, "misc");

            Map<String, String> valueByTopic = new HashMap<>();
            // Polls for up to 15 seconds until one record carrying this test's key has arrived on
            // each of the seven topics; records with other keys are ignored.
            long end = System.currentTimeMillis() + 15_000;
            while (valueByTopic.size() < moduleTopics.size() && System.currentTimeMillis() < end) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(200))) {
                    if (key.equals(record.key())) {
                        valueByTopic.put(record.topic(), record.value());
                    }
                }
            }
            // Each send method must land on its matching module topic with its value unchanged.
            assertEquals(Map.of(MessageBrokerTopics.TOPIC_PRESENCE, "presence", MessageBrokerTopics.TOPIC_SUBSCRIPTION, "subscription",
                    MessageBrokerTopics.TOPIC_GROUP, "group", MessageBrokerTopics.TOPIC_MESSAGE, "message",
                    MessageBrokerTopics.TOPIC_VIDEO_CALL, "video", MessageBrokerTopics.TOPIC_SEND_PUSH_MESSAGE, "push",
                    MessageBrokerTopics.TOPIC_MISCELLANEOUS, "misc"), valueByTopic);
        }
        broker.stopBroker();
    }

    @Test
    void givenPropertiesAreUsedForProducerAndConsumer() throws Exception {
        KafkaTopic topic = topic();
        String givenGroup = Servers.unique("given-group");
        Properties producer = new Properties();
        producer.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, KAFKA.getAllServers());
        producer.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        producer.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        producer.put(ProducerConfig.CLIENT_ID_CONFIG, "given-producer");
        Properties consumer = new Properties();
        consumer.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, KAFKA.getAllServers());
        consumer.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        consumer.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        consumer.put(ConsumerConfig.GROUP_ID_CONFIG, givenGroup);

        // The five-argument getInstance takes producer and consumer properties built by the
        // caller.
        MessageBroker broker = MessageBroker.getInstance(KAFKA, "given-app", topic, producer, consumer);
        // The producer registers its metrics MBean under its client id, so finding
        // "given-producer" shows the supplied producer properties were used.
        assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(
                new ObjectName("kafka.producer:type=producer-metrics,client-id=given-producer")));
        await(() -> topics().contains(topic.getTopicName()));
        BlockingQueue<String[]> received = consume(broker, topic.getTopicName());
        broker.produceData(topic.getTopicName(), "k", "v");
        assertEquals("v", received.poll(10, TimeUnit.SECONDS)[1]);
        // The group from the supplied consumer properties is used in place of the topic's own
        // group id.
        assertTrue(groups().contains(givenGroup));
        assertFalse(groups().contains(topic.getGroupId()));

        broker.stopBroker();
        // The supplied group is deleted with deleteGroup, and the check right after expects it
        // gone when the call returns.
        broker.deleteGroup(givenGroup);
        assertFalse(groups().contains(givenGroup));
    }
}
