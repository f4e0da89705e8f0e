/*
 * Wraps one Kafka producer, one optional consumer thread and an admin client behind a process-wide
 * singleton, so modules can exchange string-keyed text over named topics. Construction builds the
 * admin, asks it to create the consumer's own topic, then builds the producer and a 50-thread
 * pool. Registering a callback starts a thread that polls the consumer topic and hands each record
 * to the pool, so callbacks run concurrently and off the poll thread. Sends are asynchronous and
 * only logged when they complete. stopBroker tears down the producer, then the consumer, topic,
 * group and pool, and clears the singleton so a fresh broker can be built.
 */
package com.solnetro.srk.connector.broker;

import com.google.gson.JsonObject;
import com.solnetro.srk.connector.config.Kafka;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.DeleteConsumerGroupsResult;
import org.apache.kafka.clients.admin.DeleteTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.config.TopicConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.solnetro.srk.connector.broker.MessageBrokerTopics.TOPIC_GROUP;
import static com.solnetro.srk.connector.broker.MessageBrokerTopics.TOPIC_MESSAGE;
import static com.solnetro.srk.connector.broker.MessageBrokerTopics.TOPIC_MISCELLANEOUS;
import static com.solnetro.srk.connector.broker.MessageBrokerTopics.TOPIC_PRESENCE;
import static com.solnetro.srk.connector.broker.MessageBrokerTopics.TOPIC_SEND_PUSH_MESSAGE;
import static com.solnetro.srk.connector.broker.MessageBrokerTopics.TOPIC_SUBSCRIPTION;
import static com.solnetro.srk.connector.broker.MessageBrokerTopics.TOPIC_VIDEO_CALL;
import static org.apache.kafka.clients.consumer.ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.ACKS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.BATCH_SIZE_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.COMPRESSION_TYPE_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.LINGER_MS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.RETRIES_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG;

public class MessageBroker{

    /**
     * Poll wait per loop turn. It also bounds how long shutdownConsumerThread waits for the loop
     * to see the stop flag: about 100 ms plus any dispatch in progress.
     */
    private final static int POLL_TIMEOUT_MS = 100;
    /**
     * JSON field names that sendDataToRequestHandlerModule writes into, or removes from, outgoing
     * messages.
     */
    public static final String RECEIVER = "recvr";
    public static final String IMEI = "imei";
    public static final String RH_TOPIC_NAME = "rhTopicName";
    /**
     * Static but assigned in the constructor, so it is null until the first broker is built.
     */
    private static Logger logger;
    /**
     * Cleared by stopBroker so that the next getInstance call builds a new broker.
     */
    private static MessageBroker instance;

    private final String BOOTSTRAP_SERVER_ADDRESS;
    private final String APP_IDENTIFIER;
    /**
     * Gives the topic the consumer subscribes to, its group id, and the partition and replication
     * counts used when that topic is created at start-up; stopBroker deletes both the topic and
     * the group.
     */
    private final KafkaTopic consumerTopic;

    private KafkaProducer<String, String> kafkaProducer;
    private KafkaConsumerThread consumerThread;
    private ExecutorService executor;
    private Admin kafkaAdmin;
    /**
     * When null, or when it lacks a serializer class key, the built-in defaults in the factory
     * methods are used instead.
     */
    private Properties producerProperties = null;
    private Properties consumerProperties = null;


    /**
     * Only the first call builds the broker; later calls return it unchanged and ignore their
     * arguments until stopBroker clears it. Synchronized so two threads cannot each build one.
     */
    public synchronized static MessageBroker getInstance(Kafka kafka, String appIdentifier, KafkaTopic consumerTopic, Properties producerProperties, Properties consumerProperties) {
        if (instance == null) {
            instance = new MessageBroker(kafka, appIdentifier, consumerTopic, producerProperties, consumerProperties);
        }
        return instance;
    }

    /**
     * Same as the five-argument form with no custom properties, so the producer and consumer both
     * get the defaults.
     */
    public synchronized static MessageBroker getInstance(Kafka kafka, String appIdentifier, KafkaTopic consumerTopic) {
        if (instance == null) {
            instance = new MessageBroker(kafka, appIdentifier, consumerTopic,null, null);
        }
        return instance;
    }

    private MessageBroker(Kafka kafka, String appIdentifier, KafkaTopic consumerTopic, Properties producerProperties, Properties consumerProperties) {
        // Set first because the admin and producer factories below log through it.
        logger = LoggerFactory.getLogger(MessageBroker.class);
        BOOTSTRAP_SERVER_ADDRESS = kafka.getAllServers();
        APP_IDENTIFIER = appIdentifier;
        this.consumerTopic = consumerTopic;
        this.producerProperties = producerProperties;
        this.consumerProperties = consumerProperties;

        // The admin must exist before the topic request is sent; if this returns null,
        // createTopicsIfNotExists tries to create it again.
        kafkaAdmin = createKafkaAdmin();
        createTopicsIfNotExists(List.of(consumerTopic));
        // The producer and pool are built only after the topic request has been sent. Topic
        // creation finishes asynchronously, so it may still be pending when init returns.
        this.init();
    }

    private void init() {
        kafkaProducer = createKafkaProducer();
        // Worker pool for consumer callbacks. With 50 threads, records from one poll can be
        // handled in parallel and finish out of order.
        executor = Executors.newFixedThreadPool(50);
    }

    /**
     * Returns null instead of throwing when the client cannot be built, leaving callers to check.
     */
    private Admin createKafkaAdmin() {
        Admin admin = null;
        try {
            Properties props = new Properties();
            props.put(BOOTSTRAP_SERVERS_CONFIG, BOOTSTRAP_SERVER_ADDRESS);
            admin = Admin.create(props);
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
        }
        return admin;
    }


    private KafkaProducer<String, String> createKafkaProducer() {
        // Custom properties are used as a whole, not merged with the defaults, and only when they
        // name a key serializer; otherwise they are ignored entirely.
        if (producerProperties != null && producerProperties.containsKey(KEY_SERIALIZER_CLASS_CONFIG)) {
            logger.info("{} Kafka producer config configured by given producer properties", APP_IDENTIFIER);

            return new KafkaProducer<>(producerProperties);
        }

        Properties props = new Properties();
        props.setProperty(BOOTSTRAP_SERVERS_CONFIG, BOOTSTRAP_SERVER_ADDRESS);
        props.setProperty(KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.setProperty(VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());

        // Idempotence needs acks=all and retries above zero, both set next, so retries after
        // broker errors do not write duplicates within a partition.
        props.setProperty(ENABLE_IDEMPOTENCE_CONFIG, String.valueOf(true));
        props.setProperty(ACKS_CONFIG, "all");
        props.setProperty(RETRIES_CONFIG, String.valueOf(Integer.MAX_VALUE));
        props.setProperty(COMPRESSION_TYPE_CONFIG, "snappy");
        // Waits up to 100 ms to fill batches of up to 64 KiB (65536 bytes) per partition, trading
        // a little latency for fewer, larger requests.
        props.setProperty(LINGER_MS_CONFIG, String.valueOf(100));
        props.setProperty(BATCH_SIZE_CONFIG, String.valueOf(64 * 1024));

        props.setProperty(ProducerConfig.CLIENT_ID_CONFIG, "Producer-" + APP_IDENTIFIER);

        logger.info("Health:: {} Kafka producer config configured", APP_IDENTIFIER);

        return new KafkaProducer<>(props);
    }

    private KafkaConsumer<String, String> createKafkaConsumer() {

        // Same rule as for the producer: the given properties replace the defaults only when they
        // include a key deserializer.
        if (consumerProperties != null && consumerProperties.containsKey(KEY_DESERIALIZER_CLASS_CONFIG)) {
            logger.info("{} Kafka consumer configuration configured by given consumer properties", APP_IDENTIFIER);

            return new KafkaConsumer<>(consumerProperties);
        }

        Properties props = new Properties();
        props.setProperty(BOOTSTRAP_SERVERS_CONFIG, BOOTSTRAP_SERVER_ADDRESS);
        props.setProperty(KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        props.setProperty(VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        props.setProperty(ConsumerConfig.GROUP_ID_CONFIG, consumerTopic.getGroupId());

        // A new group with no committed offset starts at the end of the topic, so records written
        // before the first subscription are not delivered.
        props.setProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "latest");
        // Offsets are committed every 50 ms from the poll loop, which does not wait for the
        // callbacks running on the pool.
        props.setProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, String.valueOf(true));
        props.setProperty(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, String.valueOf(50));
        props.setProperty(ConsumerConfig.CLIENT_ID_CONFIG, "Consumer-" + APP_IDENTIFIER);


        // At most 100 records per poll. The broker answers once 20 bytes are ready or after 500
        // ms, and one fetch is capped at 512 KiB.
        props.setProperty(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, "100");
        props.setProperty(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "20");
        props.setProperty(ConsumerConfig.FETCH_MAX_BYTES_CONFIG, String.valueOf(512 * 1024));
        props.setProperty(ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG, "500");

        // Heartbeats every 10 s against a 45 s session timeout allow several missed beats before
        // the group drops the member. The 5-minute poll interval is easy to meet because the loop
        // only dispatches to the pool.
        props.setProperty(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, "45000");
        props.setProperty(ConsumerConfig.HEARTBEAT_INTERVAL_MS_CONFIG, "10000");
        props.setProperty(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, "300000");

        logger.info("Health:: {} Kafka consumer configuration configured", APP_IDENTIFIER);

        return new KafkaConsumer<>(props);
    }

   /**
    * Owns the consumer for its whole life: the consumer is created in the constructor, used only
    * in run, and closed in run's finally block.
    */
   private class KafkaConsumerThread extends Thread {
        private final OnMessageReceived onMessageReceived;
        private final KafkaConsumer<String, String> kafkaConsumer;
        /**
         * Stop flag read by the poll loop and cleared from another thread, hence atomic.
         */
        AtomicBoolean consumerRunning = new AtomicBoolean(true);

        private KafkaConsumerThread(OnMessageReceived onMessageReceived) {
            // Concatenating a Class uses its toString, so the name starts with "class " and the
            // full nested class name.
            this.setName(KafkaConsumerThread.class + "-" + APP_IDENTIFIER);
            kafkaConsumer = createKafkaConsumer();
            consumerRunning.set(true);
            this.onMessageReceived = onMessageReceived;
            // Started last so that run sees the consumer and the callback already assigned.
            this.start();
            logger.info("{} Kafka consumer thread started", APP_IDENTIFIER);
        }

        /**
         * Called from outside the thread; blocks until run has returned and the consumer is
         * closed.
         */
        public void shutdownConsumerThread() {
            consumerRunning.set(false);
            // the consumer is not thread-safe: its own thread closes it when the poll loop ends
            try {
                join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it; the thread may then
                // still be running.
                Thread.currentThread().interrupt();
            }
        }

        public void run() {

            // Subscribing here keeps every consumer call on this thread.
            kafkaConsumer.subscribe(Collections.singleton(consumerTopic.getTopicName()));

            try {
                while (consumerRunning.get()) {
                    var records = kafkaConsumer.poll(Duration.ofMillis(POLL_TIMEOUT_MS));
                    if (!records.isEmpty()) {
                        logger.info("Health:: {} received record count in consumer : {}", APP_IDENTIFIER, records.count());

                        for (ConsumerRecord<String, String> record : records) {
                            logger.info("{} Received new data from Kafka: Topic: {} Partition: {} Offset: {} Key: {} Value: {}", APP_IDENTIFIER, record.topic(), record.partition(), record.offset(), record.key(), record.value());
                            var key = record.key();
                            var message = record.value();

                            // Key and value are copied to locals, so the task holds only strings
                            // and not the record. The task is queued and the loop goes on polling
                            // at once.
                            executor.execute(() -> onMessageReceived.onMessageReceived(key, message));
                        }
                    }
                }
            } catch (Exception err) {
                // Any exception from poll or dispatch ends the loop for good. The thread then
                // dies, so a later setOnMessageReceived call starts a new one.
                logger.error("{} Exception in Consumer:", APP_IDENTIFIER, err);
            } finally {
                kafkaConsumer.close();
            }
        }

    }

    /**
     * Called on a pool thread for each consumed record, and possibly from several threads at once.
     */
    public static interface OnMessageReceived {
        void onMessageReceived(String key, String value);
    }

    /**
     * Waits for the consumer to close before dropping the reference.
     */
    private void closeConsumer() {
        if (consumerThread != null) {
            consumerThread.shutdownConsumerThread();
            consumerThread = null;
        }
    }

    /**
     * Starts consuming only if no thread is alive. While one is alive, the new callback is ignored
     * and the old one stays in use.
     */
    public void setOnMessageReceived(OnMessageReceived onMessageReceived) throws Exception {
        if (consumerThread == null || !consumerThread.isAlive()) {
            consumerThread = new KafkaConsumerThread(onMessageReceived);
        }
    }

    /**
     * Returns at once. The callback runs on the producer's I/O thread after the broker
     * acknowledges the record or the send fails, and t measures that delay.
     */
    public void produceData(String topicName, String key, String data) {
        long t = System.currentTimeMillis();
        kafkaProducer.send(new ProducerRecord<>(topicName, key, data), (rec, err) -> {
            if (err == null) {
                logger.info(APP_IDENTIFIER + " produced data in " + (System.currentTimeMillis() - t) + " ms  Topic: " + rec.topic() + " Partition: " + rec.partition() + " timestamp: " + rec.timestamp() + " Offset: " + rec.offset());
            } else {
                logger.error(APP_IDENTIFIER + " Error while producing", err);
            }
        });
    }

    /**
     * Changes the caller's JsonObject in place and logs errors instead of throwing them. For
     * example {"a":1,"rhTopicName":"x"}, sent to user u on device d, becomes
     * {"a":1,"recvr":"u","imei":"d"}. It is keyed by the user, so one user's messages share a
     * partition.
     */
    public void sendDataToRequestHandlerModule(String topicName, String toUser, String toIMEI, JsonObject message) {
        try {
            message.addProperty(RECEIVER, toUser);
            message.addProperty(IMEI, toIMEI);
            message.remove(RH_TOPIC_NAME);
            produceData(topicName, toUser, message.toString());
        } catch (Exception err) {
            logger.error("Exception at sending message : {}", message, err);
        }
    }

    /**
     * Like produceData with a fixed topic, and it also logs the payload before sending. The other
     * sendDataTo methods below follow the same pattern, each with its own topic.
     */
    public void sendDataToPresenceModule(String key, String data) {
        logger.info("sendDataToPresenceModule key: {} data: {}", key, data);
        var t = System.currentTimeMillis();
        kafkaProducer.send(new ProducerRecord<>(TOPIC_PRESENCE, key, data), (record, exception) -> {
            if (exception == null) {
                logger.info(APP_IDENTIFIER + " sendDataToPresenceModule done in " + (System.currentTimeMillis() - t) + " ms  Topic: " + record.topic() + " Partition: " + record.partition() + " timestamp: " + record.timestamp() + " Offset: " + record.offset());
            } else {
                logger.error(APP_IDENTIFIER + " Error while producing", exception);
            }
        });
    }

    public void sendDataToSubscriptionModule(String key, String data) {
        logger.info("sendDataToSubscriptionModule : key : " + key + " data: " + data);
        var t = System.currentTimeMillis();

        kafkaProducer.send(new ProducerRecord<>(TOPIC_SUBSCRIPTION, key, data), (metadata, exception) -> {
            if (exception == null) {
                logger.info(APP_IDENTIFIER + " sendDataToSubscriptionModule done in " + (System.currentTimeMillis() - t) + " ms  Topic: " + metadata.topic() + " Partition: " + metadata.partition() + " timestamp: " + metadata.timestamp() + " Offset: " + metadata.offset());
            } else {
                logger.error(APP_IDENTIFIER + " Error while producing", exception);
            }
        });
    }

    public void sendDataToGroupModule(String key, String data) {
        logger.info("sendDataToGroupModule : key : " + key + " data: " + data);
        var t = System.currentTimeMillis();

        kafkaProducer.send(new ProducerRecord<>(TOPIC_GROUP, key, data), (metadata, exception) -> {
            if (exception == null) {
                logger.info(APP_IDENTIFIER + " sendDataToGroupModule done in " + (System.currentTimeMillis() - t) + " ms  Topic: " + metadata.topic() + " Partition: " + metadata.partition() + " timestamp: " + metadata.timestamp() + " Offset: " + metadata.offset());
            } else {
                logger.error(APP_IDENTIFIER + " Error while producing", exception);
            }
        });
    }

    public void sendDataToMessageModule(String key, String data) {
        logger.info("sendDataToMessageModule : key : " + key + " data: " + data);
        var t = System.currentTimeMillis();

        kafkaProducer.send(new ProducerRecord<>(TOPIC_MESSAGE, key, data), (metadata, exception) -> {
            if (exception == null) {
                logger.info(APP_IDENTIFIER + " sendDataToMessageModule done in " + (System.currentTimeMillis() - t) + " ms  Topic: " + metadata.topic() + " Partition: " + metadata.partition() + " timestamp: " + metadata.timestamp() + " Offset: " + metadata.offset());
            } else {
                logger.error(APP_IDENTIFIER + " Error while producing", exception);
            }
        });
    }

    public void sendDataToVideoCallModule(String key, String data) {
        logger.info("sendDataToVideoCallModule : key : " + key + " data: " + data);
        var t = System.currentTimeMillis();

        kafkaProducer.send(new ProducerRecord<>(TOPIC_VIDEO_CALL, key, data), (metadata, exception) -> {
            if (exception == null) {
                logger.info(APP_IDENTIFIER + " sendDataToVideoCallModule done in " + (System.currentTimeMillis() - t) + " ms  Topic: " + metadata.topic() + " Partition: " + metadata.partition() + " timestamp: " + metadata.timestamp() + " Offset: " + metadata.offset());
            } else {
                logger.error(APP_IDENTIFIER + " Error while producing", exception);
            }
        });
    }

    public void sendDataToPushSenderModule(String key, String data) {
        logger.info("sendDataToPushSenderModule : key : " + key + " data: " + data);
        var t = System.currentTimeMillis();

        kafkaProducer.send(new ProducerRecord<>(TOPIC_SEND_PUSH_MESSAGE, key, data), (metadata, exception) -> {
            if (exception == null) {
                logger.info(APP_IDENTIFIER + " sendDataToPushSenderModule done in " + (System.currentTimeMillis() - t) + " ms  Topic: " + metadata.topic() + " Partition: " + metadata.partition() + " timestamp: " + metadata.timestamp() + " Offset: " + metadata.offset());
            } else {
                logger.error("{} Error while producing", APP_IDENTIFIER, exception);
            }
        });
    }

    /**
     * Same asynchronous pattern; with a null key the producer chooses the partition itself.
     */
    public void sendDataToMiscellaneousModule(String key, String data) {
        logger.info("sendDataToMiscellaneousModule : key : {} data: {}", key, data);
        var t = System.currentTimeMillis();

        kafkaProducer.send(new ProducerRecord<>(TOPIC_MISCELLANEOUS, key, data), (metadata, exception) -> {
            if (exception == null) {
                logger.info(APP_IDENTIFIER + " sendDataToMiscellaneousModule done in " + (System.currentTimeMillis() - t) + " ms  Topic: " + metadata.topic() + " Partition: " + metadata.partition() + " timestamp: " + metadata.timestamp() + " Offset: " + metadata.offset());
            } else {
                logger.error("{} Error while producing", APP_IDENTIFIER, exception);
            }
        });
    }

    /**
     * An exception for one topic stops the loop, so later topics in the list are skipped. The
     * error is logged, not thrown.
     */
    public void createTopicsIfNotExists(List<KafkaTopic> topicList) {
        try {
            if (kafkaAdmin == null) {
                logger.warn("Kafka admin not initialized yet.");
                // Tries creating the admin again. If this fails too, the client stays null and the
                // first createTopic call throws into the catch below.
                kafkaAdmin = createKafkaAdmin();
            }
            for (KafkaTopic kafkaTopic : topicList) {
                createTopic(kafkaAdmin, kafkaTopic.getTopicName(), kafkaTopic.getPartition(), kafkaTopic.getReplicationFactor());
            }

        } catch (Exception err) {
            logger.error("trying to create topics", err);
        }
    }


    /**
     * New topics are log-compacted, keeping the latest value per key, and stored with lz4. The
     * call does not wait: whenComplete logs the outcome later, and a topic that already exists
     * comes back through the same path as a warning.
     */
    public void createTopic(Admin admin, String topicName, int partitions, short replicationFactor) {
        logger.warn("Trying to create topicName: {} with {} partitions and replicationFactor: {}", topicName, partitions, replicationFactor);

        Map<String, String> newTopicConfig = new HashMap<>();
        newTopicConfig.put(TopicConfig.CLEANUP_POLICY_CONFIG, TopicConfig.CLEANUP_POLICY_COMPACT);
        newTopicConfig.put(TopicConfig.COMPRESSION_TYPE_CONFIG, "lz4");

        NewTopic newTopic = new NewTopic(topicName, partitions, replicationFactor)
                .configs(newTopicConfig);
        var result = admin.createTopics(Collections.singleton(newTopic));
        result.all().whenComplete((nil, err) -> {
            if (err != null) {
                logger.warn("Failed to create topic {}; Reason: {}", topicName, err);
            } else {
                logger.info("Topic {} created successfully", topicName);
            }
        });
    }

    /**
     * Uses the shared admin and blocks until the broker answers. A failure, for example a group
     * that still has members, is thrown from future.get wrapped in an ExecutionException.
     */
    public void deleteGroup(String groupName) throws Exception {
        logger.warn("Trying to delete Consumer Group: {}", groupName);

        DeleteConsumerGroupsResult result = kafkaAdmin.deleteConsumerGroups(Collections.singleton(groupName));
        KafkaFuture<Void> future = result.deletedGroups().get(groupName);

        future.get();

        logger.info("Consumer group {} deleted successfully", groupName);
    }

    /**
     * Builds a short-lived admin for this one call and closes it on exit; failures are logged and
     * rethrown.
     */
    public void deleteTopic(String topicName) throws Exception {
        logger.warn("Trying to delete Topic: {}", topicName);

        Properties props = new Properties();
        props.put(BOOTSTRAP_SERVERS_CONFIG, BOOTSTRAP_SERVER_ADDRESS);

        try (Admin admin = Admin.create(props)) {
            DeleteTopicsResult result = admin.deleteTopics(Collections.singleton(topicName));
            KafkaFuture<Void> future = result.topicNameValues().get(topicName);

            future.get();

            logger.info("Topic {} deleted successfully", topicName);

        } catch (Exception err) {
            logger.error(err.getMessage(), err);
            throw err;
        }
    }

    /**
     * Order matters. Closing the producer waits for pending sends, and the consumer must leave its
     * group before the group can be deleted. The pool is shut down last, so queued callbacks still
     * finish while new ones are refused.
     */
    public void stopBroker() {
        if (kafkaProducer != null) {
            kafkaProducer.close();
        }
        closeConsumer();

        try {
            // Both deletions share one try, so if deleting the topic fails, the group is not
            // deleted.
            deleteTopic(consumerTopic.getTopicName());
            deleteGroup(consumerTopic.getGroupId());
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
        }
        executor.shutdown();

        // Lets the next getInstance call build a fresh broker. This object stays unusable because
        // its producer is closed.
        instance = null;
    }

}
