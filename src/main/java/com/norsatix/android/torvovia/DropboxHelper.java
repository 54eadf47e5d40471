/*
 * Wraps the Dropbox Sync API for the app. It lazily builds one account manager and one file
 * system, and caches opened DbxFile handles in a static map keyed by path and thumbnail size. It
 * also turns Dropbox tags stored in scan answers into share links. QnaFormBuilder parses answer
 * strings into maps, and each value is checked as a DropboxLink. Missing links are fetched through
 * the file system, and clearEmptyDropboxLinks writes the repaired strings back to the scanData
 * table. All state is static, so every caller shares the same cache and manager.
 */
package com.norsatix.android.torvovia;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountInfo;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public abstract class DropboxHelper {

	/**
	 * Open handles keyed by cacheKey; openOrCreateFile adds entries and closeFileByKey closes and
	 * removes them.
	 */
	public static final HashMap<String, DbxFile> openFiles = new HashMap<String, DbxFile>();

	public static DbxAccountManager accountManager;
	public static DbxFileSystem fileSystem;

	/**
	 * Reused by every clearEmptyDropboxLinks call; only the answers column is put, so each update
	 * overwrites the previous value.
	 */
	public static final ContentValues linkValues = new ContentValues();
	/**
	 * Both patterns must match in the query: the answer text holds a dropbox tag and a link
	 * attribute, whether empty or filled.
	 */
	public static final String[] linkQueryArgs = {"%<dropbox%", "%link=%"};

	public static void closeAllFiles() {
		// Keys are copied to an array first because closeFileByKey removes entries, which would
		// break iteration over the live key set.
		for(String key : openFiles.keySet().toArray(new String[]{})) {
			closeFileByKey(key);
		}
	}

	public static void closePath(DbxPath path) {
		// Uses a null size, so only the full-file handle is closed; thumbnail handles for the same
		// path stay cached.
		closeFileByKey(cacheKey(path, null));
	}

	public static void closeFileByKey(String key) {
		DbxFile file = openFiles.get(key);
		if(file != null) {
			file.close();
			openFiles.remove(key);
		}
	}

	/**
	 * Fix the links in the database. Any scan data records with blank links in them will be fixed if
	 * a share link can be fetched for their path. Each record whose links are all synced is counted off.
	 * @param sqlDatabase
	 * @return the number of records still pending, or -1 if the records could not be read or updated
	 * and none were left pending.
	 */
	public static int clearEmptyDropboxLinks(Context ctx, SQLiteDatabase sqlDatabase) {
		Cursor cursor = null;
		// Stays -1 if the query itself throws. After the query runs, it holds the count of matched
		// rows and is lowered once per record found fully synced.
		int doneCount = -1;
		try {
			cursor = sqlDatabase.rawQuery("SELECT answers, timestamp FROM scanData WHERE answers LIKE ? AND answers LIKE ?", linkQueryArgs);
			doneCount = cursor.getCount();

			while(cursor.moveToNext()) {
				String before = cursor.getString(0);
				String timestamp = cursor.getString(1);
				boolean done = false;
				// Only answers with an empty link are resolved and written back; rows that already
				// have links are just checked for sync. For example, three matched rows of which
				// two end up synced return 1.
				if(isEmptyDropboxLink(before)) {
					String after = resolveLinks(ctx, before);
					if( !isEmptyDropboxLink(after) ) {
						linkValues.put("answers", after);

						// Rows are keyed by timestamp. If no row is updated, the exception aborts
						// the loop and the catch returns the current pending count.
						int cnt = sqlDatabase.update("scanData", linkValues, "timestamp=?", new String[]{timestamp});
						if(cnt == 0) {
							throw new Exception(ctx.getString(StringIds.scanDataUpdateFailed));
						}

						// Checks the repaired string, so a row counts as done only once its new
						// links are synced too.
						done = allLinksSynced(ctx, after);
					}
				} else {
					done = allLinksSynced(ctx, before);
				}

				if(done) {
					doneCount -= 1;
				}
			}

			cursor.close();
			return doneCount;

		} catch(Exception failed) {
			Log.e("readr", "Trouble fetching empty Dropbox links.", failed);
			// On error, report failure (-1) unless some records are still pending.
			doneCount = doneCount == 0 ? -1 : doneCount;

			if(cursor != null) {
				cursor.close();
			}

			return doneCount;
		}
	}

	/**
	 * With a null size the key is just the path text. A thumbnail size appends .dbxsize and the
	 * size's string form, so full files and each thumbnail size stay apart in openFiles.
	 */
	public static String cacheKey(DbxPath path, DbxFileSystem.ThumbSize size) {
		return path + (size == null ? "" : (".dbxsize" + size));
	}

	/**
	 * Works on a snapshot of the entries while replacing values in the map. One failed fetch
	 * returns the untouched input and discards links fetched earlier in the same pass, so the
	 * record stays empty and is retried on a later run.
	 */
	public static String resolveLinks(Context ctx, String answerStr) {
		LinkedHashMap<String,String> answers = QnaFormBuilder.parseAnswersMap(answerStr, false);

		for(Map.Entry<String,String> entry : answers.entrySet().toArray(new Map.Entry[]{})) {
			DropboxLink link = new DropboxLink();
			if(link.parse(entry.getValue().toString())) {

				if(!link.hasLink()) {
					// get / update link
					if( ensureShareLink(ctx, link, true) ) {
						answers.put(entry.getKey().toString(), link.toString());
					} else {
						// failed to get a link, try again later by returning the original answers value string
						return answerStr;
					}
				}
			}
		}

		return QnaFormBuilder.toAnswerString(answers);
	}

	/**
	 * @param ctx
	 * @return whether Dropbox use is disabled; currently always false.
	 */
	public static boolean isDropboxDisabled(Context ctx) {
		return false;
	}

	public static boolean isDropboxPath(DbxPath path) {
		// True when the path text contains the current session's user id anywhere; any missing
		// session piece gives false.
		return (path != null && path.toString() != null && TorvoVia.session != null
				&& TorvoVia.session.currentServices != null && TorvoVia.session.currentServices.userId != null
				&& path.toString().indexOf(TorvoVia.session.currentServices.userId) != -1);
	}

	public static String formatFileName(String ext, String serviceId, String scanId, String userId) {
		// For example, ext jpg, service 9, scan 3, user 7 at 1000 ms gives s9q3u7_1000.jpg.
		return String.format(Locale.ENGLISH, "s%sq%su%s_%d.%s", serviceId, scanId, userId, System.currentTimeMillis(), ext);
	}

	public static String buildUploadName(String ext, String scanId) {
		// Falls back to "~" for the service id or user id when no main activity service or session
		// is available.
		String serviceId = MainActivities.instance != null && MainActivities.instance.service != null ? MainActivities.instance.service.serviceId : "~";
		String userId = TorvoVia.session != null && TorvoVia.session.currentServices != null ? TorvoVia.session.currentServices.userId : "~";
		return formatFileName(ext, serviceId, scanId, userId);
	}

	public static DbxFile openFile(Context ctx, DbxPath path) {
		return openOrCreateFile(ctx, path, null);
	}

	public static DbxFile openThumbnailFile(Context ctx, DbxPath path, DbxFileSystem.ThumbSize thumbSize) {
		return openOrCreateFile(ctx, path, thumbSize);
	}

	public static DbxAccountManager getAccountManager(Context ctx) {
		// Built once from the application context; if getInstance throws, the field stays null and
		// the next call tries again.
		if(accountManager == null) {
			try {
				accountManager = DbxAccountManager.getInstance(ctx.getApplicationContext(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
			} catch (Exception failed) {
				Log.e("readr", "Failed to Dropbox getAccountManager", failed);
			}
		}

		return accountManager;
	}

	public static DbxFileSystem getFileSystem(Context ctx) {

		// A shut-down file system is dropped so a fresh one can be built for the currently linked
		// account.
		if(fileSystem != null && fileSystem.isShutDown()) {
			fileSystem = null;
		}

		if(fileSystem == null) {
			if( getAccountManager(ctx) != null ) {
				// Reads the field that getAccountManager just filled. With no linked account, or
				// an Unauthorized failure, the method returns null.
				DbxAccount account = accountManager.getLinkedAccount();

				if(account != null) {
					try {
						fileSystem = DbxFileSystem.forAccount(account);

					} catch (DbxException.Unauthorized unauthorized) {
						Log.e("readr", "Failed to get a Dropbox filesystem.", unauthorized);
					}
				}
			}
		}

		return fileSystem;
	}

	public static DbxFile openOrCreateFile(Context ctx, DbxPath path, DbxFileSystem.ThumbSize thumbSize) {
		DbxFile file = null;
		if(path != null) {

			String key = cacheKey(path, thumbSize);

			// A cached handle for the same key is closed and replaced, so each call yields a new
			// handle and any earlier one for that key becomes closed.
			file = openFiles.get(key);
			if(file != null) {
				closeFileByKey(key);
				file = null;
			}

			if(file == null) {
				DbxFileSystem dbxFs = getFileSystem(ctx);

				if(dbxFs != null) {
					try {
						if(thumbSize != null) {
							file = dbxFs.openThumbnail(path, thumbSize, DbxFileSystem.ThumbFormat.JPG);
						} else {
							// Full files are opened when present and created otherwise; thumbnails
							// are requested as JPG.
							if (dbxFs.exists(path)) {
								file = dbxFs.open(path);
							} else {
								file = dbxFs.create(path);
							}
						}

						// The new handle is cached before getNewerStatus is queried; any failure
						// here is logged and leaves file null.
						if(file != null) {
							openFiles.put(key, file);
							file.getNewerStatus();
						}

					} catch (Exception e) {
						Log.e("readr", "Failed to open Dropbox file.", e);
					}
				}
			}
		}

		if(file != null) {
			try {
				// An update failure is only logged; the handle is still returned.
				file.update();
			} catch (DbxException failed) {
				Log.e("readr", "Failed to update Dropbox file: " + file, failed);
			}
		}

		return file;
	}

	public static String getLinkedUserName(Context ctx) {
		DbxAccountManager dbxMan = getAccountManager(ctx);

		String linkedUser = null;

		// Null when there is no manager, no linked account, or no account info yet.
		if(dbxMan != null && dbxMan.hasLinkedAccount()) {
			DbxAccountInfo info = dbxMan.getLinkedAccount().getAccountInfo();
			if(info != null) {
				linkedUser = info.userName;
			}
		}

		return linkedUser;
	}

	public static String mediaType(String link) {
		String mediaType = null;

		if(link != null) {

			// The type comes from the URL's extension: a link ending in .mp4 maps to a video MIME
			// type and gives video, and unknown extensions give null.
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(link));

			if(mime != null && mime.startsWith("image")) {
				mediaType = "image";
			} else if(mime != null && mime.startsWith("video")) {
				mediaType = "video";
			}
		}

		return mediaType;
	}

	public static String getShareLink(Context ctx, DbxPath path) {
		try {
			if(getFileSystem(ctx) != null) {
				// Any DbxException, or a missing file system, gives null.
				URL url = getFileSystem(ctx).fetchShareLink(path, false);

				if(url != null) {

					// The host is rewritten so the returned URL points at the direct download
					// host.
					return url.toExternalForm().replace("www.dropbox.com", "dl.dropboxusercontent.com");
				}
			}
		} catch (DbxException e) {
			// no share link available
		}

		return null;
	}

	public static boolean isDropboxLink(String tag) {
		return tag != null && tag.contains("<dropbox") && tag.contains("link=");
	}

	public static boolean isEmptyDropboxLink(String tag) {
		// Matches a tag whose link attribute is literally empty, unlike isDropboxLink, which
		// accepts any link attribute.
		return tag != null && tag.contains("<dropbox") && tag.contains("link=\"\"");
	}

	public static boolean ensureShareLink(Context ctx, DropboxLink dbxTag, boolean fetchIfNeeded) {
		// An existing link is kept and no fetch happens; the result reports whether a link is
		// present afterwards.
		if(fetchIfNeeded && !dbxTag.hasLink()) {
			String link = getShareLink(ctx, new DbxPath(dbxTag.file + ""));
			if(link != null) {
				dbxTag.link = link;
			}
		}

		return dbxTag.hasLink();
	}

	public static boolean allLinksSynced(Context ctx, String answerStr) {

		LinkedHashMap<String,String> answers = QnaFormBuilder.parseAnswersMap(answerStr, false);

		for(Map.Entry<String,String> entry : answers.entrySet().toArray(new Map.Entry[]{})) {
			// One answer not yet in the synced state is enough to return false; an empty answer
			// map returns true.
			if(!DropboxLink.shouldLoad(entry.getValue().toString(), DropboxLink.LoadState.SYNCED,ctx)) {
				return false;
			}
		}

		return true;
	}

	public static boolean launchDropboxLinkIfNeeded(Activity ctx) {
		// With isDropboxDisabled returning false, this opens CRDropboxActivity and returns true.
		if(!isDropboxDisabled(ctx)) {
			ctx.startActivity(new Intent(ctx, CRDropboxActivity.class));
			return true;
		}

		return false;
	}

}
