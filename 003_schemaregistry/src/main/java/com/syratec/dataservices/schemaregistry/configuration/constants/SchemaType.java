/*
 * Lists schema kinds. from() is the Jackson creator, matches names ignoring case, and returns
 * UNKNOWN for null or unmatched text.
 */
package com.syratec.dataservices.schemaregistry.configuration.constants;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum SchemaType {
    AVRO,
    JSON,
    NONE,
    UNKNOWN;
    
    @JsonCreator
    public static SchemaType from(String type) {
        for (SchemaType schemaType : SchemaType.values()) {
            if (!UNKNOWN.equals(schemaType) && schemaType.name().equalsIgnoreCase(type)) {
                return schemaType;
            }
        }
        
        return UNKNOWN;
    }
}
