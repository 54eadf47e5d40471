package com.norsatix.android.torvovia;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebhookConfig is a wrapper for a WebhookTemplate that contains the configuration
 * for a webhook.
 */
public class WebhookConfig {
	public TemplateHolder config;

	public boolean autoSyncEnabled;
	public boolean direct;
	public boolean scriptingAllowed;
	public boolean cloudPrimary;
	public boolean onlineFirst;
	public boolean sensitiveVarsAllowed;
	public String configKey;
	public int maxRecordsPerRequest;
	public String versionId;
	public String versionTimestamp;

	public int requestTimeout;

	/**
	 * Each helper returns its argument unchanged.
	 */
	public static JSONObject toRequestJson(JSONObject json) { return json; }
	public static JSONObject toResponseJson(JSONObject json) { return json; }
	public static JSONObject toErrorJson(JSONObject json) { return json; }
	public static JSONObject normalizeJson(JSONObject json) { return json; }
	public static JSONObject identityJsonE(JSONObject json) { return json; }
	public static JSONObject identityJsonG(JSONObject json) { return json; }
	public static JSONObject identityJsonH(JSONObject json) { return json; }
	public static JSONObject identityJsonI(JSONObject json) { return json; }
	public static JSONObject identityJsonJ(JSONObject json) { return json; }


	public static ScanValidator.ValidationEvent requestTypeOf(Object dataObject) { return WebhookConfig.resolveRequestType(dataObject); }

	public static NetworkRequest wrapRequest(NetworkRequest request, ScanValidator.ValidationEvent action) {
		return WebhookConfig.wrapRequestCov(request, action);
	}

	public static Message2 wrapResponse(Message2 response, ScanValidator.ValidationEvent action) {
		return WebhookConfig.wrapResponseCov(response, action);
	}

	/**
	 * Webhook configs that ServiceConfig seeds its webhooks from when WebhookJson logging is on.
	 */
	public static String postbackConfig;
	public static String uploadScansConfig;
	public static String downloadDataConfig;
	public static String hybridValidationConfig;
	public static String searchScansConfig;
	public static String lookupConfig;

	/**
	 * Creates a new WebhookConfig from a JSON webhook config string.
	 *
	 * @param webhookConfigString A JSON formatted webhook configuration.
	 * @param defaultTimeout The timeout used when the config defines none.
	 */
	public WebhookConfig(String webhookConfigString, int defaultTimeout) {
		try {
			JSONObject json = new JSONObject(webhookConfigString);
			this.config = new JsonObjectWrapper(json);

			// Default values for fields missing from the config
			this.autoSyncEnabled = json.optBoolean("isAutoSyncEnabled", false);
			// isDirect defaults to true. allowScripting defaults to the direct value, and
			// allowSensitiveVars to its opposite.
			this.direct = json.optBoolean("isDirect", true);
			this.scriptingAllowed = json.optBoolean("allowScripting", this.direct);
			this.sensitiveVarsAllowed = json.optBoolean("allowSensitiveVars", !this.direct);
			this.cloudPrimary = json.optBoolean("isCloudPrimary", false);
			this.onlineFirst = json.optBoolean("isOnlineFirst", false);
			this.maxRecordsPerRequest = json.optInt("maxRecordsPerRequest", 50);

			this.versionId = json.optString("versionId");
			this.versionTimestamp = json.optString("versionTimestamp");

			// Key and timeout are taken from the request template
			this.configKey = this.config != null && this.config.getRequestTemplate() != null ? this.config.getRequestTemplate().getUrl() : null;
			this.requestTimeout = this.config != null && this.config.getRequestTemplate() != null ? this.config.getRequestTemplate().getStatusCode() : 0;

			// A timeout of -1 is replaced by a very long timeout
			if (requestTimeout == -1) {
				// setRequestTimeout also writes the new value into the template JSON and replaces
				// config.
				setRequestTimeout(999999);

			// A timeout of 0 falls back to the default timeout
			} else if (requestTimeout == 0) {
				setRequestTimeout(defaultTimeout);
			}

			if (this.config != null) {
				WebhookJson.logDebug("test", "WebhookTemplate:\n" + this.config.getName());
			}

		} catch (Exception e) {
			WebhookJson.logError("readr", "Bad webhookConfig", e);
			this.config = null;
			this.autoSyncEnabled = false;
			this.direct = true;
			this.scriptingAllowed = true;
			this.sensitiveVarsAllowed = false;
			this.cloudPrimary = false;
			this.onlineFirst = false;
			this.configKey = null;
			this.versionId = null;
			this.versionTimestamp = null;
			this.maxRecordsPerRequest = 50;
			this.requestTimeout = defaultTimeout;
		}
	}

	/**
	 * Submits a generic SubmitData to the configured webhook.
	 * Note that callback may be null if you want to send data and forget about it.
	 *
	 * @param submitData A variety of data that can be submitted.
	 */
	public void submit(Object submitData, final NetworkRequest.RequestListener listener) {
		// A null filename sends the request instead of writing it to a file.
		this.dispatchSubmit(submitData, null, listener);
	}

	/**
	 * Submits a generic SubmitData to the configured webhook, passing the
	 * given file name along with the request.
	 * Note that callback may be null if you want to send data and forget about it.
	 *
	 * @param submitData A variety of data that can be submitted.
	 */
	public void submitTo(Object submitData, final String filename, final NetworkRequest.ResultCallback callback) {
		this.dispatchSubmit(submitData, filename, callback);
	}

	public final void dispatchSubmit(final Object submitData,final String filename,final NetworkRequest.RequestListener callback) {
		// Requests are never sent from the main thread
		boolean isMainThread = (Looper.getMainLooper() == Looper.myLooper());
		if (isMainThread) {
			// A call on the main thread restarts itself on a new thread and returns at once, so
			// callbacks run on that worker thread.
			new Thread(() -> WebhookConfig.this.dispatchSubmit(submitData, filename, callback)).start();
			return;
		}

		SubmitCallback submitCallback = new SubmitCallback(this.config, callback, submitData);

		try {
			NetworkRequest request = submitCallback.buildRequest();
			if (filename == null) {
				WebhookRequests.executeWithCallback(request, submitCallback);
			} else {
				WebhookRequests.writeToFile(request, filename, submitCallback);
			}

		} catch (Exception e) {
			WebhookJson.logError("readr", "Failed to parse webhook config", e);
			// A build failure reaches a ResultCallback as onError(null, e), and a plain listener
			// as onResponse(null).
			NetworkRequest.ResultCallback extendedCallback = submitCallback.extendedCallback;
			if (extendedCallback != null) {
				extendedCallback.onError(null, e);
			} else if (submitCallback.responseCallback != null) {
				submitCallback.responseCallback.onResponse(null);
			}
		}
	}

	/**
	 * Returns the version id of the webhook configuration
	 *
	 * @return String containing the version id
	 */
	public String getVersionId() {
		return this.versionId;
	}

	/**
	 * Returns the timestamp of the webhook config
	 *
	 * @return String The timestamp the webhook config was updated
	 */
	public String getVersionTimestamp() {
		return this.versionTimestamp;
	}

	/**
	 * Gets the maximum number of records to send in a WebhookRequest.
	 * Values of 0 or less are returned as 1000000.
	 *
	 * @return A positive integer greater than 0.
	 */
	public int getMaxRecordsPerRequest() {
		int value = this.maxRecordsPerRequest;

		// Example: 0 or -5 gives 1000000, while 50 stays 50.
		return (value > 0 ? value : 1000000);
	}

	/**
	 * Gets the key of the request template
	 *
	 * @return String The key of the webhook config, or an empty string
	 */
	public String getConfigKey() {
		return (this.configKey != null ? this.configKey : "");
	}

	public int getRequestTimeout() {
		return requestTimeout;
	}

	/**
	 * Gets the value of a boolean indicating that sensitive variables can be used in the webhook configuration
	 *
	 * @return If sensitive variables are allowed in the configuration
	 */
	public boolean isSensitiveVarsAllowed() {
		return this.sensitiveVarsAllowed;
	}

	/**
	 * Gets the value of a boolean indicating that auto sync is enabled
	 *
	 * @return If the webhook config has auto sync enabled
	 */
	public boolean isAutoSyncEnabled() {
		return this.autoSyncEnabled;
	}

	/**
	 * Gets whether the webhook is cloud primary or online first
	 *
	 * @return Indication of use with online services
	 */
	public boolean isOnlineCapable() {
		return this.cloudPrimary || this.onlineFirst;
	}

	/**
	 * Sets the request timeout and writes it into the request template.
	 *
	 * @param requestTimeout the new timeout
	 *
	 */
	public void setRequestTimeout(int requestTimeout) {
		// The value reaches the JSON only when the service JSON has a requestTemplate key. config
		// is rebuilt from the JSON either way, unless put throws.
		this.requestTimeout = requestTimeout;

		if (this.config != null) {
			JSONObject serviceJson = this.config.toJson();
			JSONObject templateJson;

			try {
				if (serviceJson.has("requestTemplate")) {
					templateJson = serviceJson.optJSONObject("requestTemplate");
					if (templateJson != null)
						templateJson.put("requestTimeout", requestTimeout);

					serviceJson.put("requestTemplate", templateJson);
				}

				this.config = new JsonObjectWrapper2(serviceJson);

			} catch (JSONException e) {
				WebhookJson.logError("readr", "Failed to parse webhook config", e);
			}
		}
	}

	/**
	 * MainActivities.instance must not be null. The result is null when the service has no custom
	 * validation or the data type is not listed. A null result turns off request and response
	 * wrapping in SubmitCallback.
	 */
	public static ScanValidator.ValidationEvent resolveRequestType(Object data) {
		ServiceConfig service = MainActivities.instance.service;
		if (service != null && service.hasCustomValidation()) {
			if (data instanceof RequestParams.ReadParams) {
				return ScanValidator.ValidationEvent.SCAN_REQUEST;
			} else if (data instanceof RequestParams.WriteParams) {
				return ScanValidator.ValidationEvent.SYNC_UP_REQUEST;
			} else if (data instanceof JsonConfigProvider.ShareJson) {
				return ScanValidator.ValidationEvent.SYNC_DOWN_REQUEST;
			} else if (data instanceof JsonConfigProvider.FileRequestJson) {
				return ScanValidator.ValidationEvent.HYBRID_VALIDATION_REQUEST;
			}
		}

		return null;
	}

	/**
	 * A null or empty validation result keeps the original request.
	 */
	public static NetworkRequest wrapRequestCov(NetworkRequest request, ScanValidator.ValidationEvent action) {
		ServiceConfig service = MainActivities.instance.service;
		JSONObject json = service.runCustomValidation(request.toJson(), action);
		if (json != null && json.length() > 0) {
			WebhookJson.logDebug("subdata", "WebhookRequest.COV:\n" + json);
			request = new JsonResponseWrapper(json);
		}

		return request;
	}

	public static Message2 wrapResponseCov(Message2 response, ScanValidator.ValidationEvent action) {
		// Map the request event to its matching response event
		ScanValidator.ValidationEvent event = ScanValidator.ValidationEvent.HYBRID_VALIDATION_REQUEST_RESPONSE;

		if (action == ScanValidator.ValidationEvent.SCAN_REQUEST)
			event = ScanValidator.ValidationEvent.SCAN_REQUEST_RESPONSE;
		else if (action == ScanValidator.ValidationEvent.SYNC_UP_REQUEST)
			event = ScanValidator.ValidationEvent.SYNC_UP_REQUEST_RESPONSE;
		else if (action == ScanValidator.ValidationEvent.SYNC_DOWN_REQUEST)
			event = ScanValidator.ValidationEvent.SYNC_DOWN_REQUEST_RESPONSE;

		ServiceConfig service = MainActivities.instance.service;
		JSONObject json = service.runCustomValidation(response.toJson(), event);
		// A null or empty validation result keeps the original response.
		if (json != null && json.length() > 0) {
			WebhookJson.logDebug("subdata", "WebhookResponse.COV:\n" + json);
			response = new ServiceItemWrapper(json);
		}

		return response;
	}

	/**
	 * WriteParams yields an array of RequestParams, one per "scans" element, rather than a single
	 * descriptor. It throws JSONException when "scans" is missing. Null input, a wrapped null
	 * JSON, or an unlisted type yields null.
	 */
	public static Object wrapWebhookData(Object dataObject) throws JSONException {
		ServiceDescriptor data = null;

		if (dataObject == null) {
			data = null;
		} else if (dataObject instanceof RequestParams.ReadParams) {
			data = new RequestPayloadWrapper(((RequestParams.ReadParams) dataObject));
			WebhookJson.logDebug("test", "WebhookScan:\n" + data.getName());
		} else if (dataObject instanceof RequestParams.WriteParams) {
			JSONObject json = ((RequestParams.WriteParams) dataObject).json;
			JSONArray scansArr = json.getJSONArray("scans");
			RequestParams[] webhooks = new RequestParams[scansArr.length()];

			for (int i = 0; i < webhooks.length; i++) {
				JSONObject scanJson = scansArr.getJSONObject(i);
				webhooks[i] = new JsonRequestPayload(scanJson);
				WebhookJson.logDebug("test", "WebhookScan[" + i + "]:\n" + webhooks[i].getName());
			}

			return webhooks;
		} else if (dataObject instanceof JsonConfigProvider.ShareJson) {
			JSONObject json = ((JsonConfigProvider.ShareJson) dataObject).getJson();
			if (json != null) {
				data = new ShareJsonPayload(json);
				WebhookJson.logDebug("test", "WebhookData:\n" + data.getName());
			}
		} else if (dataObject instanceof JsonConfigProvider.FileRequestJson) {
			JSONObject json = ((JsonConfigProvider.FileRequestJson) dataObject).getJson();
			if (json != null) {
				data = new JsonResponsePayload(json);
				WebhookJson.logDebug("test", "WebhookData:\n" + data.getName());
			}
		} else if (dataObject instanceof JsonConfigProvider.UploadJson) {
			JSONObject json = ((JsonConfigProvider.UploadJson) dataObject).getJson();
			if (json != null) {
				data = new WebhookJsonPayload(json);
				WebhookJson.logDebug("test", "WebhookData:\n" + data.getName());
			}
		} else if (dataObject instanceof JsonConfigProvider.BarcodeJson) {
			JSONObject json = ((JsonConfigProvider.BarcodeJson) dataObject).getJson();
			if (json != null) {
				data = new WebhookJsonRecord(json);
				WebhookJson.logDebug("test", "WebhookData:\n" + data.getName());
			}
		}

		return data;
	}

	/**
	 * Adapts a listener to ResultCallback. extendedCallback is set only when the listener is also
	 * a ResultCallback, and only it receives progress, completion and failure. A plain listener
	 * gets failures as onResponse.
	 */
	public static class SubmitCallback implements NetworkRequest.ResultCallback {
		public final TemplateHolder config;
		public final NetworkRequest.RequestListener responseCallback;
		public final NetworkRequest.ResultCallback extendedCallback;
		public final Object payload;
		public ScanValidator.ValidationEvent requestType;

		public SubmitCallback(TemplateHolder config, final NetworkRequest.RequestListener callback, Object payload) {
			this.config = config;
			this.responseCallback = callback;
			this.extendedCallback = callback instanceof NetworkRequest.ResultCallback ? (NetworkRequest.ResultCallback) callback : null;
			this.payload = payload;
			this.requestType = null;
		}

		@Override
		public void onResponse(Message2 response) {
			WebhookJson.logDebug("subdata","WebhookResponse1:\n" + (response == null ? null : response.getName()));
			if (this.responseCallback != null) {
				this.responseCallback.onResponse(this.renderResponse(response));
			}
		}

		@Override
		public void onSuccess(Object handle) {
			NetworkRequest.ResultCallback extendedCallback = this.extendedCallback;
			if (extendedCallback != null) {
				extendedCallback.onSuccess(handle);
			}
		}

		@Override
		public void onError(Message2 response, Exception error) {
			WebhookJson.logDebug("subdata","WebhookResponse2:\n" + (response == null ? null : response.getName()));
			NetworkRequest.ResultCallback extendedCallback = this.extendedCallback;
			if (extendedCallback != null) {
				extendedCallback.onError(this.renderResponse(response), error);
			} else if (this.responseCallback != null) {
				this.responseCallback.onResponse(this.renderResponse(response));
			}
		}

		@Override
		public void onDone(Object result) {
			NetworkRequest.ResultCallback extendedCallback = this.extendedCallback;
			if (extendedCallback != null) {
				extendedCallback.onDone(result);
			}
		}

		public NetworkRequest buildRequest() {
			WebhookJson.logDebug("subdata", "Original SubmitData:\n" + this.payload);

			NetworkRequest request = this.config.renderRequest(this.payload);

			WebhookJson.logDebug("subdata", "WebhookRequest:\n" + (request == null ? "" : request.getName()));

			// requestType is only set here. renderResponse reads it, so a response is wrapped only
			// after buildRequest has run.
			this.requestType = requestTypeOf(this.payload);
			ScanValidator.ValidationEvent action = this.requestType;

			if (this.config.isReusable() && request != null && action != null) {
				request = wrapRequest(request, action);
			}

			return request;
		}

		public final Message2 renderResponse(Message2 response) {
			// A null rendered response keeps the original one.
			Message2 rendered = this.config.renderResponse(response);
			WebhookJson.logDebug("subdata","WebhookResponse.RENDERED:\n" + (rendered == null ? null : rendered.getName()));
			if (rendered != null) {
				response = rendered;
			}

			ScanValidator.ValidationEvent action = this.requestType;

			if (this.config.isReusable() && response != null && action != null) {
				response = wrapResponse(response, action);
			}

			return response;
		}
	}
}
