/*
 * Lists the compatibility levels a subject can use.
 */
package com.syratec.dataservices.schemaregistry.configuration.constants;

import com.syratec.dataservices.schemaregistry.exceptions.InvalidCompatibilityLevelException;

public enum CompatibilityLevel {
    BACKWARD,
    
    BACKWARD_TRANSITIVE,
    
    FORWARD,
    
    FORWARD_TRANSITIVE,
    
    FULL,
    
    FULL_TRANSITIVE,
    
    NONE;
    
    /**
     * Matches text against the constant names ignoring case, so "full_transitive" gives
     * FULL_TRANSITIVE, and throws InvalidCompatibilityLevelException for null, empty or unmatched
     * text.
     */
    public static CompatibilityLevel of(String text) {
        if (text != null && !text.isEmpty()) {
            for (CompatibilityLevel level : CompatibilityLevel.values()) {
                if (level.name().equalsIgnoreCase(text)) {
                    return level;
                }
            }
        }
        
        throw new InvalidCompatibilityLevelException(text);
    }
}
