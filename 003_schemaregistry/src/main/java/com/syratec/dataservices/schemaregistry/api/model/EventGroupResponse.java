package com.syratec.dataservices.schemaregistry.api.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The response model for the retrieve event group by subject endpoint.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EventGroupResponse {

  /**
   * Only field; the response body is a single-field object.
   */
  private String eventGroup;
}
