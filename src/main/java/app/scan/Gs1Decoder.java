package app.scan;

import android.util.Log;

import com.honeywell.barcode.HSMDecodeResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.gs1.gs1encoders.GS1Encoder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import org.gs1.gs1encoders.GS1EncoderParameterException;

/**
 * Rewrites scanned GS1 data using JSON rules. Each entry of rules is one rule array, and decode()
 * tries them in order.
 */
public class Gs1Decoder {
    public static final String TAG;
    public JSONArray rules;
    public Exception encodeError;

    public Gs1Decoder(JSONArray rules) {
        this.rules = rules;

        // A flat rule list is wrapped so that rules always holds arrays of rule objects. A flat
        // list is one that is empty or starts with an object. For example, [{"ai":"01"}] becomes
        // [[{"ai":"01"}]].
        if (this.rules != null && (this.rules.length() == 0 || this.rules.optJSONObject(0) != null)) {
            JSONArray newRules = this.rules;
            this.rules = new JSONArray();
            this.rules.put(newRules);
        }
    }

    /**
     * Null rules give no decoder at all, so callers test for null instead of getting a decoder
     * that never formats.
     */
    public static Gs1Decoder fromRules(JSONArray rules) {
        if (rules == null) {
            return null;
        }
        return new Gs1Decoder(rules);
    }

    /**
     * Elements keep their order; only keys of nested objects are sorted.
     */
    public static void writeArray(JSONArray input, JSONStringer writer) throws JSONException {
        writer.array();

        for (int i = 0; i < input.length(); i++) {
            Object obj = input.get(i);
            if (obj instanceof JSONObject) {
                writeObject((JSONObject) obj, writer);
            } else if (obj instanceof JSONArray) {
                writeArray((JSONArray) obj, writer);
            } else if (obj instanceof String) {
                writer.value(obj.toString());
            } else {
                writer.value(obj);
            }
        }

        writer.endArray();
    }

    public static void writeObject(JSONObject obj, JSONStringer writer) throws JSONException {
        Iterator<String> keys = obj.keys();
        List<String> keyNames = new ArrayList<>();
        while (keys.hasNext()) {
            keyNames.add(keys.next());
        }

        // Sort the keys so the output order is stable.
        Collections.sort(keyNames);

        writer.object();

        for (String key : keyNames) {
            Object value = obj.opt(key);

            writer.key(key);

            if (value instanceof JSONObject) {
                writeObject((JSONObject) value, writer);
            } else if (value instanceof JSONArray) {
                writeArray((JSONArray) value, writer);
            } else if (value instanceof String) {
                writer.value(value.toString());
            } else {
                writer.value(value);
            }
        }

        writer.endObject();
    }

    /*
     * Replaces all GS characters in the input string with "^", and prepends "^"
     * unless the string starts with "(", "http" or "^".
     */
    public final String normalizeInput(String input) {
        String data = input.replace(Character.toString((char) 0x1D), "^"); // Replace GS (0x1D) separators
        // Data starting with "(" goes to a different encoder call in createEncoder, so it must not
        // get the "^" prefix. For example, "01012345" becomes "^01012345".
        if (data.startsWith("(") ||
                data.startsWith("http") ||
                data.startsWith("^")
        ) {
            return data;
        } else {
            return "^" + data;
        }
    }

    /**
     * The original result is returned unchanged when it is null or when no rule produced output.
     */
    public HSMDecodeResult rebuildResult(HSMDecodeResult result) {
        if (result == null) {
            return result;
        }

        String rebuild = result.getBarcodeData();
        rebuild = decode(rebuild);
        if (rebuild == null) {
            return result;
        }

        long[] symIds = new long[7];
        symIds[0] = (long) result.getSymbologyId();
        symIds[1] = (long) result.getSymbologyIdEx();
        symIds[2] = result.getModifierId();
        symIds[3] = (long) result.getSymbologyIdEx();
        symIds[4] = (long) result.getCodeId();
        symIds[5] = (long) result.getAIMCodeLetter();
        symIds[6] = (long) result.getAIMModifier();

        return new HSMDecodeResult(rebuild.getBytes(), rebuild, rebuild.length(),
                result.getSymbology(), result.getDecodeTime(), result.getBarcodeBounds(), symIds);
    }

    /**
     * Returns a new array of the same length. Entries that decode() leaves as null are kept as the
     * same objects.
     */
    public BarcodeResult[] normalizeResults(BarcodeResult[] results) {
        if (results == null) {
            return null;
        }

        BarcodeResult[] newResults = new BarcodeResult[results.length];
        for (int idx = 0; idx < results.length; idx++) {
            String text = decode(results[idx].getData());
            if (text != null) {
                newResults[idx] = results[idx].copyWithData(text);
            } else {
                newResults[idx] = results[idx];
            }
        }
        return newResults;
    }

    /*
     * Converts an array of JSON object strings to a JSONArray.
     */
    public final JSONArray parseRules(String[] input) throws JSONException {
        JSONArray newRules = new JSONArray();

        for (String str : input) {
            // Each string must be one JSON object. A malformed string throws and aborts the whole
            // conversion.
            newRules.put(new JSONObject(str));
        }

        return newRules;
    }

    /*
     * Builds the error markup for invalid data; digit-only input gets its
     * trailing check digit verified.
     */
    public final String validatePlainData(String input, String errMarkup) {
        // AI validation markup is returned only when non-empty. Its "|" is swapped for the same
        // marker placed before a bad check digit below.
        if (this.encodeError != null && encodeError instanceof GS1EncoderParameterException) {
            if (errMarkup != null && !errMarkup.isEmpty()) {
                return "AI content validation failed: " + errMarkup.replace("|", "\u29DA");
            }
        } else if (input.matches("^\\d+$")) {
            // Only try to figure out any invalid char(s) if we got digits-only
            int multiplier = 1;
            // Weights alternate 3 and 1 so that the rightmost data digit always gets 3. For
            // example, "4006381333931" has odd length, so weights start at 1. The total is 89, and
            // the check is (10 - 9) % 10 = 1, which matches.
            if (input.length() % 2 == 0) {
                multiplier = 3;
            }
            int total = 0;
            for (int i = 0; i < input.length() - 1; i++) {
                total += Character.getNumericValue(input.charAt(i)) * multiplier;
                // Toggles the weight between 3 and 1.
                multiplier = 4 - multiplier;
            }

            // The outer % 10 turns a remainder of 0 into check digit 0, not 10. A one-digit input
            // has no data digits, so it passes only if it is "0".
            int check = (10 - total % 10) % 10;
            if (check != Character.getNumericValue(input.charAt(input.length() - 1))) {
                return "Plain data validation failed: " + input.substring(0,input.length() - 1) + "\u29DA"+ input.charAt(input.length() - 1) + "\u29DB";
            }
            // Fall through;
        }

        // Reached for valid digits, non-digit input, or empty AI markup.
        return errMarkup;
    }

    /**
     * Each rule object needs an "ai" value, which is "*", a number or a "min-max" range. It also
     * needs an "output" template with __value__, __ai__ and __title__. Returns null when a
     * non-optional rule object matches no element, or when nothing was written.
     */
    public final String formatAis(JSONArray rule, JSONArray json) {
        StringBuilder sb = new StringBuilder();
        boolean foundError = false;

        if ((rule != null) && (json != null)) {
            // If the first rule object has no "ai", the parsed data itself is the output, with
            // keys sorted.
            if (lacksAiRules(rule)) {
                // return the JSON (sorted)!
                return sortedJson(json);
            }

            for (int i = 0; i < rule.length(); i++) {
                JSONObject ruleObj = rule.optJSONObject(i);
                boolean foundAi = false;
                boolean all = "*".equals(ruleObj.optString("ai"));
                int aiMin = -1;
                int aiMax = -1;
                if (!all) {
                    String aiStr = ruleObj.optString("ai");
                    // "310-319" gives the range 310..319, and "01" gives 1..1. If parsing fails,
                    // both stay -1. Then only elements without a numeric ai match, and they never
                    // count as found.
                    String[] aiArray = aiStr.split("-");
                    try {
                        aiMin = Integer.parseInt(aiArray[0]);
                        aiMax = Integer.parseInt(aiArray[aiArray.length - 1]);
                    } catch (Exception e) {
                        Log.e(TAG, "Trouble parsing aiMin/Max", e);
                    }
                }

                for (int j = 0; j < json.length(); j++) {
                    JSONObject result = json.optJSONObject(j);
                    int ai = result.optInt("ai", -1);

                    if (all || (ai >= aiMin && ai <= aiMax)) {
                        // An element without a numeric ai can match "*" but does not count as
                        // found.
                        foundAi = ai >= 0 ? true : false;

                        String separator = ruleObj.optString("separator");
                        // The separator goes only between pieces, never before the first one.
                        if (sb.length() > 0 && ruleObj.has("separator")) {
                            sb.append(separator);
                        }

                        String output = ruleObj.optString("output");
                        // Trigger formatting
                        String value = formatValueSafe(result, ruleObj);
                        output = output.replaceAll("__value__", value);
                        output = output.replaceAll("__ai__", result.optString("ai",""));
                        output = output.replaceAll("__title__", result.optString("title",""));
                        sb.append(output);
                    }
                }
                boolean optional = ruleObj.optBoolean("optional", false);
                if (!foundAi && !optional) {
                    return null;
                }
            }
            // Reached only when every non-optional rule object matched.
            foundError = true;
        }

        if (sb.toString().equals("") || !foundError) {
            return null;
        }

        return sb.toString();
    }

    /*
     * Need to look out for "decimal": true type rules in formatAis()
     */
    public final String formatValue(JSONObject result, JSONObject ruleObj) {
        String value = result.optString("value");

        // For four-digit AIs starting with "3", the last digit is the number of decimal places.
        // For example, AI 3103 with "001250" gives "001.250".
        if (ruleObj.has("decimal") && ruleObj.optBoolean("decimal") == true) {
            String ai = result.optString("ai");
            if (ai.length() == 4 && "3".equals(ai.substring(0,1))) {
                int decimal = Integer.parseInt(ai.substring(ai.length() - 1));

                // With 0 places the value is left as is. A value shorter than the place count
                // throws, and formatValueSafe falls back.
                if (decimal > 0) {
                    int decimalPosition = value.length() - decimal;
                    value = value.substring(0, decimalPosition) + "." + value.substring(decimalPosition);
                }
            }
        }

        if (ruleObj.has("multiplier")) {
            String mult = String.valueOf(ruleObj.opt("multiplier"));
            double multValue = Double.parseDouble(mult) * (Double.parseDouble(value));

            String[] aiArray = mult.split("\\.");
            String[] valArray = value.split("\\.");

            // When both the multiplier and the value are integers, the (int) cast truncates. For
            // example, 2 × "5" gives "10".
            if (aiArray.length == 1 && valArray.length == 1) {
                return String.valueOf((int) multValue);
            }

            // Decimal places come from the value if it has a point, otherwise from the multiplier.
            int decimalPosition = 0;
            if (valArray.length > 1) {
                decimalPosition = valArray[1].length();
            } else if (aiArray.length > 1) {
                decimalPosition = aiArray[1].length();
            }

            // Formats to 9 places, then cuts to decimalPosition. For example, 0.5 × "001.250" =
            // 0.625, formatted as "0.625000000" and cut to "0.625".
            String valueStr = String.format("%.9f", multValue);
            return valueStr.substring(0, valueStr.length() - (9 - decimalPosition));
        }

        return value;
    }

    /**
     * Any parse or substring exception falls back to the raw "value".
     */
    public final String formatValueSafe(JSONObject result, JSONObject ruleObj) {
        try {
            return formatValue(result, ruleObj);
        } catch (Exception e) {
            Log.e(TAG, "Trouble in gs1FormatValue", e);
        }

        return result.optString("value");
    }

    /**
     * Returns null only if creating or setting up the encoder fails. A failure while passing in
     * the data is kept in encodeError, and the encoder is still returned.
     */
    public final GS1Encoder createEncoder(String data, boolean validate) {
        GS1Encoder gs1Encoder = null;
        encodeError = null;
        try {
            // Replace AI delimiters with '^' (in case we will have GS char(s))
            data = normalizeInput(data);

            gs1Encoder = new GS1Encoder();
            gs1Encoder.h(validate);
            gs1Encoder.g(!validate);
            try {
                if (data.startsWith("(")) {
                    gs1Encoder.d(data);
                } else {
                    gs1Encoder.e(data);
                }
                gs1Encoder.f(true);
            } catch (Exception e) {
                encodeError = e;
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            gs1Encoder = null;
        }

        return gs1Encoder;
    }

    /**
     * "error" and "info" are left out when null or empty. If JSON building fails, the raw data is
     * returned instead.
     */
    public final String buildErrorJson(String data, String error, String info) {
        JSONObject obj = new JSONObject();

        try {
            obj.put("barcode", data);
            if (error != null && !error.isEmpty()) {
                obj.put("error", error);
            }
            if (info != null && !info.isEmpty()) {
                obj.put("info", info);
            }
        } catch(JSONException je) {
            Log.e("Parse Error", Log.getStackTraceString(je));
            // Fall back to just presenting the raw barcode result.
            return data;
        }
        return obj.toString();
    }

    /*
     * Formats the AIs by one rule array. A formatting error gives error JSON with return_error,
     * else null, so that the next rule array is tried.
     */
    private String formatRule(String data, JSONArray rule, JSONArray json) {
        try {
            return formatAis(rule, json);
        } catch (Exception e) {
            return shouldReturnError(rule) ? buildErrorJson(data, e.getMessage(), null) : null;
        }
    }

    /*
     * Main GS1 decoding and formatting logic. Pulls in GS1Encoder for each rule chunk
     * and returns the proper formatted string.
     */
    public String decode(String data) {
        if (rules != null) {
            JSONArray json = null;
            boolean validate = false;

            // Rule arrays are tried in order, and the first non-null formatted string is returned.
            for (int i = 0; i < rules.length(); i++) {
                JSONArray rule = rules.optJSONArray(i);

                if (rule != null) {
                    boolean newValidate = shouldValidate(rule);
                    if (json == null || validate != newValidate) {
                        validate = newValidate;
                        GS1Encoder gs1 = createEncoder(data, validate);
                        if (gs1 != null) {
                            try {
                                String err = gs1.b();
                                // An encoder error ends decoding. With return_error set, the
                                // result is error JSON; otherwise it is the raw data rather than
                                // null.
                                if (err != null && !err.isEmpty()) {
                                    if (shouldReturnError(rule)) {
                                        String errMarkup = gs1.a();
                                        errMarkup = validatePlainData(data, errMarkup);
                                        return buildErrorJson(data, err, errMarkup);
                                    }
                                    // If not returning error markup then we return data back as no format was set
                                    return data;
                                }
                                json = parseRules(gs1.c());
                                String str = formatRule(data, rule, json);
                                if (str != null) {
                                    return str;
                                }
                            } catch (Exception e) {
                                // Without return_error, the exception is dropped and the next rule
                                // array is tried.
                                if (shouldReturnError(rule)) {
                                    return buildErrorJson(data, e.getMessage()!=null?e.getMessage():null, null);
                                }
                            }
                        }
                    } else {
                        String str = formatRule(data, rule, json);
                        if (str != null) {
                            return str;
                        }
                    }
                }
            }
        }

        // Null means no rule produced output, and callers keep the original data.
        return null;
    }

    /**
     * Flags are read only from the first object of a rule array.
     */
    public final boolean shouldReturnError(JSONArray rules) {
        if (rules != null && rules.length() > 0 && rules.optJSONObject(0).has("return_error")) {
            return rules.optJSONObject(0).optBoolean("return_error");
        }
        return false;
    }

    public final boolean lacksAiRules(JSONArray rules) {
        return rules.length() == 0 || rules.optJSONObject(0).has("ai") == false;
    }

    /**
     * Like shouldReturnError, this reads only the first rule object and defaults to false.
     */
    public final boolean shouldValidate(JSONArray rules) {
        if (rules != null && rules.length() > 0 && rules.optJSONObject(0).has("validate")) {
            return rules.optJSONObject(0).optBoolean("validate");
        }
        return false;
    }

    /*
     * Sort the input JSONArray recursively. Returns a String representing the input.
     */
    public final String sortedJson(JSONArray input) {
        JSONStringer writer = new JSONStringer();
        try {
            // Sorted keys make equal content give identical text.
            writeArray(input, writer);
        } catch(JSONException e) {
            Log.e(TAG, "Failed to sortJsonArray(). Falling back to regular toString().", e);
            // Fall back to regular toString().
            JSONArray ret = input;
            return ret.toString();
        }

        return writer.toString();
    }

    static {
        TAG = "A";
    }
}
