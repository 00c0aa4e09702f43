/*
 * Publishes messages to Kafka off the caller's thread. publish turns away null events and calls
 * made after the pool is shut down, then queues a task. Each task first runs refreshProperties,
 * which at most every 15 minutes re-reads the enabled flag and producer properties, fills {name}
 * placeholders from orgId, bootstrap servers and schema registry URL, and rebuilds the producer
 * only when the resolved properties differ. The task drops the event unless the publisher is
 * enabled, open, and has a topic and producer. The Builder sizes a bounded pool whose rejections
 * are counted and logged per interval, and a one-thread scheduler logs pool statistics every 60
 * seconds.
 */
package com.syratec.dataservices.publisher;

import java.time.Clock;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.errors.InterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data Services publisher implementation based on a Kafka
 *
 */
public class KafkaDataservicesPublisher<T> implements IDataservicesPublisher<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaDataservicesPublisher.class);

    /**
     * Static, so an identical send failure is logged at most once per minute across all publishers
     * of this class.
     */
    private static final Flogger EXCEPTION_LOGGER = new Flogger(LOGGER);

    /**
     * Minimum gap between configuration reloads; tasks arriving sooner reuse the current enabled
     * flag, topic and producer.
     */
    private static final long CONFIG_UPDATE_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(15);
    private static final long SHUTDOWN_TIMEOUT = TimeUnit.MINUTES.toMillis(1);

    /**
     * Values substituted into placeholders of the producer properties: orgId, fixed at
     * construction, and bootstrap.servers and schema.registry.url, rewritten on each reload.
     */
    private final Properties resolver;

    private final ScheduledExecutorService capacityLoggerScheduler = Executors.newScheduledThreadPool(1);

    //Delay in seconds to perform scheduled tasks execution log
    private static final long CAPACITY_LOGGING_DELAY_SECONDS = 60L;

    /**
     * Suppliers are read on every reload, not once, so changes in their sources take effect within
     * one reload interval.
     */
    private final Supplier<Boolean> enabledCheckSupplier;
    private final Supplier<String> bootstrapServersSupplier;
    private final Supplier<Properties> producerPropertiesSupplier;
    private final Supplier<String> schemaRegistryUrlSupplier;

    /**
     * Starts at zero, so the first task's refresh always reloads, since the clock reading minus
     * zero exceeds the 15-minute interval.
     */
    private volatile long lastUpdateTimestamp;

    private volatile boolean enabled;
    private volatile boolean closed;

    /**
     * Last applied resolved properties, compared with each new set to decide whether the producer
     * must be rebuilt; cleared together with the producer so the next reload rebuilds it.
     */
    private Properties producerProperties;
    private String topic;

    protected Producer<String, T> producer;

    Clock clock;
    volatile ExecutorService executor;

    private final ScheduledFuture<?> capacityLoggingFuture;

    private KafkaDataservicesPublisher(long orgId,
                                       ExecutorService executorService,
                                       Supplier<Boolean> enabledCheckSupplier,
                                       Supplier<String> bootstrapServersSupplier,
                                       Supplier<Properties> producerPropertiesSupplier,
                                       Supplier<String> schemaRegistryUrlSupplier) {

        resolver = new Properties();
        // Example: orgId 42 turns a property value "{orgId}-events" into "42-events".
        resolver.put("orgId", String.valueOf(orgId));

        clock = Clock.systemUTC();
        executor = executorService;


        this.enabledCheckSupplier = enabledCheckSupplier;
        this.bootstrapServersSupplier = bootstrapServersSupplier;
        this.producerPropertiesSupplier = producerPropertiesSupplier;
        this.schemaRegistryUrlSupplier = schemaRegistryUrlSupplier;


        // Runs every 60 seconds after a first 60-second delay until shutdownExecutor cancels it;
        // its own thread keeps statistics coming while the publish pool is saturated.
        capacityLoggingFuture = capacityLoggerScheduler.scheduleAtFixedRate(() -> {

            // The cast holds because build always passes a ThreadPoolExecutor; with another
            // executor type each run would throw ClassCastException, which ends a fixed-rate
            // schedule.
            ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) executorService;

            // The topic here is read from the supplier on each run, not from the resolved topic
            // field.
            LOGGER.debug(
                    "Executor Stats, domainId={}, topic={}, taskQueueSize={}, totalScheduledTaskCount={}, completedTaskCount={}, activeThreadCount={}, " +
                            "currentPoolSize={}, maxLargestPoolSizeSoFar={}",
                    orgId,
                    producerPropertiesSupplier.get().getProperty(PublisherConfig.TOPIC_NAME),
                    threadPoolExecutor.getQueue().size(),
                    threadPoolExecutor.getTaskCount(),
                    threadPoolExecutor.getCompletedTaskCount(),
                    threadPoolExecutor.getActiveCount(),
                    threadPoolExecutor.getPoolSize(),
                    threadPoolExecutor.getLargestPoolSize());

        }, CAPACITY_LOGGING_DELAY_SECONDS, CAPACITY_LOGGING_DELAY_SECONDS, TimeUnit.SECONDS);
    }


    public static <T> KafkaDataservicesPublisher.Builder<T> newInstance() {
        return new KafkaDataservicesPublisher.Builder<>();
    }

    @Override
    public void publish(DataservicesMessage<T> event) {

        // Checked on the caller's thread so a null event never occupies a pool slot.
        if (event == null) {
            LOGGER.error("KafkaDataservicesPublisher.publish(): event is null, ignored");
            return;
        }

        // If shutdown wins the race after this check, submit hands the task to the rejection
        // handler, which counts it instead of throwing.
        if (executor.isShutdown()) {
            LOGGER.error("KafkaDataservicesPublisher.publish(): executor is shut down, ignored: {}", event);
            return;
        }


        // When all max threads are busy and the queue is full, the handler discards the task
        // without running it or throwing, so the event is dropped and only counted.
        executor.submit(() -> {

            // Runs before the checks below, so this task may be the one that enables the publisher
            // or builds the first producer.
            refreshProperties();

            if (!enabled) {
                LOGGER.error("KafkaDataservicesPublisher.publish(): publisher is not enabled, ignored: {}", event);
                return;
            }

            // Set before the pool drains, so tasks still queued at shutdown drop their events here
            // instead of sending on a producer about to close.
            if (closed) {
                LOGGER.error("KafkaDataservicesPublisher.publish(): publisher shut down, ignored: {}", event);
                return;
            }

            // topic stays null until applyProducerProperties first builds a producer.
            if (topic == null) {
                LOGGER.error("KafkaDataservicesPublisher.publish(): topic is not defined, ignored: {}", event);
                return;
            }

            // Null while disabled, after shutdown, or after a reload whose producer creation
            // threw.
            if (producer == null) {
                LOGGER.error("KafkaDataservicesPublisher.publish(): producer has not been created, ignored: {}", event);
                return;
            }

            try {

                ProducerRecord<String, T> record = new ProducerRecord<>(
                        topic,
                        event.getPartitionKey(),
                        event.getPayload());

                // send is asynchronous and its returned Future is not consulted, so only
                // exceptions thrown synchronously by send or by the event getters reach the catch.
                producer.send(record);

            } catch (RuntimeException e) {
                // Rate-limited per distinct exception; with the empty message the stack trace is
                // the only detail logged.
                EXCEPTION_LOGGER.exception("", e);
            }
        });
    }

    @Override
    public void shutdown() {

        LOGGER.info("KafkaDataservicesPublisher.shutdown is called");

        closed = true;

        // The pool is drained before the producer closes, so tasks already in their send finish
        // against an open producer.
        shutdownExecutor();

        shutdownKafkaProducer();

        LOGGER.info("KafkaDataservicesPublisher.shutdown is finished");
    }

    /**
     * Shutdowns internal thread pool executor
     */
    private void shutdownExecutor() {

        if (executor.isShutdown()) {
            LOGGER.info("executor is already shut down");
            return;
        }

        //Canceling scheduled capacity logging
        capacityLoggingFuture.cancel(false);

        //Shutting down capacity logger
        capacityLoggerScheduler.shutdown();

        // Stops new submissions; queued tasks still run, and each sees closed and returns.
        executor.shutdown();

        try {
            // Waits up to one minute; the result is ignored because shutdownNow below runs either
            // way.
            executor.awaitTermination(SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LOGGER.warn("InterruptedException while executor shutdown", e);
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
        // Interrupts tasks still running after the wait and discards those still queued; after a
        // full termination it does nothing.
        executor.shutdownNow();
    }

    /**
     * Shutdowns kafka producer gracefully
     */
    private void shutdownKafkaProducer() {
        // Reached on each disabled reload and on a repeated shutdown, so a missing producer is
        // normal here.
        if (producer == null) {
            LOGGER.info("Kafka producer is not active, shutdown request ignored");
            return;
        }

        long startTimestamp = clock.millis();

        try {

            // Waits up to one minute for outstanding sends to complete.
            producer.close(SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS);
            // Clearing both fields makes the next valid reload see changed properties and build a
            // fresh producer, even if the supplied settings are identical.
            producer = null;
            producerProperties = null;
        } catch (InterruptException e) {
            // On interruption both fields keep the old producer and properties.
            LOGGER.warn("InterruptedException while producer shutdown", e);
        }

        LOGGER.info("KafkaProducer shutdown in {} millis", clock.millis() - startTimestamp);
    }

    /**
     * Timestamp is updated in finally, so a failed reload is not retried until the next interval
     * either. Synchronized, so one pool thread reloads while the others wait and then see its
     * producer.
     */
    private synchronized void refreshProperties() {

        long currentTimestamp = clock.millis();

        // Example: after a reload at T, calls up to T + 899,999 ms return here; the first call at
        // T + 900,000 or later reloads.
        if (currentTimestamp - lastUpdateTimestamp < CONFIG_UPDATE_INTERVAL_MILLIS) {
            return;
        }

        try {

            // A null from the supplier fails unboxing with NullPointerException, which the catch
            // logs; enabled then keeps its previous value.
            enabled = enabledCheckSupplier.get();

            LOGGER.info("KafkaDataservicesPublisher.enabled={}", enabled);

            if (!enabled) {
                // This also clears producerProperties, so re-enabling later rebuilds the producer.
                shutdownKafkaProducer();
            } else {
                applyProducerProperties();
            }
        } catch (Exception e) {
            LOGGER.error("Failed to update configuration: " + e.getMessage(), e);
        } finally {
            lastUpdateTimestamp = currentTimestamp;
        }
    }


    /**
     * Applies producer properties
     */
    void applyProducerProperties() {

        final Properties properties = producerPropertiesSupplier.get();

        // On invalid settings the current producer and topic stay in use.
        if (!arePropertiesValid(properties)) {
            LOGGER.error("Invalid KafkaDataservicesPublisher settings supplied, ignoring");
            return;
        }

        // Properties rejects a null value with NullPointerException, so a null bootstrap value
        // ends this reload in refreshProperties' catch.
        resolver.put(PublisherConfig.BOOTSTRAP_SERVERS, bootstrapServersSupplier.get());

        String schemaRegistryUrl = schemaRegistryUrlSupplier.get();
        if (schemaRegistryUrl != null && !schemaRegistryUrl.isEmpty()) {
            resolver.put(PublisherConfig.SCHEMA_REGISTRY_URL, schemaRegistryUrl);
        } else {
            // Removing the key leaves any schema.registry.url placeholder unresolved; compute logs
            // it and keeps the braces.
            resolver.remove(PublisherConfig.SCHEMA_REGISTRY_URL);
        }
        // Mutates the object the supplier returned, so a supplier that hands out the same instance
        // holds the resolved values afterwards.
        ConfigUtils.resolveInPlace(properties, resolver);

        // Equal resolved properties keep the running producer, so periodic reloads don't
        // reconnect; the first reload compares with null and always builds.
        if (!properties.equals(producerProperties)) {

            // The old producer is closed before the new one is built; if createProducer then
            // throws, producer stays null and events are dropped until a later reload succeeds.
            shutdownKafkaProducer();

            producer = createProducer(properties);

            producerProperties = properties;
            topic = properties.getProperty(PublisherConfig.TOPIC_NAME);

            LOGGER.info("KafkaProducer created with properties={}", properties);
        }
    }

    /**
     * Overridable factory and the only place a KafkaProducer is constructed.
     */
    Producer<String, T> createProducer(Properties properties) {
        return new KafkaProducer<>(properties);
    }

    /**
     * Checks mandatory properties for KafkaProducer, required by the Data Services Publisher to be set.
     */
    static boolean arePropertiesValid(Properties properties) {

        if (properties == null) {
            LOGGER.error("KafkaDataservicesPublisher settings are null");
            return false;
        }

        if (properties.isEmpty()) {
            LOGGER.error("KafkaDataservicesPublisher settings are empty");
            return false;
        }

        // These checks run on the raw supplied properties before placeholder resolution, so each
        // required key only needs to be present, whatever its value.
        if (properties.get(PublisherConfig.BOOTSTRAP_SERVERS) == null) {
            LOGGER.error("Invalid KafkaDataservicesPublisher settings, required parameter '{}' is missing", PublisherConfig.BOOTSTRAP_SERVERS);
            return false;
        }

        if (properties.get(PublisherConfig.TOPIC_NAME) == null) {
            LOGGER.error("Invalid KafkaDataservicesPublisher settings, required parameter '{}' is missing", PublisherConfig.TOPIC_NAME);
            return false;
        }

        return true;
    }

    public static class Builder<T> {

        private Long orgId;

        private ThreadFactory publishThreadFactory;

        private Supplier<Boolean> enabledCheckSupplier;

        private Supplier<String> bootstrapServersSupplier;
        private Supplier<Properties> producerPropertiesSupplier;
        private Supplier<String> schemaRegistryUrlSupplier;

        Builder() {
        }

        public KafkaDataservicesPublisher.Builder<T> setOrgId(Long orgId) {
            this.orgId = orgId;
            return this;
        }

        public KafkaDataservicesPublisher.Builder<T> setPublishThreadFactory(ThreadFactory publishThreadFactory) {
            this.publishThreadFactory = publishThreadFactory;
            return this;
        }

        public KafkaDataservicesPublisher.Builder<T> setEnabledCheckSupplier(Supplier<Boolean> enabledCheckSupplier) {
            this.enabledCheckSupplier = enabledCheckSupplier;
            return this;
        }

        public KafkaDataservicesPublisher.Builder<T> setBootstrapServersSupplier(Supplier<String> bootstrapServersSupplier) {
            this.bootstrapServersSupplier = bootstrapServersSupplier;
            return this;
        }

        public KafkaDataservicesPublisher.Builder<T> setProducerPropertiesSupplier(Supplier<Properties> producerCreatePropertiesSupplier) {
            this.producerPropertiesSupplier = producerCreatePropertiesSupplier;
            return this;
        }
        public KafkaDataservicesPublisher.Builder<T> setSchemaRegistryUrlSupplier(Supplier<String> schemaRegistryUrlSupplier) {
            this.schemaRegistryUrlSupplier = schemaRegistryUrlSupplier;
            return this;
        }
        public KafkaDataservicesPublisher<T> build() {

            // The handler's topic is read once, at build time, before this publisher resolves any
            // placeholders.
            RejectedExecutionHandler executionHandler = new LoggingRejectedExecutionHandler(
                    orgId,
                    producerPropertiesSupplier.get().getProperty(PublisherConfig.TOPIC_NAME),
                    LOGGER,
                    PublisherConfig.getDataServicesPublishedRejectedLogIntervalAsMillis());

            int corePoolSize = PublisherConfig.getDataServicesPublisherCoreThreadPoolSize();
            int maxPoolSize = PublisherConfig.getDataServicesPublisherMaxThreadPoolSize();
            int keepAliveTime = PublisherConfig.getDataServicesPublisherThreadKeepAliveTime();
            int taskQueueSize = PublisherConfig.getDataServicesPublisherTaskQueueSize();

            // With the defaults (core 5, max 15, queue 5000), the first 5 concurrent tasks each
            // start a thread and the next 5000 wait in the queue. Only then do up to 10 more
            // threads start, and further tasks go to the rejection handler.
            ThreadPoolExecutor publishExecutor =
                    new ThreadPoolExecutor(
                            corePoolSize,
                            maxPoolSize,
                            keepAliveTime,
                            PublisherConfig.DATA_SERVICES_PUBLISHER_THREAD_KEEP_ALIVE_TIME_UNIT,
                            new LinkedBlockingQueue<>(taskQueueSize),
                            executionHandler
                    );

            LOGGER.info("Created ThreadPoolExecutor for domainId={} with core pool size={}, max pool size={}, keep alive time={}, queue size={}",
                    orgId,
                    corePoolSize,
                    maxPoolSize,
                    keepAliveTime,
                    taskQueueSize
            );

            // Pool threads are created lazily on submit, so setting the factory after construction
            // still applies to every pool thread.
            if (publishThreadFactory != null) {
                publishExecutor.setThreadFactory(publishThreadFactory);
            }

            // A missing schema registry supplier becomes one returning null, which
            // applyProducerProperties treats as no URL.
            return new KafkaDataservicesPublisher<>(Objects.requireNonNull(orgId),
                    publishExecutor,
                    Objects.requireNonNull(enabledCheckSupplier),
                    Objects.requireNonNull(bootstrapServersSupplier),
                    Objects.requireNonNull(producerPropertiesSupplier),
                    schemaRegistryUrlSupplier == null ? ()-> null : schemaRegistryUrlSupplier
            );
        }
    }

    /**
     * Counts every rejected task and logs the totals at most once per interval; the task itself is
     * discarded without running and without an exception.
     */
    public static class LoggingRejectedExecutionHandler implements RejectedExecutionHandler {

        /**
         * Static, so setClock replaces the time source for every handler at once.
         */
        private static Clock clock = Clock.systemUTC();

        private final String orgId;
        private final String topic;
        private final Logger logger;
        private final long timeInterval;

        /**
         * The first log is due one interval after construction; rejections before then are only
         * counted.
         */
        private volatile long nextLog;

        private final AtomicLong rejectedCount = new AtomicLong();
        private volatile long lastRejectedCount = 0;

        public LoggingRejectedExecutionHandler(Long orgId, String topic, Logger logger, long timeInterval) {
            this.orgId = String.valueOf(orgId);
            this.topic = topic;
            this.logger = logger;
            this.timeInterval = timeInterval;
            this.nextLog = clock.millis() + timeInterval;
        }

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {

            // Counted before the time check, so every rejection is included even while another
            // thread is logging.
            rejectedCount.incrementAndGet();

            // The unlocked pre-check keeps the common path free of locking; log repeats the check
            // under the lock.
            if (clock.millis() > nextLog) {
                log();
            }
        }

        private synchronized void log() {

            // Only the first of several threads that passed the pre-check logs; the rest see the
            // advanced nextLog and return.
            if (clock.millis() > nextLog) {

                long currRejectedCount = rejectedCount.get();

                // Example: interval 60,000 ms, built at t=0; 7 rejections by t=60,001 log
                // totalRejected=7, lastRejected=7 and set nextLog to 120,001; 3 more by then give
                // totalRejected=10, lastRejected=3.
                logger.warn(
                        "Rejected events for domainId " + orgId + ", topic " + topic + ", totalRejected=" + currRejectedCount + ", lastRejected=" +
                                (currRejectedCount - lastRejectedCount));
                nextLog = clock.millis() + timeInterval;
                lastRejectedCount = currRejectedCount;
            }
        }

        static void setClock(Clock clock) {
            LoggingRejectedExecutionHandler.clock = clock;
        }
    }
}
