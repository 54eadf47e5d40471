/*
 * Decides whether a set of decoded barcodes satisfies any rule from a JSON list, and which
 * barcodes to hand on. fromJson builds one MatchRule per array element; each rule holds
 * BarcodeMatchers that filter by symbology name and by regex and may rewrite the data.
 * applyMatches resets every matcher, then tries the rules in list order, and the first rule whose
 * matchBarcodes succeeds supplies matchedResults. A rule returns the results of its sendToUser
 * matchers or, when result_glue is non-empty, one CONCAT_SCAN result that joins their data.
 */
package app.scan;

import android.text.TextUtils;
import android.util.Log;

import com.honeywell.barcode.HSMDecodeResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartScanConfig {
    /**
     * Holds MatchRule instances only; the raw list is cast back on each use.
     */
    public ArrayList matchRules;

    /**
     * Set only when applyMatches returns true, so after a false return it still holds the previous
     * match, or null if there has been none.
     */
    public BarcodeResult[] matchedResults;

    /**
     * Returns null for a null or empty array. It also returns null when any element fails to
     * parse, which discards every rule; that covers a non-object element, a missing match_barcodes
     * array or an invalid pattern.
     */
    public static SmartScanConfig fromJson(JSONArray json) {
        if (json == null || json.length() == 0)  return null;

        SmartScanConfig cfg = new SmartScanConfig();
        cfg.matchRules = new ArrayList();

        for (int i = 0; i < json.length(); i++) {
            try {
                MatchRule rule = new MatchRule(json.getJSONObject(i));
                cfg.matchRules.add(rule);
            } catch (Exception ex) {
                Log.e("Torvovia", "CRSmartScanConfig\n -> " + json, ex);
                return null;
            }
        }

        if (cfg.matchRules.size() == 0)     return null;

        return cfg;
    }

    public final void clearMatches() {
        for (Object rule : matchRules) {
            ((MatchRule)rule).clearMatchers();
        }
    }

    public boolean applyMatches(BarcodeResult[] results) {
        // Matchers set matchedResult only on success, so it must be cleared first; otherwise a
        // match from an earlier call would satisfy a required matcher.
        clearMatches();

        for (Object r : matchRules) {
            MatchRule rule = (MatchRule)r;

            if (rule.matchBarcodes(results)) {
                matchedResults = new BarcodeResult[rule.matchedBarcodes.size()];

                for (int i = 0; i < matchedResults.length; i++) {
                    matchedResults[i] = (BarcodeResult) rule.matchedBarcodes.get(i);
                }

                return true;
            }
        }

        return false;
    }

    public static class BarcodeMatcher {
        public String symbology;
        public String pattern;
        public String replacement;
        public boolean optional;

        /**
         * Null when pattern is missing or empty; then any data passes the regex step.
         */
        public Pattern compiledPattern;
        public BarcodeResult matchedResult;

        public BarcodeMatcher(JSONObject matcherJson) {
            // A missing key yields null, which makes matches skip the symbology test.
            symbology = matcherJson.optString("symbology", null);
            replacement = matcherJson.optString("replacement", null);
            pattern = matcherJson.optString("pattern", null);
            optional = matcherJson.optBoolean("optional", false);

            if (!TextUtils.isEmpty(pattern)) {
                // An invalid regex throws here, and fromJson catches it and returns a null config.
                this.compiledPattern = Pattern.compile(pattern);
            }
        }

        public void reset() {
            this.matchedResult = null;
        }

        /**
         * Passes when the symbology name matches ignoring case and the pattern is found anywhere
         * in the data. With pattern "^0+" and replacement "X", data "0012" is stored as "X12" in a
         * copy; an empty replacement keeps the data as it is. A failed test leaves matchedResult
         * as it was.
         */
        public boolean matches(BarcodeResult result) {
            if (result == null) {
                return false;
            }

            if (symbology != null && !symbology.equalsIgnoreCase(result.getSymbologyName())) {
                return false;
            }

            if (compiledPattern != null) {
                try {
                    String originalData = result.getData();
                    Matcher matcher = this.compiledPattern.matcher(originalData);

                    if (!matcher.find()) {
                        return false;
                    }

                    if (!TextUtils.isEmpty(replacement))
                        result = result.copyWithData(matcher.replaceAll(replacement));
                } catch (Exception ex) {
                    Log.e("TorvoVia", "matchBarcode regex error", ex);
                    return false;
                }
            }

            matchedResult = result;
            return true;
        }
    }

    public static class MatchRule {
        public ArrayList matchers = new ArrayList();
        /**
         * Indices into matchers whose matched barcode is returned to the caller, in ascending
         * order.
         */
        public ArrayList sendToUserIndices = new ArrayList();

        public ArrayList matchedBarcodes = new ArrayList();
        public boolean matchInOrder;
        public String resultGlue;

        public MatchRule(JSONObject ruleJson) throws JSONException {
            JSONArray matchArray = ruleJson.getJSONArray("match_barcodes");

            for (int i=0; i<matchArray.length(); i++) {
                BarcodeMatcher matcher = new BarcodeMatcher(matchArray.getJSONObject(i));
                matchers.add(matcher);

                if (matchArray.getJSONObject(i).optBoolean("sendToUser", false)) {
                    sendToUserIndices.add(i);
                }
            }

            matchInOrder = ruleJson.optBoolean("match_order", false);
            // Without the key this is the empty string, which turns joining off.
            resultGlue = ruleJson.optString("result_glue");
        }

        public void clearMatchers() {
            for (Object o : matchers) {
                ((BarcodeMatcher)o).reset();
            }
        }

        public final String joinBarcodes(List results) {
            ArrayList datas = new ArrayList();
            for (BarcodeResult r : (List<BarcodeResult>) results)
                datas.add(r.getData());

            return TextUtils.join(resultGlue, datas);
        }

        /**
         * In unordered mode, each matcher in turn takes the first unclaimed barcode it matches and
         * removes it from the working set, so two matchers never claim the same barcode. A
         * required matcher that finds no match fails the rule, while an optional one is skipped.
         * In ordered mode, matcher j is tested only against the barcode at index j.
         */
        public boolean matchBarcodes(BarcodeResult[] barcodes) {
            matchedBarcodes.clear();

            ArrayList workingSet = new ArrayList<BarcodeResult>(Arrays.asList(barcodes));

            barcode_loop:
            for (int j=0; j<matchers.size(); j++) {
                BarcodeMatcher matcher = (BarcodeMatcher) matchers.get(j);

                if (!matchInOrder) {
                    for (int i = 0; i < workingSet.size(); i++) {
                        if (matcher.matches( (BarcodeResult)workingSet.get(i) )) {
                            workingSet.remove(i);
                            continue barcode_loop;
                        }
                    }

                    if (!matcher.optional && matcher.matchedResult == null) {
                        matchedBarcodes.clear();
                        return false;
                    }
                } else {
                    if (j < barcodes.length && (matcher.matches( (BarcodeResult)workingSet.get(j)) || matcher.optional)) {
                        continue;
                    }

                    matchedBarcodes.clear();
                    return false;
                }
            }

            // Matching every required matcher is not enough: the rule passes only if at least one
            // sendToUser matcher matched, and the results follow the order of the JSON entries.
            ArrayList mBarcodes = new ArrayList();
            for (Object itm : sendToUserIndices) {
                int idx = (Integer) itm;
                if (idx < matchers.size() && ((BarcodeMatcher)matchers.get(idx)).matchedResult != null) {
                    mBarcodes.add(((BarcodeMatcher)matchers.get(idx)).matchedResult);
                }
            }

            matchedBarcodes.clear();
            if (mBarcodes.size() > 0) {
                matchedBarcodes.addAll(mBarcodes);

                // With glue "-" and data "ABC" and "123", the single result carries "ABC-123" and
                // the first barcode's bitmap. If building it throws, the separate results are
                // kept.
                if (!resultGlue.isEmpty()) {
                    try {
                        String resValue = joinBarcodes(matchedBarcodes);

                        long[] replyTimes = new long[7];
                        HSMDecodeResult res = new HSMDecodeResult(resValue.getBytes(),
                                resValue, resValue.length(),
                                Symbology2.SESYM_CONCAT_SCAN.getSymbologyString(),
                                0.0,
                                null, replyTimes);

                        BarcodeResult newRes = new BarcodeResult(res, ((BarcodeResult) matchedBarcodes.get(0)).getBitmap());

                        matchedBarcodes.clear();
                        matchedBarcodes.add(newRes);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                return true;
            } else {
                return false;
            }
        }
    }


}
