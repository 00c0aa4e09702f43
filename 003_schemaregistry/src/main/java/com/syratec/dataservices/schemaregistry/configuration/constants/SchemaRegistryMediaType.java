/*
 * Holds media type strings for content negotiation, and the class cannot be instantiated. The qs
 * values give the vendor type 0.9 and plain JSON 0.5, so negotiation that honours qs prefers the
 * vendor type.
 */
package com.syratec.dataservices.schemaregistry.configuration.constants;

public final class SchemaRegistryMediaType {
    
    public static final String APPLICATION_VND_SCHEMA_REGISTRY_V1_JSON_VALUE = "application/vnd.schemaregistry.v1+json";
    
    public static final String APPLICATION_VND_SCHEMA_REGISTRY_JSON_VALUE = "application/vnd.schemaregistry+json";
    
    public static final String APPLICATION_VND_SCHEMA_REGISTRY_JSON_NEGOTIATING_VALUE = "application/vnd.schemaregistry+json; qs=0.9";
    
    public static final String APPLICATION_JSON_NEGOTIATING_VALUE = "application/json; qs=0.5";
    
    private SchemaRegistryMediaType() {
    }
}
