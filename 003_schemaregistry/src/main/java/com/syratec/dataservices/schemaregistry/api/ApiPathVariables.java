package com.syratec.dataservices.schemaregistry.api;

/**
 * Holds path variables and common values. Not a REST endpoint.
 */
public interface ApiPathVariables {

  String SERVICE_NAME = "schema-registry";
  String API_VERSION = "v1";

  String ID = "id";
  String EVENT_GROUP = "eventGroup";
  String SUBJECT = "subject";
  String VERSION_ID = "versionId";
  /**
   * Literal path value that stands for the newest version in place of a numeric version id.
   */
  String LATEST_VERSION_ID = "latest";

}
