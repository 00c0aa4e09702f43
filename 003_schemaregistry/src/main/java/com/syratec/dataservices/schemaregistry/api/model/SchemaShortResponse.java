package com.syratec.dataservices.schemaregistry.api.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The response model for the retrieve schema by id endpoint.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SchemaShortResponse {

  private String schema;
}
