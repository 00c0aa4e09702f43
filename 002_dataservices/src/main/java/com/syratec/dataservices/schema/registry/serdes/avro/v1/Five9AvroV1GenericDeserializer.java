/*
 * Reads records framed with the V1 header. deserialize checks the length and magic bytes, turns
 * the id bytes back into a hex schema id, and fetches and parses the writer schema through the
 * schema registry client. It then decodes the remaining payload with an Avro datum reader. Readers
 * are cached per pair of writer and reader schema text in a map shared by all calls on the
 * instance, and subclasses override getDatumReader to change the reader type. The shorter
 * deserialize overloads pass null for the missing reader schema or subject.
 */
package com.syratec.dataservices.schema.registry.serdes.avro.v1;

import com.syratec.dataservices.schema.registry.serdes.avro.AvroSerDeConfig;
import com.syratec.dataservices.schema.registry.serdes.avro.Five9AvroDeserializer;
import com.syratec.dataservices.schema.registry.serdes.avro.Five9AvroSerDe;
import com.syratec.dataservices.schemaregistry.api.ApiPathVariables;
import com.syratec.dataservices.schemaregistry.utils.HashUtils;
import com.syratec.dataservices.tools.http.exceptions.HttpException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DecoderFactory;
import org.apache.kafka.common.errors.SerializationException;

@Slf4j
public class Five9AvroV1GenericDeserializer<T extends GenericRecord> extends Five9AvroSerDe implements Five9AvroDeserializer<T>, Five9AvroV1Context {
    // Datum reader cache
    protected final Map<SchemaPair, DatumReader<T>> datumReaderCache;
    // Decoder factory
    private final DecoderFactory decoderFactory = DecoderFactory.get();

    public Five9AvroV1GenericDeserializer() {
        // The cache is protected so subclasses build their readers into the same map;
        // ConcurrentHashMap.computeIfAbsent runs the factory at most once per key, even under
        // concurrent calls.
        datumReaderCache = new ConcurrentHashMap<>();
    }

    @Override
    public T deserialize(byte[] data) {
        return deserialize(data, (Schema) null, null);
    }

    @Override
    public T deserialize(byte[] data, String subject) {
        return deserialize(data, (Schema) null, subject);
    }

    @Override
    public T deserialize(byte[] data, Schema readerSchema) {
        return deserialize(data, readerSchema, null);
    }

    @Override
    public T deserialize(byte[] data, Schema readerSchema, String subject) {
        // The input must be strictly longer than the header so that at least one payload byte
        // follows; data of exactly the header length is rejected.
        if (data == null || data.length <= HEADER_LENGTH) {
            log.error("Invalid data the data length should be at least {} bytes", HEADER_LENGTH);
            throw new SerializationException("Partial or invalid data. Data is either null or too short.");
        }
        var dataBuffer = ByteBuffer.wrap(data);
        byte[] five9DescriptorBytes = new byte[FIVE9_MAGIC_BYTES.length];
        // Reading the magic bytes advances the buffer position, so the next get starts at the
        // schema id.
        dataBuffer.get(five9DescriptorBytes, 0, FIVE9_MAGIC_BYTES.length);
        if (!Five9AvroV1Context.isValidFive9Descriptor(five9DescriptorBytes)) {
            log.error("Invalid Five9 header for version {}", FIVE9_HEADER_VERSION);
            throw new SerializationException("Invalid Five9 header for version " + FIVE9_HEADER_VERSION);
        }
        byte[] schemaIdBytes = new byte[SCHEMA_ID_BYTES_SIZE];
        dataBuffer.get(schemaIdBytes, 0, SCHEMA_ID_BYTES_SIZE);
        // The id goes to the registry as hex, the reverse of the decoding done when the header is
        // built.
        String schemaId = HashUtils.bytesToHex(schemaIdBytes);
        if (!dataBuffer.hasRemaining()) {
            log.error("No data to be read after the header");
            throw new SerializationException("Data corrupted. No data to be read after the header.");
        }
        // With a subject given, an HTTP failure from the registry falls back to that subject's
        // latest schema.
        var writerSchema = getSchema(schemaId, subject);
        // Everything after the header is the Avro binary body.
        byte[] payload = new byte[dataBuffer.remaining()];
        dataBuffer.get(payload, 0, payload.length);
        return deserializeData(payload, writerSchema, readerSchema);
    }

    /**
     * Only HttpException leads to the subject fallback, and without a subject it is rethrown as
     * SerializationException; parse errors and other runtime failures also end as
     * SerializationException.
     */
    private Schema getSchema(String schemaId, String subject) {
        try {
            return new Schema.Parser().parse(getSchemaRegistryClient().getSchemaById(schemaId));
        } catch (HttpException e) {
            log.error("SchemaRegistry error", e);
            if (subject != null) {
                // The latest schema of the subject is then used as the writer schema, even if the
                // data was written with another version.
                return getSchemaBySubject(subject);
            } else {
                throw new SerializationException("Error getting schema for schemaId " + schemaId, e);
            }
        } catch (RuntimeException ex) {
            log.error("Error parsing schema from schema registry.", ex);
            throw new SerializationException("Error parsing schema from schema registry for schemaId " + schemaId, ex);
        }
    }

    private Schema getSchemaBySubject(String subject) {
        try {
            // Asks the registry for the subject's version named latest and parses its schema text;
            // HTTP and parse failures both end as SerializationException.
            var schema = getSchemaRegistryClient().getSchemaInfoBySubjectAndVersion(subject, ApiPathVariables.LATEST_VERSION_ID).getSchema();
            return new Schema.Parser().parse(schema);
        } catch (HttpException e) {
            log.error("Error getting latest schema with subject " + subject, e);
            throw new SerializationException("Error getting latest schema for subject " + subject, e);
        } catch (RuntimeException ex) {
            log.error("Error parsing latest schema from schema registry for subject " + subject, ex);
            throw new SerializationException("Error parsing latest schema from schema registry for subject " + subject, ex);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param map  The deserializer configuration
     * @param isKey Whether this deserializer is for use on key.
     */
    @Override
    public void configure(Map<String, ?> map, @Nullable Boolean isKey) {
        // Wraps the raw map in AvroSerDeConfig and delegates to the inherited overload that takes
        // it.
        AvroSerDeConfig serDeConfig = new AvroSerDeConfig(map);
        configure(serDeConfig, isKey);
    }

    /**
     * Deserializes the data using the given writer and reader schema. If the reader schema is null then the writer
     * schema is going to be used.
     *
     * @param data         the data to be deserialized.
     * @param writerSchema the writer schema, this schema was used to write the data
     * @param readerSchema the reader schema, this schema should be used to return the deserialized data
     * @return the deserialized data
     */
    @SuppressWarnings("unchecked")
    protected T deserializeData(byte[] data, Schema writerSchema, Schema readerSchema) {
        // Get the datum reader
        DatumReader<T> reader = getDatumReader(writerSchema, readerSchema);
        // Passing null as the reuse object makes the reader build a new record on each call, and a
        // fresh binary decoder is created over the payload array.
        try {
            // Read the data
            return reader.read(null, decoderFactory.binaryDecoder(data, null));
        } catch (final IOException | RuntimeException e) {
            // avro deserialization may throw AvroRuntimeException, NullPointerException, etc
            throw new SerializationException("Error de-serializing Avro message.", e);
        }
    }

    /**
     * Gets the datum reader for the provided writer and reader schema or loads it into the cache.
     *
     * @param writerSchema the writer schema
     * @param readerSchema the reader schema
     * @return a newly created datum reader or an existing one
     */
    protected DatumReader<T> getDatumReader(Schema writerSchema, Schema readerSchema) {
        // String.valueOf turns a null reader schema into the text null, so a missing reader schema
        // gets its own cache entry, separate from any real one.
        return datumReaderCache.computeIfAbsent(new SchemaPair(String.valueOf(writerSchema), String.valueOf(readerSchema)), pair -> {
            if (readerSchema == null) {
                // With only the writer schema, records are read in the writer's own shape; with
                // both schemas, Avro resolves the written data into the reader schema.
                return new GenericDatumReader<>(writerSchema);
            } else {
                return new GenericDatumReader<>(writerSchema, readerSchema);
            }
        });
    }

    /**
     * Class representing the writerSchema and readerSchema pair
     */
    @AllArgsConstructor
    @EqualsAndHashCode
    static class SchemaPair {
        /**
         * Lombok generates equals and hashCode over both strings, which makes the pair work as a
         * value key in the reader cache.
         */
        private final String writerSchema;
        private final String readerSchema;
    }
}
