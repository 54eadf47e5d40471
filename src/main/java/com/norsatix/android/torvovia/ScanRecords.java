/*
 * Search request for stored scans. It takes its base URL and webhook from the activity's current
 * session, reports API version 3 and the endpoint type searchScansWebhook, and takes its page size
 * from RemoteConfig.getSearchScanTimeout. The nested class carries the payload fields for that
 * webhook.
 */
package com.norsatix.android.torvovia;

public class ScanRecords extends SearchRequest {

    public ScanRecords(String query, SearchActivity activity) {
        super(query, activity);
    }

    @Override
    public String getBaseUrl() {
        return activity.currentSession.searchScansUrl;
    }

    @Override
    public String getApiVersion() {
        return "3";
    }

    @Override
    public String getEndpointType() {
        return "searchScansWebhook";
    }

    @Override
    public WebhookConfig getEndpoint() {
        return activity.currentSession.searchScansWebhook;
    }

    @Override
    public int getPageSize() {
        return RemoteConfig.getSearchScanTimeout();
    }

    public static class SearchScansWebhookPayload extends ScanSummary {

        public String query;
        public String scope;
        public String label;
        public String detail;

        public String extraKey;
        public String extraValue;

        public SearchScansWebhookPayload(String barcode, String company, String collector, String status, String query, String scope, String message){
            // The parent receives a fixed N/A as its fourth argument; status and message are
            // stored here as label and detail.
            super(barcode, company, collector, "N/A");
            this.query = query;
            this.scope = scope;
            this.label = status;
            this.detail = message;
        }

        public SearchScansWebhookPayload(String paramName, String barcode, String company, String collector, String status, String query, String scope, String paramValue, String message){
            // Adds one extra key and value pair on top of the seven-argument constructor.
            this(barcode, company, collector, status, query, scope, message);
            this.extraKey = paramName;
            this.extraValue = paramValue;
        }
    }
}
