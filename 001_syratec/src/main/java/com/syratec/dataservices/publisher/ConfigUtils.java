/*
 * Fills {name} placeholders in strings from a Properties lookup, either for one string or for
 * every value of a Properties object in place.
 */
package com.syratec.dataservices.publisher;

import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigUtils.class);
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\{(.*?)\\}");

    private ConfigUtils() {}

    public static String compute(String pattern, Properties resolver) {
        Matcher m = VARIABLE_PATTERN.matcher(pattern);
        // The matcher scans the original text, so placeholders brought in by substituted values
        // are not expanded. An unknown name is logged and keeps its braces, and every occurrence
        // of a known name is replaced; e.g. "{orgId}-x" with orgId=42 becomes "42-x".
        while (m.find()) {
            String key = m.group(1);
            String value = resolver.getProperty(key);

            if (value != null) {
                pattern = pattern.replace("{" + key + "}", value);
            } else {
                LOGGER.error("Failed to resolve variable '{}'", key);
            }
        }
        return pattern;
    }

    public static void resolveInPlace(Properties properties, Properties resolver) {
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            Object value = entry.getValue();
            if (value != null) {
                String resolvedValue = compute(value.toString(), resolver);
                entry.setValue(resolvedValue);
            }
        }
    }
}
