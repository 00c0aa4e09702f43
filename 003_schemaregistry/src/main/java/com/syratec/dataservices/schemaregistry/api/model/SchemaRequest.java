package com.syratec.dataservices.schemaregistry.api.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The request model for the register and compatibility check endpoints.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SchemaRequest {

  private String schema;
}
