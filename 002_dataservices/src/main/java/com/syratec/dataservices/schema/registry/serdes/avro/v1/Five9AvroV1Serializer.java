/*
 * Serializes records after registering their schema. Each call derives a subject from the topic
 * and schema, registers the schema for that subject through the registry client to get its id, and
 * passes the record and id to the V1 record serializer for header and body.
 */
package com.syratec.dataservices.schema.registry.serdes.avro.v1;

import com.syratec.dataservices.schema.registry.serdes.avro.AvroSerDeConfig;
import com.syratec.dataservices.schema.registry.serdes.avro.Five9AvroSerDe;
import com.syratec.dataservices.schema.registry.serdes.avro.Five9AvroSerializer;

import java.util.Map;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.common.errors.SerializationException;

@Slf4j
public class Five9AvroV1Serializer<T extends GenericRecord> extends Five9AvroSerDe implements Five9AvroSerializer<T> {
    private final Five9AvroV1RecordSerializer<T> v1RecordSerializer = new Five9AvroV1RecordSerializer<>();

    @Override
    public void configure(Map<String, ?> map, @Nullable Boolean isKey) {
        AvroSerDeConfig avroSerDeConfig = new AvroSerDeConfig(map);
        configure(avroSerDeConfig, isKey);
    }

    @Override
    public byte[] serialize(T record, @Nullable String topic) {
        // Null records serialize to null without touching the registry.
        if (record == null) {
            return null;
        }
        Schema schema = record.getSchema();
        String subject = getSubjectName(topic, schema);

        try {
            // Registration runs on every non-null call because this class keeps no id cache; any
            // failure, including the record serializer's own, is wrapped in SerializationException
            // here.
            return v1RecordSerializer.serialize(record, getSchemaId(subject, schema));
        } catch (Exception ex) {
            throw new SerializationException("Error serializing record", ex);
        }
    }


    private String getSchemaId(String subject, Schema schema) {
        return getSchemaRegistryClient().registerNewSchemaForSubject(subject, schema);
    }
}
