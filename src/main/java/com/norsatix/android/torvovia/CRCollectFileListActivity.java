package com.norsatix.android.torvovia;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.LinkedList;

/**
 * Displays the list of collected files.
 */
public class CRCollectFileListActivity extends BaseListActivity implements AnswersCloudReadyTask.AnswersListener {

	public String userId;

	public String serviceId;
	public CollectFileListMap collectedFiles;
	public CollectFileListAdapter adapter;
	public Handler uiHandler;
	public Thread refreshThread;

	public TextView statusText;

	/* Collect Files service thread */
	public AnswersCloudReadyTask fileCollector;

	/** Set when a {@link CRSync} was paused by this screen */
	public boolean syncPaused;

	public View listContainer;

	private void initList() {
		// Load the list view and set the adapter
		collectedFiles = new CollectFileListMap();
		adapter = new CollectFileListAdapter(this, android.R.layout.simple_list_item_single_choice);
		setListAdapter(adapter);

		ListView list = getListView();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				CollectFileEntry file = (CollectFileEntry) adapter.getItem(position);
				showPreview(file);
			}
		});
		list.setFastScrollEnabled(true);
	}

	public void closeItemView(View v) {
		findViewById(ViewIds.previewContainer).setVisibility(View.GONE);
	}

	/**
	 * Try and send any more files once per run
	 */
	@Override
	public void onProgress(int statusTotal) {
		refreshFileStatus();
		// A reload runs only when orphaned entries were actually deleted.
		if (collectedFiles.deleteOrphans()) {
			startLoading();
		}
	}

	@Override
	public void onError(Exception e) {
		TorvoVia.logException("file_collect_error", e);
	}

	@Override
	public void onRowProcessed(ContentValues row, int remainingRows) {
	}

	@Override
	public void onRowStart(ContentValues row) {
		// Unused
	}

	@Override
	public void onImageLoaded(Bitmap image, CollectFileInfo info) {
	}

	/**
	 * Live loading progress updates
	 */
	@Override
	public void onStatusChanged(ImageLoadListener.ImageStatus status, CollectFileInfo info) {
		if (info == null) {
			return;
		}

		String id = info.getCrcFileId();

		// Items should be indexed by answer-id
		CollectFileEntry item = collectedFiles.getFileEntry(id);

		// Ignore downloads of non-display files just now
		if (item != null) {
			item.setInfo(info);

			// Set transfer flag
			item.setUploading(status == ImageLoadListener.ImageStatus.TRANSFERRING);

			refreshListUi();
		}
	}

	@Override
	public void onImageProgress(long numBytes, long totalBytes, CollectFileInfo info) {


		if (info == null) {
			return;
		}

		String id = info.getCrcFileId();

		// Items should be indexed by answer-id
		CollectFileEntry item = collectedFiles.getFileEntry(id);

		// Ignore downloads of non-display files just now
		if (item != null) {
			item.setInfo(info);

			// Set transfer flag
			item.setUploading(true);

			refreshListUi();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up the custom title bar layout
		TorvoVia.setCustomTitle(this, LayoutIds.collectFileList, StringIds.collectFilesTitle, null);

		// Collect details from the starting intent
		final Intent intent = getIntent();
		userId = intent.getStringExtra("com.norsatix.android.torvovia.EXTRA_USER_ID");
		serviceId = intent.getStringExtra("com.norsatix.android.torvovia.EXTRA_SERVICE_ID");

		// Save the handler for thread-safe UI updates
		uiHandler = new Handler(Looper.getMainLooper());

		statusText = (TextView) findViewById(ViewIds.statusText);
		listContainer = findViewById(ViewIds.loadingView);

		// Init the list view
		initList();

		// Start collecting files
		startCollection();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stop the thread
		if (fileCollector != null) {
			// Stops the repeating collector started in startCollection.
			fileCollector.stop();
		}

		// Continue paused sync
		resumeSync();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reload the list
		startLoading();
	}

	public final void resumeSync() {
		// Continue paused sync
		if (syncPaused) {
			MainActivities activities = MainActivities.instance;
			if (activities != null) {
				CRSync syncManager = activities.syncManager;
				if (syncManager != null) {
					// The flag is cleared only when the sync manager can be reached; otherwise it
					// stays set for a later call.
					syncPaused = false;
					syncManager.setSyncUpPaused(false);
				}
			}
		}
	}

	public final void pauseSync() {
		// Stop any sync activity from forcing bulk upload while we make many calls
		if (MainActivities.isSyncReady()) {
			CRSync syncManager = MainActivities.instance.syncManager;
			syncPaused = true;
			// syncPaused is set only when sync is ready, so resumeSync changes nothing if no pause
			// happened.
			syncManager.setSyncUpPaused(true);
		}
	}

	public final void startCollection() {
		pauseSync();

		// Without a scan database no collector runs, though onResume still loads the list.
		if (MainActivities.instance != null && MainActivities.instance.scanDatabase != null) {
			fileCollector = new AnswersCloudReadyTask(this, MainActivities.instance.scanDatabase);
			// Repeating, so onProgress fires on each run and can trigger further transfers and
			// reloads.
			fileCollector.setRepeating(true);
			fileCollector.setListener(this);

			// The thread itself is not kept; onDestroy stops it through fileCollector.
			Thread thread = new Thread(fileCollector);
			thread.start();
		}
	}

	/**
	 * Refreshes the list and the status text on the UI thread.
	 */
	public final void refreshListUi() {

		// Collector callbacks arrive on worker threads, so views are only touched on the main
		// looper.
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				// Stats are recomputed before their text is read.
				collectedFiles.updateStats();
				statusText.setText(collectedFiles.getStatsText());
			}
		});
	}

	/**
	 * Throttle list refreshes by only allowing one reload at a time.
	 */
	public final void startLoading() {

		// A request that arrives while a reload is running is dropped, not queued. Changes made
		// after that load began show only on the next trigger.
		if (refreshThread != null) {
			if (refreshThread.isAlive()) {
				// Already scheduled
				return;
			}
		}

		refreshThread = new Thread(new Runnable() {

			@Override
			public void run() {

				// This may run for several seconds
				collectedFiles.load();
				LinkedList<CollectFileEntry> list = collectedFiles.getFileList();

				// Sorts in place using CollectFileEntry's natural order.
				Collections.sort(list);

				adapter.updateListOnUi(list);

				// Will trigger UI updates if necessary
				setLoadingState(false);

				// Cleared so the next startLoading call starts a fresh thread.
				refreshThread = null;
			}
		});

		// Show empty list as grey
		setLoadingState(true);

		refreshThread.start();
	}

	/**
	 * Mark list with a loading indicator whilst busy
	 */
	public final void setLoadingState(final boolean isLoading) {
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				updateEmptyViews(isLoading);
			}
		});
	}

	public final void updateEmptyViews(boolean isLoading) {
		View emptyView = findViewById(android.R.id.empty);

		if (isLoading) {
			statusText.setText(StringIds.loadingText);
			listContainer.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			statusText.setText(collectedFiles.getStatsText());
			listContainer.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}
	}

	public final void refreshFileStatus() {

		AnswerStore store = collectedFiles.getFileIndex();
		// With no file index there is nothing to transfer.
		if (store == null) {
			return;
		}

		if (collectedFiles.hasSharedFiles()) {

			// Ensure answers are updated to reflect 
			// the shared file urls
			String before = QnaFormBuilder.toAnswerString(store.answers);

			// Transfer any files still to be sent
			CrcFileUtils.transferPendingFiles(store.answers, CRCollectFileListActivity.this, this);

			// Ensure answers are updated to reflect 
			// the shared file urls
			String after = QnaFormBuilder.toAnswerString(store.answers);

			if (!before.equals(after)) {
				// save the answers
				AnswerStore.saveAnswers(store.answers, collectedFiles.getSession());
			}
		}
	}

	public final void showPreview(CollectFileEntry item) {
		findViewById(ViewIds.previewContainer).setVisibility(View.VISIBLE);

		ImageView img = (ImageView) findViewById(ViewIds.previewImage);
		Bitmap bm = adapter.getPreview(item);
		// If getPreview returns null, the image view is cleared.
		img.setImageBitmap(bm);
	}
}
