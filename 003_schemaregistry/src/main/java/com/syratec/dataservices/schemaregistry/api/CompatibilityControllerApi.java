/*
 * Declares the compatibility test operation and its path, which expands to
 * v1/subjects/{subject}/versions/{versionId}:test, the subject-version path with a :test suffix.
 */
package com.syratec.dataservices.schemaregistry.api;

import com.syratec.dataservices.schemaregistry.api.model.CompatibilityCheckResponse;
import com.syratec.dataservices.schemaregistry.api.model.SchemaRequest;

public interface CompatibilityControllerApi extends ApiPathVariables {

  String PUT_CHECK_COMPATIBILITY_PATH =
      API_VERSION + "/subjects/{" + SUBJECT + "}/versions/{" + VERSION_ID + "}:test";

  CompatibilityCheckResponse putCheckCompatibility(String subject, String versionId,
      SchemaRequest schemaRequest);

}
