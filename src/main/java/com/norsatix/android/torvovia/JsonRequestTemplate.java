package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import java.util.Map;

import org.json.JSONObject;

/**
 * Request data backed by a JSON object
 */
public final class JsonRequestTemplate implements ResultSink {
    /**
     * The reference never changes, but the JSONObject itself stays mutable and is shared with the
     * caller that passed it in.
     */
    public final JSONObject json;

    /**
     * Constructor.
     *
     * @param json the request template
     */
    public JsonRequestTemplate(JSONObject json) {
        // Stored as given, with no copy and no null check.
        this.json = json;
    }


    /**
     * Provides the request body.
     *
     * @return the body
     */
    @Override
    public String getBody() {
        // Every accessor hands this instance to a static helper, and this class keeps no state
        // besides json. Results therefore reflect json's contents at call time.
        return WebhookRequests.getRequestBody(this);
    }

    /**
     * Provides the form data for the request.
     *
     * @return the form data
     */
    @Override
    public Map getParams() {
        return WebhookRequests.getFormData(this);
    }


    /**
     * Determines whether form values should be included as query parameters.
     *
     * @return true if query params should be included
     */
    @Override
    public Boolean includeDataInQuery() {
        // Decided separately from includeDataInForm.
        return RequestDataUtils.shouldIncludeInQuery(this);
    }


    /**
     * Obtains the JSON string of this request.
     *
     * @return the JSON string
     */
    @Override
    public String getName() {
        return WebhookJson.toJsonString(this);
    }

    /**
     * Obtains the request timeout.
     *
     * @return the timeout
     */
    @Override
    public Integer getStatusCode() {
        return WebhookRequests.getRequestTimeout(this);
    }

    /**
     * Merges data for this request.
     *
     * @param data     data to merge
     * @param category the category the data is meant for
     */
    @Override
    public void store(Map data, String category) {
        RequestDataUtils.mergeDataIntoSection(this, data, category);
    }

    /**
     * Appends the specified request data to this request.
     *
     * @param data the data to append
     */
    @Override
    public void submit(Map data) {
        RequestDataUtils.includeDataParams(this, data);
    }

    /**
     * Determines whether form values should be included in the form.
     *
     * @return true if they should be included
     */
    @Override
    public Boolean includeDataInForm() {
        return RequestDataUtils.shouldIncludeInForm(this);
    }

    @Override
    public Mustache getSchema() {
        // Parsed again on every call; nothing is cached here.
        return WebhookJson.parseWebhook(this);
    }

    @Override
    public Boolean isRetryable() {
        return WebhookRequests.getFollowRedirects(this);
    }

    /**
     * Obtains the request headers to be included in the request.
     *
     * @return the request headers
     */
    @Override
    public Map getRequestHeaders() {
        return WebhookRequests.getRequestHeaders(this);
    }

    /**
     * Provides the HTTP method for the request.
     *
     * @return the HTTP method
     */
    @Override
    public String getMethod() {
        return WebhookRequests.getRequestMethod(this);
    }

    /**
     * Obtains the URL for the request.
     *
     * @return the URL for the request
     */
    @Override
    public String getUrl() {
        return WebhookRequests.getRequestUrl(this);
    }

    /**
     * Obtains query parameters associated with the request.
     *
     * @return query parameters
     */
    @Override
    public Map getQueryParams() {
        return WebhookRequests.getQueryParams(this);
    }

    /**
     * Obtains the JSON representing the request configuration.
     *
     * @return JSON object of the configuration
     */
    @Override
    public final JSONObject toJson() {
        // Unlike the other accessors, this passes the raw json rather than this instance.
        return TemplateFactory.asRequestJson(json);
    }
}
