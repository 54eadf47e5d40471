/*
 * Static helpers behind a TemplateHolder: each reads a section of the holder's toJson() and
 * returns a flag, wraps a sub-template, or renders one. getRequestTemplate normalizes the request
 * template before wrapping it; renderRequestTemplate fills the scan and request Mustache schemas
 * from webhook data and parses the output into a NetworkRequest; renderResponseTemplate hands a
 * result to the response template's children in order. Failures are logged and show up as null
 * results.
 */
package com.norsatix.android.torvovia;

import com.github.mustachejava.Mustache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TemplateFactory {
	/**
	 * allowScripting in the holder JSON wins; isScriptingDefault applies only when the key is
	 * absent or not a boolean.
	 */
	public static boolean isScriptingAllowed(TemplateHolder t) {
		JSONObject json = t.toJson();
		return json.optBoolean("allowScripting", t.isScriptingDefault());
	}

	/**
	 * Parses the requestTemplate string and adjusts it: empty queryParams or formData objects are
	 * added when the include flags ask for them, GET drops form data and body, and the
	 * Content-Type header is then fixed up. Text that isn't valid JSON is logged and gives null.
	 */
	public static ResultSink getRequestTemplate(TemplateHolder t) {
		ResultSink r = null;
		try {
			JSONObject json = t.toJson();
			String jsonStr = json.optString("requestTemplate");
			JSONObject rtJson = new JSONObject(jsonStr);
			
			if (rtJson.optBoolean("includeDataInQuery") && !rtJson.has("queryParams")) {
				rtJson.put("queryParams", new JSONObject());
			}
			if (rtJson.optBoolean("includeDataInForm") && !rtJson.has("formData")) {
				rtJson.put("formData", new JSONObject());
			}
			// Runs after the include flags, so a GET template with includeDataInForm still ends up
			// without formData.
			if (rtJson.has("requestMethod") && "GET".equalsIgnoreCase(rtJson.optString("requestMethod"))) {
				if (rtJson.has("formData")) {
					rtJson.remove("formData");
				}
				if (rtJson.has("requestBody")) {
					rtJson.remove("requestBody");
				}
			}
			// When a content type is required and the request is form-only, the first header named
			// Content-Type in any case is removed; this needs a requestHeaders object to be
			// present.
			if (t.isContentTypeRequired(rtJson)) {
				if (!rtJson.has("requestBody") && rtJson.has("formData")) {
					JSONObject hdrJson = rtJson.getJSONObject("requestHeaders");
					Iterator it = hdrJson.keys();
					String contentType = null;
					while (it.hasNext()) {
						String key = (String) it.next();
						if ("Content-Type".equalsIgnoreCase(key)) {
							contentType = key;
							break;
						}
					}
					if (contentType != null) {
						hdrJson.remove(contentType);
					}
					rtJson.put("requestHeaders", hdrJson);
				}
			} else if (rtJson.has("requestBody")) {
				boolean hasRequestHeaders = rtJson.has("requestHeaders");
				JSONObject hdrJson = hasRequestHeaders ? rtJson.getJSONObject("requestHeaders") : new JSONObject();
				hdrJson.put("Content-Type", "application/json");
				rtJson.put("requestHeaders", hdrJson);
			}
			
			r = new JsonRequestTemplate(rtJson);
		} catch (JSONException e) {
			WebhookJson.logError("readr", "getRequestTemplate", e);
		}
		return r;
	}
	
	public static NodeContainer getRequestResponseTemplate(TemplateHolder t) {
		NodeContainer r = null;
		JSONObject json = t.toJson();
		JSONObject rtJson = json.optJSONObject("requestResponseTemplate");
		if (rtJson != null) {
			r = new JsonRecord2(rtJson);
		}
		return r;
	}
	
	public static JsonObjectSource getScanTemplate(TemplateHolder t) {
		JsonObjectSource r = null;
		JSONObject json = t.toJson();
		JSONObject scanJson = json.optJSONObject("scanTemplate");
		if (scanJson != null) {
			r = new JsonDocument(scanJson);
		}
		return r;
	}

	/**
	 * Matches the name case-insensitively, so "content-type" counts; the holder argument isn't
	 * consulted.
	 */
	public static boolean hasContentTypeHeader(TemplateHolder t, JSONObject json) {
		try {
			if (json.has("requestHeaders")) {
				JSONObject hdrJson = json.getJSONObject("requestHeaders");
				Iterator it = hdrJson.keys();
				while (it.hasNext()) {
					String key = (String) it.next();
					if ("Content-Type".equalsIgnoreCase(key)) {
						return true;
					}
				}
			}
		} catch (JSONException e) {
			WebhookJson.logError("readr", "hasContentTypeHeader", e);
		}
		return false;
	}

	public static boolean isDirect(TemplateHolder t) {
		JSONObject json = t.toJson();
		// Defaults to true when isDirect is absent.
		return json.optBoolean("isDirect", true);
	}

	/**
	 * Builds requestMap for the request schema from one of three inputs and always adds the body
	 * text under __original_body__. Context values go in first and scan values after, so scan keys
	 * win: context {a=1, b=2} with scan {b=3} gives {a=1, b=3}. Returns null without a request
	 * template or data, or when rendering or parsing fails.
	 */
	public static NetworkRequest renderRequestTemplate(TemplateHolder t, Object webhookData) {
		NetworkRequest r = null;
		ResultSink rt = t.getRequestTemplate();
		if (rt != null && webhookData != null) {
			try {
				String bodyStr;
				Map requestMap = new HashMap();
				ServiceDescriptor st = t.getScanTemplate();
				Mustache scanSchema = st != null ? st.getSchema() : null;
			
				// If renderScan gives null, the params' own values stand in for the scan values
				// and the body is the params' JSON.
				if (webhookData instanceof RequestParams.ReadParams) {
					RequestParams wrapper = (RequestParams) WebhookConfig.wrapWebhookData(webhookData);
					Object json = wrapper;
					WebhookJson.logDebug("subdata", "WHData:\n" + wrapper);
					Map scanValues = t.renderScan((RequestParams) json, scanSchema);
					Map contextValues = ((RequestParams)json).getValues();
					Map m2 = scanValues != null ? scanValues : contextValues;
					JSONObject scanRenderedInfo = scanValues != null ? new JSONObject(scanValues) : ((RequestParams)json).toJson();
					rt.submit(m2);
					WebhookJson.logDebug("req", "scanMap:\n" + m2);
					WebhookJson.logDebug("req", "scanObj:\n" + scanRenderedInfo);
					if (m2 != contextValues) {
						requestMap.putAll(contextValues);
					}
					requestMap.putAll(m2);
					bodyStr = scanRenderedInfo.toString();
				} else if (webhookData instanceof RequestParams.WriteParams) {
					RequestParams.WriteParams webhookRequest = (RequestParams.WriteParams)webhookData;
					Map contextMap = null;
					RequestParams[] wrappedData = (RequestParams[]) WebhookConfig.wrapWebhookData(webhookData);
					RequestParams[] scanArray = wrappedData;
					Map scanMap = null;
					Map scanObj = null;
					Map rscanMap;
					ArrayList scansObj = new ArrayList(scanArray.length);
					JSONObject contextObj = ((RequestParams.WriteParams)webhookData).json.optJSONObject("context");

					if (st != null) {
						for (RequestParams scan : scanArray) {
							JSONObject scanJson = scan.toJson();
							// The context object is in each scan's JSON while it is rendered and
							// is taken out before the scan is added to the list.
							scanJson.put("context", contextObj);
							scanMap = t.renderScan(scan, scanSchema);
							if (contextMap==null) {
								contextMap = scan.getValues();
							}
							if (scanObj == null) {
								scanObj = scanMap != null ? scanMap : contextMap;
							}
							scanJson.remove("context");
							scansObj.add(scanMap != null ? new JSONObject(scanMap) : scan.toJson());
						}
						WebhookJson.logDebug("req", "renderedScansList:\n" + scansObj);
						webhookRequest.json.put("scans", new JSONArray(scansObj));
						rscanMap = scanObj;
					} else {
						// Without a scan template the first scan's values serve as both map and
						// context, and the body must already hold a "scans" array.
						scanArray[0].toJson().put("context", contextObj);
						Map scanValues = scanArray[0].getValues();
						scanArray[0].toJson().remove("context");
						rscanMap = scanValues;
						contextMap = scanValues;
					}
					rt.submit(rscanMap);
					if (rscanMap != contextMap) {
						requestMap.putAll(contextMap);
					}
					requestMap.putAll(rscanMap);
					// The scans array also reaches the schema as a JSON string under "scans".
					requestMap.put("scans", webhookRequest.json.getJSONArray("scans").toString());
					bodyStr = webhookRequest.json.toString();
				} else if (webhookData instanceof JsonConfigProvider.JsonWrapper) {
					Map<String, String> map;
					JsonConfigProvider json;
					json = (JsonConfigProvider) WebhookConfig.wrapWebhookData(webhookData);
					map = json.getValues();
					rt.submit(map);
					requestMap.putAll(map);
					bodyStr = json.toJson().toString();
				} else {
					// Any other data is used only as its toString text; submit isn't called and
					// only __original_body__ reaches the schema.
					bodyStr = webhookData.toString();
				}
				requestMap.put("__original_body__", bodyStr);
				// The rendered request schema must be JSON text; a parse failure is logged as [1]
				// and leaves the result null.
				String requestJsonStr = WebhookJson.toStringWith(rt.getSchema(), requestMap);
				try {
					JSONObject requestJson = new JSONObject(requestJsonStr);
					r = new JsonRequest(requestJson);
				} catch (JSONException e) {
					WebhookJson.logError("readr", "renderRequestTemplate[1]", e);
				}
			} catch (Exception e2) {
				WebhookJson.logError("readr", "renderRequestTemplate[2]", e2);
			}
		}
		return r;
	}

	/**
	 * Returns the first non-null conversion among the response template's children in order; a
	 * child that throws is logged and skipped, and null means no template or no match.
	 */
	public static Message2 renderResponseTemplate(TemplateHolder t, Message2 requestResult) {
		Message2 r = null;
		NodeContainer rt = t.getResponseTemplate();
		if (rt != null) {
			SettingsSource[] kids = rt.getChildren();
			for (SettingsSource kid : kids) {
				try {
					r = kid.convertSettings(requestResult);
					if (r != null) {
						break;
					}
				} catch (Exception e) {
					WebhookJson.logError("readr", "renderResponseTemplate[1]", e);
				}
			}
		}
		return r;
	}

	/**
	 * A schema argument overrides the template's own. The output is parsed as JSON and only keys
	 * with non-null values are kept; no scan template, no data or unparsable output gives null.
	 */
	public static Map renderScanTemplate(TemplateHolder t, RequestParams webhookData, Mustache schema) {
		Map r = null;

		ServiceDescriptor st = t.getScanTemplate();
		if (st != null && webhookData != null) {
			Mustache scanSchema = schema != null ? schema : st.getSchema();
			Map map = webhookData.getValues();
			String scanJsonStr = WebhookJson.toStringWith(scanSchema, map);
			try {
				JSONObject scanJson = new JSONObject(scanJsonStr);
				JsonObjectSource scanRecord = new JsonRecord(scanJson);
				r = new HashMap();
				for (String key : scanRecord.getKeys()) {
					String value = scanRecord.getValue(key);
					if (value != null) {
						r.put(key, value);
					}
				}
			} catch (JSONException e) {
				WebhookJson.logError("readr", "renderScanTemplate[1]", e);
			}
		}
		return r;
	}

	public static JSONObject asRequestJson(JSONObject requestJson) {
		return requestJson;
	}

	public static JSONObject asResponseJson(JSONObject requestJson) {
		return requestJson;
	}

	public static JSONObject asScanJson(JSONObject json) {
		return json;
	}

	public static JSONObject asContextJson(JSONObject json) {
		return json;
	}

	public static JSONObject asBodyJson(JSONObject json) {
		JSONObject r = json;
		return r;
	}

}
