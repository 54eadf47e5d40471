/*
 * Matches a set of decoded barcodes against rules defined in JSON and builds a result text from
 * them. Rules are tried in order, and the first one that matches sets resultText and
 * resultSymbology. Each rule owns BarcodeMatchers that record the value and symbology they last
 * matched; the rule joins the values it selects with its glue string. Because this match state
 * lives in the rule and matcher objects, match resets all of it before every attempt.
 */
package com.norsatix.android.torvovia;

import app.scan.BarcodeResult;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartScanConfig {
    public ArrayList<SmartScanRule> rules;
    public String resultText;
    public String resultSymbology;

    /**
     * Any exception is logged and gives null, such as a missing "match_barcodes" or a bad regex.
     * An empty array also gives null, so a returned config always has at least one rule.
     */
    public static SmartScanConfig fromJson(JSONArray root) {
        SmartScanConfig rs = new SmartScanConfig();
        rs.rules = new ArrayList<>(root.length());

        try {
            for (int i = 0; i < root.length(); i++) {
                JSONObject ruleObj = root.getJSONObject(i);
                SmartScanRule rule = new SmartScanRule(ruleObj);
                rs.rules.add(rule);
            }
        } catch (Exception ex) {
            Log.e("readr", "CRSmartScanConfig\n -> " + root, ex);
            return null;
        }

        if (rs.rules.size() == 0) {
            return null;
        }

        return rs;
    }

    public void reset() {
        resultSymbology = null;
        resultText = null;
        for (SmartScanRule rule : rules) {
            rule.reset();
        }
    }

    public boolean match(final BarcodeResult[] barcodes) {
        // Resetting first stops matched values from an earlier call from counting as matches now.
        reset();

        for (SmartScanRule rule : rules) {
            if (rule.matches(barcodes)) {
                // rule matched
                resultText = rule.resultText;
                resultSymbology = rule.resultSymbology;
                return true;
            }
        }
        return false;
    }

    public static class SmartScanRule {
        public ArrayList<BarcodeMatcher> matchers = new ArrayList<>();
        /**
         * From "match_order", default false. When true, matcher i is compared only with barcode i.
         */
        public boolean matchInOrder;
        public String glue;
        /**
         * Indexes of the matchers whose values make up the result. By default every matcher is
         * used in order: for 3 matchers, {0, 1, 2}.
         */
        public int[] resultIndexes;
        public String resultText;
        public String resultSymbology;

        public SmartScanRule(JSONObject ruleObj) throws JSONException {
            JSONArray matchBarcodes = ruleObj.getJSONArray("match_barcodes");
            for (int i = 0; i < matchBarcodes.length(); i++) {
                JSONObject matchBarcode = matchBarcodes.getJSONObject(i);
                matchers.add(new BarcodeMatcher(matchBarcode));
            }
            matchInOrder = ruleObj.optBoolean("match_order", false);

            JSONArray indexes = ruleObj.optJSONArray("result_barcodes");
            if (indexes != null) {
                resultIndexes = new int[indexes.length()];
                for (int i = 0; i < resultIndexes.length; i++) {
                    resultIndexes[i] = indexes.getInt(i);
                }
            } else {
                resultIndexes = new int[matchers.size()];
                for (int i = 0; i < resultIndexes.length; i++) {
                    resultIndexes[i] = i;
                }
            }

            // optString gives an empty string when "result_glue" is absent, so the values are
            // joined with no separator.
            glue = ruleObj.optString("result_glue");
        }

        public void reset() {
            resultSymbology = null;
            resultText = null;
            for (BarcodeMatcher bm : matchers) {
                bm.reset();
            }
        }

        public boolean matches(final BarcodeResult[] barcodes) {
            // A copy, so that matched barcodes can be removed without changing the caller's array.
            ArrayList<BarcodeResult> results = new ArrayList<>(Arrays.asList(barcodes));

            for (int i = 0; i < matchers.size(); i++) {
                BarcodeMatcher m = matchers.get(i);
                if (!matchInOrder) {
                    // Each matcher takes the first remaining barcode it matches and removes it, so
                    // one barcode cannot satisfy two matchers. For barcodes [A(QR), B(EAN)] and
                    // matchers [EAN, QR], the first matcher takes B and the second takes A.
                    for (int j = 0; j < results.size(); j++) {
                        if (m.matches(results.get(j))) {
                            results.remove(j);
                            break;
                        }
                    }
                    if (m.optional || m.matchedValue != null) {
                        continue;
                    }
                    return false;
                } else {
                    // The bounds check comes before the lookup. Since ordered mode removes
                    // nothing, results.get(i) is barcodes[i]. An optional matcher passes even when
                    // its barcode is missing or does not match.
                    if ((i < barcodes.length && m.matches(results.get(i))) || m.optional) {
                        continue;
                    }

                    return false;
                }
            }

            // match

            ArrayList<String> mv = new ArrayList<>();
            for (int index : resultIndexes) {
                // Out-of-range indexes and unmatched optional matchers are skipped. The symbology
                // comes from the last matcher that adds a value.
                if (index < matchers.size() && matchers.get(index).matchedValue != null) {
                    mv.add(matchers.get(index).matchedValue);
                    resultSymbology = matchers.get(index).matchedSymbology;
                }
            }

            resultText = TextUtils.join(glue, mv);
            // For example, "123" and "ABC" with glue "-" give "123-ABC" and symbology
            // "smart_scan_concat". A single value keeps its own symbology, and no values give ""
            // with a null symbology.
            if (mv.size() > 1) {
                resultSymbology = "smart_scan_concat";
            }

            return true;
        }
    }

    public static class BarcodeMatcher {
        public String symbology;
        public String matchedSymbology;
        public String pattern;
        public String replacement;
        public boolean optional;

        public Pattern compiledPattern;

        public String matchedValue;

        public BarcodeMatcher(JSONObject matchBarcode) {
            // Absent fields stay null: a null symbology accepts any type, and a null pattern
            // accepts any data.
            symbology = matchBarcode.optString("symbology", null);
            replacement = matchBarcode.optString("replacement", null);
            pattern = matchBarcode.optString("pattern", null);
            optional = matchBarcode.optBoolean("optional", false);
            if (pattern != null) {
                // The pattern is compiled once here; an invalid pattern throws out of the
                // constructor, and fromJson catches it.
                compiledPattern = Pattern.compile(pattern);
            }
        }

        public void reset() {
            matchedSymbology = null;
            matchedValue = null;
        }

        public boolean matches(final BarcodeResult barcode) {
            if (barcode == null) {
                return false;
            }

            if (symbology != null && !symbology.equalsIgnoreCase(barcode.getSymbologyName())) {
                return false;
            }

            String value = barcode.getData();
            if (compiledPattern != null) {
                try {
                    Matcher matcher = compiledPattern.matcher(value);
                    // find accepts a match anywhere in the data. With a replacement, replaceAll
                    // rewrites every match: pattern "^0+" with replacement "" turns "00123" into
                    // "123".
                    if (matcher.find()) {
                        if (replacement != null) {
                            value = matcher.replaceAll(replacement);
                        }
                    } else {
                        return false;
                    }
                } catch (Exception ex) {
                    // Runtime failures, such as a replacement that refers to a missing group,
                    // count as no match.
                    Log.e("readr", "matchBarcode regex error", ex);
                    return false;
                }
            }

            // Match state is written only on success.
            matchedValue = value;
            matchedSymbology = barcode.getSymbologyName();

            return true;
        }
    }
}
