/*
 * Builds SDK objects from JSON records: a two-level metadata map keyed first by each outer member
 * name and then by each inner member name, and a list of Representation objects built from the
 * "entries" array. Both methods walk the JSON once and copy every element into a new collection.
 */
package com.box.sdk.internal.utils;

import jsonlib.JsonItem;
import jsonlib.JsonRecord;

import com.box.sdk.Metadata;
import com.box.sdk.Representation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Parsers {
    public static Map<String, Map<String, Metadata>> parseAndPopulateMetadataMap(JsonRecord json) {
        Map<String, Map<String, Metadata>> metadataMap = new HashMap<String, Map<String, Metadata>>();

        for (JsonRecord.Field member : json) {
            // Outer members holding JSON null are skipped, so they get no key in the result map.
            if (member.getValue().isNull()) {
                continue;
            }

            String key = member.getName();
            // The inner map is created on first use; if an outer name repeats, its members merge
            // into the same inner map and a later inner name replaces an earlier one.
            Map<String, Metadata> innerMap = metadataMap.get(key);
            if (innerMap == null) {
                innerMap = new HashMap<String, Metadata>();
                metadataMap.put(key, innerMap);
            }

            for (JsonRecord.Field metadataMember : member.getValue().asRecord()) {
                innerMap.put(metadataMember.getName(), new Metadata(metadataMember.getValue().asRecord()));
            }
        }

        return metadataMap;
    }

    public static List<Representation> parseRepresentations(JsonRecord parent) {
        List<Representation> result = new ArrayList<Representation>();

        // The result keeps the order of the "entries" array.
        for (JsonItem entry : parent.get("entries").asArray()) {
            result.add(new Representation(entry.asRecord()));
        }

        return result;
    }

}
