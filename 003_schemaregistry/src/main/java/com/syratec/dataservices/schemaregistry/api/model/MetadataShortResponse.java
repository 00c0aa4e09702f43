package com.syratec.dataservices.schemaregistry.api.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The response model for the retrieve event group subscription metadata endpoint.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetadataShortResponse {

  private String metadata;
}
