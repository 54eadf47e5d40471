/*
 * Holds the arguments of a batch-upload retry; each click passes them, together with the clicked
 * view, to MainActivities.retryScanBatch, which does the work.
 */
package com.norsatix.android.torvovia;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

public final class MainActivityClickListener implements View.OnClickListener
{
	public final MainActivities activities;
	public final ProgressDialogHelper helper;
	public final SQLiteDatabase db;
	public final int seekMax;
	public final int scanned;
	public final Activity activity;
	public final boolean resumed;
	public final MainActivities.BatchUploadListener callback;

	/**
	 * Stores the eight references as given, with no checks.
	 */
	public MainActivityClickListener(final MainActivities activities, final ProgressDialogHelper helper, final SQLiteDatabase db, final int seekMax, final int scanned, final Activity activity, final boolean resumed, final MainActivities.BatchUploadListener callback)
	{
		this.activities = activities;
		this.helper = helper;
		this.db = db;
		this.seekMax = seekMax;
		this.scanned = scanned;
		this.activity = activity;
		this.resumed = resumed;
		this.callback = callback;
	}

	@Override
	public final void onClick(final View view)
	{
		// Every click forwards the same captured values, so repeated clicks retry with the same
		// arguments.
		MainActivities.retryScanBatch(activities, helper, db, seekMax, scanned, activity, resumed, callback, view);
	}
}
