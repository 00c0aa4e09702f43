/*
 * Names the producer property keys the publisher reads, plus the environment-variable names and
 * defaults that size its thread pool and rejection logging. Each getter reads the environment
 * variable first, then the JVM system property of the same name, then the default.
 */
package com.syratec.dataservices.publisher;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.concurrent.TimeUnit;

/**
 * Configuration constants for external Data Services publisher.
 *
 */
public class PublisherConfig {

    private PublisherConfig() {

    }

    /* ---------------- TOPIC KEYS ---------------- */

    /**
     * KafkaProducer configuration key: URL of the Schema Registry
     */
    public static final String SCHEMA_REGISTRY_URL = "schema.registry.url";


    /**
     * KafkaProducer configuration key: list of bootstrap servers
     */
    public static final String BOOTSTRAP_SERVERS = "bootstrap.servers";


    /**
     * Id of the topic available in configuration, used to automatically access topic for messages publishing
     */
    public static final String TOPIC_NAME = "topic.name";


    /* ---------- ENV VARIABLE NAMES ----------- */
    public static final String DATA_SERVICES_PUBLISHER_CORE_THREAD_POOL_SIZE = "DATA_SERVICES_PUBLISHER_CORE_THREAD_POOL_SIZE";
    public static final String DATA_SERVICES_PUBLISHER_MAX_THREAD_POOL_SIZE = "DATA_SERVICES_PUBLISHER_MAX_THREAD_POOL_SIZE";
    public static final String DATA_SERVICES_PUBLISHER_THREAD_KEEP_ALIVE_TIME = "DATA_SERVICES_PUBLISHER_THREAD_KEEP_ALIVE_TIME";
    public static final String DATA_SERVICES_PUBLISHER_TASK_QUEUE_SIZE = "DATA_SERVICES_PUBLISHER_TASK_QUEUE_SIZE";
    public static final String DATA_SERVICES_PUBLISHER_REJECTED_LOG_INTERVAL = "DATA_SERVICES_PUBLISHER_REJECTED_LOG_INTERVAL";

    /* ---------- DEFAULT VALUES ----------- */
    public static final int DEFAULT_DATA_SERVICES_PUBLISHER_CORE_THREAD_POOL_SIZE = 5;
    public static final int DEFAULT_DATA_SERVICES_PUBLISHER_MAX_THREAD_POOL_SIZE = 15;
    /**
     * Milliseconds, per the unit below, so the default keep-alive is 60 seconds.
     */
    public static final int DEFAULT_DATA_SERVICES_PUBLISHER_THREAD_KEEP_ALIVE_TIME = 60000;

    public static final TimeUnit DATA_SERVICES_PUBLISHER_THREAD_KEEP_ALIVE_TIME_UNIT = TimeUnit.MILLISECONDS;

    public static final int DEFAULT_DATA_SERVICES_PUBLISHER_TASK_QUEUE_SIZE = 5000;

    public static final TimeUnit DATA_SERVICES_PUBLISHER_REJECTED_LOG_INTERVAL_TIME_UNIT = TimeUnit.MINUTES;
    /**
     * Applied as minutes by getDataServicesPublishedRejectedLogIntervalAsMillis, giving 60,000 ms.
     */
    public static final int DEFAULT_DATA_SERVICES_PUBLISHER_REJECTED_LOG_INTERVAL = 1;

    public static int getDataServicesPublisherCoreThreadPoolSize() {
        return getSystemEnvPropAsInt(DATA_SERVICES_PUBLISHER_CORE_THREAD_POOL_SIZE, DEFAULT_DATA_SERVICES_PUBLISHER_CORE_THREAD_POOL_SIZE);
    }

    public static int getDataServicesPublisherMaxThreadPoolSize() {
        return getSystemEnvPropAsInt(DATA_SERVICES_PUBLISHER_MAX_THREAD_POOL_SIZE, DEFAULT_DATA_SERVICES_PUBLISHER_MAX_THREAD_POOL_SIZE);
    }

    public static int getDataServicesPublisherThreadKeepAliveTime() {
        return getSystemEnvPropAsInt(DATA_SERVICES_PUBLISHER_THREAD_KEEP_ALIVE_TIME, DEFAULT_DATA_SERVICES_PUBLISHER_THREAD_KEEP_ALIVE_TIME);
    }

    public static int getDataServicesPublisherTaskQueueSize() {
        return getSystemEnvPropAsInt(DATA_SERVICES_PUBLISHER_TASK_QUEUE_SIZE, DEFAULT_DATA_SERVICES_PUBLISHER_TASK_QUEUE_SIZE);
    }

    public static long getDataServicesPublishedRejectedLogIntervalAsMillis(){

        Duration logInterval = getSystemEnvPropAsDuration(DATA_SERVICES_PUBLISHER_REJECTED_LOG_INTERVAL);

        // The setting is an ISO-8601 duration: "PT30S" yields 30,000 ms, while a missing,
        // unparseable, zero or negative value such as "PT0S" falls back to one minute.
        if (logInterval == null || logInterval.isZero() || logInterval.isNegative()) {
            logInterval = Duration.ofMinutes(DEFAULT_DATA_SERVICES_PUBLISHER_REJECTED_LOG_INTERVAL);
        }

        return logInterval.toMillis();
    }

    private static Duration getSystemEnvPropAsDuration(String key) {

        // A set environment variable wins over a system property, and unparseable text in it
        // returns null instead of falling through to the property.
        String val = System.getenv(key) != null ? System.getenv(key) : System.getProperty(key);

        try {
            return val == null ? null : Duration.parse( val );
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    private static int getSystemEnvPropAsInt(String key, int defaultVal) {

        // An environment variable that fails to parse falls back to the default, not to the system
        // property: env "abc" with property "8" yields the default.
        String val = System.getenv(key) != null? System.getenv(key) : System.getProperty(key, String.valueOf(defaultVal));

        int value;
        try {
            value = Integer.parseInt(val);
        } catch (NumberFormatException npe) {
            value = defaultVal;
        }
        // No range check here: values go to ThreadPoolExecutor and LinkedBlockingQueue. These
        // throw IllegalArgumentException for a negative core size or keep-alive, a max below one
        // or below core, or a queue size below one.
        return value;
    }

}
