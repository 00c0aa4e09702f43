package com.syratec.dataservices.schemaregistry.client.util;

public final class AdditionalStringUtils {

    private AdditionalStringUtils() {
    }

    /**
     * True when the string holds at least one non-whitespace character.
     */
    public static boolean hasText(String str) {
        return str != null && !str.isBlank();
    }
}
