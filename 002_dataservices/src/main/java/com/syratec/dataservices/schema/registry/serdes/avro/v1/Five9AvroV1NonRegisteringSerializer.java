/*
 * Serializes records without contacting the registry. The schema id is a local hash of the
 * schema's text, cached per Schema, and the record and id go to the V1 record serializer, which
 * writes the header and body.
 */
package com.syratec.dataservices.schema.registry.serdes.avro.v1;

import com.syratec.dataservices.schema.registry.serdes.avro.Five9AvroSerializer;
import com.syratec.dataservices.schemaregistry.utils.HashUtils;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericRecord;

/**
 * Five9 Avro serializer class to be used when serializing {@link GenericRecord} values. The schemaId is computed
 * locally as the hash of the schema instead of being registered in the schema registry.
 */
public class Five9AvroV1NonRegisteringSerializer<T extends GenericRecord> implements Five9AvroSerializer<T> {
  // Single instance schemaIdLookup
  private final Map<Schema, String> schemaIdLookup = new ConcurrentHashMap<>();
  // Byte serializer
  private final Five9AvroV1RecordSerializer<T> byteSerializer = new Five9AvroV1RecordSerializer<>();

  @Override
  public void configure(Map<String, ?> map, @Nullable Boolean isKey) {
    // empty
  }

  @Override
  public byte[] serialize(T data, @Nullable String topic) {
    // A null record empties the Optional, so null is returned without hashing; otherwise the hash
    // is computed once for each schema that compares equal and is kept in schemaIdLookup for the
    // life of this instance.
    return Optional.ofNullable(data).map(GenericContainer::getSchema)
        .map(schema -> schemaIdLookup.computeIfAbsent(schema, keySchema -> HashUtils.getSchemaHash(keySchema.toString())))
        .map(schemaId -> byteSerializer.serialize(data, schemaId)).orElse(null);
  }
}
