/*
 * Builds Avro compatibility validators from Avro's SchemaValidatorBuilder, choosing a read
 * strategy and a latest-only or all-versions mode for each compatibility level. The validator it
 * returns is a lambda that parses the candidate schema and every stored version through
 * parseSchema, then hands them to Avro's validate. Parse errors become InvalidSchemaException and
 * validation failures become IncompatibleSchemaException, so a check either passes with true or
 * throws.
 */
package com.syratec.dataservices.schemaregistry.compatibility.avro;

import com.syratec.dataservices.schemaregistry.compatibility.AbstractCompatibilityValidatorsFactory;
import com.syratec.dataservices.schemaregistry.compatibility.CompatibilityValidator;
import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;
import com.syratec.dataservices.schemaregistry.exceptions.IncompatibleSchemaException;
import com.syratec.dataservices.schemaregistry.exceptions.InvalidSchemaException;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.avro.Schema;
import org.apache.avro.SchemaParseException;
import org.apache.avro.SchemaValidationException;
import org.apache.avro.SchemaValidator;
import org.apache.avro.SchemaValidatorBuilder;

@Slf4j
public class AvroCompatibilityValidatorsFactory extends AbstractCompatibilityValidatorsFactory<Schema> {
    @Override
    protected Optional<CompatibilityValidator> makeValidator(CompatibilityLevel compatibilityLevel) {
        // A fresh builder is made per call, and each strategy method returns that same builder for
        // the following call.
        SchemaValidatorBuilder validatorBuilder = new SchemaValidatorBuilder();
        
        // canRead checks that the candidate can read data from existing versions, canBeRead checks
        // the reverse, and mutualRead checks both.
        switch (compatibilityLevel) {
            case BACKWARD:
                return makeLatestOrAllValidator(validatorBuilder.canReadStrategy(), true);
            case BACKWARD_TRANSITIVE:
                return makeLatestOrAllValidator(validatorBuilder.canReadStrategy(), false);
            case FORWARD:
                return makeLatestOrAllValidator(validatorBuilder.canBeReadStrategy(), true);
            case FORWARD_TRANSITIVE:
                return makeLatestOrAllValidator(validatorBuilder.canBeReadStrategy(), false);
            case FULL:
                return makeLatestOrAllValidator(validatorBuilder.mutualReadStrategy(), true);
            case FULL_TRANSITIVE:
                return makeLatestOrAllValidator(validatorBuilder.mutualReadStrategy(), false);
            // NONE, and any level without a case, gets no validator.
            default:
                return Optional.empty();
        }
    }
    
    @Override
    protected Schema parseSchema(String schema) {
        // A new Parser is used each time because a Parser keeps the named types it has already
        // defined and would reject the same record name in a second schema.
        return new Schema.Parser().parse(schema);
    }
    
    private Optional<CompatibilityValidator> makeLatestOrAllValidator(SchemaValidatorBuilder validatorBuilder, boolean validatesOnlyLatest) {
        // Avro's validateLatest checks only the first schema of the list, so the order from
        // mapToStreamDescendingVersions decides which version counts as latest.
        return Optional.of(validatesOnlyLatest ? validatorBuilder.validateLatest() : validatorBuilder.validateAll())
                .map(schemaValidator -> (schemaToCheck, schemaHistory) -> callValidator(schemaValidator, schemaToCheck, schemaHistory));
    }
    
    private boolean callValidator(SchemaValidator schemaValidator, String schemaToCheck, Map<Integer, String> schemaHistory) {
        try {
            schemaValidator.validate(
                    parseSchema(schemaToCheck),
                    mapToStreamDescendingVersions(schemaHistory).map(this::parseSchema).collect(Collectors.toList())
            );
        } catch (SchemaParseException e) {
            // Newlines are flattened so the Avro message stays on one log line; a malformed stored
            // version also ends up here.
            log.warn(e.getMessage().replaceAll("\n", " "), e);
            throw new InvalidSchemaException();
        } catch (SchemaValidationException e) {
            log.warn(e.getMessage().replaceAll("\n", " "), e);
            throw new IncompatibleSchemaException();
        }
        
        // An empty history reaches this line, since Avro finds nothing to check against.
        return true;
    }
}
