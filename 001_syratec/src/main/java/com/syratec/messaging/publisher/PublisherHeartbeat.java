package com.syratec.messaging.publisher;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does the heavy lifting for the MessagePublisher heartbeat functionality.
 * <p>
 * To use this class, construct the Properties that will be used to create the MessagePublisher
 * implementation by invoking {@link PublisherHeartbeat#getInstance}.  Two MessageProvider
 * implementations can share the same Properties object as long as their properties are
 * compatible.  The properties are compatible if the publisher they create
 * would have the same configuration.  Only the value of the partition key property can be
 * different.  Once a MessagePublisher is successfully created
 * invoke {@link PublisherHeartbeat#start} after it can be successfully closed by
 * invoking {@link PublisherHeartbeat#stop}
 * </p>
 * <p>
 * The heartbeat usage count is increased anytime start is called and decreased
 * anytime stop is called.  A heartbeat instance closes when it's
 * usage count is 1 and the stop method is invoked or whenever
 * the stop method is invoked with force flag set to true.
 * </p>
 */
final class PublisherHeartbeat {

    final private static Logger LOGGER = LoggerFactory.getLogger(PublisherHeartbeat.class);

    //The ID and value space of properties in this class that override config
    //defined values uses this constant followed by the MessageProvider TopicPrefix
    final private static String HEARTBEAT_INTERVAL_OVERRIDE = "heartbeat.interval.";

    /**
     * Maps a heartbeat provider to it's singleton instance.  The key
     * ensure's that the singleton is unique by the MessageProvider implementation
     * in question.
     */
    private static IdentityHashMap<IPublisherHeartbeatProvider, PublisherHeartbeat> mapProviderToHeartbeatInstance = new IdentityHashMap<>();

    /**
     * Counts start calls per heartbeat so stop only shuts it down when the last user releases it;
     * keyed by identity like the provider map.
     */
    private static IdentityHashMap<PublisherHeartbeat, Integer> mapHeartbeatToStartCount = new IdentityHashMap<>();

    private ScheduledExecutorService executorService = null;

    /**
     * Each heartbeat keeps the configuration and interval of the getInstance call that created it.
     */
    private PublisherConfig config = null;

    private Long interval = null;

    private IMessagePublisher publisher;

    private PublisherHeartbeat(){

    }

    /**
     * Returns the singleton PublisherHeartbeat instance associated with this provider
     * object and properties.  If a PublisherHeartbeat instance already exists that is
     * associated with this provider then the properties argument isn't used to create
     * the instance.
     *
     * @param provider The IPublisherHeartbeatProvider that needs a heartbeat
     * @param cfg Contains the properties to be used to create the MessagePublisher instance.
     * A heartbeat interval override for the provider's topic prefix is read from it.
     * @return if the heartbeat is configured properly otherwise null.  The heartbeat instance
     * isn't started.  The start method must be called.  Not configured is defined by setting the
     * interval property to <= 0.
     */
    synchronized public static PublisherHeartbeat getInstance(IPublisherHeartbeatProvider provider, PublisherConfig cfg){
        // A provider that already has a heartbeat gets it back unchanged; cfg is ignored in that
        // case, and a null cfg with no existing instance returns null.
        PublisherHeartbeat instance = mapProviderToHeartbeatInstance.get(provider);

        if(instance == null && cfg != null){
            instance = new PublisherHeartbeat();
            // Copied before the partition key is removed so the caller's configuration keeps its
            // own key.
            instance.config = new PublisherConfig(cfg);
            /*
                The heartbeat doesn't need its messages spread across partitions, so the partition key
                is stripped out of the heartbeat configuration.
            */
            instance.config.config.remove(PublisherConfig.PREFIX + "partition.key");
            try {
                // A missing or non-numeric override makes parseLong throw NumberFormatException,
                // so the provider's own interval is used instead.
                instance.interval = Long.parseLong(cfg.getPublisherConfig().getProperty(HEARTBEAT_INTERVAL_OVERRIDE + provider.getTopicPrefix()));
            } catch (NumberFormatException ne) {
                instance.interval = provider.getInterval();
           }

            //Heartbeat not needed
            if(instance.interval <= 0){
                LOGGER.debug("MessagePublisher heartbeat not started due to configured heartbeat interval setting");
                // Nothing is registered here, so a later call with the same provider re-reads the
                // interval and may still create an instance.
                return null;
            }

            // The count starts at zero; start raises it to 1 on first use, which is when the
            // schedule is actually created.
            mapHeartbeatToStartCount.put(instance, 0);
            mapProviderToHeartbeatInstance.put(provider, instance);
        }

        return instance;
    }

    /**
     * Starts a scheduled heartbeat if the heartbeat is not running. This method also increases
     * the reference to this heartbeat instance by 1.
     *
     *
     * @param provider the IPublisherHeartbeatProvider that needs the instance of PublisherHeartbeat
     * @return true if the method starts the heartbeat.  false means that the heartbeat was already
     * started or the exception was thrown when trying to start the heartbeat.
     */
    synchronized public boolean start(IPublisherHeartbeatProvider provider){
        PublisherHeartbeat instance = mapProviderToHeartbeatInstance.get(provider);
        // Unboxing throws NullPointerException if this provider was never registered or its
        // heartbeat has already been stopped.
        int count = mapHeartbeatToStartCount.get(instance) + 1;
        mapHeartbeatToStartCount.put(instance, count);

        // Only the first start creates a publisher and schedule; later starts just add a
        // reference.
        if(count > 1){
            LOGGER.debug("MessagePublisher heartbeat already started");
            return false;
        }

        publisher = MessagePublisherFactory.getPublisher(config);


        Runnable runnable = new Runnable() {
            // Counts failures over the life of the schedule, not consecutive ones; a success never
            // resets it.
            int cntException = 0;

            @Override
            public void run() {
                try {
                    Map<String, String> header = new HashMap<>();

                    // Heartbeats go to the provider's topic prefix with a "_heartbeat" suffix
                    header.put("topic.name", provider.getTopicPrefix() + "_heartbeat");
                    Map<String, Object> msg = provider.getHeartbeatMessage();

                    publisher.publish(header, msg);

                }catch (Exception e){
                    cntException++;
                    LOGGER.error("No MessagePublisher heartbeat because provider threw exception", e);
                    if (cntException > 5){
                        LOGGER.error("Exception limit reached, stopping MessagePublisher heartbeat");
                        // The sixth failure forces shutdown regardless of how many users still
                        // hold the heartbeat.
                        stop(provider, true);
                    }
                }
            }
        };

        try {

            LOGGER.debug("Starting MessagePublisher heartbeat with interval " + interval + " ms");
            executorService = Executors.newSingleThreadScheduledExecutor();
            // The first beat fires one second after start, then every interval milliseconds; with
            // interval 30000 that is at 1 s, 31 s, 61 s and so on.
            executorService.scheduleAtFixedRate(runnable, 1000, interval, TimeUnit.MILLISECONDS);
            return true;

        }catch (Exception ex){
            LOGGER.error("Error starting MessagePublisher heartbeat", ex);
            return false;
        }
    }

    /**
     * Stops the heartbeat if it's start method was invoked the certain number of time for
     * this MessageProvider implementation or if forced, the heartbeat is shutdown immediately.
     * @param provider IPublisherHeartbeatProvider implementation that needs the instance of PublisherHeartbeat
     * @param bForce if true, the heartbeat is forced shutdown
     */
    synchronized public void stop(IPublisherHeartbeatProvider provider, boolean bForce){
        PublisherHeartbeat instance = mapProviderToHeartbeatInstance.get(provider);
        // A heartbeat that was already stopped, e.g. forced after repeated publish failures, has
        // nothing left to stop.
        if(instance == null){
            return;
        }
        // One start balanced by one stop gives count 0, which reaches the shutdown branch; a
        // forced stop skips the count check.
        int count = mapHeartbeatToStartCount.get(instance) - 1;

        //if no force and the count is > 0, don't shutdown the heartbeat
        if(count > 0 && !bForce){
            mapHeartbeatToStartCount.put(instance, count);
            LOGGER.debug("Didn't stop heartbeat.  MessagePublisher heartbeat active usage count:  " + count);
        }
        else{
            LOGGER.debug("Shutting down MessagePublisher heartbeat");
            if(executorService != null){
                // shutdown lets an in-progress beat finish but cancels future runs of the periodic
                // task.
                executorService.shutdown();
            }
            // Removing both entries means a later getInstance for this provider builds a fresh
            // instance.
            mapProviderToHeartbeatInstance.remove(provider);
            mapHeartbeatToStartCount.remove(instance);
            // The publisher was created in start, so stopping an instance that was never started
            // has no publisher to close.
            if(publisher != null){
                publisher.close();
            }
        }
    }
}
