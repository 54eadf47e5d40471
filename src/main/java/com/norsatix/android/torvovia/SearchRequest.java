package com.norsatix.android.torvovia;

import android.widget.Toast;

import com.koushikdutta.async.future.Future;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a scan search request for a query and collects the results page by page.
 */
public class SearchRequest implements Runnable
{
    /**
     * Static, so it holds the future of whichever webhook request started most recently, across
     * all SearchRequest instances.
     */
    public static Future sharedFuture;
    public SearchActivity activity;

    public String total = "0";
    public String query;
    public String showFrom = "";
    public String showTo = "";
    public String totalValid = "", totalInvalid = "", totalError = "";

    public String searchType = null;
    public String duplicateType = null;

    public WebRequest request;

    public Message2 response;
    public ArrayList results;

    public int page = 0;

    public WebhookConfig serviceRequest;
    public String unusedStatus = null;
    public String scanStatus   = null;

    public SearchRequest(String query, SearchActivity activity)
    {
        this.activity = activity;
        this.query    = query;
        // The page starts from the activity's saved selection, so a rebuilt task resumes on the
        // page that was showing.
        this.page     = activity.savedSelection;

        this.results = new ArrayList();
    }

    public void loadPage()
    {
        // Results are cleared here and not in the parsers, which only append to the list.
        results.clear();
        activity.showRemoteResults();
        activity.setLoading(true);

        if (MainActivities.instance == null || MainActivities.instance.service == null) { return; }

        // A configured webhook endpoint takes precedence over the plain search request.
        serviceRequest = getEndpoint();

        // When a webhook endpoint is configured, serviceRequest stays non-null, and run() then
        // parses the webhook response instead of request.getResponse().
        if (serviceRequest != null) {
            sendWithContext(serviceRequest);
            return;
        }

        prepareRequest();

        // The page is sent as a decimal string, for example page 2 becomes "2".
        request.addParam("page", "" + page);
        if (searchType != null) {
            request.addParam("search_type", searchType);
        }
        if (duplicateType != null) {
            request.addParam("duplicate_type", duplicateType);
        }

        request.executeWithDialog(null, new Runnable()
        {
            @Override
            public void run()
            {
                // The completion callback may not run on the UI thread, so run() is posted to it
                // to parse the response and update views.
                activity.runOnUiThread(SearchRequest.this);
            }
        }, StringIds.searchingMessage);
    }

    /**
     * barcodeJson wins when both payloads are given. If both are null, nothing is sent and run()
     * is never posted for this load.
     */
    public final void sendRequest(WebhookConfig requestEndpoint, JsonConfigProvider.BarcodeJson barcodeJson, JsonConfigProvider.UploadJson uploadJson)
    {
        JsonConfigProvider.JsonWrapper payload = (barcodeJson != null)
            ? barcodeJson
            : ((uploadJson != null)
                ? uploadJson
                : null);

        if (payload == null) { return; }

        requestEndpoint.submit(payload, new NetworkRequest.ResultCallback()
            {
                @Override
                public void onResponse(Message2 response)
                {
                    ResponseHelper.deliverResponse(this, response);
                }

                @Override
                public void onSuccess(Object holder) {
                    // The holder is cast to RequestHolder, so submit must always pass that type
                    // here.
                    sharedFuture = ((NetworkRequest.RequestHolder) holder).future;
                }

                @Override
                public void onError(Message2 response, Exception error) {
                    // The error is not inspected. A null response makes the parsers return status
                    // "-1" with the default error message.
                    SearchRequest.this.response = response;
                    activity.runOnUiThread(SearchRequest.this);
                }

                @Override
                public void onDone(Object holder) { }
            });
    }

    /**
     * requestEndpoint only decides whether sensitive variables go into the context. The request
     * itself goes to service.lookupWebhook for the lookup type and to service.searchScansWebhook
     * otherwise. A JSONException is swallowed, so nothing is sent and run() is not posted.
     */
    public final void sendWithContext(WebhookConfig requestEndpoint)
    {
        JSONObject context = new JSONObject();
        JsonConfigProvider.BarcodeJson barcodeJson = null;
        JsonConfigProvider.UploadJson  uploadJson  = null;

        try
        {
            ServiceConfig service       = MainActivities.instance.service;
            JSONObject    contextObject = service.buildRequestJson(requestEndpoint.isSensitiveVarsAllowed());

            context.put("serviceId", service.serviceId);
            context.put("query", query);
            context.put("page", "" + page);
            context.put("context", contextObject);

            String type = getEndpointType();

            // The type match ignores case. The lookup branch adds searchType and duplicateType,
            // and the upload branch adds scanStatus instead.
            if (AppUtils.isNotBlank(type) && "lookupWebhook".equalsIgnoreCase(type))
            {
                if (searchType != null) {
                    context.put("searchType", searchType);
                }
                if (duplicateType != null) {
                    context.put("duplicateType", duplicateType);
                }

                barcodeJson = new JsonConfigProvider.BarcodeJson(context);

                sendRequest(service.lookupWebhook, barcodeJson, null);

                return;
            }

            if (scanStatus != null) {
                context.put("scanStatus", scanStatus);
            }

            uploadJson = new JsonConfigProvider.UploadJson(context);

            sendRequest(service.searchScansWebhook, null, uploadJson);
        }
        catch (JSONException ignore) { }
    }

    /**
     * Returns {status, message}. Status is "-1" for a null response, "1" for HTTP 200–399, and "0"
     * for any other code or any parse failure. The message comes from the body's "message" when
     * present.
     */
    public final String[] parseItemsResponse(Message2 response, SearchRequest search)
    {
        String[] callResult = { "-1", ResponseParser.errorMessage };

        if (response != null)
        {
            try
            {
                String responseContent = response.getBody();
                int statusCode = response.getStatusCode();

                JSONObject jsonObject = new JSONObject(responseContent);

                if (jsonObject.has("message")) {
                    callResult[1] = jsonObject.getString("message");
                }

                // Codes 300–399 also count as success.
                if (statusCode >= 200 && statusCode < 400)
                {
                    callResult[0] = "1";

                    if (jsonObject.has("details"))
                    {
                        JSONObject details = jsonObject.getJSONObject("details");

                        // optString yields "" for a missing key, so total and showTo become "",
                        // and hasNextPage then reports no next page.
                        search.total        = details.optString("total");

                        search.query        = details.optString("query");
                        search.showFrom     = details.optString("showFrom");
                        search.showTo       = details.optString("showTo");

                        // A missing or non-numeric page leaves search.page unchanged.
                        try {
                            search.page     = Integer.parseInt(details.optString("page"));
                        } catch (Exception ignore) {}
                    }

                    if (jsonObject.has("items"))
                    {
                        JSONArray items = jsonObject.getJSONArray("items");

                        String scanCount;

                        if (items.length() > 0)
                        {
                            for (int i = 0; i < items.length(); i++)
                            {
                                JSONObject scan = items.getJSONObject(i);

                                String validity     = scan.optString("validity");
                                // scanValue and scanResponse are required, and a missing one
                                // throws, turning the whole result into "0". Items added before
                                // the failing one stay in results.
                                String scanValue    = scan.getString("scanValue");
                                String scanResponse = scan.getString("scanResponse");

                                scanCount = scan.optString("scanCount");
                                // A blank scanCount is shown as "n/a".
                                if (!AppUtils.isNotBlank(scanCount)) {
                                    scanCount = "n/a";
                                }

                                ScanSummary newRecord = new ScanSummary(scanValue, scanResponse, validity, scanCount);
                                search.results.add(newRecord);
                            }
                        }
                    }
                }
                else
                {
                    callResult[0] = "0";
                }
            }
            catch (Exception e)
            {
                callResult[0] = "0";
            }
        }

        return callResult;
    }

    /**
     * This has the same {status, message} contract as parseItemsResponse and also fills the valid,
     * invalid and error totals. Each scan requires scanValue, scanResponse and a properties
     * object.
     */
    public final String[] parseScansResponse(Message2 response, SearchRequest search)
    {
        String[] callResult = { "-1", ResponseParser.errorMessage };

        if (response != null)
        {
            try
            {
                String responseContent = response.getBody();
                int statusCode = response.getStatusCode();

                JSONObject jsonObject = new JSONObject(responseContent);

                if (jsonObject.has("message")) {
                    callResult[1] = jsonObject.getString("message");
                }

                if (statusCode >= 200 && statusCode < 400)
                {
                    callResult[0] = "1";

                    if (jsonObject.has("details"))
                    {
                        JSONObject details = jsonObject.getJSONObject("details");

                        search.total        = details.optString("total");

                        search.totalValid   = details.optString("totalValid");
                        search.totalInvalid = details.optString("totalInvalid");
                        search.totalError   = details.optString("totalError");

                        search.query        = details.optString("query");
                        search.showFrom     = details.optString("showFrom");
                        search.showTo       = details.optString("showTo");

                        try {
                            search.page     = Integer.parseInt(details.optString("page"));
                        } catch (Exception ignore) {}
                    }

                    if (jsonObject.has("scans"))
                    {
                        JSONArray scans = jsonObject.getJSONArray("scans");

                        if (scans.length() > 0)
                        {
                            for (int i = 0; i < scans.length(); i++)
                            {
                                JSONObject scan = scans.getJSONObject(i);

                                String scanId           = scan.optString("scanId");
                                String scanValue        = scan.getString("scanValue");
                                String scanResponse     = scan.getString("scanResponse");
                                String scanStatus       = scan.optString("scanStatus");
                                String createdBy        = scan.optString("createdBy");
                                String modifiedBy       = scan.optString("modifiedBy");
                                JSONArray answersArray  = scan.optJSONArray("answers");

                                JSONObject properties   = scan.getJSONObject("properties");
                                String scanTimeRaw      = null;
                                String scanTimeDisplay  = "";
                                String answers;
                                String serializedProperties;
                                String username;

                                // scanned_at_utc is preferred over created_at_utc. With neither,
                                // the raw time stays null and the display time stays "".
                                if (properties.has("scanned_at_utc"))
                                {
                                    scanTimeRaw = properties.getString("scanned_at_utc");
                                }
                                else if (properties.has("created_at_utc"))
                                {
                                    scanTimeRaw = properties.getString("created_at_utc");
                                }

                                if (scanTimeRaw != null) {
                                    scanTimeDisplay = AppUtils.convertUtcToDisplay(scanTimeRaw);
                                }

                                answers = QnaFormBuilder.convertAnswers(
                                    (answersArray != null) ? answersArray.toString() : null,
                                    getApiVersion());

                                serializedProperties = ScanController.serializeMap(AppUtils.jsonToMap(properties), false);

                                // The last modifier is shown when non-blank, otherwise the
                                // creator.
                                username = (AppUtils.isNotBlank(modifiedBy))
                                    ? modifiedBy
                                    : createdBy;

                                ScanRecords.SearchScansWebhookPayload newRecord = new ScanRecords.SearchScansWebhookPayload(
                                    scanId,
                                    scanValue,
                                    scanResponse,
                                    scanStatus,
                                    answers,
                                    username,
                                    scanTimeDisplay,
                                    scanTimeRaw,
                                    serializedProperties);

                                search.results.add(newRecord);
                            }
                        }
                    }
                }
                else
                {
                    callResult[0] = "0";
                }
            }
            catch (Exception e)
            {
                callResult[0] = "0";
            }
        }

        return callResult;
    }

    /**
     * The comparison is between strings. With total "120" and showTo "50" this returns true, with
     * "120" and "120" false. A blank showTo means no next page.
     */
    public boolean hasNextPage()
    {
        if (total != null && showTo != null && !showTo.trim().isEmpty() && !total.equals(showTo)) {
            return true;
        }

        return false;
    }

    /**
     * Pages are zero-based, so only page 0 has no previous page.
     */
    public boolean hasPreviousPage()
    {
        if (page > 0) {
            return true;
        }

        return false;
    }

    public void prepareRequest()
    {
        if (MainActivities.instance == null || MainActivities.instance.service == null) { return; }

        HttpClientHolder apiClient = HttpClientHolder.getInstance();
        request = apiClient.newRequest();

        TorvoVia.populateSessionParams(activity);

        request.setUrl(getBaseUrl());

        // getPageSize supplies the lookup timeout. It is converted to milliseconds and used for
        // both the connect and read timeouts.
        final int pageSize = AppUtils.toTimeoutMillis(getPageSize());
        request.connectTimeout = pageSize;
        request.readTimeout    = pageSize;

        request.setMethod("POST");
        TorvoVia.addUdidParams(request, activity);

        ServiceConfig service   = MainActivities.instance.service;
        UserServices session    = TorvoVia.session.currentServices;
        String udidString       = TorvoVia.getUdid(MainActivities.instance);

        // Session credentials and the service id go with every page, so each page request stands
        // on its own.
        request.addParam("udid", udidString);
        request.addParam("userid",   session.userId);
        request.addParam("deviceid", session.deviceId);
        request.addParam("token",    session.token);
        request.addParam("sid", service.serviceId);

        request.addParam("query", query);
        request.addParam("search_ver", getApiVersion());
    }

    public void nextPage()
    {
        // The page is not bounded here, so callers check hasNextPage first.
        page++;
        loadPage();
    }

    public void previousPage()
    {
        // The page is not clamped, so callers check hasPreviousPage to keep it from going below
        // zero.
        page--;
        loadPage();
    }

    /**
     * The parser follows the endpoint type, so an override of getEndpointType switches both the
     * payload sent and the parser.
     */
    public String[] parseResponse(Message2 response)
    {
        String type = getEndpointType();

        if (AppUtils.isNotBlank(type) && "lookupWebhook".equalsIgnoreCase(type)) {
            return parseItemsResponse(response, this);
        }

        return parseScansResponse(response, this);
    }

    public String[] parseBody(String responseContent)
    {
        return ResponseParser.parseScanList(responseContent, this, getApiVersion());
    }

    public String getBaseUrl()
    {
        return MainActivities.instance.service.searchUrl;
    }

    public String getApiVersion() { return "1"; }

    /**
     * Handles the finished request on the UI thread.
     */
    @Override
    public void run()
    {
        String[] callResult;

        if (serviceRequest != null)
        {
            // Webhook responses carry their HTTP status; the plain request is parsed from its body
            // text alone.
            callResult = parseResponse(response);
        }
        else
        {
            String responseContent = request.getResponse();
            callResult = parseBody(responseContent);
        }

        showResult(callResult);

        activity.showRemoteResults();
        activity.setLoading(false);
    }


    public final void showResult(final String[] callResult)
    {
        // Only failures produce output: a localized long toast. runOnUiThread runs at once when
        // the caller is already on the UI thread.
        if (!ResponseParser.isStatusOk(callResult))
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    String errorMessage = LanguageManager.localizeError(activity, callResult[1]);
                    ToastUtils.showStyledToast(activity, errorMessage, Toast.LENGTH_LONG);
                }
            });
        }
    }


    /**
     * These defaults select the lookup webhook, the items parser and the lookup timeout.
     */
    public WebhookConfig getEndpoint() { return MainActivities.instance.service.lookupWebhook; }

    public String getEndpointType() { return "lookupWebhook"; }

    public int getPageSize()
    {
        return RemoteConfig.getLookupTimeout();
    }

    /**
     * Summary of a scan returned by a lookup search.
     */
    static public class ScanSummary
    {
        public String scanValue;
        public String scanResponse;
        public String validity;
        public String scanCount;

        public ScanSummary(String scanValue, String scanResponse, String validity, String scanCount)
        {
            this.scanValue = scanValue;
            this.scanResponse = scanResponse;
            this.validity = validity;
            this.scanCount = scanCount;
        }

        public int getValidityColor()
        {
            // Validity "1" is valid and "0" is invalid. Anything else, including "", gets the
            // neutral color.
            if ("1".equals(validity)) {
                return DrawableIds.validColor;
            } else if ("0".equals(validity)) {
                return DrawableIds.invalidColor;
            } else {
                return DrawableIds.neutralColor;
            }
        }

    }
}
