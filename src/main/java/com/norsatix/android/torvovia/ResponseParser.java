/*
 * Turns XML replies from the server into the app's result forms. These forms are ContentValues
 * maps, a {status, text} pair, a ScanController.ScanResponse, or entries added to a
 * SearchRequest's results. Every parser reads the same layout, in which <xml> is the root (depth
 * 1), <message> is below it (depth 2), and the fields are children of <message> (depth 3). Each
 * one remembers the tag name at each depth in an array so it can tell where it is. A status other
 * than "1" means failure. parseValues and parseQuickResponse also pass status and text to
 * handleInvalidToken, which starts a background login or restarts the app when the reply reports
 * an invalid session. Parse errors are logged and produce default failure values rather than
 * exceptions.
 */
package com.norsatix.android.torvovia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.util.Log;

import java.io.StringReader;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/*
 * Parses XML responses from the server into ContentValues,
 * status/text pairs, scan responses and scan lists.
 */

public abstract class ResponseParser
{
	/**
	 * failureValues copies this string once during class initialisation, so changing this field
	 * later does not change the text stored there.
	 */
	public static String errorMessage = "Failed to read response.";
	
	/**
	 * Default values used when a response can't be read.
	 */
	public static final ContentValues failureValues; static
	{
		failureValues = new ContentValues();
		failureValues.put("status", "-1");
		failureValues.put("text", errorMessage);
	}
	
	/**
	 * Same as failureValues with scanid "-1" added, for replies that are expected to carry a scan
	 * id.
	 */
	public static final ContentValues errorValues; static
	{
		errorValues = new ContentValues();
		errorValues.putAll(failureValues);
		errorValues.put("scanid", "-1");
	}
	
	/**
	 * Each attribute is stored under tag_attribute_dDepth. Example: <status code="5"> at depth 3
	 * is stored as key "status_code_d3" with value "5", so equal attribute names on different tags
	 * or depths don't collide.
	 */
	public static void copyAttributes(ContentValues target, XmlPullParser parser)
	{
		int numAttrs = parser.getAttributeCount();
		String tag = parser.getName();
		int depth = parser.getDepth();
		for(int i=0; i < numAttrs; i++)
		{
			String name = tag + "_" + parser.getAttributeName(i) + "_d" + depth;
			String value = parser.getAttributeValue(i);
			target.put(name, value);
		}
	}

	// An invalid session token logs in again in the background.
	public static void handleInvalidToken(String status, String text)
	{
		// Acts only on a failed status whose text contains the "[cr_error_2003]" marker; a null
		// text or status "1" does nothing.
		if (!"1".equals(status) && text != null && text.contains("[cr_error_2003]"))
		{
			//	Without an activity the session can't be refreshed here, so the app is restarted.
			final Activity activity = TorvoVia.session.activity;
			if (activity == null)
			{
				TorvoViaApp.restartApp();
				return;
			}

			// Runs the login on a new thread. The subclass adds a progress dialog that is shown on
			// the UI thread only if the activity is visible, and is dismissed and logged when
			// onResult fires.
			LoginTask invalidSessionTask = new LoginTask(activity)
			{
				public ProgressDialog progressDialog = null;
				
				@Override
				public void onResult(boolean success, String result)
				{
					super.onResult(success, result);
					AppUtils.dismissDialog(activity, progressDialog);
					TorvoVia.logEventWithMap("known_issue_invalid_token", null);
				}				
				
				@Override
				public void run()
				{
					activity.runOnUiThread(() ->
					{
						if (AppUtils.isActivityVisible(activity))
							progressDialog = ProgressDialog.show(activity, activity.getText(Strings.sessionDialogTitle), activity.getString(Strings.sessionDialogMessage), true, false, null);
					});
					super.run();
				}
			};

			new Thread(invalidSessionTask).start();
		}
	}

	public static boolean isStatusOk(String[] statusData)
	{
		// Only the exact string "1" counts as success; a status with surrounding spaces would
		// fail, which is why the parsers trim it.
		return "1".equals(statusData[0]);
	}

	public static ContentValues parseValues(String input)
	{
		return parseValues(input, failureValues, false);
	}
	
	public static ContentValues parseValues(String input, ContentValues defaultValues, boolean ignoreAttributes)
	{
		// Starts from a copy of the defaults, so missing fields keep their default and the shared
		// defaults are never changed.
		ContentValues values = new ContentValues(defaultValues);
		
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(input));
			int eventType = parser.getEventType();
			
			final int maxDepth = 20;
			String[] tags = new String[maxDepth];
			
			// Keep going until document end:
			while (eventType != XmlPullParser.END_DOCUMENT &&
					(parser.getDepth() < maxDepth))
					//	We read too deep
			{
				if (eventType == XmlPullParser.START_DOCUMENT ||
						eventType == XmlPullParser.END_DOCUMENT) {}
				else if (eventType == XmlPullParser.START_TAG)
				{
					// Remember what tag it was:
					tags[parser.getDepth()] = parser.getName();
					
					// At depth 1 this reads tags[0], which is never set, so the check is false
					// there without going out of bounds.
					if ("message".equals(parser.getName()) && "xml".equals(tags[parser.getDepth()-1]))
					{
						// Ignore. This is supposed to be the root <message> tag.
					}
					else
					// Only direct children of <xml><message>:
					if ((parser.getDepth()-2 >= 0) && // (Make sure we don't pass zero)
							"xml".equals(tags[parser.getDepth()-2]) && 
							"message".equals(tags[parser.getDepth()-1]))
					{
						// With the flag set, only children whose tag name is already a key in
						// defaultValues are copied. With parseValues(input) that means only status
						// and text are copied, and other fields are skipped.
						if (ignoreAttributes)
						{
							for(Map.Entry <String, Object> value: defaultValues.valueSet())
							{
								if (value.getKey().equals(parser.getName()))
								{
									copyAttributes(values, parser);
									// nextText reads the element's text and moves to its end tag,
									// so that END_TAG event is not seen and the depth slot is
									// simply overwritten by the next sibling.
									values.put(parser.getName(), parser.nextText());
								}
							}
						}
						else
						{
							copyAttributes(values, parser);
							values.put(parser.getName(), parser.nextText());
						}
					}
				}
				else if (eventType == parser.END_TAG)
				{
					// Erase the tags as we go along, just to prevent confusion.
					tags[parser.getDepth()] = null;
				}
				
				// Next event:
				eventType = parser.next();
			}
		}
		catch (Exception e)
		{
			Log.e("readr", "Error: Failed to process scan response.", e);
		}
		
		// Prefixing "" turns a missing status into the string "null" instead of throwing; with
		// failureValues as defaults the status is "-1" when the reply has none.
		String status = ("" + values.getAsString("status")).trim();
		values.put("status", status);
		
		handleInvalidToken(status, values.getAsString("text"));
		
		return values;
	}
	
	public static String[] parseStatusAndText(String input)
	{
		return parseStatusAndText(input, null);
	}
	
	// Reads the status and text of a response.
	public static String[] parseStatusAndText(String input, String tagToIgnore)
	{
		// On success the status and text are written into this same array, so the returned array
		// holds what was read, with "-1" and errorMessage left where fields were missing.
		final String[] fallbackValues = {"-1", errorMessage};
	
		String[] values = fallbackValues;
		
		// Setup xml parser:
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(input));
			int eventType = parser.getEventType();
			
			final int maxDepth = 6;
			String[] tags = new String[maxDepth];
			
			String curTag; // current tag
			
			// Keep going until document end:
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_DOCUMENT ||
						eventType == XmlPullParser.END_DOCUMENT) {}
				else if (eventType == XmlPullParser.START_TAG)
				{
					// Remember what tag it was:
					tags[parser.getDepth()] = parser.getName();

					if ("message".equals(parser.getName()) && "xml".equals(tags[parser.getDepth()-1]))
					{
						// Ignore. This is supposed to be the root <message> tag.
					}
					else
					// Only direct children of <xml><message>:
					if ((parser.getDepth()-2 >= 0) && 
							"xml".equals(tags[parser.getDepth()-2]) && 
							"message".equals(tags[parser.getDepth()-1]))
					{
						curTag = parser.getName();
						
						if ("status".equals(curTag))
						{
							values[0] = parser.nextText();
							
							if (values[0] != null)
								values[0] = values[0].trim();
							
							// It's only the status we're asking for...
							if ("status".equals(tagToIgnore))
								break;
						}
						else if ("text".equals(curTag))
						{
							values[1] = parser.nextText();
							
							// The text ends the reading.
							break;
						}
					}
				}
				else if (eventType == parser.END_TAG)
				{
					// Erase tags as we go along, just to prevent confusion.
					tags[parser.getDepth()] = null;
				}
				
				// Next event:
				eventType = parser.next();
			}
		}
		catch (Exception e)
		{
			Log.e("readr","Error: Failed to process scan response.", e);
			return fallbackValues;
		}
		
		return values;
	}
	
	/**
	 * Without a readable reply the response keeps status "-1". Its text is then the raw reply when
	 * showErrorText is set, or the generic message otherwise.
	 */
	public static ScanController.ScanResponse parseQuickResponse(String responseText, boolean showErrorText)
	{
		ScanController.ScanResponse response = new ScanController.ScanResponse(
				"-1",
				showErrorText ? responseText : errorMessage,
				null);
		
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(responseText));
			int eventType = parser.getEventType();
			
			final int maxDepth = 5;
			String[] tags = new String[maxDepth];
			
			// Keep going until document end:
			while (eventType != XmlPullParser.END_DOCUMENT && parser.getDepth() < maxDepth)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					// Remember what tag it was
					tags[parser.getDepth()] = parser.getName();
					
					// We are interested in these tags (only)
					if ((parser.getDepth()-2 >= 0) &&
							"xml".equals(tags[parser.getDepth()-2]) && 
							"message".equals(tags[parser.getDepth()-1]))
					{
						if ("status".equals(parser.getName()))
							response.status = ("" + parser.nextText()).trim();
						else if ("text".equals(parser.getName()))
							response.text = parser.nextText();
						else if ("scanid".equals(parser.getName()))
							response.scanId = ("" + parser.nextText()).trim();
						else if ("question".equals(parser.getName()))
							response.addQuestion(new Question(parser, "question"));
						else if ("scan_display_config".equals(parser.getName()))
						{
							String jsonData = parser.nextText();
							
							try
							{
								// Bad JSON is only logged, leaving displayConfig unset while the
								// rest of the reply is still used.
								response.displayConfig = new JSONObject(jsonData);
							}
							catch (Exception e)
							{
								Log.e("readr", "Bad scanDisplayConfig in scan response.", e);
							}
						}
					}
				}
				else if (eventType == parser.END_TAG)
				{
					// Erase tags as we go along, just to prevent confusion.
					tags[parser.getDepth()] = null;
				}
				
				// Next event:
				eventType = parser.next();				
			}
		}
		catch (Exception e)
		{
			Log.e("readr","Error: Failed to process scan response.", e);
		}
		
		handleInvalidToken(response.status, response.text);
		
		return response;
	}
	
	public static String [] parseScanList(String responseText, SearchRequest searchTask,
		String valuesFormat)
	{
		// The first pass stops after the status. If it is not "1", a second full pass returns the
		// reply's status and error text and no list entries are added.
		String[] statusAndErrorText = parseStatusAndText(responseText, "status");
		if (!isStatusOk(statusAndErrorText))
		{
			return parseStatusAndText(responseText, null);
		}
		
		//	Setup xml parser
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(responseText));
			int eventType = parser.getEventType();
			
			// Depth is checked only on start tags; any tag at depth 10 or deeper ends parsing and
			// keeps the entries collected so far.
			final int maxDepth = 10;
			String[] tags = new String[maxDepth];
			
			// These hold the fields of the current <item> or <scan> as its children are read; they
			// are reset when that element closes.
			String validity = null, scanValue = null, scanId = null, scanResponse = null, responseList = null, user = null, time = null, utc = null;
			
			
			// Keep going until document end:
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_DOCUMENT ||
						eventType == XmlPullParser.END_DOCUMENT) {}
				else if (eventType == XmlPullParser.START_TAG)
				{
					// Too deep; stop parsing.
					if (parser.getDepth() >= maxDepth)
					{
						break;
					}
					// Remember what tag it was:
					tags[parser.getDepth()] = parser.getName();

					// Get search info:
					tags[parser.getDepth()] = parser.getName();
					// The paging and count attributes of <results> are copied as strings; absent
					// ones become null on searchTask.
					if ("results".equals(parser.getName()) && "xml".equals(tags[parser.getDepth()-1]))
					{
						String attr;
						
						attr = "total";
						attr = parser.getAttributeValue(parser.getNamespace(), attr);
						searchTask.total = attr;
						
						attr = "query";
						attr = parser.getAttributeValue(parser.getNamespace(), attr);
						searchTask.query = attr;
						
						attr = "totalValid";
						attr = parser.getAttributeValue(parser.getNamespace(), attr);
						searchTask.totalValid = attr;
						
						attr = "totalInvalid";
						attr = parser.getAttributeValue(parser.getNamespace(), attr);
						searchTask.totalInvalid = attr;
						
						attr = "totalError";
						attr = parser.getAttributeValue(parser.getNamespace(), attr);
						searchTask.totalError = attr;
						
						attr = "page";
						attr = parser.getAttributeValue(parser.getNamespace(), attr);
						try
						{
							// A missing or non-numeric page leaves searchTask.page at its previous
							// value.
							searchTask.page = Integer.parseInt(attr);
						}
						catch(Exception e)
						{
						}
						
						attr = "showFrom";
						attr = parser.getAttributeValue(parser.getNamespace(), attr);
						searchTask.showFrom = attr;
						
						attr = "showTo";
						attr = parser.getAttributeValue(parser.getNamespace(), attr);
						searchTask.showTo = attr;
					}
					else
					// Get list items:
					if (eventType == parser.START_TAG && "item".equals(parser.getName()))
					{
						validity = parser.getAttributeValue(parser.getNamespace(), "validity");
					}
					else
					if (eventType == parser.START_TAG && "scan".equals(parser.getName()))
					{
						validity = parser.getAttributeValue(parser.getNamespace(), "status");
						user = parser.getAttributeValue(parser.getNamespace(), "user");
						time = parser.getAttributeValue(parser.getNamespace(), "time");
						scanId = parser.getAttributeValue(parser.getNamespace(), "id");
						utc = parser.getAttributeValue(parser.getNamespace(), "utc");
					}
					else 
					if (eventType == parser.START_TAG && "code".equals(parser.getName()))
						scanValue = parser.nextText();
					else
					if (eventType == parser.START_TAG && "response".equals(parser.getName()))
					{
						scanResponse = parser.nextText();
						if (AppUtils.isNotBlank(scanResponse))
							scanResponse = scanResponse.trim();
						else
							scanResponse = "";
					}
					else
					if (eventType == parser.START_TAG && "answers".equals(parser.getName()))
					{
						responseList = parser.nextText();
						// Answers are converted using valuesFormat before they are stored, both
						// here and for <s> entries.
						responseList = QnaFormBuilder.convertAnswers(responseList, valuesFormat);
					}
					else
					// list entry given by attributes of a <t> tag
					if ("t".equals(parser.getName()) && "xml".equals(tags[parser.getDepth()-1]))
					{
						scanValue = parser.getAttributeValue(parser.getNamespace(), "id");						
						scanResponse = parser.getAttributeValue(parser.getNamespace(), "msg");
						validity = parser.getAttributeValue(parser.getNamespace(), "v");

						SearchRequest.ScanSummary item = new SearchRequest.ScanSummary(scanValue, scanResponse, validity, "n/a");
						searchTask.results.add(item);
					}
					else
					// list entry given by attributes of an <s> tag
					if ("s".equals(parser.getName()) && "xml".equals(tags[parser.getDepth()-1]))
					{
						scanValue = parser.getAttributeValue(parser.getNamespace(), "id");
						scanResponse = parser.getAttributeValue(parser.getNamespace(), "msg");
						validity = parser.getAttributeValue(parser.getNamespace(), "s");
						user = parser.getAttributeValue(parser.getNamespace(), "user");
						time = parser.getAttributeValue(parser.getNamespace(), "time");
						responseList = parser.getAttributeValue(parser.getNamespace(), "answers");
						responseList = QnaFormBuilder.convertAnswers(responseList, valuesFormat);

						ScanRecords.SearchScansWebhookPayload item = new ScanRecords.SearchScansWebhookPayload(
							scanValue, scanResponse, validity, responseList, user, time, "");
						searchTask.results.add(item);
					}
				}
				else if (eventType == parser.END_TAG)
				{
					// <scan> and <item> entries are built from children gathered since their start
					// tag and added when they close. Example: <item
					// validity="1"><code>A1</code><response>ok</response></item> adds
					// ScanSummary("A1", "ok", "1", "n/a").
					if (eventType == parser.END_TAG && "scan".equals(parser.getName()))
					{
						ScanRecords.SearchScansWebhookPayload item = new ScanRecords.SearchScansWebhookPayload(
							scanId, scanValue, scanResponse, validity, responseList, 
							user, time, utc, "");
						searchTask.results.add(item);
					
						scanValue = scanResponse = validity = responseList = 
							scanId = user = time = utc = null;
					}
					else 
					if (eventType == parser.END_TAG && "item".equals(parser.getName()))
					{
						SearchRequest.ScanSummary item = new SearchRequest.ScanSummary(scanValue, scanResponse, validity, "n/a");
						searchTask.results.add(item);
						
						scanValue = validity = 
								scanResponse = responseList = 
								user = time = null;
					}
					
					// Erase tags as we go along, just to prevent confusion.
					tags[parser.getDepth()] = null;
				}
				
				// Next event:
				eventType = parser.next();
			}
		}
		catch (Exception e)
		{
			Log.e("readr", "Error: Failed to process scan list.", e);
			return new String[] {"-1", errorMessage};
		}
		
		// On success this returns the status-only pair from the first pass, so the second entry is
		// the default message and not text from the reply.
		return statusAndErrorText;
	}
}
