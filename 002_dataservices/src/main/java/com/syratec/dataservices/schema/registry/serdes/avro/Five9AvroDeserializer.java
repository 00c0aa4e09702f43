/*
 * Declares Avro deserialization overloads that take an optional subject and reader schema, and
 * maps Kafka's Deserializer calls onto them. The boolean configure boxes its flag, and the
 * topic-based deserialize drops the topic and calls the one-argument form.
 */
package com.syratec.dataservices.schema.registry.serdes.avro;

import java.util.Map;

import org.apache.avro.Schema;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * Kafka deserializer of Avro records; Kafka's entry points reach the overloads below.
 */
public interface Five9AvroDeserializer<T> extends Deserializer<T> {

    T deserialize(byte[] data);

    T deserialize(byte[] data, String subject);

    T deserialize(byte[] data, Schema readerSchema);

    T deserialize(byte[] data, Schema readerSchema, String subject);

    void configure(Map<String, ?> map, Boolean isKey);

    @Override
    default void configure(Map<String, ?> configs, boolean isKey) {
        configure(configs, Boolean.valueOf(isKey));
    }

    @Override
    default T deserialize(String topic, byte[] data) {
        return deserialize(data);
    }
}
