/*
 * Lists saved scans either from the on-device scanData table through SQL built here, or from the
 * server through a ScanRecords request when searchOnline is set. The user can view a scan's detail
 * dialog, edit its answers, or delete it. The base search activity calls the overrides here to
 * build queries, bind rows and manage filters. A long click or dialog preparation stores the
 * chosen row in selectedScan, and deleteSelectedScan and saveAnswers act only on that field.
 * Filter flags are copied to and from a per-service FilterState, and applyIntent switches between
 * the device and online tabs.
 */
package com.norsatix.android.torvovia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Activity to search the existing scans on the device or on the server.
 */
public class SearchScansActivity extends BaseSearchActivity
	implements AdapterView.OnItemLongClickListener
{
	/**
	 * List of columns names to display in the main results list.
	 */
	public static String[] listColumns =
	{ 
		"_id",
		"message",
		"timestamp"
	};
	
	/**
	 * List of control IDs that correspond with the columnNames.
	 * This refers to the display control in the list row layout.
	 * The column names and control IDs must match in order.
	 */
	public static int[] listViewIds =
	{
		R.id.scan_result, // the value controller
		R.id.scan_message, // the response controller
		R.id.scan_time // the timestamp controller
	};
	
	/**
	 * Label of the on-device tab, drawn bold when searchOnline is false. It is bound in
	 * applyIntent, and updateTabs dereferences it, so applyIntent must run before any call to
	 * updateTabs.
	 */
	public TextView deviceTab;

	/**
	 * Label of the online tab, drawn bold in online mode. It is bound together with deviceTab in
	 * applyIntent.
	 */
	public TextView onlineTab;
	
	/**
	 * Bound in setupWindow. updateTabs makes it visible only in device mode, when scans are
	 * pending and the service has no upload URL.
	 */
	public View uploadButton;
	
	/**
	 * Refreshed from MainActivities.countSavedScans in updateTabs and enterDeviceMode. It holds
	 * the number of scans still stored on the device.
	 */
	public long pendingScanCount;
		
	/**
	 * Current scan selected.
	 */
	public ScanRecords.SearchScansWebhookPayload currentScan = null;
	
	/**
	 * Currently selected scan.
	 */
	public ScanRecords.SearchScansWebhookPayload selectedScan = null;
	
	/**
	 * Helper for the scan questions. 
	 */
	public QnaFormBuilder questionHelper = new QnaFormBuilder();
	
	/**
	 * Sound played after a scan was deleted.
	 */
	public SoundPlayer progressHelper = null;
	/**
	 * Spare sound player.
	 */
	public SoundPlayer spareHelper = null;
	
	/**
	 * Content values returned from {@link #getStatusValuesFor(String)}
	 */
	public ContentValues statsValues = new ContentValues();
	
	public String pendingSearch = "";
	
	/**
	 * Static accessor that the delete dialog's anonymous click listener uses to read currentScan
	 * from the outer instance.
	 */
	public static ScanRecords.SearchScansWebhookPayload getCurrentScan(SearchScansActivity instance) {
		return instance.currentScan;
	}
	
	/**
	 * Query used to check whether the search has any results.
	 */
	@Override
	public String buildCountQuery() {
		// The count variant asks for the raw tid column, because this query reads scanData
		// directly without the "tid as _id" alias that buildSearchQuery adds. With count true and
		// the all filter, the clause is "(tid LIKE ? OR ResultText LIKE ?)".
		String where = buildWhereClause(true);
		// Selecting a constant with LIMIT MAX_COUNT_LIMIT only tests for matches, so the database
		// stops after that many rows instead of counting every one.
		return "SELECT 1 FROM " + getTableName() + " WHERE " + where + " LIMIT " + SearchActivity.MAX_COUNT_LIMIT;
	}
	
	/**
	 * Return the database holding the scans
	 */
	@Override
	public SQLiteDatabase getDatabase() {
		// May return null, so every caller here checks the result before using it.
		return MainActivities.instance.scanDatabase;
	}
	
	/**
	 * Deletes the row whose tid and timestamp match selectedScan, using its scope field as the
	 * timestamp. It does nothing when there is no database or no selection. On success it
	 * refreshes the list and tabs, shows a toast, and plays a sound if sound is enabled.
	 */
	public void deleteSelectedScan() {
		SQLiteDatabase db = getDatabase();
		if(db == null || selectedScan == null)
			return;
		// The returned row count tells whether any row matched. Zero leads to the error toast
		// below.
		int result = db.delete("scanData","tid=? AND timestamp=?", new String[] { selectedScan.scanValue, selectedScan.scope });
		if(result > 0) {
			// decrement scan count
			if(MainActivities.instance.service.isOnDeviceDatabaseType()) {
				// The saved-scan counter is decremented only when the service uses the on-device
				// database type.
				ScanController.decrementScanCount(selectedScan.scanValue);
			}
			// Reruns the cursor search and updates the tabs, so the deleted row disappears and the
			// upload button reflects the new pending count.
			runCursorSearch(queryText, true);
			updateTabs( searchOnline );
			ToastUtils.showToast(this, getString(R.string.delete_complete), Toast.LENGTH_SHORT);
			//play sound if available
			MainActivities activity = MainActivities.instance;
			if(activity != null && activity.soundEnabled) {
				// The player is created once on the first delete and reused after that.
				if(progressHelper == null)
					progressHelper = new SoundPlayer(this, R.raw.delete);
				progressHelper.play();
			}
		}else
		{
			// Reached when no row matched tid and timestamp.
			ToastUtils.showToastRes(this, R.string.delete_error, Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Return the query that lists the scans of the current page.
	 */
	@Override
	public String buildSearchQuery() {
		// Paging example: with offset 40 and pageLength 20, the suffix is "LIMIT 40, 20", which
		// returns rows 41 to 60, newest first.
		String where = buildWhereClause(false);
		String order = " ORDER BY timestamp DESC LIMIT "+offset+", "+pageLength;
		// tid is aliased as _id because Android cursor adapters require an _id column, and the
		// where clause from buildWhereClause(false) uses that alias. The message and validity
		// aliases are the names cursorToItem reads.
		return "SELECT tid as _id, ResultText as message, ScanStatus as validity, answers, timestamp, properties FROM scanData WHERE "+where+order;
	}
	
	public final boolean isOnlineEditable() {
		// True only in online mode with a loaded session that allows editing online scans.
		return isOnlineMode() && currentSession != null && currentSession.editOnlineScan;
	}
	
	/**
	 * Decides whether online history should open as a web page rather than a native list. With no
	 * direct history URL it returns false, and for any URL other than the two viewscans paths it
	 * returns true.
	 */
	public final boolean shouldOpenHistoryWeb() {
		MainActivities activity = MainActivities.instance;
		if(activity == null || activity.service == null || activity.service.directHistoryUrl == null)
			return false;
		// For the two known viewscans paths, the web page is used only when online editing is
		// enabled and nativeCloudHistory is not 3.
		if(activity.service.directHistoryUrl.contains(".torvovia.com/more/viewscans") || activity.service.directHistoryUrl.contains(".codereadrtls.com/more/viewscans"))
			return activity.service.editOnlineScan && activity.service.nativeCloudHistory != 3;
		
		return true;
	}
	
	/**
	 * Returns the list of scan record columns to display.
	 * @return An string array of column names
	 */
	@Override
	public String[] getProjection() {
		// Returns the shared static array itself, so changing its contents affects every instance.
		return listColumns;
	}
	
	/**
	 * Validates and saves the answers of the selected scan, either on the
	 * server or on the device. Runs on a background thread unless the
	 * answers are only stored locally.
	 */
	public final void saveAnswers(Dialog dialog) {
		// Read once here, so the background task sees the mode that was in effect when Save was
		// pressed.
		boolean onlineEdit = isOnlineEditable();
		boolean apiMode = currentSession.hasCustomValidation();
		// Only a purely local save runs on the calling thread. Anything that talks to the server
		// goes to a background thread, because runCustomValidation and the latch wait below
		// block. The webhook branch needs onlineEdit, so it is never inline. If it ran on the main
		// thread, latch.await would deadlock, since the callback posts its work to the main looper.
		boolean runInline = !onlineEdit && questionHelper.canSubmitNatively() && !apiMode;
		// Runs in order: validate the answers, stamp properties for webhook sessions, run custom
		// server validation, save through one of three paths, and finally report the result on the
		// UI thread.
		Runnable task = () -> {
			// validateAnswers returns -1 when the answers are valid, and otherwise a string
			// resource id for the message.
			int errorRes = questionHelper.validateAnswers(onlineEdit, this);
			LinkedHashMap answers = questionHelper.collectAnswers();
			// A one-element array, because the webhook callback lambda below must write the error
			// and lambdas cannot assign captured locals.
			String[] error = new String[1];
			String properties = null;
			error[0] = errorRes == -1 ? null : getString(errorRes);
			if (error[0] == null && selectedScan != null) {
				properties = selectedScan.detail;
				if (currentSession != null && currentSession.hasWebhook()) {
					if (properties == null) {
						properties = "";
					}
					// A null detail is treated as an empty property string before parsing.
					LinkedHashMap propertyMap = QnaFormBuilder.parseProperties(properties);
					// Removing the key before putting it again moves updated_at to the end of the
					// LinkedHashMap's insertion order. A plain put on an existing key would keep
					// its old position.
					if (propertyMap.containsKey("updated_at")) {
						propertyMap.remove("updated_at");
					}
					propertyMap.put("updated_at", MainActivities.formatLocalIso(System.currentTimeMillis()));
					properties = ScanController.serializeMap(propertyMap, false);
				}
				// With custom validation, the server receives an UPDATE event and may rewrite both
				// the answers and the properties before they are saved.
				if (apiMode) {
					String answerText = QnaFormBuilder.toAnswerString(answers);
					SearchRequest.ScanSummary scan = selectedScan;
					JSONObject request = ScanValidator.makeScanRecordSafe(scan.scanValue, scan.validity, scan.scanResponse, answerText, properties,
							MainActivities.instance.service, onlineEdit, questionHelper.getQuestions(), selectedScan.extraKey, false, true);
					ServiceConfig service = MainActivities.instance.service;
					ScanValidator.ValidationEvent type = ScanValidator.ValidationEvent.UPDATE;
					JSONObject response = service.runCustomValidation(request, type);
					// The assignment inside the condition stores the server's error message. A
					// null response leaves error[0] null, so the save continues with the
					// unmodified answers.
					if (response != null && (error[0] = ScanValidator.getErrorMessage(response)) == null) {
						String merged = ScanValidator.resolveAnswers(answerText, request, response, type);
						// The answer map is re-parsed only when the server changed the answer
						// text.
						if (!answerText.equals(merged)) {
							answers = QnaFormBuilder.parseAnswersMap(merged, false);
						}
						JSONObject updated = ScanValidator.mergeProperties(request, response);
						if (updated != null) {
							properties = ScanValidator.jsonToQuery(updated, false);
							// The merged properties are written back to selectedScan so later
							// displays of this scan show them.
							selectedScan.detail = properties;
						}
					}
				}
			}
			if (error[0] == null) {
				if (onlineEdit) {
					// Online edit with a postback webhook: the scan record is sent to the webhook,
					// and this background thread blocks until the reply has been handled.
					if (currentSession != null && currentSession.postbackWebhook != null && selectedScan != null) {
						boolean showRawErrors = MainActivities.instance.service.useRawResponseOnError;
						// The latch is released in the finally block below, so a reply that cannot
						// be parsed still unblocks this thread.
						CountDownLatch latch = new CountDownLatch(1);
						String tid = selectedScan.scanValue;
						LinkedHashMap propertyMap = QnaFormBuilder.parseProperties(properties);
						LinkedHashMap params = ScanController.buildBaseParams();
						params.put("tid", tid);
						params.put("scanid", selectedScan.extraKey);
						params.putAll(answers);
						params.putAll(propertyMap);
						params.put("answers", QnaFormBuilder.toAnswerString(answers));
						SearchRequest.ScanSummary scan = selectedScan;
						String scanResponse = scan.scanResponse;
						String validity = scan.validity;
						String answerText = (String) params.get("answers");
						Object removedAnswers = params.remove("answers");
						// This flag is passed into makeScanRecordSafe as its form-encoding
						// argument.
						boolean formEncoded = MainActivities.instance.service.postbackWebhook.isSensitiveVarsAllowed();
						JSONObject request = ScanValidator.makeScanRecordSafe(tid, validity, scanResponse, answerText, properties, currentSession, true,
								questionHelper.getQuestions(), selectedScan.extraKey, formEncoded, true);
						params.put("answers", removedAnswers.toString());
						RequestParams.ReadParams payload = new RequestParams.ReadParams(request);
						WebhookConfig client = MainActivities.instance.service.postbackWebhook;
						// The callback hands its work to the main looper. This is why saveAnswers
						// must not run this branch on the main thread, where latch.await would
						// block the thread that has to count the latch down.
						client.submit(payload, result -> {
							boolean canceled = false;
							WebhookJson.logDebug("liveScan",
									"updateAnswersAfterScan.submitData canceled? " + canceled + " / response: "
									+ String.valueOf(result));
							if (!canceled) {
								new Handler(Looper.getMainLooper()).post(() -> {
									String body = result.getBody();
									int status = result.getStatusCode();
									try {
										// Every 2xx or 3xx status counts as success, so 302
										// succeeds and 404 fails.
										boolean success = status >= 200 && status < 400;
										try {
											JSONObject json = new JSONObject(body);
											if (success) {
												ScanController.ScanResponse scanResult = new ScanController.ScanResponse(json);
												ScanRecords.SearchScansWebhookPayload target = selectedScan;
												target.validity = scanResult.status;
												// A blank scanId in the reply keeps the previous
												// extraKey.
												target.extraKey = AppUtils.isNotBlank(scanResult.scanId) ? scanResult.scanId : selectedScan.extraKey;
												String message = scanResult.text;
												selectedScan.scanResponse = message;
												// A status of "1" or "0" means saved. Any other
												// status turns the server's text into the error
												// message.
												error[0] = "1".equals(scanResult.status) || "0".equals(scanResult.status) ? null : message;
											} else {
												// On failure, the server's "message" is localized if
												// possible. When useRawResponseOnError is set, the
												// raw body is shown instead.
												String serverMessage = json.optString("message");
												if (AppUtils.isNotBlank(serverMessage)) {
													String translated = LanguageManager.localizeError(this, serverMessage);
													if (AppUtils.isNotBlank(translated)) {
														error[0] = showRawErrors ? body : translated;
													} else {
														error[0] = showRawErrors ? body : ResponseParser.errorMessage;
													}
												} else {
													error[0] = showRawErrors ? body : ResponseParser.errorMessage;
												}
											}
										} catch (Exception e) {
											Log.e("readr",
													"Failed to handle scan response:\n" + body + "\n\nStackTrace: "
													+ Log.getStackTraceString(e));
											// Reached when the body is not valid JSON or the reply
											// cannot be parsed.
											error[0] = !showRawErrors ? ResponseParser.errorMessage : body;
										}
									} finally {
										latch.countDown();
									}
								});
							}
						});
						try {
							latch.await();
						} catch (InterruptedException e) {
							// Restores the interrupt flag and carries on with whatever error[0]
							// holds at that point.
							Thread.currentThread().interrupt();
						}
					} else {
						// Online edit without a webhook saves through
						// ScanController.saveAnswersToServer.
						error[0] = saveAnswersOnline(answers, properties);
					}
				} else {
					// Device mode updates the scanData row in place.
					error[0] = saveAnswersOnDevice(answers, properties);
				}
			}
			String message = error[0];
			// All UI work happens here. On error, a dialog is shown, and pressing OK reruns the
			// search but leaves the edit dialog open. On success, the list is refreshed, a toast
			// is shown, and the edit dialog is dismissed.
			runOnUiThread(() -> {
				if (message != null) {
					new AlertDialog.Builder(this).setNegativeButton(R.string.dialog_ok, (di, which) -> {
						if (onlineEdit) {
							runRemoteSearch(queryText);
							return;
						}
						runCursorSearch(queryText, false);
					}).setMessage(message).setTitle(R.string.error_title).create().show();
					return;
				}
				if (onlineEdit) {
					runRemoteSearch(queryText);
				} else {
					runCursorSearch(queryText, false);
				}
				ToastUtils.showToastRes(this, R.string.answers_saved, Toast.LENGTH_SHORT);
				AppUtils.dismissDialog(this, dialog);
			});
		};
		// The purely local save runs directly on the calling thread. Everything else runs on a new
		// thread.
		if (runInline) {
			task.run();
			return;
		}
		new Thread(task).start();
	}
	
	/**
	 * Create the list view adapter that displays the cursor data.
	 */
	@Override
	public int getItemLayout() {
		// Row layout containing the scan_result, scan_message and scan_time views that listViewIds
		// map to.
		return R.layout.scan_result;
	}
	
	/**
	 * Save the answers of the selected scan on the server.
	 * @return An error message or null on success
	 */
	public final String saveAnswersOnline(LinkedHashMap answers, String properties) {
		try {
			// The suffixes [4] and [5] tell the user which failure occurred: no selected scan, or
			// an exception.
			if (selectedScan == null) {
				return getString(R.string.save_answers_failed) + " [4]";
			}
			LinkedHashMap propertyMap = QnaFormBuilder.parseProperties(properties);
			return ScanController.saveAnswersToServer(this, questionHelper, currentSession, selectedScan.extraKey, selectedScan.scanValue, answers, propertyMap);
		} catch (Exception e) {
			Log.e("readr", "Save question answers to server failed", e);
			return getString(R.string.save_answers_failed) + " [5]";
		}
	}
	
	/**
	 * Get the scan stats count
	 * @return A content values row containing the stats count
	 */
	@Override
	public ContentValues getStatusValuesFor(String query) {
		try {
			// Both placeholders receive the same "%query%" pattern, so a row is counted when
			// either its tid or its ResultText contains the text.
			String where = "tid LIKE ? OR ResultText LIKE ?"+" LIMIT "+SearchActivity.MAX_COUNT_LIMIT;
			// Example: statuses 1, 1, 0 and -1 give valid 2, invalid 1 and error 1. When no rows
			// match, each SUM is NULL.
			final String query2 = "SELECT SUM(CASE WHEN ScanStatus=1 THEN 1 ELSE 0 END) as valid," +
					" SUM(CASE WHEN ScanStatus=0 THEN 1 ELSE 0 END) as invalid," +
					" SUM(CASE WHEN ScanStatus!=1 AND ScanStatus!=0 THEN 1 ELSE 0 END) as error" +
					" FROM scanData WHERE " + where;
			SQLiteDatabase db = getDatabase();
			if(db == null) {					
				if (MainActivities.instance != null) {
					ToastUtils.showToast(MainActivities.instance,"Database Not Found!", Toast.LENGTH_LONG);
				}
				// Returns null after a toast when no scan database is available.
				return null;
			}
			Cursor cursor = db.rawQuery(query2, new String[] { "%" + query + "%", "%" + query + "%" });
			cursor.moveToFirst();
			// Copies into the shared statsValues field, so every call returns the same object with
			// its values overwritten.
			DatabaseUtils.cursorRowToContentValues(cursor, statsValues);
			cursor.close();
			return statsValues;
		}
		catch(Exception e) {
			Log.e("readr", "Failed to collect search scans stats!", e);
		}
		return null;
	}
	
	/**
	 * Save the answers of the selected scan in the on-device database.
	 * @return An error message or null on success
	 */
	public final String saveAnswersOnDevice(LinkedHashMap answers, String properties) {
		try {
			// Error suffixes: [2] means no selection or no database, and [3] means an exception. A
			// null return means success.
			SQLiteDatabase db = getDatabase();
			if (selectedScan != null && db != null) {
				String answerText = QnaFormBuilder.toAnswerString(answers);
				ContentValues values = new ContentValues();
				values.put("answers", answerText);
				values.put("properties", properties);
				String[] args = new String[] { selectedScan.scanValue, selectedScan.scope };
				// Matches on tid and the scope timestamp, like deleteSelectedScan. If no row is
				// updated, the "not saved" message is returned.
				if (db.update("scanData", values, "tid=? AND timestamp=?", args) < 1) {
					return getString(R.string.save_answers_not_saved);
				}
				return null;
			}
			return getString(R.string.save_answers_failed) + " [2]";
		} catch (Exception e) {
			Log.e("readr", "Save question answers on-device failed", e);
			return getString(R.string.save_answers_failed) + " [3]";
		}
	}
	
	/**
	 * Get the scan stats count
	 * @return A content values row containing the stats results
	 */	
	@Override
	public ContentValues getStatusValues() {
		// Online totals come from the last remote search. This returns null until runRemoteSearch
		// has created searchRequest.
		if(searchRequest != null) {
			ContentValues values = new ContentValues();
			values.put("valid", searchRequest.totalValid);
			values.put("invalid", searchRequest.totalInvalid);
			values.put("error", searchRequest.totalError);
			return values;
		}
		
		return null;
	}
	
	public final void showToast(String message, int length) {
		ToastUtils.showToast(this, message, length);
	}
	
	@Override
	public TextView getQueryView() {
		return (TextView)findViewById(R.id.scan_result_query);
	}

	public final void updateTabs(boolean isOnlineMode) {
		// The tab for the active mode is drawn bold and the other plain.
		deviceTab.setTypeface(isOnlineMode ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
		onlineTab.setTypeface(isOnlineMode ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		if (isOnlineMode) {
			uploadButton.setVisibility(View.INVISIBLE);
			return;
		}
		
		// In device mode the pending count is read again every time, so the upload button stays
		// current after deletes and uploads.
		pendingScanCount = MainActivities.countSavedScans();
	
		// Assumes the activity is hosted inside a MainActivities parent. The cast fails otherwise.
		ServiceConfig session = ((MainActivities)getParent()).service;		
		boolean uploadURL = session != null && session.hasUploadUrl();

		// Example: with 3 pending scans and no upload URL, the button is shown. If the service has
		// an upload URL, it stays hidden.
		if (pendingScanCount > 0 && !uploadURL) {
			uploadButton.setVisibility(View.VISIBLE);
		} else {
			uploadButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Build the search query arguments using the {@code query} provided.
	 * @return A string array containing any where clause arguments
	 */
	@Override
	public String[] buildQueryArgs(String query) {
		// Two arguments, matching the two LIKE placeholders in buildWhereClause. The query "ab"
		// becomes "%ab%". Any % or _ the user types acts as a LIKE wildcard.
		return  new String[] { "%" + query + "%", "%" + query + "%" };
	}

	/**
	 * Return the cursor table or view name to query for scans
	 * @return The scans table name
	 */
	@Override
	public String getTableName() {
		return "scanData";
	}
	
	@Override
	public String getSearchTitle() {
		return getString(R.string.str_scan_history_title);
	}
	
	@Override
	public String getUnitLabel() {
		return getString(R.string.str_scans);
	}
	
	/**
	 * Build the search query where clause
	 */
	@Override
	public String buildWhereClause(boolean count) {
		// The count query reads raw tid, while the page query must use the _id alias.
		String tidColumn = count ? "tid" : "_id";
		
		// With the all filter, either column may match the text (OR). Any other filter requires
		// both to match (AND) and adds its status test. For example, the valid filter gives "(_id
		// LIKE ? AND ResultText LIKE ?) AND ScanStatus = 1".
		String where =  "("+tidColumn+" LIKE ? " + (_fShowAllScans ? " OR " : " AND ") + " ResultText LIKE ?) "
				+ (_fShowValidScans ? " AND ScanStatus = 1 " : "") 
				+ (_fShowInvalidScans ? " AND ScanStatus = 0 " : "")
				+ (_fShowRecordedScans ? " AND ScanStatus = -1 " : "");
		return where;
	}
	
	/**
	 * Returns the list of resource IDs that correspond to
	 * the displayed columns from {@link #getProjection()}.
	 * @return Resource IDs to map the columns to.
	 */
	@Override
	public int[] getViewIds() {
		return listViewIds;
	}

	/**
	 * Setup activity window content view.
	 */
	@Override
	public void setupWindow() {
		setContentView(R.layout.scan_result_switch);
		
		// updateTabs uses this button, so it must be bound before the tabs are updated.
		uploadButton = findViewById(R.id.scan_result_upload);
	}
	
	@Override
	public void applyIntent(Intent intent) {

		// The tabs are bound here, before updateTabs dereferences them.
		deviceTab = (TextView) findViewById(R.id.scan_search_recent);
		onlineTab = (TextView) findViewById(R.id.scan_search_saved);
		// Device mode is the default when the extra is missing.
		searchOnline = intent.getBooleanExtra("SEARCH_ONLINE", false);
		onlineTab.setSelected(searchOnline);
		deviceTab.setSelected(!searchOnline);
		updateTabs(searchOnline);
		
		// Called after searchOnline is set, so isOnlineMode already reflects the new tab while the
		// base class handles the intent.
		super.applyIntent(intent);
	}
	
	/**
	 * Determines whether we are in direct online search mode
	 */
	@Override
	public boolean isOnlineMode() {
		return searchOnline;
	}

	/**
	 * Handles the selected filter menu item.
	 * @return true if a menu was identified and applied
	 */
	@Override
	public boolean applyFilterMenu(MenuItem item, ServiceConfig config) {
		// Each branch makes exactly one filter flag true and the others false. Unknown menu items
		// leave the flags unchanged and return false.
		boolean handled = false;
		if(item.getItemId() == R.id.menu_history_all_toggle) {
			_fShowAllScans = true;
			_fShowRecordedScans = false;
			_fShowInvalidScans = false;
			_fShowValidScans = false;
			handled = true;
		}
		else if(item.getItemId() == R.id.menu_history_valid_toggle) {
			_fShowValidScans = true;
			_fShowRecordedScans = false;
			_fShowInvalidScans = false;
			_fShowAllScans = false;
			handled = true;
		}
		else if(item.getItemId() == R.id.menu_history_invalid_toggle) {
			_fShowInvalidScans = true;
			_fShowRecordedScans = false;
			_fShowValidScans = false;
			_fShowAllScans = false;
			handled = true;
		}
		else if(item.getItemId() == R.id.menu_history_unsent_toggle) {
			_fShowRecordedScans = true;
			_fShowInvalidScans = false;
			_fShowValidScans = false;
			_fShowAllScans = false;
			handled = true;
		}
		
		// Only a recognized item persists the filter for the service, resets the saved row and
		// page position, and reruns the search.
		if(handled) {
			// persist selection for current service
			saveFilter(config);
			
			// reset row selection and position
			savedSelection = -1;
			// Cleared so the new results are not scrolled to a row or page from the previous
			// filter.
			savedOffset = -1;
			
			// re-run search
			runSearch();
		}
		
		return handled;
	}
	
	@Override
	public void updateFilterMenu(Menu menu) {
		// Only the active filter's item is made checkable and checked. The others become unchecked
		// and non-checkable, so only one check mark shows.
		MenuItem all = menu.findItem(R.id.menu_history_all_toggle);
		if(all != null) {
			all.setCheckable(_fShowAllScans);
			all.setChecked(_fShowAllScans);
		}
		MenuItem valid = menu.findItem(R.id.menu_history_valid_toggle);
		if(valid != null) {
			valid.setCheckable(_fShowValidScans);
			valid.setChecked(_fShowValidScans);
		}
		MenuItem invalid = menu.findItem(R.id.menu_history_invalid_toggle);
		if(invalid != null) {
			invalid.setCheckable(_fShowInvalidScans);
			invalid.setChecked(_fShowInvalidScans);
		}
		MenuItem unsynced = menu.findItem(R.id.menu_history_unsent_toggle);
		if(unsynced != null) {
			unsynced.setCheckable(_fShowRecordedScans);
			unsynced.setChecked(_fShowRecordedScans);
		}
	}

	/**
	 * Execute the online search request
	 * @param query The user query text
	 */
	@Override
	public void runRemoteSearch(String query) {
		// Each search builds a new ScanRecords, which replaces the totals that getStatusValues
		// reports.
		searchRequest = new ScanRecords(query, this);
		if(_fShowValidScans) {
			searchRequest.scanStatus = "1"; // valid
		}
		else if(_fShowInvalidScans) {
			searchRequest.scanStatus = "0"; // invalid
		}
		else if(_fShowRecordedScans) {
			searchRequest.scanStatus = "-1"; // recorded
		}
		else {
			// With the all filter, no status filter is set on the request.
			searchRequest.scanStatus = null; // unknown or other
		}
		searchRequest.loadPage();
	}
	
	/**
	 * Enter cloud history search mode
	 * @param view
	 */
	public void enterCloudMode(View view) {
		// Ignored when already online. When web history applies, a web dialog opens and the
		// activity stays in device mode.
		if( searchOnline )
			return;
		
		if(shouldOpenHistoryWeb()) {
			SearchActivity.showWebDialog(this, currentSession == null ? "" : currentSession.directHistoryUrl, "History");
			return;
		}
		
		TorvoVia.logEventWithMap("view_opened_history_online", null);
		// Reuses the activity's own intent, so the changed extra persists for later calls such as
		// uploadScans' applyIntent(getIntent()).
		Intent i = getIntent();
		i.putExtra("SEARCH_ONLINE", true);
		applyIntent(i);
	}

	/**
	 * Enter device history mode
	 * @param view
	 */
	public void enterDeviceMode(View view) {
		// Ignored when already in device mode.
		if( !searchOnline )
			return;
		TorvoVia.logEventWithMap("view_opened_history_on_device", null);
		Intent i = getIntent();	
		
		// The switch to device mode happens even with no stored scans. The count only decides
		// whether the toast is shown.
		pendingScanCount = MainActivities.countSavedScans();

		i.putExtra("SEARCH_ONLINE", false);
		//if no saved scans on device, show message
		if(pendingScanCount < 1)
			showToast(getString(R.string.no_scans_on_device), Toast.LENGTH_LONG);
		applyIntent(i);
	}
	
	/**
	 * Blocks opening on-device scans for editing while an upload is running.
	 */
	@Override
	public void openItemDialog(Object item, int position) {
		// Applies only to device mode, and only when the session allows editing or deleting. The
		// check uses MainActivities.isSyncReady().
		if (!searchOnline) {
			if (currentSession != null && (currentSession.canEditAnswers || currentSession.canEditDelete) && MainActivities.isSyncReady()) {
				ToastUtils.showToastRes(this, R.string.cant_edit_while_uploading, Toast.LENGTH_SHORT);
				return;
			}
		}
		super.openItemDialog(item, position);
	}
	
	@Override
	public void bindCursorRow(Cursor cursor, View view, int position) {
		// Cursor rows are converted to items first, so device and online rows share one binding
		// path.
		bindItemRow(cursorToItem(cursor), view, position);
	}
	
	/**
	 * Fill a list row with the given scan.
	 */
	@Override
	public void bindItemRow(SearchRequest.ScanSummary item, View view, int position) {
		if (item != null) {
			// Overwritten for every bound row, so it holds the last row drawn, not the one the
			// user picked. onPrepareDialog prefers selectedItem for this reason.
			currentScan = (ScanRecords.SearchScansWebhookPayload) item;
			((TextView) view.findViewById(R.id.scan_result)).setText(currentScan.scanValue);
			TextView messageView = (TextView) view.findViewById(R.id.scan_message);
			messageView.setText(ScanController.localizeLabel(currentScan.scanResponse));
			((TextView) view.findViewById(R.id.scan_time)).setText(isOnlineMode() ? currentScan.scope : MainActivities.formatDisplayTime(currentScan.scope));
			((TextView) view.findViewById(R.id.scan_query)).setText(currentScan.query);
			TextView answersView = (TextView) view.findViewById(R.id.scan_answers);
			// The answers row is hidden first because list rows are reused. It becomes visible
			// only when the answer summary is non-empty.
			view.findViewById(R.id.scan_answers_row).setVisibility(View.GONE);
			String label = currentScan.label;
			if (label != null) {
				String answers = QnaFormBuilder.summarizeAnswers(label);
				if (!answers.equals("")) {
					answersView.setText(answers);
					view.findViewById(R.id.scan_answers_row).setVisibility(View.VISIBLE);
				}
			}
			ImageView icon = (ImageView) view.findViewById(R.id.scan_status_icon);
			if (icon != null) {
				icon.setImageResource(currentScan.getValidityColor());
			}
			// hide the plain message when the response was rendered otherwise
			messageView.setVisibility(!bindWebView(view, position, currentScan.scanValue, currentScan.scanResponse, currentScan.extraKey) ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public boolean ensureScanner() {
		// Returning false means the history view does not set up a scanner. onPrepareDialog calls
		// super.ensureScanner explicitly.
		return false;
	}

	/**
	 * Create additional dialogs.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		if(id == R.string.dialog_delete) {
			DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() { // cancel just dismisses the dialog
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletes only on the positive button and only while a current scan exists.
					// The delete itself acts on selectedScan.
					if(which == DialogInterface.BUTTON_POSITIVE && SearchScansActivity.getCurrentScan(SearchScansActivity.this) != null)
						SearchScansActivity.this.deleteSelectedScan();
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(R.string.confirm_delete_scan)
				.setPositiveButton(R.string.dialog_delete, handler)
				.setNegativeButton(R.string.dialog_cancel, null)
				.setTitle(R.string.action_scan_delete);
			return builder.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Handle long click on the list item
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
		// The item is a Cursor for device rows and a payload object for online rows.
		Object item = adapter.getAdapter().getItem(position); // grab the item at this position
		// Selection and deletion are refused while MainActivities.isSyncReady() is true.
		if (MainActivities.isSyncReady()) {
			ToastUtils.showToastRes(this, R.string.cant_edit_while_uploading, Toast.LENGTH_SHORT);
		} else {
			if(item != null) {
				if(item instanceof Cursor) {
					selectedItem = selectedScan = (ScanRecords.SearchScansWebhookPayload) cursorToItem((Cursor)item);
				}
				else {
					selectedItem = selectedScan = (ScanRecords.SearchScansWebhookPayload) item;
				}
				// Only device mode with delete permission opens the confirmation and consumes the
				// click. Otherwise false is returned and normal click handling proceeds.
				if (!isOnlineMode() && currentSession.canEditDelete) {
					showDialog(R.string.dialog_delete);
					onRefreshRequested();
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Scanning is not available from the history.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// NFC and scan intents are rejected with a toast. All other intents go to the base class.
		if (!NfcUtils.isNfcIntent(intent) && !ScanActivity.isScanIntent(intent)) {
			super.onNewIntent(intent);
			return;
		}
		ToastUtils.showToastRes(this, R.string.scan_not_allowed_here, Toast.LENGTH_SHORT);
	}
	
	/**
	 * Update the current dialog content before showing it.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// get current list item
		currentScan = (ScanRecords.SearchScansWebhookPayload) (selectedItem != null ? selectedItem : currentScan);
		selectedScan = currentScan;

		if(currentScan == null)
			return;

		if(id == R.layout.scan_detail) 
		{
			View layout = dialog.findViewById(R.id.form_layout);
			if(layout != null)
			{
				TextView textView = (TextView)layout.findViewById(R.id.form_title);
				ScanController.configureLabel("value_label", layout.findViewById(R.id.form_label), MainActivities.instance.service);
				textView.setText(currentScan.scanValue);
				ScanController.linkifyIfUrl(currentScan.scanValue, textView);
				CustomWebView responseView = (CustomWebView)layout.findViewById(R.id.form_message);
				ScanController.configureLabel("response_label", layout.findViewById(R.id.form_message_label), MainActivities.instance.service);
				String response = ScanController.localizeLabel(currentScan.scanResponse);
				responseView.loadContentFull(response, MainActivities.instance.service, currentScan.scanValue, currentScan.validity, null, currentScan.extraKey);
	
				TextView scan_time = (TextView)layout.findViewById(R.id.scan_time);
				scan_time.setVisibility(View.VISIBLE);
				scan_time.setText(MainActivities.formatDisplayTime(currentScan.scope));

				TextView query_view = (TextView)layout.findViewById(R.id.scan_query);
				query_view.setVisibility(View.VISIBLE);
				query_view.setText(currentScan.query);

				TextView status = (TextView)layout.findViewById(R.id.form_validity);
				status.setCompoundDrawablesWithIntrinsicBounds(0, 0, MainActivities.instance.service.isStatusIconHidden() ? 0 : currentScan.getValidityColor(), 0);
							
				// Validity "1" maps to 1, "0" maps to 0, and anything else, including "n/a", maps
				// to -1.
				int scanStatus = -1;			
				if ("1".equals(currentScan.validity) ) scanStatus = 1;
				if ("0".equals(currentScan.validity) ) scanStatus = 0;
				
				status.setText(MainActivities.instance.service.getStatusTitle(scanStatus, this));
				layout.setBackgroundColor( MainActivities.instance.service.getStatusColor(scanStatus, this) );
				
				TorvoVia.applyBlackDialogStyle(dialog);
				View section2 = dialog.findViewById(R.id.form_section2);
				// show the question form if requested and there are questions
				boolean show = false;
				// The question block is entered for online scans that carry an answers label, or
				// for sessions that define questions.
				if(currentSession != null && ((isOnlineMode() && selectedScan.label != null) || (currentSession.questions != null && currentSession.questions.size() > 0 ))  ) {
					String mode = "show_asked_qna";
					LinkedHashMap answers = null;
					if((selectedScan != null) && (selectedScan.label != null))
					{
						answers = QnaFormBuilder.parseAnswers(selectedScan.label);
					}
					// Editing is allowed online when editOnlineScan is set, and on the device when
					// canEditAnswers is set. Otherwise the answers are shown read-only.
					if(isOnlineMode() && currentSession != null && currentSession.editOnlineScan)
						mode = "edit_asked_qna";
					else if(!isOnlineMode() && currentSession != null && currentSession.canEditAnswers)
						mode = "edit_asked_qna";
					if(isOnlineMode()) {
						if(AppUtils.isMapNotEmpty(answers) || (currentSession != null && currentSession.editOnlineScan)) {
							section2.setVisibility(View.VISIBLE);
							questionHelper.inflateQuestions(dialog, null, mode, null, currentSession.serviceId, answers, selectedItem.scanValue, selectedItem.validity, selectedItem.scanResponse, selectedScan.extraKey, this);
							show = true;
							// Setting section2 to null stops the hide step below from running.
							section2 = null; // do not hide on success
						}
					}
					else if(currentSession != null && (AppUtils.isNotEmpty(currentSession.questions) || currentSession.canEditAnswers)) 
					{
						section2.setVisibility(View.VISIBLE);
						questionHelper.inflateQuestions(dialog, null, mode, currentSession.questions, currentSession.serviceId, answers, selectedItem.scanValue, selectedItem.validity, selectedItem.scanResponse, selectedScan.extraKey, this);
						show = true;
						section2 = null; // do not hide on success
					}
					// finally, hide the answers section header
					View section1 = dialog.findViewById(R.id.form_section1);
					if(section1 != null)
					{
						section1.setVisibility(View.GONE);
					}
				}

				// show or hide the question form
				if(section2 != null)
				{
					section2.setVisibility(View.GONE);
				}

				// These flags decide whether Save appears: finalqOff for device mode and finalqOn
				// for online mode. Both require that the form was shown.
				final boolean finalqOff = currentSession != null && currentSession.canEditAnswers && show;
				final boolean finalqOn = isOnlineEditable() && show;
				// The 20 ms delay runs the button setup through the view's message queue after
				// this method returns, by which time the dialog has been shown.
				query_view.postDelayed(new Runnable()  {

					@Override
					public void run() {
						View bPrint = dialog.findViewById(R.id.form_print);
						View bDelete = dialog.findViewById(R.id.form_delete);
						View bSave = dialog.findViewById(R.id.form_save);
						View bPrintContainer = dialog.findViewById(R.id.form_print_container);
						// show or hide the print format button
						bPrintContainer.setVisibility(currentSession.hasPrintFormat() ? View.VISIBLE : View.GONE);
						// Delete is hidden in online mode and when the session forbids deleting.
						boolean hideDelete = isOnlineMode() || !currentSession.canEditDelete;
						bDelete.setVisibility(hideDelete ? View.GONE : View.VISIBLE);
						boolean hideSave = isOnlineMode() ? !finalqOn : !finalqOff;
						bSave.setVisibility(hideSave ? View.GONE : View.VISIBLE);
						ScanController.bindCancelButton(dialog, true);

						// readjust the flex to fill available space				
						LinearLayout.LayoutParams dParams = (LinearLayout.LayoutParams) bDelete.getLayoutParams();
						// Example: when Save is hidden, Delete takes weight 0.7 to fill the freed
						// space. Otherwise it takes 0.3.
						dParams.weight = hideSave ? 0.7f : 0.3f;

						View bContainer = dialog.findViewById(R.id.form_options);
						bContainer.requestLayout();

						// The form_print button, whose click only dismisses the dialog, appears
						// only when both Save and Delete are hidden.
						bPrint.setVisibility(hideSave && hideDelete ? View.VISIBLE : View.GONE);

						// scroll back to top
						ScrollView scroller = (ScrollView)dialog.findViewById(R.id.form_scroll_view);
						if(scroller != null)
							scroller.scrollTo(0, 0);
					}}, 20);

				// Calls the base version directly, because this class's ensureScanner always
				// returns false.
				if(super.ensureScanner())
					scanner.shownDialog = dialog;
			}
		}
	}
	
	/**
	 * The history filters (all, valid, invalid, unsent) in place of the search filters.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the history filter menu (all, valid, invalid, unsent).
		getMenuInflater().inflate(R.menu.history_filter, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is prepared each time it opens, so the check marks follow the current filter
		// flags.
		updateFilterMenu(menu);
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MainActivities activity = MainActivities.instance;
		// After an upload the results are out of date, so the search is cleared and the busy flag
		// reset.
		if (activity != null && activity.isUploadBusy()) {
			clearSearch(null);
			MainActivities.instance.setUploadBusy(false);
		}
	}

	@Override
	public void attachListener(ListView list) {
		super.attachListener(list);
		// select list and item handlers
		list.setOnItemLongClickListener(this);
	}
	
	/**
	 * Build a scan item from the current cursor row.
	 */
	@Override
	public SearchRequest.ScanSummary cursorToItem(Cursor cursor) {
		// _id is required and throws if absent. Every other missing column becomes "n/a", so
		// cursors without those columns still produce an item.
		String tid = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
		int messageIndex = cursor.getColumnIndex("message");
		String message = messageIndex == -1 ? "n/a" : cursor.getString(messageIndex);
		int validityIndex = cursor.getColumnIndex("validity");
		String validity = validityIndex == -1 ? "n/a" : cursor.getString(validityIndex);
		int timestampIndex = cursor.getColumnIndex("timestamp");
		String timestamp = timestampIndex == -1 ? "n/a" : cursor.getString(timestampIndex);
		int answersIndex = cursor.getColumnIndex("answers");
		String answers = answersIndex == -1 ? "n/a" : cursor.getString(answersIndex);
		int propertiesIndex = cursor.getColumnIndex("properties");
		String properties = propertiesIndex != -1 ? cursor.getString(propertiesIndex) : "n/a";
		UserServices profile = TorvoVia.session.currentServices;
		// "???" is used when no user profile is loaded.
		String name = profile == null ? "???" : profile.username;
		return new ScanRecords.SearchScansWebhookPayload(tid, message, validity, answers, name, timestamp, properties);
	}
	
	/**
	 * Called when filter or search has changed. Determine what type of view
	 * this activity is.
	 * @param intent
	 * @return True if search criteria was changed
	 */
	@Override
	public boolean applySearchChange(Intent intent) {
		// After a search change, online mode follows the service's onlineOnly flag. It is forced
		// back to device mode when history opens as a web page.
		if(super.applySearchChange(intent)) {
			searchOnline = MainActivities.instance.service.onlineOnly;
			intent.putExtra("SEARCH_ONLINE", searchOnline);
			if(shouldOpenHistoryWeb()) {
				searchOnline = false;
				intent.putExtra("SEARCH_ONLINE", false);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Create the scan detail dialog and bind its buttons.
	 */
	@Override
	public Dialog createScanDialog(int id) {
		// Inflates the detail layout and places it in a DetailDialog styled with
		// R.style.DetailDialog.
		View layout = ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.scan_detail_dialog, (ViewGroup) findViewById(R.id.form_layout));
		Dialog dialog = new ScanController.DetailDialog(this, R.style.DetailDialog);
		dialog.setContentView(layout);
		View closeButton = dialog.findViewById(R.id.form_close);
		if (closeButton != null) {
			// The close button cancels the dialog rather than dismissing it.
			closeButton.setOnClickListener(v -> dialog.cancel());
		}
		// One listener serves all four buttons and dispatches on the view id.
		View.OnClickListener listener = v -> {
			if (v.getId() == R.id.form_delete) {
				// Opens the delete confirmation, then dismisses the detail dialog. The deletion
				// itself happens in the confirmation handler.
				showDialog(R.string.dialog_delete);
				AppUtils.dismissDialog(this, dialog);
				return;
			}
			if (v.getId() == R.id.form_save) {
				saveAnswers(dialog);
				return;
			}
			if (v.getId() == R.id.form_print) {
				AppUtils.dismissDialog(this, dialog);
				return;
			}
			if (v.getId() == R.id.form_print_container) {
				// Printing uses currentScan and builds the record without answers or properties.
				SearchRequest.ScanSummary scan = currentScan;
				JSONObject request = ScanValidator.makeScanRecord(scan.scanValue, scan.validity, scan.scanResponse, null, null, currentSession);
				currentSession.printWebView(this, request);
			}
		};
		layout.findViewById(R.id.form_save).setOnClickListener(listener);
		layout.findViewById(R.id.form_delete).setOnClickListener(listener);
		layout.findViewById(R.id.form_print).setOnClickListener(listener);
		layout.findViewById(R.id.form_print_container).setOnClickListener(listener);
		return dialog;
	}

	/**
	 * Shows a dialog for manually upload scans, 
	 * using the parent activity 
	 */
	public void uploadScans(View view) {	
		// Requires a MainActivities parent. The runnable reapplies the current intent after a
		// successful upload, which refreshes the tabs and the list.
		MainActivities mainActivity = (MainActivities) getParent();
		
		//here we pass a simple runnable to be triggered if the upload finishes ok
		mainActivity.checkUploadPending(R.string.upload_scans, null, 
				new Runnable() {
					@Override
					public void run() {	
						applyIntent(getIntent());
					}
				}, false);
	}

	/**
	 * Load the active sessions current search filter state.
	 */
	@Override
	public void loadFilter(ServiceConfig service) {

		// Copies the four filter flags from the service's stored state into this activity.
		SearchActivity.FilterState settings = SearchActivity.filterFor(service);
		// apply filter state
		_fShowAllScans = settings._fShowAllScans;
		_fShowValidScans = settings._fShowValidScans;
		_fShowInvalidScans = settings._fShowInvalidScans;
		_fShowRecordedScans = settings._fShowRecordedScans;
	}

	/**
	 * Save the active sessions current search filter state.
	 */
	@Override
	public void saveFilter(ServiceConfig service) {

		// Mirrors loadFilter by writing the current flags into the service's stored filter state.
		SearchActivity.FilterState settings = SearchActivity.filterFor(service);
		// save filter state
		settings._fShowAllScans = _fShowAllScans;
		settings._fShowValidScans = _fShowValidScans;
		settings._fShowInvalidScans = _fShowInvalidScans;
		settings._fShowRecordedScans = _fShowRecordedScans;
	}

	@Override
	public View findClearButton() {
		// Returns the cached query view, or looks it up when none is cached.
		return (queryView != null) ? queryView : findViewById(R.id.scan_result_query);
	}
}
