/*
 * Runs JavaScript hook functions from a service's HTML page in an off-screen WebView to validate
 * or rewrite scan records, and converts records between JSON and the app's query-string forms. The
 * constructor must run off the main thread: it posts WebView setup to the main looper, sleeps
 * until page progress reaches 100, then runs a probe script whose setIsDefined calls through the
 * CRHOOK bridge fill the has* flags. runCustomValidation picks the hook for an event from those
 * flags and calls executeAndAwait, which stores the arguments in submittedData, loads a script
 * that passes them to the hook, and polls until the bridge sets validationResult through
 * handleCustomResult or 15 seconds pass. The volatile fields are the hand-off between the waiting
 * worker thread and the threads the WebView and bridge run on. The static helpers build the record
 * sent to a hook and read status, response, answers and properties back from its reply.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanValidator {

    /**
     * Keys that stripIgnoredKeys takes from the old properties. Whatever a hook returns for them
     * is discarded and the old value, if any, is put back.
     */
    public static final String[] ignoredPropertyKeys = new String[] {
        "capture_type",
        "time_zone",
        "scanned_at_utc",
        "created_at_utc",
        "created_at",
        "updated_at",
        "app_used",
        "scan_engine",
        "barcode_format",
        "code_replaced",
        "mask_matched",
        "gps_location"
    };

    /**
     * Written once on the main thread by ValidatorChromeClient and polled by the constructor on
     * the worker thread; volatile so the polling loop sees the write.
     */
    public volatile boolean pageLoaded;
    /**
     * The page after context variables are replaced, as loadHtml keeps it.
     */
    public String html;
    /**
     * Reset to null before each evaluateAndWait. A script that yields null or throws leaves it
     * null, so that wait runs to its 15-second limit.
     */
    public volatile String evalResult;
    /**
     * Arguments for the current hook call, read by the page through getSubmittedDataJson and by
     * handleCustomResult when it builds an error result.
     */
    public volatile JSONObject submittedData;
    /**
     * Cleared before each executeAndAwait; the first non-null value written from the bridge ends
     * that wait.
     */
    public volatile JSONObject validationResult;
    /**
     * Bound to the main looper; every WebView call in this class is posted through it, including
     * creation.
     */
    public Handler handler;
    public WebView webView;
    /**
     * Hook chosen by the last runCustomValidation, or null. Read only to label logged events in
     * handleCustomResult.
     */
    public String validationMethod = null;

    /**
     * Takes the context from the service's session and otherwise behaves like the three-argument
     * constructor.
     */
    public ScanValidator(String html, ServiceConfig service) {
        this(html, service.session.context, service);
    }

    /**
     * Wraps an expression in a self-invoking javascript: URL. The text is pasted after "result =
     * ", so "document.title" becomes "result = document.title". A thrown error becomes "name -
     * message", and the finally block reports both values to CRHOOK.onEvalScriptResult even when
     * the expression fails.
     */
    public static String buildEvalScript(String script) {
        return "javascript:( function () {\n" +
                "var result = null;\n" +
                "var error = null;\n" +
                "try {\n" +
                "    result = " + script + "\n" +
                "}\n" +
                "catch(err) {\n" +
                "    console.log(err);\n" +
                "    error = err.name + \" - \" + err.message;\n" +
                "}\n" +
                "finally {\n" +
                "    window.CRHOOK.onEvalScriptResult(result, error);\n" +
                "}\n" +
                "} ) ()";
    }

    // joins the entries as "[key]=value," pairs, or as "key=^=value&^&" pairs
    public static String jsonToQuery(JSONObject json, boolean bracketed) {
        // Null input gives null. Each value is read with getString, in the object's key order.
        // Example: {a:"x", b:"y"} gives "[a]=x,[b]=y" when bracketed and "a=^=x&^&b=^=y"
        // otherwise. An empty object makes the trimming substring throw, and the catch turns that
        // into null as well.
        if (json != null) {
            try {
                StringBuilder builder = new StringBuilder("");
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = json.getString(key);
                    if (bracketed) {
                        builder.append("[");
                        builder.append(key);
                        builder.append("]=");
                        builder.append(value);
                        builder.append(",");
                        continue;
                    }
                    builder.append(key);
                    builder.append("=^=");
                    builder.append(value);
                    builder.append("&^&");
                }
                // drop the trailing separator
                return builder.substring(0, builder.length() - (bracketed ? 1 : 3));
            } catch (Exception e) {
                Log.e("readr", e.getMessage(), e);
                return null;
            }
        }
        return null;
    }

    /**
     * Same wrapper as buildEvalScript, but it calls the named hook with the parsed submittedData
     * and reports through onValidateResult, which hands both values to handleCustomResult.
     */
    public static String buildValidateScript(String methodName) {
        return "javascript:( function () {\n" +
                "var result = null;\n" +
                "var error = null;\n" +
                "try {\n" +
                "    result = " + methodName + "(JSON.parse(window.CRHOOK.getSubmittedDataJson()));\n" +
                "}\n" +
                "catch(err) {\n" +
                "    console.log(err);\n" +
                "    error = err.name + \" - \" + err.message;\n" +
                "}\n" +
                "finally {\n" +
                "    window.CRHOOK.onValidateResult(result, error);\n" +
                "}\n" +
                "} ) ()";
    }

    /**
     * Builds the record a hook receives, with keys scanValue, scanStatus, scanResponse, answers,
     * properties, optionally scanId and scan_updated, and optionally context. Null or empty answer
     * and property strings are parsed as "". Answers are parsed as encoded values. JSON errors
     * propagate to the caller, and makeScanRecordSafe turns them into null.
     */
    public static JSONObject buildScanRecord(String enteredCode,
                                              String scanStatus,
                                              String scanResponse,
                                              String expandedAnswers,
                                              String expandedProperties,
                                              ServiceConfig service,
                                              boolean isCloudScan,
                                              LinkedList<Question> questions,
                                              String scanId,
                                              boolean includeWebhooks,
                                              boolean includeContext)
            throws JSONException {

        JSONObject jo = new JSONObject();
        jo.put("scanValue", enteredCode);
        jo.put("scanStatus", scanStatus);
        jo.put("scanResponse", scanResponse);

        String wasAnswers = TextUtils.isEmpty(expandedAnswers) ? "" : expandedAnswers;
        boolean isEncodedValue = true;
        LinkedHashMap<String, String> answerMap = QnaFormBuilder.parseAnswersMap(wasAnswers, isEncodedValue);
        JSONArray answerArray = new JSONArray();
        // Walks the questions list rather than the parsed map, so answers come out in question
        // order. An answer whose id matches no question is dropped, and so is a question with no
        // answer.
        for (Question q : questions) {
            String value = answerMap.get(q.questionId);
            if (value != null) {
                Object qJson = answerToJson(q, value);
                answerArray.put(qJson);
            }
        }
        jo.put("answers", answerArray);

        String wasProperties = TextUtils.isEmpty(expandedProperties) ? "" : expandedProperties;
        LinkedHashMap properties = QnaFormBuilder.parseProperties(wasProperties);
        JSONObject jsonProps = AppUtils.mapToJsonObject(properties);
        if (AppUtils.isNotBlank(scanId)) {
            jo.put("scanId", scanId);
            // an existing scan also gets the time of this update
            if (jsonProps.has("scanned_at_utc")) {
                jo.put("scan_updated", MainActivities.formatTimestamp(System.currentTimeMillis()));
            }
        }
        jo.put("properties",  jsonProps);

        // The context comes from service.buildRequestJson with isCloudScan added. If adding that
        // flag fails, the failure is logged and the context is attached without it.
        if (includeContext) {
            JSONObject jsonContext = service.buildRequestJson(includeWebhooks);
            try { jsonContext.put("isCloudScan", isCloudScan); }
            catch (Exception ignored) {
                Log.e("readr", Log.getStackTraceString(ignored));
            }
            jo.put("context", jsonContext);
        }

        return jo;
    }

    /**
     * Splits a stored answer on the literal "|^|"; Pattern.quote is needed because | and ^ are
     * regex metacharacters. Example: "red|^|blue" gives value ["red","blue"]. Trailing empty
     * pieces are dropped by split, so "red|^|" gives ["red"]. A null external id is written as an
     * empty string.
     */
    public static Object answerToJson(Question q, String value) throws JSONException {

        String[] values = value.split(Pattern.quote("|^|"));

        JSONObject qJson = new JSONObject();
        JSONArray valueArray = new JSONArray(Arrays.asList(values));

        qJson.put("value", valueArray);
        qJson.put("qid", q.questionId);
        qJson.put("qtext", q.text);
        qJson.put("qtype", q.type);
        String eid = q.externalId == null ? "" : q.externalId;
        qJson.put("eid", eid);
        return qJson;
    }

    /**
     * Shorthand for makeScanRecordSafe with the service's questions, no scan id, no webhooks,
     * context included and isCloudScan false.
     */
    public static JSONObject makeScanRecord(String barcode, String scanStatus, String scanResponse, String answers,
                                                   String properties, ServiceConfig service) {
        boolean defaultIsCloud = false;
        LinkedList<Question> questions = service.questions;
        String scanId = null;
        boolean includeWebhooks = false;
        boolean includeContext = true;
        return makeScanRecordSafe(
                barcode, scanStatus, scanResponse, answers, properties, service, defaultIsCloud,
                questions, scanId, includeWebhooks,
                includeContext
        );
    }
    /**
     * Same as makeScanRecord except that the caller supplies isCloudScan.
     */
    public static JSONObject makeScanRecordWithFlag(String barcode, String scanStatus, String scanResponse, String answers,
                                            String properties, ServiceConfig service, boolean isCloudScan) {
        LinkedList<Question> questions = service.questions;
        String scanId = null;
        boolean includeWebhooks = false;
        boolean includeContext = true;
        return makeScanRecordSafe(
                barcode, scanStatus, scanResponse, answers, properties, service, isCloudScan,
                questions, scanId, includeWebhooks,
                includeContext
        );
    }
    /**
     * Returns null when buildScanRecord throws JSONException. Only that exception is caught; any
     * other passes to the caller.
     */
    public static JSONObject makeScanRecordSafe(String scanValue, String scanStatus, String scanResponse,
                                                          String answers, String properties, ServiceConfig service,
                                                          boolean isCloudScan,
                                                          LinkedList<Question> questions,
                                                          String scanId,
                                                          boolean includeWebhooks,
                                                          boolean includeContext) {
        JSONObject jsonArgs = null;
        try {
            jsonArgs = buildScanRecord(
                scanValue, scanStatus, scanResponse, answers, properties, service,
                isCloudScan, questions, scanId, includeWebhooks, includeContext
            );
        } catch (JSONException e) {
            Log.e("readr", "Trouble making scan record", e);
        }

        return jsonArgs;
    }

    /**
     * Blocks the calling thread until the page loads and the hook probe answers. Running it on the
     * main thread would stall the very looper that must create and load the WebView, hence the
     * exception.
     */
    public ScanValidator(String html, Context context, ServiceConfig service) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Not allowed to construct custom validator on UI thread!");
        }
        this.handler = new Handler(Looper.getMainLooper());
        handler.postAtFrontOfQueue(() -> initWebView(html, context, service));
        // This wait has no time limit, and interrupts are only printed. A page that never reports
        // 100% progress keeps the constructor here.
        while (!pageLoaded) {
            try { Thread.sleep(100); }
            catch (InterruptedException e) { e.printStackTrace(); }
        }
        // find out if defined
        String script = "javascript:( function () {\n" +
                "var result = '{\"done\":true}';\n" +
                "var error = null;\n" +
                "try {\n" +
                "    window.CRHOOK.setIsDefined('onSessionSave', (typeof onSessionSave !== 'undefined'));\n" +
                "    window.CRHOOK.setIsDefined('onCreateScan', (typeof onCreateScan !== 'undefined'));\n" +
                "    window.CRHOOK.setIsDefined('onUpdateScan', (typeof onUpdateScan !== 'undefined'));\n" +
                "    window.CRHOOK.setIsDefined('crCustomValidate', (typeof crCustomValidate !== 'undefined'));\n" +
                "    window.CRHOOK.setIsDefined('onScanRequest', (typeof onScanRequest !== 'undefined'));\n" +
                "    window.CRHOOK.setIsDefined('onScanRequestResponse', (typeof onScanRequestResponse !== 'undefined'));\n" +
                "    window.CRHOOK.setIsDefined('onSyncUpRequest', (typeof onSyncUpRequest !== 'undefined'));\n" +
                "    window.CRHOOK.setIsDefined('onSyncUpRequestResponse', (typeof onSyncUpRequestResponse !== 'undefined'));\n" +
                "    window.CRHOOK.setIsDefined('onSyncDownRequest', (typeof onSyncDownRequest !== 'undefined'));\n" +
                "    window.CRHOOK.setIsDefined('onSyncDownRequestResponse', (typeof onSyncDownRequestResponse !== 'undefined'));\n" +
                "    window.CRHOOK.setIsDefined('onHybridValidationRequest', (typeof onHybridValidationRequest !== 'undefined'));\n" +
                "    window.CRHOOK.setIsDefined('onHybridValidationRequestResponse', (typeof onHybridValidationRequestResponse !== 'undefined'));\n" +
                "}\n" +
                "catch(err) {\n" +
                "    console.log(err);\n" +
                "    error = err.name + \" - \" + err.message;\n" +
                "}\n" +
                "finally {\n" +
                "    window.CRHOOK.onValidateResult(result, error);\n" +
                "}\n" +
                "} ) ()";

        // Each setIsDefined call runs before the finally block, so every has* flag is set by the
        // time the probe's {"done":true} result ends the wait. That result stays in
        // validationResult until the next call.
        executeAndAwait(null, script);
    }

    /**
     * False until the constructor's probe reports otherwise. runCustomValidation treats a false
     * flag as an absent hook.
     */
    public boolean hasSessionSave;
    public boolean hasCreateScan;
    public boolean hasUpdateScan;
    public boolean hasCrCustomValidate;
    public boolean hasScanRequest;
    public boolean hasScanRequestResponse;
    public boolean hasSyncUpRequest;
    public boolean hasSyncUpRequestResponse;
    public boolean hasSyncDownRequest;
    public boolean hasSyncDownRequestResponse;
    public boolean hasHybridValidationRequest;
    public boolean hasHybridValidationRequestResponse;

    /**
     * Must run off the main thread, like the constructor. Returns null when no hook exists for the
     * event; otherwise returns what executeAndAwait gives: the parsed hook result, a built error
     * result, or null after the 15-second timeout.
     */
    public JSONObject runCustomValidation(JSONObject jsonArgs, ValidationEvent eventType) {

        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Not allowed to custom validate on UI thread!");
        }

        String methodName = null;
        if (eventType == ValidationEvent.SESSION && hasSessionSave) {
            methodName = "onSessionSave";
        }
        else if (eventType == ValidationEvent.UPDATE && hasUpdateScan) {
            methodName = "onUpdateScan";
        }
        else if (eventType == ValidationEvent.CREATE) {
            // CREATE is the only event with a fallback: onCreateScan first, then crCustomValidate,
            // otherwise no hook.
            methodName = hasCreateScan ? "onCreateScan" : hasCrCustomValidate ? "crCustomValidate" : null;
        }
        else if (eventType == ValidationEvent.SCAN_REQUEST && hasScanRequest) {
            methodName = "onScanRequest";
        }
        else if (eventType == ValidationEvent.SCAN_REQUEST_RESPONSE && hasScanRequestResponse) {
            methodName = "onScanRequestResponse";
        }
        else if (eventType == ValidationEvent.SYNC_UP_REQUEST && hasSyncUpRequest) {
            methodName = "onSyncUpRequest";
        }
        else if (eventType == ValidationEvent.SYNC_UP_REQUEST_RESPONSE && hasSyncUpRequestResponse) {
            methodName = "onSyncUpRequestResponse";
        }
        else if (eventType == ValidationEvent.SYNC_DOWN_REQUEST && hasSyncDownRequest) {
            methodName = "onSyncDownRequest";
        }
        else if (eventType == ValidationEvent.SYNC_DOWN_REQUEST_RESPONSE && hasSyncDownRequestResponse) {
            methodName = "onSyncDownRequestResponse";
        }
        else if (eventType == ValidationEvent.HYBRID_VALIDATION_REQUEST && hasHybridValidationRequest) {
            methodName = "onHybridValidationRequest";
        }
        else if (eventType == ValidationEvent.HYBRID_VALIDATION_REQUEST_RESPONSE && hasHybridValidationRequestResponse) {
            methodName = "onHybridValidationRequestResponse";
        }

        // Recorded even when null, so a later error is labelled "unknown" instead of carrying the
        // previous hook's name.
        validationMethod = methodName;
        if (methodName == null) {
            return null;
        }

        // Example event name: "cov_method_onCreateScan".
        TorvoVia.logEventWithMap("cov_method_" + methodName, null);
        String script = buildValidateScript(methodName);
        JSONObject result = executeAndAwait(jsonArgs, script);

        return result;
    }

    /**
     * Polls every 100 ms until validationResult is set or 15,000 ms of completed sleeps have
     * passed, which is 150 polls. Returns null on timeout. An interrupted sleep does not advance
     * the counter, so repeated interrupts lengthen the wait.
     */
    public final JSONObject executeAndAwait(JSONObject jsonArgs, String script) {
        this.submittedData = jsonArgs;
        // Cleared before the script is posted, so a result left from the previous call cannot end
        // this wait at once.
        this.validationResult = null;
        this.handler.postAtFrontOfQueue(() -> this.webView.loadUrl(script));
        long timeout = 0;
        long maxTime = 1000 * 15;
        long eventLoopSleepTime = 100;
        while (this.validationResult == null && timeout < maxTime) {
            try {
                Thread.sleep(eventLoopSleepTime);
                timeout += eventLoopSleepTime;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return this.validationResult;
    }

    /**
     * Returns the raw string the expression produced, or null after 15 seconds. Errors reach this
     * method only as a null result, because onEvalScriptResult just logs the message.
     */
    public String evaluateAndWait(String script) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Not allowed to evaluateJavascriptAndWait on UI thread!");
        }
        String finalScript = buildEvalScript(script);
        this.evalResult = null;
        this.handler.postAtFrontOfQueue(() -> this.webView.loadUrl(finalScript));

        long timeout = 0;
        long maxTime = 1000 * 15;
        long eventLoopSleepTime = 100;
        while (this.evalResult == null && timeout < maxTime) {
            try {
                Thread.sleep(eventLoopSleepTime);
                timeout += eventLoopSleepTime;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return this.evalResult;
    }

    // handler / UI methods

    public final void initWebView(String html, Context context, ServiceConfig service) {
        // Runs on the main thread through the handler. The bridge is added before loadHtml,
        // because an interface added to a WebView becomes visible to JavaScript only on the next
        // page load. Caching is turned off.
        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings = AppUtils.configureSecureWebSettings(settings);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.addJavascriptInterface(new JavascriptBridge(), "CRHOOK");
        webView.setWebChromeClient(new ValidatorChromeClient());

        loadHtml(html, service);
    }

    /**
     * If extractBetween finds text between <curl> and </curl> in the substituted HTML, that text
     * is loaded as a URL and the HTML itself is not shown. Otherwise the HTML is loaded with the
     * www base URL, so relative references resolve against that directory.
     */
    public final void loadHtml(String html, ServiceConfig service) {
        this.html = CustomWebView.replaceContextVariables(service, html);

        String ctag = "<curl>";
        String endCtag = "</curl>";
        String location = CustomWebView.extractBetween(this.html, ctag, endCtag, false);
        if (location != null) {
            this.webView.loadUrl(location);
        }
        else {
            String base = CustomWebView.getBaseDirUrlForWww();
            this.webView.loadDataWithBaseURL(base, this.html, "text/html", "utf-8", null);
        }
    }

    /**
     * Called from the bridge thread. A parsable result is stored. A JavaScript error or an
     * unparsable result leads to an error result built from submittedData. When both the result
     * and the error are null, validationResult stays null and the caller waits out its timeout.
     */
    public final void handleCustomResult(String validationResult, String errorMessage) {

        String methodForLog = AppUtils.isNotBlank(validationMethod) ? validationMethod : "unknown";
        try {
            // The primary success path: parse if data is present
            if (validationResult != null) {
                this.validationResult = new JSONObject(validationResult);
            }
            // If the JS bridge explicitly returns a JS error, count it.
            else if (errorMessage != null) {
                TorvoVia.logEventWithMap("cov_err_js_error", null);
                TorvoVia.logEventWithMap("cov_err_" + methodForLog, null);
            }
        }
        // A result that fails to parse still gets the safe error constructed below.
        catch (Exception e) {
            Log.e("readr", "Trouble processing custom validation result\n -> " + validationResult, e);
            if (errorMessage == null) {
                errorMessage = e.getLocalizedMessage();
            }
            TorvoVia.logException("cov_err_result_data", e);
            TorvoVia.logEventWithMap("cov_err_" + methodForLog, null);
        }

        // If any of the above steps failed, the global validationResult is still null.
        // Now safely construct the final, simple error and assign it to the global field.
        if (errorMessage != null && this.validationResult == null) {
            // Filled in locally and assigned in finally, so the waiting thread sees it only once
            // complete. If a put below throws, the caller still gets what was built instead of a
            // timeout.
            JSONObject errorResult = new JSONObject();
            // Status and response come from the submitted arguments. getScanStatus reduces the
            // status to "0", "1" or "-1", and the response falls back to "" when absent.
            String scanStatus = getScanStatus(this.submittedData);
            String scanResponse = getScanResponse(this.submittedData, "");
            try {
                String placeholderStatus = "__SCAN_STATUS__";
                String placeholderResponse = "__SCAN_RESPONSE__";
                String placeholderError = "__ERROR__";

                // error response override configured for the current service
                JSONObject overrideObj = null;
                MainActivities activities = MainActivities.instance;
                if (activities != null && activities.service != null) {
                    overrideObj = activities.service.covErrorResponse;
                }

                // An override sets scanStatus only when it has a non-blank value, with
                // __SCAN_STATUS__ replaced by the submitted status. scanResponse defaults to the
                // submitted response, and __ERROR__ and __SCAN_RESPONSE__ in it are substituted.
                // Example: "Failed: __ERROR__" with error "TypeError - x" gives "Failed: TypeError
                // - x".
                if (overrideObj != null) {
                    String targetStatus = overrideObj.optString("scanStatus", null);
                    String targetResponse = overrideObj.optString("scanResponse", scanResponse);

                    if (AppUtils.isNotBlank(targetStatus)) {
                        targetStatus = targetStatus.replace(placeholderStatus, scanStatus);
                        errorResult.put("scanStatus", targetStatus);
                    }
                    if (AppUtils.isNotBlank(targetResponse)) {
                        targetResponse = targetResponse.replace(placeholderError, errorMessage);
                        targetResponse = targetResponse.replace(placeholderResponse, scanResponse);
                        errorResult.put("scanResponse", targetResponse);
                    }

                    TorvoVia.logEventWithMap("cov_err_response_override", null);
                    // skip the default flow!
                    return;
                }

                // Default fallback flow if no override is present
                String message = "Validation trouble[2]:\n" + errorMessage + "\n\n" + scanResponse;
                errorResult.put("scanStatus", "-1");
                errorResult.put("scanResponse", message);
            }
            catch (Exception ex) {
                Log.e("readr", "CRITICAL: Failed to construct final COV error object during exception handling.", ex);
                TorvoVia.logException("cov_err_unexpected", ex);
            }
            finally {
                this.validationResult = errorResult;
            }
        }
    }

    /**
     * Exposed to the page as window.CRHOOK. Being an inner class, its methods write the enclosing
     * validator's fields, and WebView calls them on its own background thread rather than the main
     * thread.
     */
    public class JavascriptBridge extends WebBridge {

        @JavascriptInterface
        public String getSubmittedDataJson() {
            // The page parses this string with JSON.parse in the script from buildValidateScript.
            return submittedData.toString();
        }

        /**
         * Each of the twelve names in the constructor's probe sets exactly its own flag; any other
         * name changes nothing.
         */
        @JavascriptInterface
        public void setIsDefined(String functionName, boolean isDefined) {
            if (!"onSessionSave".equals(functionName)) {
                if (!"onCreateScan".equals(functionName)) {
                    if (!"onUpdateScan".equals(functionName)) {
                        if (!"crCustomValidate".equals(functionName)) {
                            if (!"onScanRequest".equals(functionName)) {
                                if (!"onScanRequestResponse".equals(functionName)) {
                                    if (!"onSyncUpRequest".equals(functionName)) {
                                        if (!"onSyncUpRequestResponse".equals(functionName)) {
                                            if (!"onSyncDownRequest".equals(functionName)) {
                                                if (!"onSyncDownRequestResponse".equals(functionName)) {
                                                    if (!"onHybridValidationRequest".equals(functionName)) {
                                                        if ("onHybridValidationRequestResponse".equals(functionName)) {
                                                            hasHybridValidationRequestResponse = isDefined;
                                                        }
                                                    } else {
                                                        hasHybridValidationRequest = isDefined;
                                                    }
                                                } else {
                                                    hasSyncDownRequestResponse = isDefined;
                                                }
                                            } else {
                                                hasSyncDownRequest = isDefined;
                                            }
                                        } else {
                                            hasSyncUpRequestResponse = isDefined;
                                        }
                                    } else {
                                        hasSyncUpRequest = isDefined;
                                    }
                                } else {
                                    hasScanRequestResponse = isDefined;
                                }
                            } else {
                                hasScanRequest = isDefined;
                            }
                        } else {
                            hasCrCustomValidate = isDefined;
                        }
                    } else {
                        hasUpdateScan = isDefined;
                    }
                } else {
                    hasCreateScan = isDefined;
                }
            } else {
                hasSessionSave = isDefined;
            }
        }

        /**
         * The error message is only logged. The script passes a null result on error, so
         * evalResult stays null and evaluateAndWait times out.
         */
        @JavascriptInterface
        public void onEvalScriptResult(String result, String errorMessage) {
            evalResult = result;
            if (errorMessage != null) {
                Log.e("readr", "onEvalScriptResult Error\n -> " + errorMessage);
            }
        }

        /**
         * Both the probe and the hook scripts report here, so handleCustomResult decides what ends
         * every executeAndAwait wait.
         */
        @JavascriptInterface
        public void onValidateResult(String result, String errorMessage) {
            handleCustomResult(result, errorMessage);
        }

    }

    /**
     * Used only to signal when the first page load completes.
     */
    public class ValidatorChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            return super.onConsoleMessage(cm);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Only the first 100% counts, and the flag is never cleared, so later javascript:
            // loads do not affect it.
            if (!pageLoaded && newProgress == 100) {
                pageLoaded = true;
            }
        }

    }


    /**
     * Each value maps to one hook in runCustomValidation, and CREATE has two candidates.
     */
    public enum ValidationEvent {
        SESSION, CREATE, UPDATE,
        SCAN_REQUEST, SCAN_REQUEST_RESPONSE, SYNC_UP_REQUEST, SYNC_UP_REQUEST_RESPONSE, SYNC_DOWN_REQUEST, SYNC_DOWN_REQUEST_RESPONSE,
        HYBRID_VALIDATION_REQUEST, HYBRID_VALIDATION_REQUEST_RESPONSE
    }



    /**
     *  statics
     */


    public static JSONObject stripIgnoredKeys(JSONObject oldProps, JSONObject newProps) {
        // Changes and returns newProps. For each ignored key, the old value replaces the new one,
        // and a key missing from the old properties is removed. Example: old {time_zone:"UTC",
        // a:"1"} with new {time_zone:"X", gps_location:"g", a:"2"} gives {a:"2", time_zone:"UTC"}.
        // A null newProps returns oldProps. On an exception oldProps is returned, though newProps
        // may already be partly changed.
        if (newProps != null) {
            try {
                for (String key : ignoredPropertyKeys) {
                    newProps.remove(key);
                    String val = oldProps.has(key) ? oldProps.getString(key) : null;
                    if (val != null) {
                        newProps.put(key, val);
                    }
                }
            } catch(Exception e) {
                Log.e("readr", e.getMessage(), e);
                return oldProps;
            }
        }
        else {
            newProps = oldProps;
        }
        return newProps;
    }

    /**
     * Reverses answerToJson into the query form. Example: [{qid:"7", value:["a","b"]}] gives
     * "answers[7]=^=a|^|b", with entries joined by "&^&". Elements that are not objects are
     * skipped, an empty array gives "", and each object is expected to carry a value array.
     */
    public static String answersToQuery(JSONArray jsonAnswers) {
        StringBuilder answers = null;
        for (int i = 0; i < jsonAnswers.length(); i++) {
            JSONObject jsonAnswer = jsonAnswers.optJSONObject(i);
            if (jsonAnswer != null) {
                JSONArray array = jsonAnswer.optJSONArray("value");
                String[] values = toStringArray(array);
                String uniqueValue = TextUtils.join("|^|", values);
                String id = jsonAnswer.optString("qid");
                String queryStr = "answers[" + id + "]=^=" + uniqueValue;

                if (answers == null) {
                    answers = new StringBuilder(queryStr);
                }
                else {
                    answers.append("&^&").append(queryStr);
                }
            }
        }
        return answers == null ? "" : answers.toString();
    }
    /**
     * Uses each element's toString, so numbers become their text and JSON null becomes "null".
     */
    public static String[] toStringArray(JSONArray arr) {
        String[] values = new String[arr.length()];
        for (int j = 0; j < arr.length(); j++) {
            values[j] = arr.opt(j).toString();
        }
        return values;
    }
    /**
     * Null input or a missing key both give null.
     */
    public static String getErrorMessage(JSONObject jsonValidator) {
        if (jsonValidator == null) {
            return null;
        }
        return jsonValidator.optString("errorMessage", null);
    }
    /**
     * A null result or a missing key gives back the original response.
     */
    public static String getScanResponse(JSONObject jsonValidator, String originalScanResponse) {
        if (jsonValidator == null) {
            return originalScanResponse;
        }
        return jsonValidator.optString("scanResponse", originalScanResponse);
    }
    public static String getScanStatus(JSONObject jsonValidator) {
        if (jsonValidator == null) {
            return "-1";
        }
        // Example: 5 gives "1", 0 gives "0", and -3 or a missing value gives "-1".
        int status = jsonValidator.optInt("scanStatus", -1);
        status = status > 1 ? 1 : status;
        return 0 == status || 1 == status ? status + "" : "-1";
    }
    /**
     * A null result or a missing key gives back the original scan value.
     */
    public static String getScanValue(JSONObject jsonValidator, String originalScanValue) {
        if (jsonValidator == null) {
            return originalScanValue;
        }
        return jsonValidator.optString("scanValue", originalScanValue);
    }

    /**
     * Converts the hook's answers only when their JSON text differs from the submitted copy's;
     * otherwise forms is returned. The check compares text, so the same answers in another order
     * count as changed, and a copy without answers compares against "null". All eleven events
     * return the same converted string; only a null event falls through to forms.
     */
    public static String resolveAnswers(String forms, JSONObject jsonScanCopy, JSONObject jsonValidator, ValidationEvent validationEvent) {
        try {
            JSONArray newAnswers = jsonValidator.optJSONArray("answers");
            if (newAnswers != null && !newAnswers.toString().equals(String.valueOf(jsonScanCopy.optJSONArray("answers")))) {

                if (validationEvent == ValidationEvent.SESSION) {
                    return answersToQuery(newAnswers);
                }
                if (validationEvent == ValidationEvent.CREATE) {
                    return answersToQuery(newAnswers);
                }
                if (validationEvent == ValidationEvent.UPDATE) {
                    return answersToQuery(newAnswers);
                }
                if (validationEvent == ValidationEvent.SCAN_REQUEST) {
                    return answersToQuery(newAnswers);
                }
                if (validationEvent == ValidationEvent.SCAN_REQUEST_RESPONSE) {
                    return answersToQuery(newAnswers);
                }
                if (validationEvent == ValidationEvent.SYNC_UP_REQUEST) {
                    return answersToQuery(newAnswers);
                }
                if (validationEvent == ValidationEvent.SYNC_UP_REQUEST_RESPONSE) {
                    return answersToQuery(newAnswers);
                }
                if (validationEvent == ValidationEvent.SYNC_DOWN_REQUEST) {
                    return answersToQuery(newAnswers);
                }
                if (validationEvent == ValidationEvent.SYNC_DOWN_REQUEST_RESPONSE) {
                    return answersToQuery(newAnswers);
                }
                if (validationEvent == ValidationEvent.HYBRID_VALIDATION_REQUEST) {
                    return answersToQuery(newAnswers);
                }
                if (validationEvent == ValidationEvent.HYBRID_VALIDATION_REQUEST_RESPONSE) {
                    return answersToQuery(newAnswers);
                }
            }
        }
        catch (Exception ex) {
            Log.e("readr", ex.getMessage(), ex);
        }
        return forms;
    }

    /**
     * The submitted copy must hold a properties object; if it does not, the error is logged and
     * null is returned. Without returned properties, the old object itself is returned unchanged.
     */
    public static JSONObject mergeProperties(JSONObject wasJsonScanCopy, JSONObject returnedJsonValidator) {
        try {
            JSONObject oldProperties = wasJsonScanCopy.getJSONObject("properties");
            JSONObject newProperties = returnedJsonValidator.has("properties") ? returnedJsonValidator.getJSONObject("properties") : null;
            return newProperties != null ? stripIgnoredKeys(oldProperties, newProperties) : oldProperties;

        } catch (Exception e) {
            Log.e("readr", e.getMessage(), e);
        }
        return null;
    }



}
