/*
 * Holds one compatibility verdict.
 */
package com.syratec.dataservices.schemaregistry.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CompatibilityCheckResponse {

  /**
   * Lombok names the getter isCompatible(), so without this Jackson would write the key as
   * compatible.
   */
  @JsonProperty("isCompatible")
  private boolean isCompatible;

}
