package com.syratec.messaging.publisher;

/**
 * Callback for when publishing has completed for a message.
 */
public interface PublisherCallback {

    /**
     * Invoked when publishing has completed (successful or unsuccessful)
     * @param   recordMetadata  information about the publication of this message, may be null if there was an exception
     * @param   e   exception, if any, that occurred during publication, null if no exception occurred
     */
    void onCompletion(RecordMetadata recordMetadata, Exception e);
}
