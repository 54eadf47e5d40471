/*
 * Provides static helpers for webhook payloads. A service descriptor's text is compiled as a
 * Mustache template and rendered against a value, and JSON objects are flattened into single-level
 * string maps. Logging goes through isLoggingEnabled, which returns false, so both logging helpers
 * do nothing.
 */
package com.norsatix.android.torvovia;

import android.util.Log;

import com.github.mustachejava.Mustache;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class WebhookJson {

    /**
     * Compiles the text returned by the descriptor's getName(), its JSON, as a Mustache template
     * named "WebhookObject". Values rendered into it are escaped by JsonStringEscaper.
     */
    public static Mustache parseWebhook(ServiceDescriptor d) {
        String webhook = d.getName();
        Reader reader = new StringReader(webhook);
        return (new JsonStringEscaper()).compile(reader, "WebhookObject");
    }

    public static String toJsonString(ServiceDescriptor d) {
        JSONObject jo = d.toJson();
        return jo.toString();
    }

    public static boolean isLoggingEnabled() {
        return false;
    }

    public static void logDebug(String context, String message) {
        if (isLoggingEnabled()) {
            Log.d("crwh-" + context, message);
        }
    }

    public static void logError(String context, String message, Throwable t) {
        if (isLoggingEnabled()) {
            String stacktrace = Log.getStackTraceString(t);
            Log.d("crwh-" + context, message + "\n" + stacktrace, t);
        }
    }

    /**
     * Renders the compiled template against jvalue into an in-memory string.
     */
    public static String toStringWith(Mustache schema, Object jvalue) {
        StringWriter writer = new StringWriter();
        schema.execute(writer, jvalue);
        return writer.toString();
    }




    /**
     * Creates a map containing all elems in the JSONObject.
     * NOTE: Keys are separated by underscores
     *       Values are converted to string representations
     * @param jo  input to be converted
     * @return new map containing all converted elements
     */
    public static Map toStringMap(JSONObject jo) {
        // Uses the comma delimiter, no key prefix and no answer expansion.
        return flattenJson(jo, null, null, false);
    }


    /**
     * Walks the object recursively: nested objects extend the key with an underscore, array
     * elements get an [index] suffix, and scalars become strings. For example
     * {"a":{"b":1},"c":["x"]} yields a_b=1 and c[0]=x. A null object gives an empty map, and an
     * exception stops the walk and returns the entries gathered so far.
     */
    public static Map flattenJson(JSONObject jo, String currentKey, String arrayDelimiter, boolean autoExpandAnswers) {
        if (arrayDelimiter == null) {
            arrayDelimiter = ",";
        }
        Map result = new HashMap();
        try {
            boolean appendingKeys = (currentKey != null) && !currentKey.trim().isEmpty();

            // The result is a HashMap, so key order is not kept.
            for (Iterator i = (jo == null) ? null : jo.keys(); ((i != null) && i.hasNext()); ) {
                String key = (String)i.next();
                Object value = jo.get(key);

                String newKey = appendingKeys ?  (currentKey + "_" + key) : key;

                if (value instanceof JSONObject) {
                    Map recursiveResult = flattenJson((JSONObject)value, newKey, arrayDelimiter, autoExpandAnswers);
                    result.putAll(recursiveResult);

                } else if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray)value;
                    for (int ii = 0; ii < array.length(); ii++) {
                        Object element = array.get(ii);
                        String elemKey = newKey + "[" + ii + "]";
                        if (element instanceof String) {
                            result.put(elemKey, (String)element);

                        } else if (!(element instanceof JSONObject)) {
                            result.put(elemKey, element.toString());

                        } else {
                            JSONObject elementJO = (JSONObject) element;
                            // With autoExpandAnswers, an object with a qid inside an answers array
                            // becomes two flat keys instead of indexed ones; qid 7 with values
                            // ["10","20"] and qtext Q gives qid_7_question=Q and
                            // qid_7_answer=10,20 with the default delimiter.
                            if (autoExpandAnswers && ("answers".equals(key) && elementJO.has("qid"))) {
                                // parse individual answers into qid and question results
                                String qid = elementJO.getString("qid");
                                JSONArray values = elementJO.getJSONArray("value");
                                String question = elementJO.getString("qtext");

                                List<String> valueList = new ArrayList<>();
                                for (int vi=0; vi<values.length(); vi++) {
                                    valueList.add(values.getString(vi));
                                }

                                String[] valueArray = new String[valueList.size()];
                                valueArray = valueList.toArray(valueArray);

                                result.put("qid_" + qid + "_question", question);
                                result.put("qid_" + qid + "_answer", String.join(arrayDelimiter, valueArray));  // "10,20"

                            } else {
                                Map recursiveResult = flattenJson(elementJO, elemKey, arrayDelimiter, autoExpandAnswers);
                                result.putAll(recursiveResult);
                            }
                        }
                    }

                } else {
                    result.put(newKey, value.toString());

                }
            }
        } catch (Exception e) {
            WebhookJson.logError("readr", "Trouble in WebhookObject.toStringMap()", e);
        }
        return result;
    }

}
