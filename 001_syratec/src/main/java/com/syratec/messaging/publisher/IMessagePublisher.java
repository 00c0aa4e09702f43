package com.syratec.messaging.publisher;

import java.util.Map;
import java.util.concurrent.Future;

/**
 * Defines the contract for publishing a message.  The header is message context and determines publication routing.
 * The message contains message-specific data.  Example routing data might include service (string), debugLevel (enum),
 * sessionId (string), etc.
 *
 * All public methods are thread-safe.
 *
 */
public interface IMessagePublisher {

    /**
     * Method to publish a message
     * @param   header   context for the message, drives message routing
     * @param   message   value object for this message, I.e. the message that will be sent to the consumer of the message
     * @param   callback Callback provided by user invoked when publishing completes (successfully or not); null indicates
     *                   no callback is provided
     * @return  the metadata for the published message
     */
    Future<RecordMetadata> publish(final Map<String,String> header, final Object message,
        final PublisherCallback callback);

    /**
     * Convenience method for publishing without a callback
     * @param   header  message headers
     * @param   message for this message
     * @return  the metadata for the published message
     * @see     #publish(Map, Object, PublisherCallback)
     */
    Future<RecordMetadata> publish(final Map<String,String> header, final Object message);

    /**
     * Method to start the heartbeat thread. Heartbeat thread will call getHeartbeatMessage at a frequency
     * determined by the heartbeatProvider.
     * @param heartbeatProvider
     * @return boolean whether the heartbeat was started or not
     */
    boolean registerHeartbeatProvider(IPublisherHeartbeatProvider heartbeatProvider);

    /**
     * Stops the heartbeat thread
     * @param heartbeatProvider
     */
    void unregisterHeartbeatProvider(IPublisherHeartbeatProvider heartbeatProvider);

    /**
     * Method to release the underlying message publisher resources.
     * @return boolean whether the underlying resources were released or not
     */
    boolean close();
}
