/*
 * Lookup tab that reuses the search list from BaseSearchActivity and adds a long press that
 * re-submits the pressed entry's scan value to the scanner, then refreshes the list. When the
 * current service provides a direct lookup URL and the lookup tab was opened, shouldSkipResume
 * shows that URL in a web dialog and sends the user back to the scan tab. onResume clears the
 * search after an upload, using the busy flag on MainActivities.instance.
 */
package com.norsatix.android.torvovia;

import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class LookupActivity
	extends BaseSearchActivity
	implements AdapterView.OnItemLongClickListener
{	
	/**
	 * A tab's window is embedded in MainActivities and has no title, so no custom title is
	 * requested (as in SearchScansActivity).
	 */
	@Override
	public void setupWindow()
	{
		setContentView(Layouts.activityLookup);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id)
	{
		// List adapters here may hold either raw Cursor rows or ScanSummary objects, so both are
		// converted to a ScanSummary.
		Object clickedItem = adapter.getAdapter().getItem(position);
		
		if(clickedItem == null) return false;
		
		if(clickedItem instanceof Cursor)
			selectedItem = cursorToItem((Cursor) clickedItem);
		else
			selectedItem = (SearchRequest.ScanSummary) clickedItem;
		
		if( ensureScanner() )
		{
			// The long press is consumed only when a scanner is available; otherwise false lets
			// the normal click handling proceed.
			scanner.processScanValue(selectedItem.scanValue);			
			onRefreshRequested();
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		updateFilterMenu(menu);
		
		return true;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// The busy flag is reset after clearing, so the search is cleared only once per upload.
		if( MainActivities.instance != null && 
			MainActivities.instance.isUploadBusy() )
		{
			clearSearch(null);
			MainActivities.instance.setUploadBusy(false);
		}
	}
	
	@Override
	public void attachListener(ListView list)
	{
		super.attachListener(list);
		list.setOnItemLongClickListener(this);
	}
	
	@Override
	public boolean shouldSkipResume()
	{
		// Redirects only when all four conditions hold. It then returns true after switching to
		// the scan tab; in every other case the lookup buttons are shown and false is returned.
		if( MainActivities.instance != null && 
			MainActivities.instance.service != null && 
			MainActivities.instance.service.hasDirectLookup &&
			"lookup".equalsIgnoreCase(MainActivities.instance.getLastTabTag()) )
		{
			// Remove extra buttons
			findViewById(Ids.lookupButtons).setVisibility(View.GONE);
			
			SearchActivity.showWebDialog(
					MainActivities.instance,
					MainActivities.instance.service.directLookupUrl, 
					MainActivities.instance.service.serviceName);

			MainActivities.instance.switchTab("scan");
			return true;
		}
		else
			findViewById(Ids.lookupButtons).setVisibility(View.VISIBLE);
		
		return false;
	}
}
