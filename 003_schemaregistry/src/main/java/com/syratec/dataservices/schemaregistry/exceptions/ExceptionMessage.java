/*
 * Collects message templates for the exceptions; templates with %s are filled by String.format in
 * their constructors in argument order. For example, VERSION_NOT_FOUND with subject "orders" and
 * version "3" gives "Subject orders does not have schema with version 3", while
 * INCOMPATIBLE_SCHEMA and INVALID_SCHEMA are used unchanged.
 */
package com.syratec.dataservices.schemaregistry.exceptions;

public final class ExceptionMessage {
    public static final String INVALID_COMPATIBILITY_LEVEL = "Invalid compatibility level: %s";
    
    public static final String SUBJECT_NOT_FOUND = "Subject %s not found";
    public static final String EVENT_GROUP_NOT_FOUND = "Event group %s not found";
    public static final String EVENT_GROUP_ALREADY_EXISTS = "Event group %s already exists";
    public static final String NO_VALIDATOR_FOR_SCHEMA_TYPE = "Schema of type %s cannot be validated";
    
    public static final String INCOMPATIBLE_SCHEMA = "Schema is incompatible";
    public static final String INVALID_SCHEMA = "Schema is invalid";
    
    public static final String SCHEMA_NOT_FOUND = "Schema %s not found";
    public static final String SCHEMA_NOT_REGISTERED = "Subject %s does not have version with schema %s";
    public static final String VERSION_NOT_FOUND = "Subject %s does not have schema with version %s";
    
    private ExceptionMessage() {
    }
}
