/*
 * Base for per-format validator factories that build a validator per level and parse schema text
 * into T.
 */
package com.syratec.dataservices.schemaregistry.compatibility;

import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public abstract class AbstractCompatibilityValidatorsFactory<T> {

  public final CompatibilityValidator get(CompatibilityLevel level) {
    // An empty Optional falls back to EMPTY, which accepts everything.
    return makeValidator(level).orElse(CompatibilityValidator.EMPTY);
  }

  protected abstract Optional<CompatibilityValidator> makeValidator(CompatibilityLevel level);

  protected abstract T parseSchema(String schema);

  /**
   * Streams schemas by descending version key, so {1=a, 3=c, 2=b} gives c, b, a.
   */
  protected Stream<String> mapToStreamDescendingVersions(Map<Integer, String> schemaHistory) {
    Comparator<Map.Entry<Integer, String>> comparator = Comparator.comparingInt(Map.Entry::getKey);
    return schemaHistory.entrySet().stream().sorted(comparator.reversed()).map(Map.Entry::getValue);
  }

}
