/*
 * Static readers that turn the loosely typed maps and lists of a parsed reply into plain Java
 * values. Each reader accepts a null map, a missing key or a value of the wrong type, and returns
 * "", 0, false or a new empty container instead, so model constructors can read every field
 * without checks. number builds on longNumber, numbers on longNumbers, and toList on objects, so
 * each family follows one set of conversion rules. toList creates models by reflection, through a
 * public constructor that takes a Map.
 */
package com.drarano.framework.cloud.openapi.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads typed values out of a cloud reply object as JsonUtils.parseJson gives it (maps, lists,
 * String, Integer, Long, Boolean, Double). A missing or mistyped value gives the type's empty value.
 */
public class ModelValues {

    public static String text(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        // Any non-null value becomes text through String.valueOf, so the number 12 gives "12" and
        // Boolean.TRUE gives "true".
        return value == null ? "" : String.valueOf(value);
    }

    public static int number(Map<String, Object> map, String key) {
        // The narrowing cast keeps only the low 32 bits, so 4294967297 comes back as 1; numeric
        // strings are accepted through longNumber.
        return (int) longNumber(map, key);
    }

    public static long longNumber(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) {
            // Decimal values are cut toward zero: 3.9 gives 3 and -3.9 gives -3.
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                // "42" gives 42, while "4.2" or "abc" fail to parse and give 0.
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public static double decimal(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            // A numeric string such as "1.5" parses; a missing key becomes the text "null", which
            // fails to parse and gives 0.
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean flag(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // intValue decides, so 0.5 becomes 0 and gives false, and the long 4294967296 also
            // narrows to 0 and gives false.
            return ((Number) value).intValue() != 0;
        }
        // Only "true" in any letter case, or exactly "1", counts as true; a missing key becomes
        // "null" and gives false.
        return "true".equalsIgnoreCase(String.valueOf(value)) || "1".equals(String.valueOf(value));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        // Missing or non-map values give a new empty map, so callers can chain further reads on
        // it; that map is not put back into the source.
        return value instanceof Map ? (Map<String, Object>) value : new HashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> objects(Map<String, Object> map, String key) {
        return objects(map == null ? null : map.get(key));
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> objects(Object value) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // A non-list value gives an empty list, and items that are not maps are skipped, so the
        // result can be shorter than the source list.
        if (value instanceof List) {
            for (Object item : (List<Object>) value) {
                if (item instanceof Map) {
                    list.add((Map<String, Object>) item);
                }
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public static List<Integer> numbers(Map<String, Object> map, String key) {
        List<Integer> list = new ArrayList<Integer>();
        for (Long value : longNumbers(map, key)) {
            // Each long is narrowed like number(): 4294967297 becomes 1.
            list.add(value.intValue());
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public static List<Long> longNumbers(Map<String, Object> map, String key) {
        List<Long> list = new ArrayList<Long>();
        Object value = map == null ? null : map.get(key);
        if (value instanceof List) {
            for (Object item : (List<Object>) value) {
                if (item instanceof Number) {
                    list.add(((Number) item).longValue());
                } else if (item != null) {
                    try {
                        list.add(Long.parseLong(String.valueOf(item)));
                    } catch (NumberFormatException e) {
                        // not a number: left out
                    }
                }
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public static List<String> texts(Map<String, Object> map, String key) {
        List<String> list = new ArrayList<String>();
        Object value = map == null ? null : map.get(key);
        if (value instanceof List) {
            for (Object item : (List<Object>) value) {
                // Unlike longNumbers, null items are kept here as the text "null", so the result
                // has exactly as many entries as the source list.
                list.add(String.valueOf(item));
            }
        }
        return list;
    }

    /**
     * Builds one model per object of the list under key, through the model's Map constructor.
     */
    public static <T> List<T> toList(Map<String, Object> map, String key, Class<T> type) {
        List<T> list = new ArrayList<T>();
        for (Map<String, Object> item : objects(map, key)) {
            try {
                // getConstructor finds only a public constructor that takes Map; if it is missing
                // or throws, the stack trace is printed and that item is dropped, so the list can
                // come out shorter.
                list.add(type.getConstructor(Map.class).newInstance(item));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
