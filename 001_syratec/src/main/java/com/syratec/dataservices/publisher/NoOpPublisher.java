package com.syratec.dataservices.publisher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data Services publisher implementation which does nothing.
 *
 */
public class NoOpPublisher<T> implements IDataservicesPublisher<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(NoOpPublisher.class);

    /**
     * Every instance logs a warning so running without a real publisher is visible.
     */
    private NoOpPublisher() {
        LOGGER.warn("Instantiated NoOpPublisher instance for publishing messages");
    }

    /**
     * Creates a new instance
     *
     * @return {@link IDataservicesPublisher} instance which does nothing.
     */
    public static <T> NoOpPublisher<T> getInstance() {
        return new NoOpPublisher<>();
    }

    /**
     * Messages are discarded silently, including null.
     */
    @Override
    public void publish(DataservicesMessage<T> event) {
        //NOOP
    }

    @Override
    public void shutdown() {
        //NOOP
    }

}
