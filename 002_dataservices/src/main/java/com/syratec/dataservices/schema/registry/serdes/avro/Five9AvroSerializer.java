package com.syratec.dataservices.schema.registry.serdes.avro;

import java.util.Map;

import org.apache.kafka.common.serialization.Serializer;

/**
 * Kafka serializer of Avro records; Kafka's entry points reach the overloads below.
 */
public interface Five9AvroSerializer<T> extends Serializer<T> {

    void configure(Map<String, ?> map, Boolean isKey);

    byte[] serialize(T data, String topic);

    @Override
    default void configure(Map<String, ?> configs, boolean isKey) {
        configure(configs, Boolean.valueOf(isKey));
    }

    @Override
    default byte[] serialize(String topic, T data) {
        return serialize(data, topic);
    }
}
