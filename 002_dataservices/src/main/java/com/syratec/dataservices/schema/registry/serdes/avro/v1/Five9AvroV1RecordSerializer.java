/*
 * Writes one record as the V1 header followed by its Avro binary encoding. The public serialize
 * builds the header from the given schema id, then the private overload picks a cached datum
 * writer by schema text and encodes the record into the same stream.
 */
package com.syratec.dataservices.schema.registry.serdes.avro.v1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.specific.SpecificRecordBase;
import org.apache.kafka.common.errors.SerializationException;

/**
 * Five9 Avro serializer class to be used when serializing {@link GenericRecord} values.
 */
class Five9AvroV1RecordSerializer<T extends GenericRecord> implements Five9AvroV1Context {
  // Encoder factory to be used
  private final EncoderFactory encoderFactory = EncoderFactory.get();
  // Generic datum writer cache
  private final Map<String, DatumWriter<T>> genericDatumWriterCache = new ConcurrentHashMap<>();
  // Specific datum writer cache
  private final Map<String, DatumWriter<T>> specificDatumWriterCache = new ConcurrentHashMap<>();

  /**
   * Serializes a SpecificRecord or GenericRecord {@type T} using provided schemaId
   *
   * @param record   record to be serialiazed.
   * @param schemaId schema id to be used for the serialization.
   * @return serialized record as byte array
   */
  public byte[] serialize(T record, String schemaId) {
    if (record == null) {
      return null;
    }

    // This check sits outside the try, so a null id surfaces as NullPointerException and not as
    // SerializationException.
    Objects.requireNonNull(schemaId, "Invalid argument schemaId is null");

    // The header goes into the stream first because the deserializer reads exactly the header's
    // length before treating the rest as the Avro body; any failure inside, including an id too
    // long for the fixed id size, becomes SerializationException.
    try (var baos = new ByteArrayOutputStream()) {
      // Serialize header
      baos.write(Five9AvroV1Context.getHeader(schemaId));
      // Serialize data
      serialize(record, baos);
      byte[] bytes = baos.toByteArray();
      // Close
      baos.close();
      return bytes;
    } catch (final Exception ex) {
      // throw error
      throw new SerializationException("Error serializing record", ex);
    }
  }

  /**
   * Serializes a SpecificRecord or GenericRecord {@type T} into the provided stream
   *
   * @param record   record to be serialiazed.
   * @param baos the byte array output stream
   */
  private void serialize(T record, ByteArrayOutputStream baos) throws IOException {
    // A direct encoder writes straight to the stream without its own buffer; the flush below still
    // runs before the caller reads the bytes.
    BinaryEncoder encoder = encoderFactory.directBinaryEncoder(baos, null);
    DatumWriter<T> datumWriter; // Get the datum writer from cache or create a new one
    var schemaStr = record.getSchema().toString();
    // SpecificRecordBase instances get a SpecificDatumWriter and all other records a
    // GenericDatumWriter; the two caches are keyed by schema text and kept apart, so a schema used
    // by both kinds gets a writer of the matching type.
    if (record instanceof SpecificRecordBase) {
      datumWriter =
          specificDatumWriterCache.computeIfAbsent(schemaStr, cacheKey -> new SpecificDatumWriter<>(record.getSchema()));
    } else {
      datumWriter =
          genericDatumWriterCache.computeIfAbsent(schemaStr, cacheKey -> new GenericDatumWriter<>(record.getSchema()));
    }
    // Write datum
    datumWriter.write(record, encoder);
    // Flush encoder
    encoder.flush();
  }
}
