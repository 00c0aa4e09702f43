/*
 * Follows the same V1 decoding path as the generic deserializer, but builds SpecificDatumReader
 * instances so records come back as SpecificRecordBase subtypes, cached in the inherited map under
 * the same key of schema text pairs.
 */
package com.syratec.dataservices.schema.registry.serdes.avro.v1;

import com.google.common.base.Preconditions;

import org.apache.avro.Schema;
import org.apache.avro.io.DatumReader;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificRecordBase;

public class Five9AvroV1SpecificDeserializer<T extends SpecificRecordBase>
    extends Five9AvroV1GenericDeserializer<T> {

  @Override
  protected DatumReader<T> getDatumReader(Schema writerSchema, Schema readerSchema) {
    // A null writer schema fails fast with NullPointerException before a cache key is built.
    Preconditions.checkNotNull(writerSchema);
    return datumReaderCache.computeIfAbsent(
        new SchemaPair(String.valueOf(writerSchema), String.valueOf(readerSchema)),
        pair -> {
          if (readerSchema == null) {
            return new SpecificDatumReader<>(writerSchema);
          }
          return new SpecificDatumReader<>(writerSchema, readerSchema);
        });
  }
}
