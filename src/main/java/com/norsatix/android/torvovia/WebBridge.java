/*
 * Exposes methods to JavaScript in WebViews. The first group stores and reads string preferences
 * under keys prefixed with "crcov_". The second runs scan and validation queries through
 * ScanQueries and returns the JSONArray results as JSON text. The boolean third argument passed to
 * OptionsActivity separates the plain preference methods (true) from the shared ones (false).
 */
package com.norsatix.android.torvovia;

import android.webkit.JavascriptInterface;

import org.json.JSONArray;

/**
 * Base class for the functions used as JavaScript bridges in our WebViews.
 */
public abstract class WebBridge
{
	//
	// Configuration persistance
	//

	@JavascriptInterface
	public boolean putString(String key, String value)
	{
		// The prefix keeps keys set from JavaScript in their own namespace among the preferences.
		return OptionsActivity.putStringPref("crcov_" + key, value, true);
	}

	@JavascriptInterface
	public String getString(String key, String defaultValue)
	{
		return OptionsActivity.getStringPref("crcov_" + key, defaultValue, true);
	}

	@JavascriptInterface
	public boolean putSharedString(String key, String value)
	{
		return OptionsActivity.putStringPref("crcov_" + key, value, false);
	}

	@JavascriptInterface
	public String getSharedString(String key, String defaultValue)
	{
		return OptionsActivity.getStringPref("crcov_" + key, defaultValue, false);
	}

	//
	// Database query functions used by HTML/JavaScript components
	//

	@JavascriptInterface
	public String scanSearch(String serviceId, boolean local, String startColumns, boolean isKeysOnly, String where, String limit, boolean useEncrypted)
	{
		JSONArray results = ScanQueries.queryScans(serviceId, local, startColumns, isKeysOnly, where, limit, useEncrypted);
		// The results are serialized so the page receives a JSON array string.
		return results.toString();
	}

	@JavascriptInterface
	public String scanQuery(String query, String value, String limit)
	{
		JSONArray results = ScanQueries.queryScansWhere(query, value, limit);
		return results.toString();
	}

	@JavascriptInterface
	public boolean dbUpsert(String primaryKey, String backupKey, String backupValue, String columnsAndValues)
	{
		// Returns the boolean result of ScanQueries.insertValidation unchanged.
		return ScanQueries.insertValidation(primaryKey, backupKey, backupValue, columnsAndValues);
	}

	@JavascriptInterface
	public String dbSearch(String serviceId, boolean local, String startColumns, boolean isKeysOnly, String where, String limit)
	{
		// This form takes no useEncrypted argument and passes false.
		return dbSearch(serviceId, local, startColumns, isKeysOnly, where, limit, false);
	}

	@JavascriptInterface
	public String dbSearch(String serviceId, boolean local, String startColumns, boolean isKeysOnly, String where, String limit, boolean useEncrypted)
	{
		JSONArray results = ScanQueries.queryValidations(serviceId, local, startColumns, isKeysOnly, where, limit, useEncrypted);
		return results.toString();
	}

	@JavascriptInterface
	public String dbQuery(String query, String value, String limit)
	{
		// Like dbSearch, returns the query result as a JSON array string.
		JSONArray results = ScanQueries.queryValidationsWhere(query, value, limit);
		return results.toString();
	}
}
