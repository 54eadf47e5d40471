/*
 * Contract for a webhook template: content-type, reuse and scripting flags, access to its request,
 * scan and response templates, and rendering of each; TemplateFactory's helpers take one as input.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import java.util.Map;

import org.json.JSONObject;

public interface TemplateHolder extends ServiceDescriptor {
	boolean isContentTypeRequired(JSONObject json);
	boolean isReusable();
	boolean isScriptingDefault();
	ResultSink getRequestTemplate();
	JsonObjectSource getScanTemplate();
	Map renderScan(RequestParams webhookData, Mustache schema);
	NetworkRequest renderRequest(Object webhookData);
	NodeContainer getResponseTemplate();
	Message2 renderResponse(Message2 requestResult);
}
