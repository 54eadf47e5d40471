/*
 * Shows Dropbox file entries in an Android list, loading each row's thumbnail on a background
 * thread. replaceFiles rebuilds the backing list under the adapter's lock, keeps only Dropbox
 * paths, tallies count and total size, sorts newest first and posts a refresh to the UI thread.
 * getView reads the same list under that lock, fills in the name and size/date text, and starts
 * loadThumbnail. loadThumbnail hands a decoded bitmap, or null for the placeholder, to
 * applyThumbnail, which updates the views on the UI thread.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileStatus;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class DropboxFileAdapter extends ArrayAdapter{

	public CRDropboxActivity activity;

	/**
	 * This is the same list object given to the superclass constructor, so clearing or filling it
	 * here changes what getItem returns.
	 */
	public ArrayList files;
	public ModifiedTimeComparator modifiedTimeComparator;
	/**
	 * Count and summed byte size of the entries kept by the last replaceFiles call; zeroed at the
	 * start of each call.
	 */
	public FileStats stats;

	// Orders files by modification time, newest first; null entries go last
	public class ModifiedTimeComparator implements Comparator {
		public int compare(DbxFileInfo file1, DbxFileInfo file2) {
			if (file1 == file2)
				return 0;
			else if (file1 != null && file2 == null)
				return -1;
			else if (file1 == null && file2 != null)
				return 1;
			// The arguments are swapped to give descending order: if file1 is newer, file2's time
			// compares lower, the result is negative, and file1 sorts first.
			return file2.modifiedTime.compareTo(file1.modifiedTime);
		}

		/**
		 * Raw Comparator entry point used by Collections.sort; it casts both arguments, so the
		 * list must hold only DbxFileInfo or null.
		 */
		@Override
		public int compare(Object obj, Object obj2) {
			return compare((DbxFileInfo) obj, (DbxFileInfo) obj2);
		}

	}

	public class FileStats {
		public long totalSize;
		public int count;

		public void reset() {
			// The chained assignment sets count to 0, then widens that 0 into totalSize.
			this.totalSize = this.count = 0;
		}

	}

	public DropboxFileAdapter(CRDropboxActivity activity, int textViewResourceId, ArrayList objects) {
		super(activity, textViewResourceId, objects);
		this.activity = activity;
		this.files = objects;
		this.modifiedTimeComparator = new ModifiedTimeComparator();
		this.stats = new FileStats();
	}

	public synchronized void clearItems() {
		replaceFiles(null);
	}

	/**
	 * Routed through clearItems so the stats are reset too and the refresh is posted to the UI
	 * thread.
	 */
	@Override
	public void clear() {
		clearItems();
	}

	public final void loadThumbnail(final ImageView dstView, final ImageView progressOverlayView, final DbxFileInfo info) {
		if (info.thumbExists) {
			new Thread() {
				@Override
				public void run() {
					Bitmap bmp = null;
					// The progress overlay is shown only when the thumbnail file still has a
					// pending sync operation.
					int progressVisibility = View.GONE;

					DbxFileSystem dbxFs = DropboxHelper.getFileSystem(activity);

					if (dbxFs != null) {
						try {
							DbxFile remoteImage = DropboxHelper.openThumbnailFile(activity, info.path,
									DbxFileSystem.ThumbSize.M);
							remoteImage.update();
							DbxFileStatus status = remoteImage.getSyncStatus();
							if (status.pending != DbxFileStatus.PendingOperation.NONE) {
								progressVisibility = View.VISIBLE;
							}

							// Bytes are read only when the thumbnail is cached locally; otherwise
							// bmp stays null and the placeholder is shown.
							if (status.isCached) {
								InputStream is = remoteImage.getReadStream();
								try {
									bmp = BitmapFactory.decodeStream(is);
								} finally {
									is.close();
								}
							}

						} catch (Exception e) {
							// Any failure leaves bmp null; applyThumbnail still runs below, so the
							// row always ends up with an image.
							Log.e("readr", "Trouble updating Dropbox list item", e);
						}
					}

					applyThumbnail(dstView, progressOverlayView, bmp, progressVisibility);

				}
			}.start();
		} else {
			applyThumbnail(dstView, progressOverlayView, null, View.GONE);
		}
	}

	/**
	 * View changes must happen on the UI thread, so callers on any thread post through
	 * runOnUiThread; a null bitmap selects the placeholder drawable.
	 */
	public final void applyThumbnail(final ImageView imageView, final ImageView progressView, final Bitmap bmp, final int progressVisibility) {

		this.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (bmp != null) {
					imageView.setImageBitmap(bmp);
				} else {
					imageView.setImageResource(DrawableIds.placeholder);
				}

				progressView.setVisibility(progressVisibility);
			}
		});
	}

	/**
	 * Synchronized with the block in getView, so a row never reads the list halfway through a
	 * rebuild; a null list just empties it.
	 */
	public synchronized void replaceFiles(List fileList) {

		this.files.clear();
		this.stats.reset();

		if (fileList != null) {
			DbxFileInfo info;
			DbxFileSystem.ThumbSize thumbSize = DbxFileSystem.ThumbSize.M;

			for (Iterator iter = fileList.iterator(); iter.hasNext();) {
				info = (DbxFileInfo) iter.next();

				// Entries whose path isDropboxPath rejects are skipped and do not count toward the
				// stats; each kept entry first has its medium thumbnail file opened.
				if (DropboxHelper.isDropboxPath(info.path)) {
					DropboxHelper.openThumbnailFile(this.activity, info.path, thumbSize);
					this.files.add(info);
					this.stats.count++;
					this.stats.totalSize += info.size;
				}
			}

			// Sorting runs once, after all entries are added.
			Collections.sort(this.files, this.modifiedTimeComparator);
		}

		// The notification is posted to the UI thread, so replaceFiles may be called from a
		// background thread.
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public Filter getFilter() {
		return super.getFilter();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		boolean isInvalidPosition = false;

		DbxFileInfo file = null;
		String filename = "";

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(LayoutIds.dropboxListItem, null);
		}

		synchronized (this) {
			// The list can shrink between the view request and this check; an out-of-range
			// position leaves file null and returns the view unfilled.
			isInvalidPosition = (position >= this.files.size());
			if (!isInvalidPosition) {
				file = (DbxFileInfo) this.getItem(position);
			}

			if (file != null) {
				ImageView imageView = (ImageView) v.findViewById(ResourceIds.dropboxItemThumbnail);
				final ImageView progressOverlayView = (ImageView) v.findViewById(ResourceIds.dropboxItemProgress);

				DbxPath filePath = file.path;
				if (filePath != null) {
					filename = filePath.toString();

					// The thumbnail loads only when the path is non-null and the row layout has
					// both image views.
					if (imageView != null && progressOverlayView != null) {
						loadThumbnail(imageView, progressOverlayView, file);
					}

				}

				// A name of one character, such as "/", is shown unchanged.
				TextView tt = (TextView) v.findViewById(ResourceIds.dropboxItemName);
				// Drop the leading path separator
				tt.setText(filename.length() > 1 ? filename.substring(1) : filename);

				tt = (TextView) v.findViewById(ResourceIds.dropboxItemDetails);

				// Bytes to megabytes; for example, 1572864 / 1048576 = 1.5, shown as "1.50 MB,
				// <date>".
				double fileMb = file.size / (1024.0 * 1024.0);
				String modifiedDate = MainActivities.formatDate(file.modifiedTime);

				tt.setText(String.format("%.02f MB, %s", fileMb, modifiedDate));
			}
		}

		return v;
	}

}
