/*
 * Reports a response through the callback's onError, with a "No response" exception only when the
 * message is null.
 */
package com.norsatix.android.torvovia;

public abstract class ResponseHelper {
    public static void deliverResponse(NetworkRequest.ResultCallback callback, Message2 message) {
        callback.onError(message, (message != null) ? null : new Exception("No response"));
    }
}
