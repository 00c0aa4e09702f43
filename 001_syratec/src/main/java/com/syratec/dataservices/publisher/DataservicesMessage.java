package com.syratec.dataservices.publisher;

import java.util.Collections;
import java.util.Map;

/**
 * Generic interface for Publisher messages
 *
 */
public interface DataservicesMessage<T> {

    /**
     * Returns simple class (transport) containing message payload.
     *
     * @return Message payload, unserialized
     */
    T getPayload();

    /**
     * Returns partition key
     *
     * @return message partition key.
     */
    String getPartitionKey();

    /**
     * Returns message attributes
     *
     * @return {@link Map} of message attributes
     */
    default Map<String, String> getAttributes() {
        // Returning no attributes is the default, so implementations only override when they carry
        // attributes.
        return Collections.emptyMap();
    }
}
