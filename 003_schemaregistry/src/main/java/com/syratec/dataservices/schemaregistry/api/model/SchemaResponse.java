package com.syratec.dataservices.schemaregistry.api.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The response model for the retrieve schema by subject and version endpoint.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SchemaResponse {

  private String subject;
  private Integer version;
  private String id;
  private String schema;
}
