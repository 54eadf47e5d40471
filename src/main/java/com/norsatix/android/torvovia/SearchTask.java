/*
 * Completes a search page. runInBackground optionally recounts the total matches and records the
 * adapter's row count as the owner's pageSize. onMainThread then installs the adapter, reports the
 * visible range and total, clears the loading state and re-enables navigation and controls. Both
 * halves read and write fields on the shared SearchActivity, and the status text relies on the
 * pageSize that runInBackground set.
 */
package com.norsatix.android.torvovia;

import android.app.Activity;
import android.os.Handler;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class SearchTask extends BackgroundTask {

  private final SearchActivity owner;
  private final long startTime;
  private final String query;
  private final SimpleCursorAdapter adapter;
  private final boolean updateCount;

  public SearchTask(
      SearchActivity owner, Activity context, boolean updateCount,
      String query, long start, SimpleCursorAdapter adapter) {
    super(context);

    this.owner = owner;
    this.updateCount = updateCount;
    this.startTime = start;
    this.query = query;
    this.adapter = adapter;
  }

  @Override
  public void onMainThread() {
    double duration = (System.currentTimeMillis() - startTime) / 1000.0;

    owner.setListAdapter(adapter);
    ListView listView = owner.getListView();
    owner.attachListener(listView);

    // Example: offset 20, pageSize 10 and a total at the limit give "21", "30" and a total with
    // "+". With an empty page the start stays at offset, so the range is not shown as beginning
    // past its end.
    SearchActivity.forwardStatus(owner, query,
        ""+(owner.pageSize > 0 ? owner.offset+1 : owner.offset), 
        ""+(owner.offset + owner.pageSize), 
        ""+owner.totalCount + (owner.totalCount==SearchActivity.MAX_COUNT_LIMIT?"+":""),
        owner.getStatusValuesFor(query));
    
    // A result that arrives in under a second keeps the loading state for another 500 ms before
    // clearing it.
    if (duration < 1) {
      SearchTask task = this;
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          task.owner.setLoading(false);
        }
      }, 500);
    }
    else {
      owner.setLoading(false);
    }

    SearchActivity.forwardNavUpdate(owner, false);
    SearchActivity.forwardControlsEnabled(owner, true);
  }

  @Override
  public void runInBackground() {
    if (updateCount) {
      owner.updateTotalCount(query);
    }

    // The adapter's row count becomes the page size used for the range shown in onMainThread.
    owner.pageSize = adapter.getCount();
  }
}
