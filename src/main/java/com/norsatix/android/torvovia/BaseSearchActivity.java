/*
 * Runs a search screen inside a MainActivities parent and routes its back and finish actions to
 * that parent. The "search_on_resume" intent extra carries state across calls: clearSearch and
 * applySearchChange set it to true, and onNewIntent sets it to false. Each onResume, after a 100
 * ms delay, reads the flag and either resets the search, re-applies the intent, or skips once and
 * re-arms the flag.
 */
package com.norsatix.android.torvovia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

/**
 * A base class for search activities that are hosted inside MainActivities.
 */
public abstract class BaseSearchActivity extends SearchActivity
{
	/**
	 * Holds the serviceId of the parent's service when the search was last reset, so
	 * applySearchChange can tell when the service has changed.
	 */
	public String lastSearchQuery = "";

	@Override
	public void setupHelper(final Bundle savedInstanceState)
	{
		this.intentHelper = null;
	}

	@Override
	public void clearSearch(View parent)
	{
		super.clearSearch(parent);
		// Makes the next resume act on the search again instead of skipping it.
		getIntent().putExtra("search_on_resume", true);
	}

	@Override
	public void onBackPressed()
	{
		// Back presses go to the shared parent instance so it handles navigation; the default
		// behaviour applies only when no instance exists.
		MainActivities parentActivity = MainActivities.instance;
		if (parentActivity != null)
		{
			parentActivity.onBackPressed();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onNewIntent(Intent i)
	{
		// A false flag makes exactly one later onResume skip the search and turn the flag back to
		// true.
		getIntent().putExtra("search_on_resume", false);
		i.putExtra("SEARCH_ONLINE", isOnlineMode());
		i.setClass(BaseSearchActivity.this, MainActivities.class);
		applyIntent(i);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (getParent() == null)
		{
			// With no parent, finishSelf goes through onBackPressed.
			finishSelf();
		}
		else if (!TorvoVia.SessionState.attachActivity(getParent()) && !MainActivities.instance.isTabCurrent("services"))
		{
			new Handler().postDelayed(() -> {
				if (shouldSkipResume())
				{
					return;
				}

				Intent intent = getIntent();
				boolean applied = applySearchChange(intent);
				// A missing extra counts as true.
				if (intent.getBooleanExtra("search_on_resume", true))
				{
					if (applied)
					{
						// When the service changed, the search is cleared, and that sets the flag
						// true again.
						clearSearch(null);
					}
					else
					{
						applyIntent(intent);
					}
				}
				else
				{
					intent.putExtra("search_on_resume", true);
				}
			}, 100);
		}
	}

	@Override
	public void finishSelf()
	{
		onBackPressed();
	}

	/**
	 * Returns true only when the parent's service is non-null and its id differs from
	 * lastSearchQuery. It then records the new id and sets the flag. Setting savedOffset and
	 * savedSelection to -1 drops the saved position.
	 */
	public boolean applySearchChange(Intent intent)
	{
		boolean pendingSearch = false;
		if (MainActivities.instance != null)
		{
			ServiceConfig currentService = MainActivities.instance.service;
			if (currentService != null && !lastSearchQuery.equals(currentService.serviceId))
			{
				lastSearchQuery = MainActivities.instance.service.serviceId;
				pendingSearch = true;
				intent.putExtra("search_on_resume", true);
				savedOffset = -1;
				savedSelection = -1;
			}
		}
		return pendingSearch;
	}

	/**
	 * Subclasses can override this to skip the delayed resume work. The default never skips.
	 */
	public boolean shouldSkipResume()
	{
		return false;
	}
}
