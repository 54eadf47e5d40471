/*
 * Flattens a JsonConfigProvider's JSON into a Map through WebhookJson.flattenJson.
 */
package com.norsatix.android.torvovia;

import java.util.Map;

public abstract class RequestMapUtils {
	public static Map toRequestMap(JsonConfigProvider jcp) {
		return WebhookJson.flattenJson(jcp.toJson(), null, null, false);
	}
	
}
