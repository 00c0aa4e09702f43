/*
 * Runs through the publishers in order against a running broker and registry. First a logger
 * publisher, then a shared Kafka JSON publisher with callbacks, futures and a heartbeat, then a
 * dataservices publisher whose Avro records a Kafka consumer reads back, and finally a disabled
 * dataservices publisher. Each publisher is built from properties or suppliers, used, and closed
 * or shut down before the next stage. The broker address and registry URL read at the start feed
 * every stage.
 */
package com.syratec.examples;

import com.syratec.dataservices.publisher.DataservicesMessage;
import com.syratec.dataservices.publisher.KafkaDataservicesPublisher;
import com.syratec.dataservices.schema.registry.serdes.avro.v1.Five9AvroV1GenericDeserializer;
import com.syratec.dataservices.schema.registry.serdes.avro.v1.Five9AvroV1Serializer;
import com.syratec.messaging.publisher.IMessagePublisher;
import com.syratec.messaging.publisher.IPublisherHeartbeatProvider;
import com.syratec.messaging.publisher.MessagePublisherFactory;
import com.syratec.messaging.publisher.PublisherConfig;
import com.syratec.messaging.publisher.RecordMetadata;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * 001_syratec: the logger and Kafka message publishers, the heartbeat and the dataservices
 * publisher. Needs the Kafka broker of stubs/kafka (-Dkafka=host:port, default localhost:19092)
 * and the registry stand-in (-Dregistry=url, default http://localhost:8081).
 */
public class PublishersExample {

    public static void main(String[] args) throws Exception {
        // System properties override the defaults, as in -Dkafka=broker:9092.
        String kafka = System.getProperty("kafka", "localhost:19092");
        String registry = System.getProperty("registry", "http://localhost:8081");

        Properties loggerProps = new Properties();
        // Every publisher setting sits under PublisherConfig.PREFIX, and provider selects the
        // implementation.
        loggerProps.setProperty(PublisherConfig.PREFIX + "provider", "logger");
        // The topic name holds a {service} placeholder, and each message below passes a service
        // header entry.
        loggerProps.setProperty(PublisherConfig.PREFIX + "topic.name", "audit-{service}");
        IMessagePublisher logger = MessagePublisherFactory.getPublisher(new PublisherConfig(loggerProps));
        // In the callback form, the lambda receives the record metadata and an error; this one
        // prints only the topic.
        logger.publish(header("service", "billing"), Map.of("amount", 12),
                (metadata, e) -> System.out.println("logger callback: topic " + metadata.topic()));
        // In the future form, get() blocks until the publisher completes the future.
        System.out.println("logger future: topic " + logger.publish(header("service", "crm"), "hello").get().topic());
        logger.close();

        Properties kafkaProps = new Properties();
        kafkaProps.setProperty(PublisherConfig.PREFIX + "provider", "kafka");
        kafkaProps.setProperty(PublisherConfig.PREFIX + "format", "json");
        kafkaProps.setProperty(PublisherConfig.PREFIX + "topic.name", "example-events");
        // The kafka.-prefixed keys carry the broker address and a max.block.ms of 10000.
        kafkaProps.setProperty(PublisherConfig.PREFIX + "kafka.bootstrap.servers", kafka);
        kafkaProps.setProperty(PublisherConfig.PREFIX + "kafka.max.block.ms", "10000");
        PublisherConfig kafkaConfig = new PublisherConfig(kafkaProps);
        IMessagePublisher publisher = MessagePublisherFactory.getPublisher(kafkaConfig);
        Map<String, String> header = header("partition.key", "key-1");
        RecordMetadata sent = publisher.publish(header, Map.of("event", "created", "id", 7),
                (metadata, e) -> System.out.println("kafka callback: " + (e == null ? "offset " + metadata.offset() : e)))
                .get(15, TimeUnit.SECONDS);
        System.out.println("kafka future: topic " + sent.topic() + ", offset " + sent.offset() + ", timestamp " + sent.timestamp());
        // Prints whether asking the factory again with the same config object returns the very
        // same instance.
        System.out.println("same config, same publisher: " + (publisher == MessagePublisherFactory.getPublisher(kafkaConfig)));

        // The anonymous provider gives an interval of 500, a payload map holding the current time
        // in milliseconds, and the topic prefix example.
        IPublisherHeartbeatProvider heartbeat = new IPublisherHeartbeatProvider() {
            @Override
            public long getInterval() {
                return 500;
            }

            @Override
            public Map<String, Object> getHeartbeatMessage() {
                return Map.of("alive", true, "at", System.currentTimeMillis());
            }

            @Override
            public String getTopicPrefix() {
                return "example";
            }
        };
        System.out.println("heartbeat started: " + publisher.registerHeartbeatProvider(heartbeat));
        // The two-second wait gives the registered heartbeat time to fire before it is
        // unregistered.
        Thread.sleep(2000);
        publisher.unregisterHeartbeatProvider(heartbeat);
        // close is called twice in one expression, left to right, and both results are printed,
        // showing what a second close of the shared publisher returns.
        System.out.println("heartbeat stopped; closed shared publisher: " + publisher.close() + ", " + publisher.close());

        // Uses a generic schema in com.example, so no generated class is needed to build the
        // records.
        Schema schema = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Order\",\"namespace\":\"com.example\","
                + "\"fields\":[{\"name\":\"id\",\"type\":\"long\"},{\"name\":\"item\",\"type\":\"string\"}]}");
        // A one-element array lets the enabled-check lambdas capture a final reference while main
        // still changes the value later.
        boolean[] enabled = {true};
        KafkaDataservicesPublisher<GenericRecord> dataservices = KafkaDataservicesPublisher.<GenericRecord>newInstance()
                .setOrgId(42L)
                .setEnabledCheckSupplier(() -> enabled[0])
                .setBootstrapServersSupplier(() -> kafka)
                .setSchemaRegistryUrlSupplier(() -> registry)
                .setProducerPropertiesSupplier(() -> {
                    Properties props = new Properties();
                    // The placeholders sit where the supplied values belong. orders-{orgId}
                    // matches, for org id 42, the orders-42 topic the consumer below subscribes
                    // to.
                    props.setProperty("bootstrap.servers", "{bootstrap.servers}");
                    props.setProperty("schema.registry.url", "{schema.registry.url}");
                    props.setProperty("topic.name", "orders-{orgId}");
                    props.setProperty("key.serializer", StringSerializer.class.getName());
                    props.setProperty("value.serializer", Five9AvroV1Serializer.class.getName());
                    return props;
                })
                .build();
        for (long id = 1; id <= 3; id++) {
            GenericRecord order = new GenericData.Record(schema);
            // id is the long loop variable, matching the schema's long field, and item is a plain
            // String.
            order.put("id", id);
            order.put("item", "item-" + id);
            dataservices.publish(message("org-42", order));
            // publish hands on to a pool; shutdown drops what has not been sent yet
            Thread.sleep(1000);
        }
        // Shutdown comes only after the sleeps, so the three sends have had time to go out.
        dataservices.shutdown();
        Properties consumerProps = new Properties();
        consumerProps.setProperty("bootstrap.servers", kafka);
        consumerProps.setProperty("schema.registry.url", registry);
        consumerProps.setProperty("group.id", "publishers-example");
        // earliest makes a group with no committed offset start at the first record, so the
        // records just published are read.
        consumerProps.setProperty("auto.offset.reset", "earliest");
        consumerProps.setProperty("key.deserializer", StringDeserializer.class.getName());
        // The generic deserializer yields GenericRecord values, which matches the consumer's value
        // type.
        consumerProps.setProperty("value.deserializer", Five9AvroV1GenericDeserializer.class.getName());
        // try-with-resources closes the consumer when polling ends.
        try (KafkaConsumer<String, GenericRecord> consumer = new KafkaConsumer<>(consumerProps)) {
            consumer.subscribe(List.of("orders-42"));
            // Ten polls of up to one second each; the loop does not stop early once the three
            // records have arrived.
            for (int polls = 0; polls < 10; polls++) {
                consumer.poll(Duration.ofSeconds(1)).forEach(record ->
                        System.out.println("dataservices publisher sent: " + record.key() + " -> " + record.value()));
            }
        }

        // The flag is flipped before the second publisher is built; the first has already been
        // shut down.
        enabled[0] = false;
        // This publisher has no registry supplier and empty producer properties, since its only
        // message is meant to be ignored.
        KafkaDataservicesPublisher<GenericRecord> disabled = KafkaDataservicesPublisher.<GenericRecord>newInstance()
                .setOrgId(43L)
                .setEnabledCheckSupplier(() -> enabled[0])
                .setBootstrapServersSupplier(() -> kafka)
                .setProducerPropertiesSupplier(Properties::new)
                .build();
        // An empty record is enough, because this publish is expected to be dropped.
        disabled.publish(message("org-43", new GenericData.Record(schema)));
        disabled.shutdown();
        System.out.println("disabled dataservices publisher: message ignored (see the log line above)");
    }

    /**
     * Returns a mutable HashMap holding the one entry.
     */
    private static Map<String, String> header(String key, String value) {
        Map<String, String> header = new HashMap<>();
        header.put(key, value);
        return header;
    }

    private static <T> DataservicesMessage<T> message(String partitionKey, T payload) {
        // An anonymous message with a fixed partition key and payload; these two getters are all
        // the example supplies.
        return new DataservicesMessage<>() {
            @Override
            public T getPayload() {
                return payload;
            }

            @Override
            public String getPartitionKey() {
                return partitionKey;
            }
        };
    }
}
