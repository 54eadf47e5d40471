/*
 * Turns a list of CollectFileEntry items into rows, each with a rounded thumbnail, an upload
 * status icon, a size-and-state line, a date-and-name line and an uploading marker. replaceItems
 * swaps the whole list, and updateListOnUi posts that swap to the activity's UI thread. getView
 * reuses row views through a ViewHolder tag and builds each entry's round icon only once, keeping
 * it in the entry's icon field. Thumbnails come from CrcFileUtils.getThumbnail, with bundled
 * drawables used when there is no file or no thumbnail.
 */
package com.norsatix.android.torvovia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CollectFileListAdapter extends ArrayAdapter {

    /**
     * Supplies the UI thread for updateListOnUi and the resources and context used for icons and
     * file sizes.
     */
    public CRCollectFileListActivity activity;

    public CollectFileListAdapter(CRCollectFileListActivity activity, int textViewResourceId) {
        super(activity, textViewResourceId);
        this.activity = activity;
    }

	/**
	 * Can be called from any thread; the list is read only when the posted runnable runs, so
	 * changes made to it before then are included.
	 */
	public void updateListOnUi(final List items) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				updateList(CollectFileListAdapter.this, items);
			}
		});
	}
	
    public static void updateList(final CollectFileListAdapter adapter, List items) {
    	adapter.replaceItems(items);
    }
    
    @Override
    public void clear() {
		super.clear();
    }
    
    /**
     * With a null list only clear runs, so the adapter ends up empty and no extra
     * notifyDataSetChanged call is made.
     */
    public final void replaceItems(List items) {
    	this.clear();
    	if (items != null) {
	    	this.addAll(items);    	
			this.notifyDataSetChanged();
    	}
    }

    /**
     * Builds a new US-locale formatter on each call, so no formatter is shared between callers;
     * the output is 12-hour time with an AM/PM marker, then the short month name, the day and a
     * four-digit year.
     */
    public static String formatDate(long date) {
        Date         d  = new Date(date);
        SimpleDateFormat df = new SimpleDateFormat("h:mma MMM dd, yyyy", java.util.Locale.US);
        return df.format(d);
    }

	/**
	 * A null file gives the date for time 0 and the name "???", so callers always get a string.
	 */
	public final String formatFileInfo(File file) {
		long lastModified = file == null ? 0 : file.lastModified();
		String name       = file == null ? "???" : file.getName();
		return formatDate(lastModified) + " - " + name;
	}

	/**
	 * Falls back in two steps: no file gives the generic file icon, and a file with no thumbnail
	 * gives the file-thumbnail drawable; an entry with no info is treated as an image.
	 */
	public final Bitmap loadThumbnail(CollectFileEntry item, int size) {
		File file = item.getFile();
		if (file == null) {
			return BitmapFactory.decodeResource(activity.getResources(), DrawableIds.fileIcon);
		} else {
			Uri uri = Uri.fromFile(file);
			CollectFileInfo info = item.getInfo();
			String mimeType = info == null ? "image" : info.getMimeType();

			Bitmap thumbnail = CrcFileUtils.getThumbnail(activity, size, uri, mimeType);
			if (thumbnail == null)
				thumbnail = BitmapFactory.decodeResource(activity.getResources(), DrawableIds.fileThumbnail);
			return thumbnail;
		}
	}

	public Bitmap getPreview(CollectFileEntry item) {
		return loadThumbnail(item, 720);
	}

	/**
	 * Rounds the 44-pixel thumbnail with a corner radius of 22.
	 */
	public final Drawable createIcon(CollectFileEntry item) {
		return roundThumbnail(loadThumbnail(item, 44), 44);
	}

	public final String describeFile(final CollectFileEntry item) {
		File file = item.getFile();
		String size = file == null ? "?? MB" : Formatter.formatShortFileSize(activity, file.length());
		
		return String.format("%s - %s", size, item.getState());
	}
	
	/**
	 * Only UPLOADED and ERROR get their own icons; any other state, null included, shows the
	 * pending icon.
	 */
	public final int getStatusResource(final CollectFileEntry item) {
		CollectFileEntry.UploadState state = item.getState();
		if (state == CollectFileEntry.UploadState.UPLOADED) {
			return DrawableIds.uploadedIcon;
		} else if (state == CollectFileEntry.UploadState.ERROR) {
			return DrawableIds.errorIcon;
		} else {
			return DrawableIds.pendingIcon;
		}
	}

	public class ViewHolder {
		public ImageView thumbnail;
		public ImageView statusIcon;
		public TextView description;
		public TextView dateText;
		public View uploadedMarker;
	}

	/**
	 * Inflates a row only when no recycled view is passed in; a recycled view already carries its
	 * ViewHolder as its tag, so findViewById runs once per row view.
	 */
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
    	ViewHolder holder = null;
        
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(LayoutIds.fileListItem, null);
        	holder = new ViewHolder();
        	holder.thumbnail = (ImageView) view.findViewById(ViewIds.thumbnailImage);
        	holder.statusIcon = (ImageView) view.findViewById(ViewIds.statusImage);
        	holder.description = (TextView) view.findViewById(ViewIds.descriptionText);
        	holder.dateText = (TextView) view.findViewById(ViewIds.dateText);
        	holder.uploadedMarker = view.findViewById(ViewIds.uploadingMarker);
        	view.setTag(holder);
		} else {
		    view = convertView;
        	holder = (ViewHolder) view.getTag();
		}
		
        // Rows past the current item count are returned without being filled.
        if (position < this.getCount()) {
			try {
		    	CollectFileEntry currentItem = (CollectFileEntry) this.getItem(position);
		
		    	if (currentItem != null) {
		    		// The icon is built the first time the entry is shown and stored on it, so
		    		// later scrolling reuses it.
		    		if (currentItem.icon == null) {
		    			currentItem.icon = createIcon(currentItem);
		    		}
					holder.thumbnail.setImageDrawable(currentItem.icon);
					holder.statusIcon.setImageResource(getStatusResource(currentItem));
					holder.description.setText(describeFile(currentItem));
					holder.dateText.setText(formatFileInfo(currentItem.getFile()));
					holder.uploadedMarker.setVisibility(currentItem.isUploading() ? View.VISIBLE : View.GONE);
		    	}
			} catch (Exception e) {
				// Any failure is logged and the row is returned as it was, so a recycled view
				// keeps what it last showed.
				Log.e("readr", "Trouble in CRCollectFileListViewAdapter.getView()", e);
			}
        }
        return view;
    }

    /**
     * Returns null for a null bitmap. A non-square input is recycled by extractThumbnail, so the
     * caller must not use that bitmap afterwards.
     */
    public final Drawable roundThumbnail(Bitmap thumbnail, int size) {
		if(thumbnail != null) {
			// Crops to a centered square of the shorter side. For example, 100x80 becomes 80x80.
			// If the bitmap is already square, no crop is done.
			int extent = Math.min(thumbnail.getHeight(), thumbnail.getWidth());
			if(thumbnail.getWidth() != thumbnail.getHeight()) {
				thumbnail = ThumbnailUtils.extractThumbnail(thumbnail, extent, extent, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			}
			RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(activity.getResources(), thumbnail);
			drawable.setCornerRadius(((float) size) / 2);
			drawable.setAntiAlias(true);
			return drawable;
		} else {
			return null;
		}
    }
    
    
 }
