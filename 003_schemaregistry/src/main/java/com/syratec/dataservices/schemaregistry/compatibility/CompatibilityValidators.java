/*
 * Picks a compatibility validator by schema type. Avro and JSON each go to one shared factory
 * created once at class load, and NONE returns EMPTY.
 */
package com.syratec.dataservices.schemaregistry.compatibility;

import com.syratec.dataservices.schemaregistry.compatibility.avro.AvroCompatibilityValidatorsFactory;
import com.syratec.dataservices.schemaregistry.compatibility.json.JsonCompatibilityValidatorsFactory;
import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;
import com.syratec.dataservices.schemaregistry.configuration.constants.SchemaType;
import com.syratec.dataservices.schemaregistry.exceptions.NoValidatorFound;

import java.util.Objects;

public final class CompatibilityValidators {

  private static final AvroCompatibilityValidatorsFactory AVRO_CVF =
      new AvroCompatibilityValidatorsFactory();

  private static final JsonCompatibilityValidatorsFactory JSON_CVF =
      new JsonCompatibilityValidatorsFactory();

  private CompatibilityValidators() {
  }

  public static CompatibilityValidator get(CompatibilityLevel level, SchemaType type) {
    // A null type fails here with NullPointerException before any branch.
    switch (Objects.requireNonNull(type)) {
      case AVRO:
        return AVRO_CVF.get(Objects.requireNonNull(level));
      case JSON:
        return JSON_CVF.get(Objects.requireNonNull(level));
      case NONE:
        // The level is not checked here, so NONE with a null level still returns EMPTY.
        return CompatibilityValidator.EMPTY;
      default:
        // Reached only by a SchemaType constant not listed above.
        throw new NoValidatorFound(type.toString());
    }
  }
}
