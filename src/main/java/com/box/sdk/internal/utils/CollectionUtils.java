/*
 * Static helpers that copy an iterable into a list, apply a mapper to each element of a
 * collection, and render a map as text with one key=value entry per line inside braces.
 */
package com.box.sdk.internal.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CollectionUtils {
    public interface Mapper<T_Result, T_Source> {
        T_Result map(T_Source source);
    }

    public static String toKeyValueString(Map<?, ?> map, Object key) {
        return key + "=" + map.get(key);
    }

    public static <T> List<T> createListFrom(Iterable<T> iterable) {
        List<T> list = new ArrayList<T>();

        for (T o : iterable) {
            list.add(o);
        }

        return list;
    }

    public static <T_Result, T_Source> List<T_Result> map(Collection<T_Source> source, Mapper<T_Result, T_Source> mapper) {
        List<T_Result> result = new LinkedList<T_Result>();

        for (T_Source object : source) {
            result.add(mapper.map(object));
        }

        return result;
    }

    /**
     * Entries follow the key set's iteration order, and an empty map still gets the prefix and
     * suffix, giving "{\n\n}".
     */
    public static String mapToString(Map<?, ?> map) {
        return map.keySet().stream().map((obj) -> toKeyValueString(map, obj))
                .collect(Collectors.joining(",\n", "{\n", "\n}"));
    }
}
