/*
 * Constant error code strings, each built by joining a shared prefix, a hyphen and a five-digit
 * number, so SUBJECT_NOT_FOUND reads SCMRGSTR-40401.
 */
package com.syratec.dataservices.schemaregistry.api;

public interface ClientErrorCodes {

  /**
   * Changing this prefix changes every code below at once.
   */
  String APP_ERROR_PREFIX = "SCMRGSTR";

  String EVENT_GROUP_ALREADY_EXISTS = APP_ERROR_PREFIX + "-40001";

  String SUBJECT_NOT_FOUND = APP_ERROR_PREFIX + "-40401";
  String VERSION_NOT_FOUND = APP_ERROR_PREFIX + "-40402";
  String SCHEMA_NOT_FOUND = APP_ERROR_PREFIX + "-40403";
  String EVENT_GROUP_NOT_FOUND = APP_ERROR_PREFIX + "-40404";

  String INVALID_AVRO_SCHEMA = APP_ERROR_PREFIX + "-42201";
  String INVALID_VERSION = APP_ERROR_PREFIX + "-42202";
  String INVALID_COMPATIBILITY_LEVEL = APP_ERROR_PREFIX + "-42203";

  String BACKEND_ERROR = APP_ERROR_PREFIX + "-50001";

}
