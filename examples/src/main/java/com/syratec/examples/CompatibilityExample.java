/*
 * Prints one line per case showing what the Avro and JSON compatibility validators say about a
 * candidate schema after a single earlier one, then shows how level and schema type names are
 * parsed. Each check passes a history of version 1 only, so every level, transitive or not,
 * compares against that one schema. A rejection is printed as the exception's class name instead
 * of ending the run.
 */
package com.syratec.examples;

import com.syratec.dataservices.schemaregistry.compatibility.CompatibilityValidators;
import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;
import com.syratec.dataservices.schemaregistry.configuration.constants.SchemaType;

import java.util.Map;

/**
 * 003_schemaregistry: the compatibility validators for Avro and JSON schemas, and the level and
 * schema type names.
 */
public class CompatibilityExample {

    /**
     * These are the same four User records the validator test uses: a long id, an added email with
     * and without a default, and a string id.
     */
    private static final String USER_V1 = "{\"type\":\"record\",\"name\":\"User\",\"fields\":[{\"name\":\"id\",\"type\":\"long\"}]}";
    private static final String USER_WITH_DEFAULT = "{\"type\":\"record\",\"name\":\"User\",\"fields\":[{\"name\":\"id\",\"type\":\"long\"},"
            + "{\"name\":\"email\",\"type\":\"string\",\"default\":\"\"}]}";
    private static final String USER_WITHOUT_DEFAULT = "{\"type\":\"record\",\"name\":\"User\",\"fields\":[{\"name\":\"id\",\"type\":\"long\"},"
            + "{\"name\":\"email\",\"type\":\"string\"}]}";
    private static final String USER_STRING_ID = "{\"type\":\"record\",\"name\":\"User\",\"fields\":[{\"name\":\"id\",\"type\":\"string\"}]}";

    public static void main(String[] args) {
        // The unit test expects true here, because the default fills the missing email.
        check(CompatibilityLevel.BACKWARD, SchemaType.AVRO, USER_WITH_DEFAULT, USER_V1);
        // The unit test expects IncompatibleSchemaException here, because no default fills email.
        check(CompatibilityLevel.BACKWARD, SchemaType.AVRO, USER_WITHOUT_DEFAULT, USER_V1);
        // The old reader skips the extra field, so the result is true.
        check(CompatibilityLevel.FORWARD, SchemaType.AVRO, USER_WITHOUT_DEFAULT, USER_V1);
        // Reversed, the old reader needs an email and has no default, so the result is
        // IncompatibleSchemaException.
        check(CompatibilityLevel.FORWARD, SchemaType.AVRO, USER_V1, USER_WITHOUT_DEFAULT);
        check(CompatibilityLevel.FULL, SchemaType.AVRO, USER_WITH_DEFAULT, USER_V1);
        // With one earlier version, FULL_TRANSITIVE acts as FULL, and a long id against a string
        // id fails in both directions.
        check(CompatibilityLevel.FULL_TRANSITIVE, SchemaType.AVRO, USER_STRING_ID, USER_V1);
        // NONE prints true whatever the change.
        check(CompatibilityLevel.NONE, SchemaType.AVRO, USER_STRING_ID, USER_V1);
        // Both JSON schemas keep the id urn:user but differ in type.
        check(CompatibilityLevel.BACKWARD, SchemaType.JSON, "{\"type\":\"object\",\"id\":\"urn:user\"}", "{\"type\":\"string\",\"id\":\"urn:user\"}");
        // The ids differ, which is the case the unit tests expect to be rejected.
        check(CompatibilityLevel.BACKWARD_TRANSITIVE, SchemaType.JSON, "{\"type\":\"object\",\"id\":\"urn:user\"}", "{\"type\":\"object\",\"id\":\"urn:person\"}");

        // Names in mixed or lower case parse.
        System.out.println("CompatibilityLevel.of(\"full_transitive\") = " + CompatibilityLevel.of("full_transitive"));
        try {
            // An unknown name throws, and the catch prints the exception's class and message
            // instead of stopping main.
            CompatibilityLevel.of("sideways");
        } catch (RuntimeException e) {
            System.out.println("CompatibilityLevel.of(\"sideways\") -> " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        // from does not throw: xml yields UNKNOWN.
        System.out.println("SchemaType.from(\"json\") = " + SchemaType.from("json") + ", SchemaType.from(\"xml\") = " + SchemaType.from("xml"));
    }

    private static void check(CompatibilityLevel level, SchemaType type, String schema, String previous) {
        String result;
        try {
            // The history is Map.of(1, previous), and String.valueOf turns the boolean into text.
            result = String.valueOf(CompatibilityValidators.get(level, type).isCompatible(schema, Map.of(1, previous)));
        } catch (RuntimeException e) {
            // Any RuntimeException, including InvalidSchemaException, is printed by its simple
            // name.
            result = e.getClass().getSimpleName();
        }
        System.out.println(type + " " + level + ": " + schema + " after " + previous + " -> " + result);
    }
}
