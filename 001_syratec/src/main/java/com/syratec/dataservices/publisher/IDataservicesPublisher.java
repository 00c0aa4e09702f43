package com.syratec.dataservices.publisher;

/**
 * Contract for sending messages downstream and releasing resources.
 */
public interface IDataservicesPublisher<T> {

    /**
     * Publishes message to a downstream
     *
     * @param message to publish
     */
    void publish(DataservicesMessage<T> message);

    /**
     * Shutdowns internal publisher executor service
     */
    void shutdown();

}
