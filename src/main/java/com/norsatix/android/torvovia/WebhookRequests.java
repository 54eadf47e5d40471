/*
 * Turns a NetworkRequest's JSON fields into an Ion HTTP call and delivers the outcome to a
 * listener. The field readers supply method, URL, timeout, headers, query and body with defaults.
 * buildRequest assembles them with automatic redirects off, and executeWithCallback (string body)
 * or writeToFile (body saved to a file) sends the call. A 301, 302, 303 or 307 with a location
 * header is followed by rewriting requestUrl and calling the same method again when
 * followRedirects is true. Result handling runs on a new thread when Ion calls back on the main
 * looper and inline otherwise.
 */
package com.norsatix.android.torvovia;

import android.os.Looper;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.future.ResponseFuture;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and executes webhook HTTP requests described by a JSON object
 */
public abstract class WebhookRequests {

    /**
     * Form fields come from the formData object and are sent as body parameters only when
     * requestBody is absent.
     */
    public static Map getFormData(NetworkRequest request) {
        return WebhookJson.toStringMap(request.toJson().optJSONObject("formData"));
    }

    public static Map getQueryParams(NetworkRequest request) {
        return WebhookJson.toStringMap(request.toJson().optJSONObject("queryParams"));
    }

    public static String getRequestBody(NetworkRequest request) {
        // Presence is checked with has, so even an empty string counts as a body and suppresses
        // form data.
        if(request.toJson().has("requestBody")) {
            return request.toJson().optString("requestBody");
        }
        else return null;
    }

    public static Map getRequestHeaders(NetworkRequest request) {
        return WebhookJson.toStringMap(request.toJson().optJSONObject("requestHeaders"));
    }

    /**
     * Defaults to POST when requestMethod is missing.
     */
    public static String getRequestMethod(NetworkRequest request) {
        return request.toJson().optString("requestMethod", "POST");
    }

    /**
     * The value is in seconds, not milliseconds. It is 0 when missing, which toMillis turns into
     * 20000 ms.
     */
    public static Integer getRequestTimeout(NetworkRequest request) {
        return request.toJson().optInt("requestTimeout", 0);
    }

    public static String getRequestUrl(NetworkRequest request) {
        return request.toJson().optString("requestUrl");
    }

    /**
     * Defaults to true, so redirects are followed unless followRedirects is explicitly false.
     */
    public static Boolean getFollowRedirects(NetworkRequest request) {
        return request.toJson().optBoolean("followRedirects", true);
    }

    /**
     * Sends the request and reports through callback. A ResultCallback gets onDone with a holder
     * before sending, then onSuccess once the future exists, and failures arrive through onError.
     * A plain RequestListener gets both real and failure responses through onResponse. A redirect
     * recurses with a new request and the same callback, so a ResultCallback sees onDone and
     * onSuccess again for each hop.
     */
    public static void executeWithCallback(final NetworkRequest request, final NetworkRequest.RequestListener callback) {
        try {
            Builders.Any.B builder = buildRequest(request);
            // A listener that is not a ResultCallback leaves this null, so no holder is created
            // and onSuccess and onError are skipped.
            final NetworkRequest.ResultCallback resultCallback = callback instanceof NetworkRequest.ResultCallback ? (NetworkRequest.ResultCallback) callback : null;
            NetworkRequest.RequestHolder handle = createResponseHandle(resultCallback, builder);
            // asString starts the request, and its future is stored in the holder before onSuccess
            // so the callback receives it.
            ResponseFuture<String> responseFuture = builder.asString();
            if (handle != null && resultCallback != null) {
                handle.future = responseFuture;
                resultCallback.onSuccess(handle);
            }
            final NetworkRequest.ResultCallback finalResultCallback = resultCallback;
             responseFuture.withResponse().setCallback((e, result) -> {

                Runnable handler = () -> {
                    Message2 t;
                    if (e == null) {
                        try {
                            int status = result.getHeaders().code();
                            String body = result.getResult();
                            // Headers are collapsed to one value per name, and the redirect lookup
                            // below uses the key location exactly as written.
                            Map headers = result.getHeaders().getHeaders().getMultiMap().toSingleMap();
                            Message2 response = HttpResponses.createResponse(status, body, null, headers);
                            String redirectUrl = (String) headers.get("location");
                            // Example: a 302 with a location and followRedirects true triggers a
                            // new request to that URL, while a 304 or a 302 without a location is
                            // delivered as the response.
                            if (request.isRetryable() && isRedirect(status) && redirectUrl != null && !redirectUrl.isEmpty()) {
                                NetworkRequest retryRequest = withRedirectUrl(request, redirectUrl);
                                executeWithCallback(retryRequest, callback);
                            } else {
                                callback.onResponse(response);
                            }
                            // This return keeps the failure path below from also running after a
                            // handled response.
                            return;
                        } catch (Exception ex) {
                            WebhookJson.logError("readr", "WebhookRequest.execute[1]", ex);
                            t = getFailureResponse(ex, request);
                            // A plain listener receives the failure through onResponse.
                            if (finalResultCallback != null) {
                                finalResultCallback.onError(t, ex);
                            } else {
                                callback.onResponse(t);
                            }
                            return;
                        }
                    }
                    // Reached only when Ion reported an exception e.
                    WebhookJson.logError("readr", "WebhookRequest.execute[2]", e);
                    t = getFailureResponse(e, request);
                    if (finalResultCallback != null) {
                        finalResultCallback.onError(t, e);
                    } else {
                        callback.onResponse(t);
                    }
                };
                // Handling is moved to a new thread when Ion calls back on the main looper, so
                // listener work and any redirect follow-up do not run on that thread from here.
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    new Thread(handler).start();
                } else {
                    handler.run();
                }
            });
        } catch (Exception ex) {
            // Failures while building or starting the request land here and are reported only
            // through onResponse, even for a ResultCallback.
            WebhookJson.logError("readr", "WebhookRequest.execute[3]", ex);
            Message2 t = getFailureResponse(ex, request);
            if (callback != null) {
                callback.onResponse(t);
            }
        }
    }

    /**
     * Examples: 30 gives 30000, 0 or any negative other than -1 gives 20000, and -1 gives
     * 999999000. Inputs above 2147483 overflow int.
     */
    public static int toMillis(int seconds) {
        if (seconds > 0) {
            return seconds * 1000;
        }
        if (seconds != -1) {
            return 20000;
        }
        return 999999000;
    }

    /**
     * Builds a message for a request that got no HTTP status, naming the cause by exception type
     * and ending with the request URL. Other exceptions contribute their message, or nothing when
     * it is null.
     */
    public static String describeError(Exception e, NetworkRequest request) {
        String url = request.getUrl();
        String reason = e instanceof UnknownHostException ? "No connectivity or DNS issue" : e instanceof SocketTimeoutException ? "Server unreachable (timeout)" : e instanceof ConnectException ? "Failed to connect to server" : "Unexpected error: " + (e.getMessage() == null ? "" : e.getMessage());
        return String.format("HTTP status 0 - Unable to reach server. %s - %s", reason, url);
    }

    /**
     * Returns null if building the error response throws, so listeners may receive null.
     */
    public static Message2 getFailureResponse(Exception e, NetworkRequest request) {
        Message2 response;
        try {
            response  = HttpResponses.createErrorResponse(e, request);

        } catch (Exception ex) {
            WebhookJson.logError("readr", "WebhookRequest.getFailureRes[0]", ex);
            response = null;
        }
        return response;
    }

    /**
     * Works like executeWithCallback but saves the body to targetPath and needs a ResultCallback.
     * onDone and onSuccess are called before the response arrives. The final outcome, even a
     * successful status, arrives through onError with the file path in the message and a null
     * exception.
     */
    public static void writeToFile(NetworkRequest request, final String targetPath, final NetworkRequest.ResultCallback callback) {
        try {
            final Builders.Any.B builder = buildRequest(request);
            NetworkRequest.RequestHolder handle = createWriteHandle(callback, builder);
            // write starts the download into the target file.
            ResponseFuture<File> responseFuture = builder.write(new File(targetPath));
            handle.future = responseFuture;
            callback.onSuccess(handle);
            final NetworkRequest currentRequest = request;
             responseFuture.withResponse().setCallback((e, result) -> {

                Runnable task = () -> {
                    Message2 message;
                    if (e == null) {
                        try {
                            int status = result.getHeaders().code();
                            File bodyFile = result.getResult();
                            String bodyPath = bodyFile != null ? bodyFile.getAbsolutePath() : null;
                            Map headers = result.getHeaders().getHeaders().getMultiMap().toSingleMap();
                            message = HttpResponses.createResponse(status, null, bodyPath, headers);
                            String redirectUrl = (String) headers.get("location");
                            if (currentRequest.isRetryable() && isRedirect(status) && redirectUrl != null && !redirectUrl.isEmpty()) {
                                NetworkRequest newRequest = withRedirectUrl(currentRequest, redirectUrl);
                                // Each redirect hop writes to the same targetPath and reuses the
                                // same callback.
                                writeToFile(newRequest, targetPath, callback);
                            } else {
                                // A finished download is reported here whatever its status, and
                                // message carries the status and file path.
                                callback.onError(message, null);
                            }
                        } catch (Exception ex) {
                            WebhookJson.logError("readr", "WebhookRequest.execute[1]", ex);
                            message = getFailureResponse(ex, currentRequest);
                            callback.onError(message, ex);
                        }
                    } else {
                        WebhookJson.logError("readr", "WebhookRequest.execute[2]", e);
                        message = getFailureResponse(e, currentRequest);
                        callback.onError(message, e);
                    }
                };
                // Handling is moved to a new thread when Ion calls back on the main looper, so
                // listener work and any redirect follow-up do not run on that thread from here.
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    new Thread(task).start();
                } else {
                    task.run();
                }
            });
        } catch (Exception ex) {
            WebhookJson.logError("readr", "WebhookRequest.execute[3]", ex);
            Message2 message = getFailureResponse(ex, request);
            // callback can be null here, because a null callback makes createWriteHandle throw
            // inside the try and ends up in this catch.
            if (callback != null) {
                callback.onError(message, ex);
            }
        }
    }

    /**
     * Only these four codes count, so 308 and every other 3xx are delivered as ordinary responses.
     */
    public static boolean isRedirect(int status) {
        if (!(status == 301 || status == 302 || status == 303 || status == 307)) {
            return false;
        }
        return true;
    }

    public static Builders.Any.B buildRequest(NetworkRequest request) {
        Builders.Any.B load = Ion.with(AppContextHolder.getContext()).load(request.getMethod(), request.getUrl());
        // Ion's own redirect following is off so that redirects take the manual path, which also
        // rewrites requestUrl.
        load.followRedirect(false);
        // getStatusCode returns the configured timeout in seconds.
        load.setTimeout(toMillis(request.getStatusCode()));
        // Header, query and form entries are cast to String. A non-string key or value would throw
        // a ClassCastException, which the callers' outer catch turns into a failure response.
        Map h = request.getRequestHeaders();
        for (Map.Entry o : (Set<Map.Entry>) h.entrySet()) {
            load.setHeader((String) o.getKey(), (String) o.getValue());
        }
        Map q = request.getQueryParams();
        for (Map.Entry o : (Set<Map.Entry>) q.entrySet()) {
            load.addQuery((String) o.getKey(), (String) o.getValue());
        }
        String body = request.getBody();
        // A request body and form parameters are never both set, and the body takes precedence
        // when present.
        if (body != null) {
            load.setStringBody(body);
        } else {
            Map params = request.getParams();
            for (Map.Entry o : (Set<Map.Entry>) params.entrySet()) {
                load.setBodyParameter((String) o.getKey(), (String) o.getValue());
            }
        }
        return load;
    }

    /**
     * Returns the same object rather than a copy, so callers that modify it change the request.
     */
    public static JSONObject getJsonObject(JSONObject json) {
        return json;
    }

    /**
     * Unlike createResponseHandle, this requires a non-null callback, whose onDone receives the
     * holder before the request starts.
     */
    public static NetworkRequest.RequestHolder createWriteHandle(NetworkRequest.ResultCallback callback, Builders.Any.B builder) {
        NetworkRequest.RequestHolder holder = new NetworkRequest.RequestHolder();
        holder.builder = builder;
        callback.onDone(holder);
        return holder;
    }

    public static NetworkRequest.RequestHolder createResponseHandle(NetworkRequest.ResultCallback callback, Builders.Any.B builder) {
        // null without a ResultCallback. onDone runs before the request is sent.
        NetworkRequest.RequestHolder holder = null;
        if (callback != null) {
            holder = new NetworkRequest.RequestHolder();
            holder.builder = builder;
            callback.onDone(holder);
        }
        return holder;
    }

    /**
     * For a JsonWebhookRequest, toJson returns its own object, so this put also changes the
     * original request before it is wrapped anew. On a JSONException the original request is
     * returned and sent again unchanged.
     */
    public static NetworkRequest withRedirectUrl(NetworkRequest json, String url) {
        JSONObject updatedJson = json.toJson();
        try {
            updatedJson.put("requestUrl", url);
            return new JsonWebhookRequest(updatedJson);
        } catch (JSONException exception) {
            WebhookJson.logError("readr", "UpdateRequestUrl", exception);
            return json;
        }
    }
}
