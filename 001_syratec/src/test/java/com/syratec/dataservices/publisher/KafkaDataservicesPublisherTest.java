/*
 * Tests a publisher that builds its Kafka producer from placeholder-laden settings on first use.
 * Every test builds the publisher through the helper below, which spies it so createProducer hands
 * back one shared MockProducer that completes sends at once. Tests then publish, poll the mock's
 * history until the sends land, shut down, and check four things: the topic, the resolved producer
 * settings, how many producers were created, and how often the enabled check ran. The settings
 * validator and the placeholder resolver are also checked directly as static helpers.
 */
package com.syratec.dataservices.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class KafkaDataservicesPublisherTest {

    /**
     * Autocomplete is true, so each send finishes immediately and shows up in history(), which
     * awaitSent polls.
     */
    private final MockProducer<String, String> mockProducer = new MockProducer<>(true, new StringSerializer(), new StringSerializer());
    /**
     * Counts calls to the enabled check; incrementAndGet() > 0 is always true, so the supplier
     * only records the call and its result is just the enabled flag.
     */
    private final AtomicInteger enabledChecks = new AtomicInteger();

    /**
     * Uses org id 42 with fixed server and registry suppliers. The properties are cloned on each
     * supplier call, so resolving placeholders in one load cannot change the caller's object.
     */
    private KafkaDataservicesPublisher<String> publisher(boolean enabled, Properties producerProperties) {
        KafkaDataservicesPublisher<String> publisher = spy(KafkaDataservicesPublisher.<String>newInstance()
                .setOrgId(42L)
                .setEnabledCheckSupplier(() -> enabledChecks.incrementAndGet() > 0 && enabled)
                .setBootstrapServersSupplier(() -> "localhost:9092")
                .setSchemaRegistryUrlSupplier(() -> "http://localhost:8081")
                .setProducerPropertiesSupplier(() -> (Properties) producerProperties.clone())
                .build());
        // doReturn rather than when(...).thenReturn, so stubbing the spy does not run the real
        // createProducer.
        doReturn(mockProducer).when(publisher).createProducer(any());
        return publisher;
    }

    /**
     * The placeholders are filled from the suppliers and the org id: the first test sees
     * orders-{orgId} become orders-42 and receives the supplier's server and registry URLs in the
     * producer settings.
     */
    private static Properties producerProperties() {
        Properties props = new Properties();
        props.setProperty(PublisherConfig.BOOTSTRAP_SERVERS, "{bootstrap.servers}");
        props.setProperty(PublisherConfig.SCHEMA_REGISTRY_URL, "{schema.registry.url}");
        props.setProperty(PublisherConfig.TOPIC_NAME, "orders-{orgId}");
        return props;
    }

    /**
     * Anonymous message with a fixed partition key and payload.
     */
    private static DataservicesMessage<String> message(String key, String payload) {
        return new DataservicesMessage<>() {
            @Override
            public String getPayload() {
                return payload;
            }

            @Override
            public String getPartitionKey() {
                return key;
            }
        };
    }

    @Test
    void publishesToResolvedTopicWithResolvedProducerSettings() throws Exception {
        KafkaDataservicesPublisher<String> publisher = publisher(true, producerProperties());

        // Exactly two records are counted later, so the null message must add none.
        publisher.publish(null);
        // one at a time: the first task loads the settings and creates the producer
        publisher.publish(message("k1", "first"));
        // awaitSent returns on timeout without failing; a missed send shows up in the size
        // assertion below.
        awaitSent(1);
        publisher.publish(message("k2", "second"));
        awaitSent(2);
        // The closed() assertion at the end depends on shutdown closing the producer.
        publisher.shutdown();

        assertEquals(2, mockProducer.history().size());
        for (ProducerRecord<String, String> record : mockProducer.history()) {
            assertEquals("orders-42", record.topic());
            // The records may come in any order, so each key is matched to its own payload.
            assertEquals(record.key().equals("k1") ? "first" : "second", record.value());
        }
        ArgumentCaptor<Properties> settings = ArgumentCaptor.forClass(Properties.class);
        // verify defaults to times(1), which also proves both messages shared a single producer.
        verify(publisher).createProducer(settings.capture());
        assertEquals("localhost:9092", settings.getValue().getProperty(PublisherConfig.BOOTSTRAP_SERVERS));
        assertEquals("http://localhost:8081", settings.getValue().getProperty(PublisherConfig.SCHEMA_REGISTRY_URL));
        assertTrue(mockProducer.closed());
    }

    @Test
    void concurrentFirstPublishesShareOneProducer() throws Exception {
        KafkaDataservicesPublisher<String> publisher = publisher(true, producerProperties());
        // Slows producer creation by 300 ms so all three publishes arrive while the first creation
        // is still running, forcing the later ones to reuse that producer rather than build their
        // own.
        doAnswer(invocation -> {
            Thread.sleep(300);
            return mockProducer;
        }).when(publisher).createProducer(any());

        for (int i = 0; i < 3; i++) {
            publisher.publish(message("k" + i, "v" + i));
        }
        awaitSent(3);
        publisher.shutdown();

        assertEquals(3, mockProducer.history().size());
        // Three publishes, yet the default times(1) allows only one createProducer call.
        verify(publisher).createProducer(any());
    }

    /**
     * Polls every 20 ms until count records are in the history or five seconds pass; it never
     * fails itself and leaves that to the caller's assertions.
     */
    private void awaitSent(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (mockProducer.history().size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    @Test
    void disabledPublisherCreatesNoProducer() {
        KafkaDataservicesPublisher<String> publisher = publisher(false, producerProperties());

        publisher.publish(message("k1", "ignored"));
        publisher.shutdown();
        publisher.publish(message("k2", "after shutdown"));

        // Only the first publish consults the enabled check: the count stays 1 even though publish
        // is called again after shutdown.
        assertEquals(1, enabledChecks.get());
        verify(publisher, never()).createProducer(any());
        assertTrue(mockProducer.history().isEmpty());
    }

    @Test
    void settingsWithoutBootstrapServersOrTopicAreRejected() {
        Properties props = producerProperties();
        // Both the bootstrap servers and the topic name are required; removing either one, passing
        // empty properties or passing null all give false.
        assertTrue(KafkaDataservicesPublisher.arePropertiesValid(props));
        props.remove(PublisherConfig.TOPIC_NAME);
        assertFalse(KafkaDataservicesPublisher.arePropertiesValid(props));
        assertFalse(KafkaDataservicesPublisher.arePropertiesValid(new Properties()));
        assertFalse(KafkaDataservicesPublisher.arePropertiesValid(null));
        props = producerProperties();
        props.remove(PublisherConfig.BOOTSTRAP_SERVERS);
        assertFalse(KafkaDataservicesPublisher.arePropertiesValid(props));
    }

    @Test
    void placeholdersResolveFromResolverOnly() {
        Properties resolver = new Properties();
        resolver.setProperty("orgId", "42");
        resolver.setProperty("nested", "{orgId}");
        Properties props = new Properties();
        props.setProperty("topic.name", "t-{orgId}-{unknown}");
        props.setProperty("group", "{nested}");

        // Placeholders are replaced only from the resolver, and in one pass: {unknown} stays as
        // written, and {nested} becomes the resolver's raw text {orgId}, which is not resolved
        // again.
        ConfigUtils.resolveInPlace(props, resolver);

        assertEquals("t-42-{unknown}", props.getProperty("topic.name"));
        assertEquals("{orgId}", props.getProperty("group"));
    }
}
