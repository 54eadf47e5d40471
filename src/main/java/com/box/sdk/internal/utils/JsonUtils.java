/*
 * Adds a member to a JsonRecord only when the value is non-null, with one overload per value type,
 * so a null leaves the record untouched and the member is left out rather than written as JSON
 * null. Each overload picks the record's matching put method; enums and dates are turned into
 * strings first.
 */
package com.box.sdk.internal.utils;

import jsonlib.JsonRecord;

import com.box.sdk.BoxDateFormat;

import java.util.Date;
import java.util.Locale;

public class JsonUtils {

    public static void addIfNotNull(JsonRecord json, String member, String value) {
        if (value != null) {
            json.putString(member, value);
        }
    }

    public static void addIfNotNull(JsonRecord json, String member, Boolean value) {
        if(value != null) {
            json.putBoolean(member, value);
        }
    }

    public static void addIfNotNull(JsonRecord json, String member, Integer value) {
        if(value != null) {
            json.putInt(member, value);
        }
    }

    public static void addIfNotNull(JsonRecord json, String member, Long value) {
        if(value != null) {
            json.putLong(member, value);
        }
    }

    public static void addIfNotNull(JsonRecord json, String member, Enum value) {
        if(value != null) {
            // The constant's name is lower-cased with the root locale, so a constant READ_ONLY
            // becomes "read_only" whatever the device locale is.
            json.putString(member, value.name().toLowerCase(Locale.ROOT));
        }
    }

    public static void addIfNotNull(JsonRecord json, String member, Date value) {
        if(value != null) {
            // Dates are written as strings formatted by BoxDateFormat, not as numbers.
            json.putString(member, BoxDateFormat.format(value));
        }
    }

    public static void addIfNotNull(JsonRecord json, String member, JsonRecord value) {
        if(value != null) {
            json.putValue(member, value);
        }
    }

    public static void addIfNotNull(JsonRecord json, String member, Double value) {
        if(value != null) {
            json.putDouble(member, value);
        }
    }
}
