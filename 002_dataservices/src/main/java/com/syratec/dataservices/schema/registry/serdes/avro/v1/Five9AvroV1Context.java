/*
 * Defines the V1 wire header: a fixed pair of magic bytes followed by a schema id of
 * SCHEMA_ID_BYTES_SIZE bytes, with HEADER_LENGTH as their sum.
 */
package com.syratec.dataservices.schema.registry.serdes.avro.v1;

import com.syratec.dataservices.schemaregistry.utils.HashUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface Five9AvroV1Context {
  // Current header version to be used by default
  String FIVE9_HEADER_VERSION = "V1";
  // Schema id bytes size.
  int SCHEMA_ID_BYTES_SIZE = HashUtils.HASH_SIZE;
  // Five9 magic bytes to be written
  byte[] FIVE9_MAGIC_BYTES = {0, 1};
  // Header length
  int HEADER_LENGTH = FIVE9_MAGIC_BYTES.length + SCHEMA_ID_BYTES_SIZE;

  static boolean isValidFive9Descriptor(byte[] initialBytes) {
    // ByteBuffer.equals compares the remaining bytes, so this is true only when the input has
    // exactly the magic length and the same contents.
    return ByteBuffer.wrap(FIVE9_MAGIC_BYTES).equals(ByteBuffer.wrap(initialBytes));
  }

  static byte[] getHeader(String schemaId) throws IOException {
    try (var baos = new ByteArrayOutputStream()) {
      baos.write(FIVE9_MAGIC_BYTES);
      // The hex id is decoded into a zeroed buffer of fixed size, so a shorter id is padded with
      // trailing zeros and a longer one makes put throw BufferOverflowException.
      baos.write(ByteBuffer.allocate(SCHEMA_ID_BYTES_SIZE).put(HashUtils.hexToBytes(schemaId)).array());
      return baos.toByteArray();
    }
  }
}
