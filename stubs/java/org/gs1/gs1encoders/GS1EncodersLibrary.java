/*
 * Splits GS1 data held per handle in a static context map into AI/value pairs that can later be
 * read back as JSON. Set-data calls pick a parser: bracketed text for the AI-data call, and for
 * the data call a leading "^" for an element string, an http or https prefix for a Digital Link,
 * or else an empty list that still succeeds. Each parser checks values against the AI table and
 * returns null after recording an error; apply then either stores the pairs and clears the error
 * or empties the pairs. The unknown-AI and association flags only affect data set after they
 * change, while the title flag is read when the JSON is built, so it applies whatever the call
 * order.
 */
package org.gs1.gs1encoders;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the native GS1 Syntax Engine library (libgs1encoders), which no package registry
 * serves; GS1Encoder calls these functions where it called the library through JNI.
 * <p>
 * It does the part the app reads (Gs1Decoder): splitting GS1 data into its Application
 * Identifiers (AIs). Input is
 * <ul>
 * <li>an element string, "^" standing for FNC1: "^0109520123456788" + "10ABC^" + "21XYZ";</li>
 * <li>bracketed AI data: "(01)09520123456788(10)ABC" ("\(" for a bracket inside a value);</li>
 * <li>a GS1 Digital Link URI: "https://id.example/01/09520123456788/10/ABC?17=251231";</li>
 * <li>anything else is plain data with no AIs.</li>
 * </ul>
 * Each AI is checked against a table of the common AIs of the GS1 General Specifications (length,
 * numeric or GS1 character set 82, check digit). AIs missing from the table are refused unless
 * unknown AIs are permitted; in an element string an unknown AI cannot be split and is refused.
 * With association validation on, a few common rules apply (01 excludes 02, 02 needs 37, batch and
 * dates need 01/02, serial needs 01, measures need 01/02, repeated AIs must agree).
 * getJSON gives one JSON object per AI: {"ai":"01","title":"GTIN","value":"09520123456788"}.
 * Errors leave the message (getErrMsg) and, for a faulty AI value, markup with the bad part between
 * "|" (getErrMarkup). Encoding into barcode symbols is not part of the stand-in.
 * <p>
 * GS1Encoder has no call that frees a context, so at most MAX_CONTEXTS recent contexts are kept;
 * an older handle reads as an error.
 */
public final class GS1EncodersLibrary {

    private static final int MAX_CONTEXTS = 64;

    private GS1EncodersLibrary() {
    }

    /** The state behind one handle. */
    private static final class Context {
        boolean validateAssociations = true;
        boolean permitUnknownAIs = false;
        boolean includeDataTitles = false;
        String errMsg = "";
        String errMarkup = "";
        List<String[]> elements = new ArrayList<>();
    }

    private static long nextHandle = 1;

    /**
     * The map is access-ordered, so each context() lookup moves that handle to the newest end;
     * creating the 65th handle drops whichever of the 64 was read least recently, not the one
     * created first. The GS1 Syntax Engine instead keeps a context until it is explicitly freed.
     */
    private static final Map<Long, Context> CONTEXTS = new LinkedHashMap<Long, Context>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Context> eldest) {
            return size() > MAX_CONTEXTS;
        }
    };

    private static synchronized Context context(long handle) {
        return CONTEXTS.get(handle);
    }

    // ---- the functions GS1Encoder binds to ----

    static synchronized long gs1encoderInitJNI() {
        long handle = nextHandle++;
        CONTEXTS.put(handle, new Context());
        return handle;
    }

    static String gs1encoderGetErrMarkupJNI(long handle) {
        Context ctx = context(handle);
        return ctx == null ? "" : ctx.errMarkup;
    }

    static String gs1encoderGetErrMsgJNI(long handle) {
        Context ctx = context(handle);
        return ctx == null ? "Invalid encoder context" : ctx.errMsg;
    }

    static String[] gs1encoderGetJSONJNI(long handle) {
        Context ctx = context(handle);
        if (ctx == null) {
            return new String[0];
        }
        String[] out = new String[ctx.elements.size()];
        try {
            for (int i = 0; i < out.length; i++) {
                String[] element = ctx.elements.get(i);
                JSONObject obj = new JSONObject();
                obj.put("ai", element[0]);
                if (ctx.includeDataTitles) {
                    obj.put("title", titleOf(element[0]));
                }
                obj.put("value", element[1]);
                out[i] = obj.toString();
            }
        } catch (JSONException e) {
            return new String[0];
        }
        return out;
    }

    static boolean gs1encoderSetAIdataStrJNI(long handle, String aiDataStr) {
        Context ctx = context(handle);
        if (ctx == null) {
            return false;
        }
        return apply(ctx, parseBracketed(ctx, aiDataStr));
    }

    static boolean gs1encoderSetDataStrJNI(long handle, String dataStr) {
        Context ctx = context(handle);
        if (ctx == null) {
            return false;
        }
        List<String[]> elements;
        if (dataStr == null) {
            elements = fail(ctx, "Data is missing", "");
        } else if (dataStr.startsWith("^")) {
            elements = parseElementString(ctx, dataStr);
        } else if (dataStr.startsWith("http://") || dataStr.startsWith("https://")) {
            elements = parseDigitalLink(ctx, dataStr);
        } else {
            elements = new ArrayList<>();
        }
        return apply(ctx, elements);
    }

    static boolean gs1encoderSetIncludeDataTitlesInHRIJNI(long handle, boolean include) {
        Context ctx = context(handle);
        if (ctx == null) {
            return false;
        }
        ctx.includeDataTitles = include;
        return true;
    }

    static boolean gs1encoderSetPermitUnknownAIsJNI(long handle, boolean permit) {
        Context ctx = context(handle);
        if (ctx == null) {
            return false;
        }
        ctx.permitUnknownAIs = permit;
        return true;
    }

    static boolean gs1encoderSetValidateAIassociationsJNI(long handle, boolean validate) {
        Context ctx = context(handle);
        if (ctx == null) {
            return false;
        }
        ctx.validateAssociations = validate;
        return true;
    }

    // ---- parsing ----

    private static List<String[]> fail(Context ctx, String message, String markup) {
        ctx.errMsg = message;
        ctx.errMarkup = markup;
        return null;
    }

    private static boolean apply(Context ctx, List<String[]> elements) {
        if (elements == null || (ctx.validateAssociations && !checkAssociations(ctx, elements))) {
            ctx.elements = new ArrayList<>();
            return false;
        }
        ctx.errMsg = "";
        ctx.errMarkup = "";
        ctx.elements = elements;
        return true;
    }

    private static List<String[]> parseElementString(Context ctx, String data) {
        List<String[]> elements = new ArrayList<>();
        int pos = 0;
        while (pos < data.length()) {
            if (data.charAt(pos) == '^') {
                pos++;
                continue;
            }
            AiSpec spec = null;
            for (int len = 2; len <= 4 && pos + len <= data.length() && spec == null; len++) {
                spec = lookup(data.substring(pos, pos + len));
            }
            if (spec == null) {
                String rest = data.substring(pos, Math.min(data.length(), pos + 4));
                return fail(ctx, "No known AI is a prefix of: " + rest, "");
            }
            String ai = data.substring(pos, pos + spec.aiLength);
            pos += spec.aiLength;
            int end;
            if (PREDEFINED_LENGTH.containsKey(ai.substring(0, 2))) {
                // The whole element has a fixed length and needs no FNC1 after it.
                end = pos + PREDEFINED_LENGTH.get(ai.substring(0, 2)) - ai.length();
                if (end > data.length()) {
                    return fail(ctx, "AI (" + ai + ") data is too short", "(" + ai + ")|" + data.substring(pos) + "|");
                }
            } else {
                end = data.indexOf('^', pos);
                if (end < 0) {
                    end = data.length();
                }
            }
            String value = data.substring(pos, end);
            if (!checkValue(ctx, ai, spec, value)) {
                return null;
            }
            elements.add(new String[]{ai, value});
            pos = end;
        }
        if (elements.isEmpty()) {
            return fail(ctx, "The data contains no AIs", "");
        }
        return elements;
    }

    private static List<String[]> parseBracketed(Context ctx, String data) {
        List<String[]> elements = new ArrayList<>();
        if (data == null || !data.startsWith("(")) {
            return fail(ctx, "Bracketed AI data must start with \"(\"", "");
        }
        int pos = 0;
        while (pos < data.length()) {
            if (data.charAt(pos) != '(') {
                return fail(ctx, "Expected \"(\" at position " + pos, "");
            }
            int close = data.indexOf(')', pos);
            if (close < 0) {
                return fail(ctx, "Unterminated AI at position " + pos, "");
            }
            String ai = data.substring(pos + 1, close);
            StringBuilder value = new StringBuilder();
            pos = close + 1;
            while (pos < data.length() && data.charAt(pos) != '(') {
                // "\(" stands for a literal bracket in the value.
                if (data.charAt(pos) == '\\' && pos + 1 < data.length() && data.charAt(pos + 1) == '(') {
                    pos++;
                }
                value.append(data.charAt(pos));
                pos++;
            }
            if (!addChecked(ctx, elements, ai, value.toString())) {
                return null;
            }
        }
        return elements;
    }

    private static List<String[]> parseDigitalLink(Context ctx, String data) {
        List<String[]> elements = new ArrayList<>();
        URI uri;
        try {
            uri = new URI(data);
        } catch (Exception e) {
            return fail(ctx, "Invalid Digital Link URI", "");
        }
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        String[] segments = path.split("/");
        // The AI pairs start at the first segment that names a primary key AI; anything before it is
        // the resolver's own path.
        int start = -1;
        for (int i = 0; i + 1 < segments.length; i++) {
            if (DL_PRIMARY_KEYS.contains("|" + segments[i] + "|")) {
                start = i;
                break;
            }
        }
        if (start < 0) {
            return fail(ctx, "No GS1 Digital Link primary key found in the URI path", "");
        }
        if ((segments.length - start) % 2 != 0) {
            return fail(ctx, "The URI path does not consist of AI/value pairs", "");
        }
        for (int i = start; i < segments.length; i += 2) {
            if (!addChecked(ctx, elements, segments[i], urlDecode(segments[i + 1]))) {
                return null;
            }
        }
        String query = uri.getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                // Non-numeric keys are the resolver's own parameters, not AIs.
                if (!key.matches("\\d{2,4}") || eq < 0) {
                    continue;
                }
                if (!addChecked(ctx, elements, key, urlDecode(pair.substring(eq + 1)))) {
                    return null;
                }
            }
        }
        return elements;
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static boolean addChecked(Context ctx, List<String[]> elements, String ai, String value) {
        if (!ai.matches("\\d{2,4}")) {
            fail(ctx, "Invalid AI: " + ai, "");
            return false;
        }
        AiSpec spec = lookup(ai);
        if (spec == null || spec.aiLength != ai.length()) {
            if (!ctx.permitUnknownAIs) {
                fail(ctx, "Unrecognised AI: " + ai, "");
                return false;
            }
            if (value.isEmpty() || value.length() > 90 || !CSET82.matcher(value).matches()) {
                fail(ctx, "AI (" + ai + ") value is not valid", "(" + ai + ")|" + value + "|");
                return false;
            }
        } else if (!checkValue(ctx, ai, spec, value)) {
            return false;
        }
        elements.add(new String[]{ai, value});
        return true;
    }

    /**
     * Checks a value against its AI's components: each is numeric or character set 82, with a
     * minimum and maximum length; a component may end in a check digit.
     */
    private static boolean checkValue(Context ctx, String ai, AiSpec spec, String value) {
        int pos = 0;
        for (int c = 0; c < spec.components.length; c++) {
            Component comp = spec.components[c];
            int remaining = value.length() - pos;
            int len = Math.min(comp.max, remaining);
            if (len < comp.min) {
                fail(ctx, "AI (" + ai + ") data is too short", "(" + ai + ")" + value.substring(0, pos) + "|" + value.substring(pos) + "|");
                return false;
            }
            String part = value.substring(pos, pos + len);
            Pattern charset = comp.numeric ? DIGITS : CSET82;
            if (!charset.matcher(part).matches()) {
                fail(ctx, "AI (" + ai + "): A non-" + (comp.numeric ? "digit" : "CSET 82") + " character was found where one is expected",
                        "(" + ai + ")" + value.substring(0, pos) + "|" + part + "|" + value.substring(pos + len));
                return false;
            }
            if (comp.checkDigit && !checkDigitValid(part)) {
                fail(ctx, "AI (" + ai + "): Incorrect check digit",
                        "(" + ai + ")" + value.substring(0, pos + len - 1) + "|" + part.charAt(len - 1) + "|" + value.substring(pos + len));
                return false;
            }
            pos += len;
        }
        if (pos < value.length()) {
            fail(ctx, "AI (" + ai + ") data is too long", "(" + ai + ")" + value.substring(0, pos) + "|" + value.substring(pos) + "|");
            return false;
        }
        return true;
    }

    // GS1 mod-10: weights 3 and 1 from the right, the last digit being the check digit.
    private static boolean checkDigitValid(String digits) {
        int sum = 0;
        int weight = 3;
        for (int i = digits.length() - 2; i >= 0; i--) {
            sum += (digits.charAt(i) - '0') * weight;
            weight = 4 - weight;
        }
        return (10 - sum % 10) % 10 == digits.charAt(digits.length() - 1) - '0';
    }

    private static boolean checkAssociations(Context ctx, List<String[]> elements) {
        Map<String, String> seen = new HashMap<>();
        for (String[] e : elements) {
            String previous = seen.put(e[0], e[1]);
            if (previous != null && !previous.equals(e[1])) {
                fail(ctx, "Multiple instances of AI (" + e[0] + ") have different values", "");
                return false;
            }
        }
        if (seen.containsKey("01") && seen.containsKey("02")) {
            fail(ctx, "It is invalid to pair AI (01) with AI (02)", "");
            return false;
        }
        for (String ai : seen.keySet()) {
            String[] required = requiredWith(ai);
            if (required == null) {
                continue;
            }
            boolean found = false;
            for (String r : required) {
                found |= seen.containsKey(r);
            }
            if (!found) {
                fail(ctx, "Required AIs for AI (" + ai + ") are not satisfied: " + String.join(" or ", required), "");
                return false;
            }
        }
        return true;
    }

    /**
     * @return the AIs of which at least one must be present with the given AI, or null
     */
    private static String[] requiredWith(String ai) {
        switch (ai) {
            case "02":
                return new String[]{"37"};
            case "37":
                return new String[]{"02", "8026"};
            case "10": case "11": case "13": case "15": case "16": case "17": case "7003":
                return new String[]{"01", "02", "8006"};
            case "21":
                return new String[]{"01", "8006"};
            case "22": case "235": case "250": case "251":
                return new String[]{"01"};
            case "30":
                return new String[]{"01", "02"};
            default:
                // Trade measures (31nn-36nn) describe a trade item.
                if (ai.length() == 4 && ai.charAt(0) == '3' && ai.charAt(1) >= '1' && ai.charAt(1) <= '6') {
                    return new String[]{"01", "02"};
                }
                return null;
        }
    }

    // ---- the AI table ----

    private static final Pattern DIGITS = Pattern.compile("[0-9]*");
    // GS1 AI encodable character set 82.
    private static final Pattern CSET82 = Pattern.compile("[!\"%&'()*+,\\-./0-9:;<=>?A-Z_a-z]*");

    // Elements whose AI starts with these two digits have this total length (AI included) and are
    // not followed by FNC1 in an element string.
    private static final Map<String, Integer> PREDEFINED_LENGTH = new HashMap<>();
    private static final String DL_PRIMARY_KEYS = "|00|01|253|255|401|402|414|417|8003|8004|8006|8010|8013|8017|8018|";

    private static final class Component {
        final boolean numeric;
        final int min;
        final int max;
        final boolean checkDigit;

        Component(boolean numeric, int min, int max, boolean checkDigit) {
            this.numeric = numeric;
            this.min = min;
            this.max = max;
            this.checkDigit = checkDigit;
        }
    }

    private static final class AiSpec {
        final int aiLength;
        final String title;
        final Component[] components;

        AiSpec(int aiLength, String title, Component[] components) {
            this.aiLength = aiLength;
            this.title = title;
            this.components = components;
        }
    }

    private static final Map<String, AiSpec> TABLE = new HashMap<>();

    private static AiSpec lookup(String ai) {
        return TABLE.get(ai);
    }

    private static String titleOf(String ai) {
        AiSpec spec = lookup(ai);
        return spec != null ? spec.title : "UNKNOWN";
    }

    /**
     * @param format components joined by "+": "N18" fixed, "X..20" up to 20, "N6..12" 6 to 12;
     *               a trailing "c" marks a check digit
     */
    private static void ai(String ai, String format, String title) {
        String[] parts = format.split("\\+");
        Component[] components = new Component[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            boolean check = p.endsWith("c");
            if (check) {
                p = p.substring(0, p.length() - 1);
            }
            boolean numeric = p.charAt(0) == 'N';
            String len = p.substring(1);
            int min;
            int max;
            if (len.startsWith("..")) {
                min = 1;
                max = Integer.parseInt(len.substring(2));
            } else if (len.contains("..")) {
                min = Integer.parseInt(len.substring(0, len.indexOf("..")));
                max = Integer.parseInt(len.substring(len.indexOf("..") + 2));
            } else {
                min = max = Integer.parseInt(len);
            }
            components[i] = new Component(numeric, min, max, check);
        }
        TABLE.put(ai, new AiSpec(ai.length(), title, components));
    }

    // An AI ending in "n" stands for ten AIs, the last digit being the decimal places.
    private static void ain(String prefix, String format, String title) {
        for (int d = 0; d <= 9; d++) {
            ai(prefix + d, format, title);
        }
    }

    static {
        for (String p : new String[]{"00", "01", "02", "03", "04", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "31", "32", "33", "34", "35", "36", "41"}) {
            int len;
            switch (p) {
                case "00": len = 20; break;
                case "01": case "02": case "03": case "41": len = 16; break;
                case "04": len = 18; break;
                case "20": len = 4; break;
                case "31": case "32": case "33": case "34": case "35": case "36": len = 10; break;
                default: len = 8;
            }
            PREDEFINED_LENGTH.put(p, len);
        }

        ai("00", "N18c", "SSCC");
        ai("01", "N14c", "GTIN");
        ai("02", "N14c", "CONTENT");
        ai("10", "X..20", "BATCH/LOT");
        // Dates such as production, best-before or expiry accept any six digits here, so "251399"
        // passes; the GS1 Syntax Engine also checks that the month and day form a valid date.
        ai("11", "N6", "PROD DATE");
        ai("12", "N6", "DUE DATE");
        ai("13", "N6", "PACK DATE");
        ai("15", "N6", "BEST BEFORE or BEST BY");
        ai("16", "N6", "SELL BY");
        ai("17", "N6", "USE BY OR EXPIRY");
        ai("20", "N2", "VARIANT");
        ai("21", "X..20", "SERIAL");
        ai("22", "X..20", "CPV");
        ai("235", "X..28", "TPX");
        ai("240", "X..30", "ADDITIONAL ID");
        ai("241", "X..30", "CUST. PART No.");
        ai("242", "N..6", "MTO VARIANT");
        ai("243", "X..20", "PCN");
        ai("250", "X..30", "SECONDARY SERIAL");
        ai("251", "X..30", "REF. TO SOURCE");
        ai("253", "N13c+X..17", "GDTI");
        ai("254", "X..20", "GLN EXTENSION COMPONENT");
        ai("255", "N13c+N..12", "GCN");
        ai("30", "N..8", "VAR. COUNT");

        String[][] measures = {
                {"310", "NET WEIGHT (kg)"}, {"311", "LENGTH (m)"}, {"312", "WIDTH (m)"}, {"313", "HEIGHT (m)"},
                {"314", "AREA (m2)"}, {"315", "NET VOLUME (l)"}, {"316", "NET VOLUME (m3)"},
                {"320", "NET WEIGHT (lb)"}, {"321", "LENGTH (in)"}, {"322", "LENGTH (ft)"}, {"323", "LENGTH (yd)"},
                {"324", "WIDTH (in)"}, {"325", "WIDTH (ft)"}, {"326", "WIDTH (yd)"}, {"327", "HEIGHT (in)"},
                {"328", "HEIGHT (ft)"}, {"329", "HEIGHT (yd)"}, {"330", "GROSS WEIGHT (kg)"}, {"331", "LENGTH (m), log"},
                {"332", "WIDTH (m), log"}, {"333", "HEIGHT (m), log"}, {"334", "AREA (m2), log"}, {"335", "VOLUME (l), log"},
                {"336", "VOLUME (m3), log"}, {"337", "KG PER m2"}, {"340", "GROSS WEIGHT (lb)"}, {"341", "LENGTH (in), log"},
                {"342", "LENGTH (ft), log"}, {"343", "LENGTH (yd), log"}, {"344", "WIDTH (in), log"}, {"345", "WIDTH (ft), log"},
                {"346", "WIDTH (yd), log"}, {"347", "HEIGHT (in), log"}, {"348", "HEIGHT (ft), log"}, {"349", "HEIGHT (yd), log"},
                {"350", "AREA (in2)"}, {"351", "AREA (ft2)"}, {"352", "AREA (yd2)"}, {"353", "AREA (in2), log"},
                {"354", "AREA (ft2), log"}, {"355", "AREA (yd2), log"}, {"356", "NET WEIGHT (t oz)"}, {"357", "NET VOLUME (oz)"},
                {"360", "NET VOLUME (qt)"}, {"361", "NET VOLUME (gal.)"}, {"362", "VOLUME (qt), log"}, {"363", "VOLUME (gal.), log"},
                {"364", "VOLUME (in3)"}, {"365", "VOLUME (ft3)"}, {"366", "VOLUME (yd3)"}, {"367", "VOLUME (in3), log"},
                {"368", "VOLUME (ft3), log"}, {"369", "VOLUME (yd3), log"}};
        for (String[] m : measures) {
            ain(m[0], "N6", m[1]);
        }
        ai("37", "N..8", "COUNT");
        ain("390", "N..15", "AMOUNT");
        // The leading three digits of this AI are only checked as digits here, so "000" passes;
        // the GS1 Syntax Engine checks them as an ISO 4217 numeric currency code.
        ain("391", "N3+N..15", "AMOUNT");
        ain("392", "N..15", "PRICE");
        ain("393", "N3+N..15", "PRICE");
        ain("394", "N4", "PRCNT OFF");
        ain("395", "N6", "PRICE/UoM");
        ai("400", "X..30", "ORDER NUMBER");
        ai("401", "X..30", "GINC");
        ai("402", "N17c", "GSIN");
        ai("403", "X..30", "ROUTE");
        ai("410", "N13c", "SHIP TO LOC");
        ai("411", "N13c", "BILL TO");
        ai("412", "N13c", "PURCHASE FROM");
        ai("413", "N13c", "SHIP FOR LOC");
        ai("414", "N13c", "LOC No.");
        ai("415", "N13c", "PAY TO");
        ai("416", "N13c", "PROD/SERV LOC");
        ai("417", "N13c", "PARTY");
        ai("420", "X..20", "SHIP TO POST");
        ai("421", "N3+X..9", "SHIP TO POST");
        // Country AIs accept any three digits here, for example "999"; the GS1 Syntax Engine
        // requires an ISO 3166 numeric country code.
        ai("422", "N3", "ORIGIN");
        ai("423", "N3..15", "COUNTRY - INITIAL PROCESS.");
        ai("424", "N3", "COUNTRY - PROCESS.");
        ai("425", "N3..15", "COUNTRY - DISASSEMBLY");
        ai("426", "N3", "COUNTRY - FULL PROCESS");
        ai("427", "X..3", "ORIGIN SUBDIVISION");
        ai("7001", "N13", "NSN");
        ai("7002", "X..30", "MEAT CUT");
        ai("7003", "N10", "EXPIRY TIME");
        ai("7004", "N..4", "ACTIVE POTENCY");
        ai("7005", "X..12", "CATCH AREA");
        ai("7006", "N6", "FIRST FREEZE DATE");
        ai("7007", "N6..12", "HARVEST DATE");
        ai("7008", "X..3", "AQUATIC SPECIES");
        ai("7009", "X..10", "FISHING GEAR TYPE");
        ai("7010", "X..2", "PROD METHOD");
        ai("8001", "N14", "DIMENSIONS");
        ai("8002", "X..20", "CMT No.");
        ai("8003", "N14c+X..16", "GRAI");
        ai("8004", "X..30", "GIAI");
        ai("8005", "N6", "PRICE PER UNIT");
        ai("8006", "N14c+N4", "ITIP");
        // Any CSET 82 text of up to 34 characters passes as an IBAN here; the GS1 Syntax Engine
        // also checks the IBAN's structure and its check digits.
        ai("8007", "X..34", "IBAN");
        ai("8008", "N8+N..4", "PROD TIME");
        // CPID accepts any CSET 82 text here, including lower-case letters; the GS1 General
        // Specifications limit CPID to character set 39, and the GS1 Syntax Engine enforces that
        // limit.
        ai("8010", "X..30", "CPID");
        ai("8011", "N..12", "CPID SERIAL");
        ai("8012", "X..20", "VERSION");
        ai("8013", "X..25", "GMN");
        ai("8017", "N18c", "GSRN - PROVIDER");
        ai("8018", "N18c", "GSRN - RECIPIENT");
        ai("8019", "N..10", "SRIN");
        ai("8020", "X..25", "REF No.");
        ai("8026", "N14c+N4", "ITIP CONTENT");
        ai("8200", "X..70", "PRODUCT URL");
        ai("90", "X..30", "INTERNAL");
        for (int i = 91; i <= 99; i++) {
            ai(String.valueOf(i), "X..90", "INTERNAL");
        }
    }
}
