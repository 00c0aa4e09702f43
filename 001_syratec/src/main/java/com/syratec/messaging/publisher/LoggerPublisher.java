/*
 * Logs each message's headers and JSON body at info level and returns a future that is already
 * complete, running any callback synchronously on the caller's thread.
 */
package com.syratec.messaging.publisher;

import java.util.Map;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple implementation to log messages to the configured logger output (slf4j)
 */
final class LoggerPublisher extends MessagePublisherBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoggerPublisher.class);

    LoggerPublisher(PublisherConfig config) {
        super(config);

        // Needed because the base constructor does not keep the config.
        this.config = config;
    }

    @Override
    public Future<RecordMetadata> publish(final Map<String,String> publisherMap, final Object message) {
        return publish(publisherMap, message, null);
    }

    @Override
    public Future<RecordMetadata> publish(final Map<String,String> publisherMap, final Object message,
        final PublisherCallback callback) {

        // Checks the arguments and adds publishTime, so that entry shows up in the logged line.
        super.publish(publisherMap, message, callback);

        if (LOGGER.isInfoEnabled()) {
            StringBuilder sbuf = new StringBuilder();

            for (Map.Entry<String, String> entry : publisherMap.entrySet()) {
                sbuf.append(entry.getKey()).append(": ").append(entry.getValue()).append(", ");
            }

            sbuf.append("message: ").append(toJson(message));

            LOGGER.info(sbuf.toString());
        }

        // Resolved after logging, so a missing topic throws only after the message was already
        // logged.
        final String topic = compute("topic.name", publisherMap, config.getPublisherConfig(), false); // topic name must be set or fallback
        // Offset 0 makes isDone true at once, so get() returns the topic, offset 0 and timestamp
        // -1 without waiting.
        final Future<RecordMetadata> future = new FutureRecordMetadata(topic, 0L, 0L, -1L);

        if (callback != null) {
            try {
                // Callback failures are logged and not thrown back to the publisher's caller.
                callback.onCompletion(future.get(), null);
            } catch (Exception e) {
                LOGGER.error("Error executing user-provided callback on publish message completion", e);
            }
        }

        return future;
    }
}
