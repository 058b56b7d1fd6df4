package io.dcloud.uniplugin.util;

import java.util.Map;

/**
 * Reads values from the page's option maps.
 */
public class DataUtil {

    public static String getStringValue(Map<String, Object> map, String key) {
        return getStringValue(map, key, null);
    }

    /**
     * A missing key or a null value gives the default; any other value is given as text.
     */
    public static String getStringValue(Map<String, Object> map, String key, String defaultValue) {
        Object value = map.get(key);
        // For example, 12 gives "12" and true gives "true".
        return value == null ? defaultValue : String.valueOf(value);
    }

    /**
     * Numbers (Integer, Long or BigDecimal from the JSON) are truncated to int; text is parsed,
     * and a missing key, a null or text that is not a number gives the default.
     */
    public static int getIntValue(Map<String, Object> map, String key, int defaultValue) {
        Object value = map.get(key);
        if (value instanceof Number) {
            // A Long beyond the int range wraps, as intValue does.
            return ((Number) value).intValue();
        }
        try {
            // For example, "12.7" gives 12 and " 3 " gives 3. Text beyond the int range is clamped
            // to the int limits by the cast.
            return value == null ? defaultValue : (int) Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
