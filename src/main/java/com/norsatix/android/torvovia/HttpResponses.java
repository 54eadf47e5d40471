/*
 * Builds and reads the JSON form of HTTP responses: createResponse stores status code, body, body
 * file path and headers under fixed keys, and the getters read those keys back through
 * Message2.toJson.
 */
package com.norsatix.android.torvovia;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpResponses {

    /**
     * returns the response json as is
     */
    public static JSONObject toJsonObject(JSONObject resp) {
        return resp;
    }

    public static String getBodyFilePath(Message2 resp) {
        JSONObject json = resp.toJson();
        // optString returns an empty string when the key is absent, so a missing path and an empty
        // one look the same.
        return json.optString("bodyFilePath");
    }

    public static int getStatusCode(Message2 resp) {
        JSONObject json = resp.toJson();
        // Absent status codes read as 0, the same value createErrorResponse stores.
        return json.optInt("statusCode", 0);
    }

    public static String getBody(Message2 resp) {
        JSONObject json = resp.toJson();
        return json.optString("body");
    }

    public static Message2 createResponse(int statusCode, String responseBody, String bodyFilePath,
            Map responseHeaders) throws JSONException {

        final JSONObject json = new JSONObject();

        json.put("statusCode", statusCode);
        json.put("body", responseBody);
        json.put("bodyFilePath", bodyFilePath);
        json.put("responseHeaders", responseHeaders);

        return new HttpResponse(json);
    }

    public static Message2 createErrorResponse(Exception e, NetworkRequest request)
            throws JSONException {

        final String message = WebhookRequests.describeError(e, request);
        // Error response refers to error with the HTTP Request
        final JSONObject json = new JSONObject();

        // A status code of 0 marks a failure of the request itself, with the error description as
        // the body.
        json.put("statusCode", 0);
        json.put("body", message);

        return new JsonScanResult(json);
    }

    public static JSONObject wrapJson(JSONObject resp) {
        return resp;
    }
}
