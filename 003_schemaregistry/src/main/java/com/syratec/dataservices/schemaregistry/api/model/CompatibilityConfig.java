/*
 * Holds a compatibility setting as its enum constant name and parses it back to a
 * CompatibilityLevel on demand.
 */
package com.syratec.dataservices.schemaregistry.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CompatibilityConfig {

  private String compatibility;

  public CompatibilityConfig(CompatibilityLevel compatibility) {
    // A null level throws NullPointerException here.
    this.compatibility = compatibility.name();
  }

  /**
   * Keeps the derived level out of JSON output.
   */
  @JsonIgnore
  public CompatibilityLevel getCompatibilityLevel() {
    return CompatibilityLevel.of(compatibility);
  }

}
