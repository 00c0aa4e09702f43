/*
 * Publishes to Kafka through one producer built from the provider properties. publish lets the
 * base class check the arguments and stamp publishTime, resolves the topic and optional record key
 * with compute, then sends asynchronously. The returned FutureRecordMetadata starts incomplete and
 * is finished from the producer's completion callback, which runs the caller's callback first and
 * then sets the offset or the exception that get() waits on.
 */
package com.syratec.messaging.publisher;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.config.ConfigException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class KafkaPublisher extends MessagePublisherBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaPublisher.class);
    private final Producer<Object, Object> producer;

    KafkaPublisher(PublisherConfig cfg) {
        super(cfg);

        // The base constructor does not store the config, so without this assignment publish and
        // close would hit a null config.
        this.config = cfg;

        Properties props = cfg.getProviderConfig();

        try {
            // These are the properties under the kafka provider prefix with that prefix stripped,
            // so they reach the producer as plain keys such as key.serializer.
            producer = new KafkaProducer<>(props);
        } catch (ConfigException e) {
            LOGGER.error("Invalid configuration", e);

            // Rethrown after logging, so the caller gets no publisher at all.
            throw e;
        }
    }

    @Override
    public Future<RecordMetadata> publish(final Map<String, String> publisherMap, final Object message,
        final PublisherCallback callback) {

        super.publish(publisherMap, message, callback);

        // Read on every publish, and a non-numeric value makes Long.valueOf throw; it becomes the
        // wait slice in get(), where 0 waits until notified.
        final String waitTime = config.getPublisherConfig().getProperty("waitTime", "0");
        final Long timeout = Long.valueOf(waitTime);

        // Example: header topic.name "events-{service}" with service "billing" resolves to
        // "events-billing"; if the name is absent from both header and config, compute throws
        // IllegalArgumentException.
        final String topic = compute("topic.name", publisherMap, config.getPublisherConfig(), false); // topic name must be set or fallback
        // May be null, and then the record is sent without a key.
        final String partitionKey = compute("partition.key", publisherMap, config.getPublisherConfig(), true); // optional partition key

        if (LOGGER.isDebugEnabled() || LOGGER.isTraceEnabled()) {
            StringBuilder sbuf = new StringBuilder();

            for (Map.Entry<String, String> entry : publisherMap.entrySet()) {
                sbuf.append(entry.getKey()).append(": ").append(entry.getValue()).append(", ");
            }

            if (LOGGER.isTraceEnabled()) {
                sbuf.append("message: ").append(toJson(message));

                LOGGER.trace(sbuf.toString());
            } else {
                LOGGER.debug(sbuf.toString());
            }
        }

        // Offset -1 keeps isDone false until the send callback sets a real offset, or -2 on
        // failure.
        final FutureRecordMetadata future = new FutureRecordMetadata(topic, timeout, -1, 0);

        // JSON format sends a JSON string, matching the string value serializer that
        // PublisherConfig forces in that case; otherwise the object goes to the configured
        // serializer as is.
        producer.send(new ProducerRecord(topic, partitionKey,
            config.getFormat() == PublisherConfig.VALUE_FORMAT.JSON ? toJson(message) : message), new Callback() {
            @Override
            public void onCompletion(org.apache.kafka.clients.producer.RecordMetadata metadata, Exception exception) {
                if (callback != null) {
                    // Errors from the user callback are logged and swallowed, so the future below
                    // is still completed.
                    try {
                        callback.onCompletion(exception == null ? new RecordMetadata(metadata.topic(), metadata.offset(),
                            metadata.timestamp()) : null, exception);
                    } catch (Exception e) {
                        LOGGER.error("Error executing user-provided callback on message for topic: " + topic +
                            ", partition: " + partitionKey, e);
                    }
                }
                if (exception == null) {
                    // Timestamp goes first because setOffset is the synchronized step that flips
                    // isDone and wakes waiters; the other order could let get() return timestamp
                    // 0.
                    future.setTimestamp(metadata.timestamp());
                    future.setOffset(metadata.offset());
                    LOGGER.debug("Kafka response for topic["+ topic +"]" +
                        ", partition["+ partitionKey +"]: " + metadata.toString());
                } else {
                    // get() returns instead of hanging and throws ExecutionException with the
                    // send's exception.
                    future.setException(exception);
                    LOGGER.error("Error publishing to Kafka", exception);
                }

            }
        });

        return future;
    }

    @Override
    public synchronized boolean close() {
        // True only when the factory dropped the last reference, so a shared producer stays open
        // while other holders remain.
        boolean bOkToClose = super.close();

        // close down the publisher, flush any pending message and block for a bit until finished
        if (bOkToClose && producer != null)
        {
            producer.flush();
            producer.close(10L, TimeUnit.SECONDS);
        }

        return bOkToClose;
    }
}
