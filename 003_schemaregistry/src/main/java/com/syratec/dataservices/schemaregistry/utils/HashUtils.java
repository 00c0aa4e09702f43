package com.syratec.dataservices.schemaregistry.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Schema ids are the MD5 hash of the schema text, written as lower-case hex; in a message header
 * the id takes HASH_SIZE bytes.
 */
public final class HashUtils {

  public static final int HASH_SIZE = 16;

  private static final HexFormat HEX = HexFormat.of();

  private HashUtils() {
  }

  public static String getSchemaHash(String schema) {
    try {
      return bytesToHex(MessageDigest.getInstance("MD5").digest(schema.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String bytesToHex(byte[] bytes) {
    return HEX.formatHex(bytes);
  }

  public static byte[] hexToBytes(String hex) {
    return HEX.parseHex(hex);
  }

}
