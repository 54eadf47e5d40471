/*
 * Wraps one stored scan row, held as ContentValues, together with its service config.
 * buildUploadJson turns the row into upload JSON through ScanValidator with a time-based tracking
 * id. fillMap flattens the row into a map and expands the answers and properties columns.
 * processAnswers first transfers pending files named in the answers, writing changed answers back
 * to the scanData table, then resolves and checks Dropbox links; it returns true only when both
 * steps succeed.
 */
package com.norsatix.android.torvovia;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Represents a scan held as database content values.
 */
public class Scan
{
	public Context context;
	public ServiceConfig dbConfig;
	public ContentValues values;

	public Scan(Context context, ServiceConfig config, ContentValues values)
	{
		this.context = context;
		this.dbConfig = config;
		this.values = values;
	}

	public String getString(String columnName)
	{
		return values.getAsString(columnName);
	}

	public JSONObject buildUploadJson(boolean useOnlineFormat)
	{
		// The tracking id is the MD5 hex of the tid plus the formatted current time, so it changes
		// with the time of the build.
		final String trackingId = CryptoUtils.md5Hex(values.getAsString("tid") + MainActivities.formatTimestamp(System.currentTimeMillis()));

		String scanTid = values.getAsString("tid");
		String scanStatus = values.getAsString("ScanStatus");
		String scanResult = values.getAsString("ResultText");
		String answers = values.getAsString("answers");
		String properties = values.getAsString("properties");
		return ScanValidator.makeScanRecordSafe(scanTid, scanStatus, scanResult, answers, properties,
				dbConfig, false, dbConfig.questions, trackingId, useOnlineFormat, false);
	}

	@SuppressWarnings("unchecked")
	public void fillMap(LinkedHashMap objValues)
	{
		// Later puts overwrite earlier keys, so a parsed answer or property can replace a column
		// of the same name, or be replaced by one. A null column value becomes the string "null".
		final Set keys = values.valueSet();

		for (Iterator iter = keys.iterator(); iter.hasNext(); )
		{
			final Map.Entry entry = (Map.Entry) iter.next();
			if ("answers".equals(entry.getKey()))
			{
				objValues.putAll(QnaFormBuilder.parseAnswersMap(String.valueOf(entry.getValue()), false));
			}
			else if ("properties".equals(entry.getKey()))
			{
				objValues.putAll(QnaFormBuilder.parseProperties(String.valueOf(entry.getValue())));
			}
			else if ("ScanStatus".equals(entry.getKey()))
			{
				objValues.put("status", String.valueOf(entry.getValue()));
			}
			else if ("ResultText".equals(entry.getKey()))
			{
				objValues.put("text", String.valueOf(entry.getValue()));
			}
			else
			{
				objValues.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
	}

	public boolean processAnswers(ImageLoadListener imageLoadListener)
	{
		// Conditions run first because they may rewrite the answers value; the answers are read
		// again afterwards so validation sees the updated string.
		if (!this.applyConditions(String.valueOf(this.values.get("answers")), imageLoadListener))
		{
			return false;
		}

		final String answers = String.valueOf(this.values.get("answers"));
		return this.validateAnswers(answers);
	}

	public final boolean validateAnswers(String answers)
	{
		// resolve empty Dropbox links in the answers first (as ScanRecord.resolveAnswers does)
		if (DropboxHelper.isEmptyDropboxLink(answers))
		{
			// Resolved links are stored only in the in-memory values, not in the database.
			answers = DropboxHelper.resolveLinks(this.context, answers);
			if (DropboxHelper.isEmptyDropboxLink(answers))
			{
				// the conversion failed
				return false;
			}
			this.values.put("answers", answers);
		}

		if (DropboxHelper.isDropboxLink(answers))
		{
			// When links are present, the scan passes only if all of them are synced.
			return DropboxHelper.allLinksSynced(this.context, answers);
		}

		return true;
	}

	public final boolean applyConditions(String answers, ImageLoadListener imageLoadListener)
	{
		// Without a transfer status the answers are left alone and pass. Otherwise they are
		// parsed, pending files are transferred, and the answers are serialized again; the result
		// passes only when the transfer status is 0.
		if (CrcFileUtils.containsTransferStatus(answers))
		{
			final LinkedHashMap parsed = QnaFormBuilder.parseAnswersMap(answers, false);
			final int status = CrcFileUtils.transferPendingFiles(parsed, imageLoadListener, this.context);
			final String newAnswers = QnaFormBuilder.toAnswerString(parsed);
			if (!answers.equals(newAnswers))
			{
				this.values.put("answers", newAnswers);

				// update answers column in database
				this.saveAnswers(newAnswers);
			}

			return status == 0;
		}

		return true;
	}

	public final void saveAnswers(String answers)
	{
		final String tId = this.values.getAsString("tid");
		final String timeStamp = this.values.getAsString("timestamp");

		// Without both tid and timestamp the row cannot be found, so the database is not updated,
		// though the in-memory values were already changed.
		if (tId == null || timeStamp == null)
		{
			return;
		}

		final ContentValues cv = new ContentValues();
		cv.put("answers", answers);

		final ScanSender dbSync = new ScanSender(this.dbConfig);
		SQLiteDatabase db = dbSync.openServiceDb(context, this.dbConfig);
		// If no database is returned, the update is skipped without an error.
		if (db != null)
		{
			final String where = "tid=? AND timestamp=?";
			final String[] whereArgs = {tId, timeStamp};
			db.update("scanData", cv, where, whereArgs);
		}
	}

	@Override
	public String toString()
	{
		return "Scan " + values;
	}
}
