/*
 * Holds what the publishers share: argument checks and a publishTime header in publish, one
 * heartbeat provider per instance, and a close that asks the factory's reference count before
 * dropping the JVM shutdown hook. Subclasses call super.publish first, ignore its null result and
 * assign config themselves, since the constructor only registers the hook. compute resolves names
 * such as the topic from the header or the config and fills {key} placeholders from header values.
 */
package com.syratec.messaging.publisher;

import com.google.gson.Gson;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for publishing messages.
 */
class MessagePublisherBase implements IMessagePublisher {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessagePublisherBase.class);
    private static final Gson gson = new Gson();

    /**
     * Also read by the factory, which restarts this provider's heartbeat when it hands out the
     * shared instance again.
     */
    protected IPublisherHeartbeatProvider heartbeatProvider = null;
    private final Thread shutdownHook = new Thread() {
        @Override
        public void run() {
            MessagePublisherBase.this.close();
        }
    };

    protected PublisherConfig config;

    MessagePublisherBase(PublisherConfig cfg) {
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    @Override
    public synchronized boolean registerHeartbeatProvider(IPublisherHeartbeatProvider heartbeatProvider) {
        // Only one provider at a time: a second registration returns false, and the provider stays
        // stored even when no heartbeat instance comes back.
        if (this.heartbeatProvider != null) {
            return false;
        } else if (heartbeatProvider != null) {
            this.heartbeatProvider = heartbeatProvider;

            PublisherHeartbeat heartbeat = PublisherHeartbeat.getInstance(heartbeatProvider, this.config);

            if (heartbeat != null) {
                return heartbeat.start(heartbeatProvider);
            }
        }

        return false;
    }

    @Override
    public synchronized void unregisterHeartbeatProvider(IPublisherHeartbeatProvider heartbeatProvider) {
        // The field is cleared whichever provider is passed; a null argument does nothing.
        if (heartbeatProvider != null) {
            PublisherHeartbeat heartbeat = PublisherHeartbeat.getInstance(heartbeatProvider, this.config);

            if (heartbeat != null)
                heartbeat.stop(heartbeatProvider, true);

            this.heartbeatProvider = null;
        }
    }

    @Override
    public Future<RecordMetadata> publish(final Map<String,String> header, final Object message,
        final PublisherCallback callback) {

        // The header must be mutable, because publishTime is put into it and the caller's map
        // keeps that entry.
        if (header == null) {
            throw new IllegalArgumentException("header must not be null");
        }

        // message may or may not be allowed to be null depending on implementation; throw an exception if it can't be null
        if (message == null) {
            throw new IllegalArgumentException("message must not be null");
        }

        // add publisher properties to the header
        header.put("publishTime", String.valueOf(System.currentTimeMillis()));

        return null;
    }

    @Override
    public Future<RecordMetadata> publish(final Map<String,String> header, final Object message) {
        // Calls the three-argument publish virtually, so subclasses that override only that
        // overload still handle two-argument calls.
        return this.publish(header, message, null);
    }

    @Override
    public synchronized boolean close() {
        // True when this was the last reference, or when the factory no longer tracks this
        // publisher.
        boolean bOkToClose = MessagePublisherFactory.close(this);

        if (bOkToClose) {
            try {
                // Skipped while other references remain; when close runs from the hook itself,
                // removal throws IllegalStateException, which is expected here.
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException e) {
                LOGGER.debug("OK to ignore removing shutdown hook while shutdown hook is in progress", e);
            }
        }

        try {
            // The heartbeat is stopped on every close call, even when other references remain.
            if (heartbeatProvider != null) {
                PublisherHeartbeat heartbeat = PublisherHeartbeat.getInstance(heartbeatProvider, null);

                if (heartbeat != null)
                    heartbeat.stop(heartbeatProvider, false);
            }
        } catch (Exception e) {
            LOGGER.error("Failed in shutting down the MessagePublisher heartbeat", e);
        }

        return bOkToClose;
    }

    public static String toJson(final Object value) {
        return gson.toJson(value);
    }

    public static String compute(final String identifier, final Map<String, String> header, final Properties config, final boolean notExistsOK) {
        // A header value is used untrimmed, while a config fallback is trimmed; a blank header
        // value also falls back to the config.
        String retValue = header.get(identifier);

        // if key is NULL from message, look up into provider configuration to avoid need to pass message key for all messages
        if (retValue == null || retValue.trim().isEmpty()) {
            retValue = config.getProperty(identifier);

            if (retValue == null || retValue.trim().isEmpty()) {
                if (notExistsOK)
                    return null;

                throw new IllegalArgumentException("Expecting key '" + identifier + "' in header, or a default key/value pair in the config");
            } else {
                // if the default value is found, make sure it is trimmed
                retValue = retValue.trim();
            }
        }

        // Placeholders are filled from header values only. Example: "app-{env}-log" with env "
        // prod " gives begin 4 and prefix "app-", then end 8 and "prod", then the tail "-log"
        // because no further brace follows, so the result is "app-prod-log".
        int begin = retValue.indexOf('{');

        if (begin < 0) {
            return retValue;
        } else {
            StringBuilder computedVal = new StringBuilder(begin > 0 ? retValue.substring(0, begin) : "");
            while (begin >= 0) {
                // need to compute the value based on interpolation of the input parameters
                int end = retValue.indexOf('}', begin);

                // An opening brace with no closing brace after it fails the whole lookup.
                if (end == -1) {
                    throw new IllegalArgumentException("Failed parsing header '" + identifier + "': " + retValue);
                }

                String key = retValue.substring(begin + 1, end);
                String value = header.get(key);

                if (value == null) {
                    throw new IllegalArgumentException("Failed parsing header key/value: " + identifier + " / " + retValue + ".  Key not found: " + key);
                }

                computedVal.append(value.trim()); // trim() to remove any leading/trailing whitespace
                begin = retValue.indexOf('{', end + 1);

                // Copies the literal text after this placeholder, up to the next one or the end;
                // adjacent placeholders such as "{a}{b}" have nothing between them and skip this
                // step.
                if (begin == -1 && end < retValue.length() - 1 || begin > end + 1) {
                    computedVal.append(retValue.substring(end + 1, begin == -1 ? retValue.length() : begin));
                }
            }

            return computedVal.toString();
        }
    }
}
