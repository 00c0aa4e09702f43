package com.syratec.messaging.publisher;

import java.util.IdentityHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides instances of IMessagePublishers based on the configuration.  Publishers returned from this factory are
 * thread-safe.
 *
 */
public final class MessagePublisherFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessagePublisherFactory.class);
    /**
     * Keyed by identity, so only the same PublisherConfig object shares a publisher; equal configs
     * still get separate ones.
     */
    private static IdentityHashMap<PublisherConfig, IMessagePublisher> mapConfigVoToPublisherInstance = new IdentityHashMap<>();
    private static IdentityHashMap<IMessagePublisher, Integer> mapPublisherToReferenceCount = new IdentityHashMap<>();

    private MessagePublisherFactory() {
    }

    /**
     * Getter for a MessagePublisher.  The publisher returned from this method is thread-safe.
     * @param   cfg configuration for this publisher instance
     * @return  a MessagePublisher configured for this environment
     */
    public static IMessagePublisher getPublisher(final PublisherConfig cfg) {
        // do publishers care about the various instances of Properties (publisher, provider properties) or just
        // the root properties parsed out (I think they just care about the root properties)
        IMessagePublisher pub;

        // The maps are shared with close, so they are read and changed under the same class lock;
        // the heartbeat is started after the lock is released, as it takes this lock under its own.
        synchronized (MessagePublisherFactory.class) {
            pub = mapConfigVoToPublisherInstance.get(cfg);

            if (pub != null) {
                LOGGER.debug("Using shared MessagePublisher instance");

                // use the reference count to determine how many other instances are using this same publisher so we
                // don't close the heartbeat thread prematurely while it is in-use by other publishers
                int count = mapPublisherToReferenceCount.get(pub) + 1;

                mapPublisherToReferenceCount.put(pub, count);
            } else {
                IMessagePublisher publisher = getProvider(cfg);

                // New publishers start at one reference.
                mapPublisherToReferenceCount.put(publisher, 1);
                mapConfigVoToPublisherInstance.put(cfg, publisher);

                return publisher;
            }
        }

        if (((MessagePublisherBase)pub).heartbeatProvider != null) {
            // Restarts the existing heartbeat for a newly shared holder.
            PublisherHeartbeat heartbeat = PublisherHeartbeat.getInstance(((MessagePublisherBase) pub).heartbeatProvider, cfg);

            if (heartbeat != null)
                heartbeat.start(((MessagePublisherBase) pub).heartbeatProvider);
        }

        return pub;
    }

    /**
     * Default parameterless method that defers to the system properties via PublisherConfig for configuration values
     * @return  a MessagePublisher configured from the system properties
     * @see #getPublisher(PublisherConfig) for more information
     */
    public static IMessagePublisher getPublisher() {
        // A fresh config object is never shared, so each call creates a new publisher.
        return getPublisher(new PublisherConfig());
    }

    private static IMessagePublisher getProvider(final PublisherConfig cfg) {
        // Any provider other than KAFKA, including unknown ones, falls back to LoggerPublisher.
        if (PublisherConfig.PROVIDER.KAFKA.equals(cfg.getProvider())) {
            return new KafkaPublisher(cfg);
        } else {
            return new LoggerPublisher(cfg);
        }
    }

    /**
     * Closes a publisher instance; will close the underlying publisher resources if there are no additional
     * instances using that resource.
     * @param   publisher client to close
     * @return  true if the publisher and underlying resources were closed, false if there are still instances
     *          using the underlying resources
     */
    static synchronized boolean close(IMessagePublisher publisher) {
        Integer cnt = mapPublisherToReferenceCount.get(publisher);

        // it must be the case that a heartbeat started for this publisher at one point (might not have stopped), but
        // then it was removed and closed somehow,
        if (cnt == null) {
            return true;
        } else {
            int count = cnt - 1;

            // check for when reference count reaches 0, OR if it hits 0 from squashing multi-thread contention; fully
            // close the publisher instance
            if (count <= 0) {
                LOGGER.debug("Shutting down MessagePublisher heartbeat");

                mapConfigVoToPublisherInstance.remove(((MessagePublisherBase) publisher).config);
                mapPublisherToReferenceCount.remove(publisher);

                return true;
            } else {
                mapPublisherToReferenceCount.put(publisher, count);

                LOGGER.debug("Didn't close publisher as it is in-use.  MessagePublisher reference count:  " + count);

                return false;
            }
        }
    }
}
