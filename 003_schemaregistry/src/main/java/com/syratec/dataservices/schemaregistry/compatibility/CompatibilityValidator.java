/*
 * Checks a schema against a history of schema texts keyed by version number.
 */
package com.syratec.dataservices.schemaregistry.compatibility;

import java.util.Map;

@FunctionalInterface
public interface CompatibilityValidator {

  CompatibilityValidator EMPTY = (schema, schemaHistory) -> true;

  boolean isCompatible(String schema, Map<Integer, String> schemaHistory);

}
