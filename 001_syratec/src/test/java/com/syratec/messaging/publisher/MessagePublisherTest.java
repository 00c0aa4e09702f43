/*
 * Exercises the publisher factory and its publishers from end to end. It covers a logger provider
 * that completes without a broker and a Kafka provider whose KafkaProducer constructions are
 * intercepted and forwarded to a MockProducer. Configs are built from key/value pairs under
 * PublisherConfig.PREFIX. The factory gives the same publisher for the same config object, and
 * that publisher stays shared until close has been called once per getPublisher call. The tests
 * also cover heartbeat providers, started and stopped either through a publisher or directly, and
 * the placeholder resolution in MessagePublisherBase.compute.
 */
package com.syratec.messaging.publisher;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.withSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;

class MessagePublisherTest {

    /**
     * Reads the varargs as key, value, key, value and prefixes each key; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static PublisherConfig config(String... keyValues) {
        Properties props = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(PublisherConfig.PREFIX + keyValues[i], keyValues[i + 1]);
        }
        return new PublisherConfig(props);
    }

    /**
     * Returns a mutable map because publish writes into the header: the first test finds
     * publishTime added.
     */
    private static Map<String, String> header(String key, String value) {
        Map<String, String> header = new HashMap<>();
        header.put(key, value);
        return header;
    }

    /** Every KafkaProducer the publisher builds forwards its calls to the given MockProducer. */
    private static MockedConstruction<KafkaProducer> delegateKafkaProducerTo(MockProducer<String, String> mockProducer) {
        // Every new KafkaProducer becomes a mock whose default answer finds the Producer interface
        // method with the same name and parameter types and invokes it reflectively on
        // mockProducer. A method outside Producer would make getMethod throw.
        return mockConstruction(KafkaProducer.class,
                withSettings().defaultAnswer(invocation -> Producer.class
                        .getMethod(invocation.getMethod().getName(), invocation.getMethod().getParameterTypes())
                        .invoke(mockProducer, invocation.getArguments())));
    }

    @Test
    void loggerPublisherCompletesCallbackAndFuture() throws Exception {
        IMessagePublisher publisher = MessagePublisherFactory.getPublisher(config("topic.name", "audit-{service}"));
        List<RecordMetadata> called = new ArrayList<>();
        Map<String, String> header = header("service", " billing ");

        // The logger provider completes at once. The topic audit-{service} takes the trimmed
        // header value billing, the offset is 0, and the callback runs once with the same
        // metadata.
        RecordMetadata metadata = publisher.publish(header, Map.of("amount", 12), (m, e) -> called.add(m)).get();

        assertEquals("audit-billing", metadata.topic());
        assertEquals(0L, metadata.offset());
        assertEquals(1, called.size());
        assertEquals("audit-billing", called.get(0).topic());
        assertNotNull(header.get("publishTime"));
        // A header missing the service value for the topic placeholder is rejected, and so is a
        // null payload.
        assertThrows(IllegalArgumentException.class, () -> publisher.publish(header("x", "y"), "no topic"));
        assertThrows(IllegalArgumentException.class, () -> publisher.publish(header, null));
        // Obtained only once, so the first close releases it and returns true.
        assertTrue(publisher.close());
    }

    @Test
    void kafkaPublisherSendsJsonThroughProducer() throws Exception {
        MockProducer<String, String> mockProducer = new MockProducer<>(true, new StringSerializer(), new StringSerializer());
        try (MockedConstruction<KafkaProducer> construction = delegateKafkaProducerTo(mockProducer)) {
            // Keys under kafka. reach the producer with that part removed, so
            // kafka.bootstrap.servers becomes bootstrap.servers.
            PublisherConfig cfg = config("provider", "kafka", "format", "json", "topic.name", "events",
                    "kafka.bootstrap.servers", "localhost:9");
            IMessagePublisher publisher = MessagePublisherFactory.getPublisher(cfg);
            List<Exception> errors = new ArrayList<>();

            // The partition.key header entry becomes the record key, and the Map payload is sent
            // as JSON text, here {"id":7}.
            RecordMetadata metadata = publisher.publish(header("partition.key", "key-1"), Map.of("id", 7),
                    (m, e) -> errors.add(e)).get(5, TimeUnit.SECONDS);

            assertEquals("events", metadata.topic());
            assertEquals(0L, metadata.offset());
            // A successful send passes a null exception to the callback.
            assertNull(errors.get(0));
            ProducerRecord<String, String> sent = mockProducer.history().get(0);
            assertEquals("key-1", sent.key());
            assertEquals("{\"id\":7}", sent.value());
            // The json format puts StringSerializer in the provider config as the value
            // serializer.
            assertEquals(StringSerializer.class.getName(), cfg.getProviderConfig().getProperty("value.serializer"));

            // The same config object returns the same publisher, which now has two holders: the
            // first close returns false and leaves the producer open, and the second close closes
            // it.
            assertSame(publisher, MessagePublisherFactory.getPublisher(cfg));
            assertFalse(publisher.close());
            assertFalse(mockProducer.closed());
            assertTrue(publisher.close());
            assertTrue(mockProducer.closed());
        }
    }

    @Test
    void kafkaPublisherFailureFailsTheFuture() throws Exception {
        // Autocomplete is off, so sends stay pending until errorNext completes the oldest one with
        // an error.
        MockProducer<String, String> mockProducer = new MockProducer<>(false, new StringSerializer(), new StringSerializer());
        try (MockedConstruction<KafkaProducer> construction = delegateKafkaProducerTo(mockProducer)) {
            IMessagePublisher publisher = MessagePublisherFactory.getPublisher(config("provider", "kafka", "topic.name", "events"));
            List<Exception> errors = new ArrayList<>();

            // The cast holds because the Kafka provider returns a FutureRecordMetadata.
            FutureRecordMetadata future = (FutureRecordMetadata) publisher.publish(header("a", "b"), "payload", (m, e) -> errors.add(e));
            assertFalse(future.isDone());
            mockProducer.errorNext(new IllegalStateException("broker down"));

            // The broker error fails the future as the cause of ExecutionException and also
            // reaches the callback as its exception.
            ExecutionException failed = assertThrows(ExecutionException.class, () -> future.get(5, TimeUnit.SECONDS));
            assertEquals("broker down", failed.getCause().getMessage());
            assertTrue(future.isDone());
            assertEquals("broker down", errors.get(0).getMessage());
            publisher.close();
        }
    }

    @Test
    void concurrentCallersShareOnePublisher() throws Exception {
        // No construction interception here; the test checks only how the factory shares
        // publishers, not sending.
        PublisherConfig cfg = config("provider", "kafka", "format", "json", "topic.name", "events",
                "kafka.bootstrap.servers", "localhost:9");
        ExecutorService pool = Executors.newFixedThreadPool(2);
        // The barrier releases both threads together, so the two getPublisher calls race on the
        // same config.
        CyclicBarrier barrier = new CyclicBarrier(2);
        Callable<IMessagePublisher> getPublisher = () -> {
            barrier.await();
            return MessagePublisherFactory.getPublisher(cfg);
        };

        Future<IMessagePublisher> first = pool.submit(getPublisher);
        Future<IMessagePublisher> second = pool.submit(getPublisher);
        pool.shutdown();

        // Both callers get the same instance, so it takes two closes to release it.
        assertSame(first.get(), second.get());
        assertFalse(first.get().close());
        assertTrue(first.get().close());
    }

    @Test
    void factorySharesOnlyTheSameConfigObject() {
        PublisherConfig cfg = config("topic.name", "t");
        IMessagePublisher first = MessagePublisherFactory.getPublisher(cfg);

        assertSame(first, MessagePublisherFactory.getPublisher(cfg));
        // A copy made with the copy constructor is a different key, so it gets its own publisher.
        assertNotSame(first, MessagePublisherFactory.getPublisher(new PublisherConfig(cfg)));
        assertFalse(first.close());
        assertTrue(first.close());
        // Once fully closed, the same config gives a new publisher.
        assertNotSame(first, MessagePublisherFactory.getPublisher(cfg));
    }

    /** A provider asking for a heartbeat every 100 ms, counting the messages it is asked for. */
    private static IPublisherHeartbeatProvider heartbeatProvider(String topicPrefix, AtomicInteger beats) {
        return new IPublisherHeartbeatProvider() {
            @Override
            public long getInterval() {
                return 100;
            }

            @Override
            public Map<String, Object> getHeartbeatMessage() {
                beats.incrementAndGet();
                return Map.of("alive", true);
            }

            @Override
            public String getTopicPrefix() {
                return topicPrefix;
            }
        };
    }

    @Test
    void heartbeatPublishesUntilUnregistered() throws Exception {
        AtomicInteger beats = new AtomicInteger();
        IPublisherHeartbeatProvider provider = heartbeatProvider("svc", beats);
        IMessagePublisher publisher = MessagePublisherFactory.getPublisher(config("topic.name", "t"));

        // The second registration of the same provider returns false; the first one starts
        // heartbeats at the provider's 100 ms interval.
        assertTrue(publisher.registerHeartbeatProvider(provider));
        assertFalse(publisher.registerHeartbeatProvider(provider));
        long deadline = System.currentTimeMillis() + 5000;
        // Waits up to five seconds for at least two heartbeat messages.
        while (beats.get() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(beats.get() >= 2);

        // The first 300 ms wait lets any tick already under way finish; the count must then stay
        // the same through the second wait.
        publisher.unregisterHeartbeatProvider(provider);
        Thread.sleep(300);
        int stopped = beats.get();
        Thread.sleep(300);
        assertEquals(stopped, beats.get());
        // Once the provider is unregistered, getInstance with a null config returns null.
        assertNull(PublisherHeartbeat.getInstance(provider, null));
        publisher.close();
    }

    @Test
    void heartbeatIntervalOverrideOfZeroDisablesOnlyItsOwnHeartbeat() {
        IPublisherHeartbeatProvider beating = heartbeatProvider("beating", new AtomicInteger());
        // This config has no interval override for the beating prefix, so its heartbeat is created
        // and starts.
        PublisherHeartbeat heartbeat = PublisherHeartbeat.getInstance(beating, config("topic.name", "t"));
        IPublisherHeartbeatProvider provider = heartbeatProvider("quiet", new AtomicInteger());

        // heartbeat.interval.<topic prefix> set to 0 makes getInstance return null for the
        // provider with that prefix, while the other provider's heartbeat still starts.
        assertNull(PublisherHeartbeat.getInstance(provider, config("heartbeat.interval.quiet", "0")));
        assertTrue(heartbeat.start(beating));
        heartbeat.stop(beating, true);
    }

    @Test
    void stoppingAHeartbeatThatIsNotRunningIsHarmless() {
        IPublisherHeartbeatProvider provider = heartbeatProvider("idle", new AtomicInteger());
        IMessagePublisher publisher = MessagePublisherFactory.getPublisher(config("topic.name", "t"));

        // Unregistering a provider that was never registered must not throw.
        assertDoesNotThrow(() -> publisher.unregisterHeartbeatProvider(provider));
        PublisherHeartbeat heartbeat = PublisherHeartbeat.getInstance(provider, config("topic.name", "t"));
        assertTrue(heartbeat.start(provider));
        // as the heartbeat does itself after repeated publish failures, then its owner's usual stop
        heartbeat.stop(provider, true);
        // A second stop after the first one is also harmless, and afterwards the provider has no
        // heartbeat instance.
        assertDoesNotThrow(() -> heartbeat.stop(provider, false));
        assertNull(PublisherHeartbeat.getInstance(provider, null));
        publisher.close();
    }

    @Test
    void computeResolvesHeaderPlaceholdersBeforeConfig() {
        Map<String, String> header = header("svc", " a ");
        header.put("env", "prod");
        Properties fallback = new Properties();
        fallback.setProperty("topic.name", " {env}{svc}-x ");

        // With no topic.name in the header, the fallback is used. Its text is trimmed, {env} gives
        // prod and {svc} gives the header's trimmed a, so " {env}{svc}-x " becomes proda-x.
        assertEquals("proda-x", MessagePublisherBase.compute("topic.name", header, fallback, false));
        header.put("topic.name", "t-{svc}-{env}");
        // A header entry for the key wins over the fallback and is resolved from the same header.
        assertEquals("t-a-prod", MessagePublisherBase.compute("topic.name", header, fallback, false));
        // With the last argument true, a key found in neither the header nor the fallback gives
        // null.
        assertNull(MessagePublisherBase.compute("partition.key", header, fallback, true));
        // An unknown placeholder and an unclosed brace both throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> MessagePublisherBase.compute("topic.name", header("topic.name", "t-{missing}"), fallback, false));
        assertThrows(IllegalArgumentException.class,
                () -> MessagePublisherBase.compute("topic.name", header("topic.name", "t-{svc"), fallback, false));
    }
}
