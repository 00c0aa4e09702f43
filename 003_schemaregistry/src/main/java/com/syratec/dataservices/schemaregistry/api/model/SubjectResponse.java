package com.syratec.dataservices.schemaregistry.api.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The response model for the retrieve subject by event group endpoint.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubjectResponse {

  private String subject;
}
