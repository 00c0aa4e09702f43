/*
 * Checks the validators returned by CompatibilityValidators.get for each compatibility level and
 * schema type, and also the name parsers of CompatibilityLevel and SchemaType. Each case builds a
 * history map from version number to schema text and calls isCompatible with a candidate schema.
 * An accepted schema returns true, an incompatible one throws IncompatibleSchemaException, and
 * unparsable input throws InvalidSchemaException, so every rejection is asserted as an exception
 * rather than as false.
 */
package com.syratec.dataservices.schemaregistry.compatibility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;
import com.syratec.dataservices.schemaregistry.configuration.constants.SchemaType;
import com.syratec.dataservices.schemaregistry.exceptions.IncompatibleSchemaException;
import com.syratec.dataservices.schemaregistry.exceptions.InvalidCompatibilityLevelException;
import com.syratec.dataservices.schemaregistry.exceptions.InvalidSchemaException;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CompatibilityValidatorsTest {

    /**
     * There are four User records: v1 with a long id, v1 plus an email field that has a default,
     * the same without the default, and a record whose id is a string, which Avro cannot resolve
     * to or from a long.
     */
    private static final String USER_V1 = user("{\"name\":\"id\",\"type\":\"long\"}");
    private static final String WITH_DEFAULT = user("{\"name\":\"id\",\"type\":\"long\"},{\"name\":\"email\",\"type\":\"string\",\"default\":\"\"}");
    private static final String WITHOUT_DEFAULT = user("{\"name\":\"id\",\"type\":\"long\"},{\"name\":\"email\",\"type\":\"string\"}");
    private static final String STRING_ID = user("{\"name\":\"id\",\"type\":\"string\"}");

    /**
     * Wraps a comma-separated field list in a record named User, so every schema here has the same
     * full name and Avro compares them field by field.
     */
    private static String user(String fields) {
        return "{\"type\":\"record\",\"name\":\"User\",\"fields\":[" + fields + "]}";
    }

    /**
     * Picks the Avro validator for the level and checks the schema against the whole history map.
     * In these tests the result is only ever true, because rejection comes as an exception.
     */
    private static boolean avro(CompatibilityLevel level, String schema, Map<Integer, String> history) {
        return CompatibilityValidators.get(level, SchemaType.AVRO).isCompatible(schema, history);
    }

    /**
     * Works like the Avro helper, but the candidate is built from an id alone, so only the id
     * changes between cases.
     */
    private static boolean json(CompatibilityLevel level, String id, Map<Integer, String> history) {
        return CompatibilityValidators.get(level, SchemaType.JSON).isCompatible(jsonSchema(id), history);
    }

    private static String jsonSchema(String id) {
        return "{\"type\":\"object\",\"id\":\"" + id + "\"}";
    }

    @Test
    void avroLevelsCheckReadDirection() {
        Map<Integer, String> v1 = Map.of(1, USER_V1);

        // The new reader has a default for email, so it can read v1 data, which has no email.
        assertTrue(avro(CompatibilityLevel.BACKWARD, WITH_DEFAULT, v1));
        // Without a default, the new reader has no value to put in email.
        assertThrows(IncompatibleSchemaException.class, () -> avro(CompatibilityLevel.BACKWARD, WITHOUT_DEFAULT, v1));
        // Forward means the old v1 reader reads the new data and skips the extra email field.
        assertTrue(avro(CompatibilityLevel.FORWARD, WITHOUT_DEFAULT, v1));
        // The old reader expects email and has no default for it, so it cannot read data written
        // with v1.
        assertThrows(IncompatibleSchemaException.class, () -> avro(CompatibilityLevel.FORWARD, USER_V1, Map.of(1, WITHOUT_DEFAULT)));
        // FULL needs both directions: the default lets this pass, and without it the backward half
        // fails.
        assertTrue(avro(CompatibilityLevel.FULL, WITH_DEFAULT, v1));
        assertThrows(IncompatibleSchemaException.class, () -> avro(CompatibilityLevel.FULL, WITHOUT_DEFAULT, v1));
        // NONE accepts even a change in the type of id.
        assertTrue(avro(CompatibilityLevel.NONE, STRING_ID, v1));
        // A record with no name or fields does not parse, and that is reported as invalid rather
        // than incompatible.
        assertThrows(InvalidSchemaException.class, () -> avro(CompatibilityLevel.BACKWARD, "{\"type\":\"record\"}", v1));
    }

    /**
     * The history holds keys 2 and 10. Non-transitive levels compare only with version 10, which
     * equals the candidate, so they pass. Transitive levels also reach version 2, whose long id
     * cannot match a string id.
     */
    @Test
    void avroTransitiveLevelsCheckEveryVersionAndOthersOnlyTheHighest() {
        // version 10 is the latest although it sorts before 2 as text
        Map<Integer, String> history = Map.of(2, USER_V1, 10, STRING_ID);

        assertTrue(avro(CompatibilityLevel.BACKWARD, STRING_ID, history));
        assertTrue(avro(CompatibilityLevel.FULL, STRING_ID, history));
        assertThrows(IncompatibleSchemaException.class, () -> avro(CompatibilityLevel.BACKWARD_TRANSITIVE, STRING_ID, history));
        assertThrows(IncompatibleSchemaException.class, () -> avro(CompatibilityLevel.FORWARD_TRANSITIVE, STRING_ID, history));
        assertThrows(IncompatibleSchemaException.class, () -> avro(CompatibilityLevel.FULL_TRANSITIVE, STRING_ID, history));
    }

    @Test
    void jsonSchemasMustKeepTheirId() {
        // Version 2, with urn:user, is the latest.
        Map<Integer, String> history = Map.of(1, jsonSchema("urn:person"), 2, jsonSchema("urn:user"));

        // The candidate has the same id as the latest version, so it passes.
        assertTrue(json(CompatibilityLevel.BACKWARD, "urn:user", history));
        // FULL compares only with the latest version, urn:user, and urn:person differs from it.
        assertThrows(IncompatibleSchemaException.class, () -> json(CompatibilityLevel.FULL, "urn:person", history));
        // A transitive level also checks version 1, whose id is urn:person.
        assertThrows(IncompatibleSchemaException.class, () -> json(CompatibilityLevel.BACKWARD_TRANSITIVE, "urn:user", history));
        // NONE skips the id rule.
        assertTrue(json(CompatibilityLevel.NONE, "urn:other", history));
        // A blank id is rejected as an invalid schema, not as an incompatible one.
        assertThrows(InvalidSchemaException.class, () -> json(CompatibilityLevel.FORWARD, "", history));
        // Text that is not JSON at all is also rejected as invalid.
        assertThrows(InvalidSchemaException.class,
                () -> CompatibilityValidators.get(CompatibilityLevel.FORWARD, SchemaType.JSON).isCompatible("not json", history));
        // Schema type NONE accepts any text, even non-JSON, at the FULL level.
        assertTrue(CompatibilityValidators.get(CompatibilityLevel.FULL, SchemaType.NONE).isCompatible("anything", history));
    }

    @Test
    void namesParseIgnoringCase() {
        // Level names match regardless of case, and both an unknown name and null throw.
        assertEquals(CompatibilityLevel.FULL_TRANSITIVE, CompatibilityLevel.of("full_Transitive"));
        assertThrows(InvalidCompatibilityLevelException.class, () -> CompatibilityLevel.of("sideways"));
        assertThrows(InvalidCompatibilityLevelException.class, () -> CompatibilityLevel.of(null));
        // SchemaType.from does not throw here: xml and the literal unknown both map to UNKNOWN.
        assertEquals(SchemaType.JSON, SchemaType.from("json"));
        assertEquals(SchemaType.UNKNOWN, SchemaType.from("xml"));
        assertEquals(SchemaType.UNKNOWN, SchemaType.from("unknown"));
    }
}
