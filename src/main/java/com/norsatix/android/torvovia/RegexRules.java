package com.norsatix.android.torvovia;

/**
 * Reads and applies a regex transform of a webhook template: {"source": ..., "regex": ...,
 * "replacement": ...}. A value that the regex does not match gives null, which drops a scan
 * template field and makes a response template rule fail to match.
 */
public abstract class RegexRules {

    /**
     * Null when the transform has no source.
     */
    public static String readSource(ScanTransform transform) {
        return transform.toJson().optString("source", null);
    }

    /**
     * An absent regex is empty, which matches any value.
     */
    public static String readRegex(ScanTransform transform) {
        return transform.toJson().optString("regex");
    }

    /**
     * An absent replacement keeps the value as it is ("$0", as ScanMaskRule uses it).
     */
    public static String readReplacement(ScanTransform transform) {
        return transform.toJson().optString("replacement", "$0");
    }

    public static String applyRule(ScanTransform transform, String value) {
        if (value == null) {
            return null;
        }
        return new RegexReplacer(readRegex(transform), readReplacement(transform)).replaceMatches(value);
    }

    public static String applyRegexToSource(ScanTransform transform) {
        return applyRule(transform, readSource(transform));
    }
}
