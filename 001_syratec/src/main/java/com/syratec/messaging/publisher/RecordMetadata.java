/*
 * Holds a record's topic, offset and timestamp as final fields, each read back through an accessor
 * with the same name.
 */
package com.syratec.messaging.publisher;

public class RecordMetadata {
    private final String topic;
    private final long timestamp;
    private final long offset;

    /**
     * Takes offset before timestamp, unlike the field order, so callers must pass them in this
     * order.
     */
    public RecordMetadata(String topic, long offset, long timestamp) {
        this.offset = offset;
        this.timestamp = timestamp;
        this.topic = topic;
    }

    public String topic() {
        return topic;
    }

    public long timestamp() {
        return timestamp;
    }

    public long offset() {
        return offset;
    }

}
