/*
 * Declares fetching a schema by id at v1/schemas/{id}, with the id taken as a string.
 */
package com.syratec.dataservices.schemaregistry.api;

import com.syratec.dataservices.schemaregistry.api.model.SchemaShortResponse;

public interface SchemaControllerApi extends ApiPathVariables {

  String GET_SCHEMA_BY_ID_PATH = API_VERSION + "/schemas/{" + ID + "}";

  SchemaShortResponse getSchemaById(String id);

}
