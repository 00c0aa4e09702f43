package com.syratec.dataservices.schemaregistry.api.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The response model for the register schema endpoint: the id of the schema.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SchemaRegisterResponse {

  private String id;
}
