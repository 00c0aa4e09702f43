/*
 * Builds JSON schema validators in which compatibility means only that the candidate's id equals
 * the id of stored versions. Schemas are parsed with Jackson, and a missing id or a parse failure
 * raises InvalidSchemaException, while an id mismatch raises IncompatibleSchemaException. The
 * direction of a level is ignored, and only the transitive flag matters.
 */
package com.syratec.dataservices.schemaregistry.compatibility.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jsonSchema.JsonSchema;
import com.syratec.dataservices.schemaregistry.compatibility.AbstractCompatibilityValidatorsFactory;
import com.syratec.dataservices.schemaregistry.compatibility.CompatibilityValidator;
import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;
import com.syratec.dataservices.schemaregistry.exceptions.IncompatibleSchemaException;
import com.syratec.dataservices.schemaregistry.exceptions.InvalidSchemaException;

import java.io.IOException;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JsonCompatibilityValidatorsFactory extends AbstractCompatibilityValidatorsFactory<JsonSchema> {
    @Override
    protected Optional<CompatibilityValidator> makeValidator(CompatibilityLevel compatibilityLevel) {
        switch (compatibilityLevel) {
            case FORWARD:
            case BACKWARD:
            case FULL:
                // Non-transitive levels compare against one stored version only.
                return Optional.of(jsonValidator(true));
            case FORWARD_TRANSITIVE:
            case BACKWARD_TRANSITIVE:
            case FULL_TRANSITIVE:
                return Optional.of(jsonValidator(false));
            default:
                return Optional.empty();
        }
    }
    
    @Override
    protected JsonSchema parseSchema(String schema) {
        try {
            // Jackson parse failures are IOExceptions, so any malformed input, stored versions
            // included, becomes InvalidSchemaException.
            return new ObjectMapper().readValue(schema, JsonSchema.class);
        } catch (IOException e) {
            log.warn(e.getMessage(), e);
            throw new InvalidSchemaException();
        }
    }

    private CompatibilityValidator jsonValidator(boolean validateOnlyLast) {
        return (schemaToCheck, schemaHistory) -> {
            JsonSchema newSchema = parseSchema(schemaToCheck);
            
            // The id is checked before the history is read, so an empty history cannot let an
            // id-less schema pass.
            if (newSchema.getId() == null || "".equals(newSchema.getId())) {
                log.warn("JSON schema does not have \"id\" field");
                throw new InvalidSchemaException();
            }
            
            // limit(1) keeps only the first version from mapToStreamDescendingVersions, and with
            // three stored versions the transitive mode checks all three.
            mapToStreamDescendingVersions(schemaHistory)
                    .limit(validateOnlyLast ? 1 : Long.MAX_VALUE)
                    .map(this::parseSchema)
                    .forEach(existingSchema -> {
                        // A stored version with no id never equals the candidate's id, so it fails
                        // as incompatible.
                        if (!newSchema.getId().equals(existingSchema.getId())) {
                            log.warn(existingSchema.getId() + " is not equal to " + newSchema.getId());
                            throw new IncompatibleSchemaException();
                        }
                    });

            return true;
        };
    }
}
