/*
 * Searches the scan records of the current service and shows them in a paged list. In online mode
 * paging is delegated to a SearchRequest; otherwise a local SQLite table is read through a cursor.
 * applyIntent reads the query, picks the session, loads that service's cached filter and calls
 * runSearch, which runs a remote search, a cursor search or shows an empty list. The paging fields
 * offset, pageSize and totalCount, and the saved positions, are shared by navigation, refresh,
 * pause and intent handling. A tapped row becomes a ScanSummary shown in a scan dialog, whose scan
 * button passes the value to a ScanController and refreshes. Filter menu choices are written back
 * to a static cache keyed by service id.
 */
package com.norsatix.android.torvovia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
import java.util.List;

public class SearchActivity extends BaseListActivity implements AdapterView.OnItemClickListener {

  /**
   * View-tag key under which bindWebView stores a row's position on its web view, so
   * itemClickListener can read the position back.
   */
  public static final int TAG_KEY = ResourceIds.webViewTag;
  /**
   * Cursor columns copied by SimpleCursorAdapter into VIEW_IDS in the same order: "_id" fills
   * valueText and "message" fills responseText.
   */
  public static String[] PROJECTION = new String[] { "_id", "message"};
  public static int[] VIEW_IDS = new int[] { ResourceIds.valueText, ResourceIds.responseText, };
  /**
   * Upper bound put into the count query's LIMIT, so a filtered totalCount never exceeds this
   * value.
   */
  public static int MAX_COUNT_LIMIT = 1000;
  /**
   * formatCount appends "+" only when a count string parses to exactly this number.
   */
  public static int OVERFLOW_COUNT = 10000;

  // Filter settings per service, kept across activity instances.
  public static HashMap sFilterCache = new HashMap();

  /**
   * Snapshot of one service's filter choices, with the same defaults as the activity's own flags.
   * loadFilter and saveFilter copy only the first six flags between this object and the activity.
   */
  public static class FilterState {
    public boolean _fShowAll         = true;
    public boolean _fShowScanned     = false;
    public boolean _fShowUnscanned   = false;
    public boolean _fSearchAll       = true;
    public boolean _fSearchValue     = false;
    public boolean _fSearchResponse  = false;
    public boolean _fShowAllScans      = true;
    public boolean _fShowValidScans    = false;
    public boolean _fShowInvalidScans  = false; 
    public boolean _fShowRecordedScans = false;

    @Override
    public String toString() {
      return "SFilter{_fShowAll=" + _fShowAll + ", _fShowScanned=" + _fShowScanned + ", _fShowUnscanned=" + _fShowUnscanned
          + ", _fSearchAll=" + _fSearchAll + ", _fSearchValue=" + _fSearchValue + ", _fSearchResponse=" + _fSearchResponse
          + ", _fShowAllScans=" + _fShowAllScans + ", _fShowValidScans=" + _fShowValidScans + ", _fShowInvalidScans=" + _fShowInvalidScans
          + ", _fShowRecordedScans=" + _fShowRecordedScans + "}";
    }
  }

  public View statsPanel;
  public TextView errorView;
  public TextView validView;
  public TextView invalidView;
  public TextView messageView;
  /**
   * Requested row count per local page. It goes into the LIMIT clause and is the step doPrev moves
   * back by.
   */
  public int pageLength = 50;
  public int totalCount;
  /**
   * Number of rows the current local page holds. doNext advances offset by this and
   * updateNavButtons tests against it. showEmpty zeroes it.
   */
  public int pageSize;
  /**
   * Row offset of the current local page, placed into the LIMIT clause of buildSearchQuery.
   */
  public int offset;
  /**
   * Saved local offset and remote page used to restore a position. -1 means none is saved, and
   * runSearch then starts at offset 0. New queries and filter changes reset both to -1.
   */
  public int savedOffset = -1;
  public int savedSelection = -1;
  public boolean searchOnline;        
  public ScanController scanner = null;
  public ServiceConfig currentSession = null;
  public SearchRequest searchRequest = null;
  public String queryText = null;
  public TextView queryView;
  public Cursor cursor = null;
  public Button prevButton;
  public Button nextButton;
  public View clearButton;
  public ProgressDialog progressDialog = null;
  public TextView titleView;
  public NfcUtils intentHelper;
  public SwipeRefreshLayout refreshLayout;
  public SearchRequest.ScanSummary selectedItem;

  /**
   * Active filter flags, in two radio-like groups: the show group picks all, scanned or unscanned
   * rows, and the search group picks which columns the text must match. applyFilterMenu sets
   * exactly one flag per group. The scan-kind flags affect only the stats panel.
   */
  public boolean _fShowAll = true;
  public boolean _fShowScanned = false;
  public boolean _fShowUnscanned = false;
  public boolean _fSearchAll = true;
  public boolean _fSearchValue = false;
  public boolean _fSearchResponse = false;
  public boolean _fShowAllScans = true;
  public boolean _fShowValidScans = false;
  public boolean _fShowInvalidScans = false;
  public boolean _fShowRecordedScans = false;

  // Delegates clicks on a row's web view to the list item.
  public View.OnClickListener itemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Integer position = (Integer) view.getTag(SearchActivity.getTagKey());
      if (position != null) {
        openItemDialog(getListAdapter(), position);
      }
    }
  };

  public static int getTagKey() {
    return TAG_KEY;
  }

  /**
   * Local content goes into a content dialog with no POST data. Any other URL opens in a page
   * dialog. POST data carrying the session token, service id and user id is built only when
   * isScanViewUrl matches. The dialog's owner is set to the calling activity before it is shown.
   */
  public static void showWebDialog(Activity activity, String url, String title) {
    String token = (String) TorvoVia.session.sessionParams.get("token");
    String serviceId = MainActivities.instance.service.serviceId;
    String userId = (String) TorvoVia.session.sessionParams.get("userid");
    String postData = (url != null && isScanViewUrl(url))
        ? "token=" + token + "&sid=" + serviceId + "&userid=" + userId : null;
    if (CustomWebView.isLocalContent(url)) {
      Dialog dialog = CustomWebView.createContentDialog(activity, title, null, url, 0, MainActivities.instance.service, false);
      dialog.setOwnerActivity(activity);
      dialog.show();
      return;
    }
    Dialog dialog = CustomWebView.createPageDialog(activity, title, url, postData, false, MainActivities.instance.service);
    dialog.setOwnerActivity(activity);
    dialog.show();
  }

  /**
   * True only when the host ends with the fixed suffix and the path equals the fixed page path,
   * both compared in lower case. A URL without a host or path gives false.
   */
  private static boolean isScanViewUrl(String url) {
    Uri uri = Uri.parse(url);
    String host = uri.getHost();
    String path = uri.getPath();
    return host != null && path != null
        && host.toLowerCase().endsWith(".app.example")
        && path.toLowerCase().equals("/more/viewscans.php");
  }

  /**
   * Online mode is chosen when the current session reports a database type. With no session the
   * local cursor path is used.
   */
  public boolean isOnlineMode() {
    ServiceConfig session = currentSession;
    return (session != null && session.isDatabaseType());
  }

  public SQLiteDatabase getDatabase() {
    return MainActivities.instance.secondaryDatabase;
  }

  /**
   * Falls back to the default title string when there is no session or the session has no database
   * name.
   */
  public String getSearchTitle() {
    String title = null;
    ServiceConfig session = currentSession;
    if (session != null) title = session.databaseName;
    return (title != null) ? title : getString(StringIds.defaultSearchTitle);
  }

  public String getUnitLabel() {
    return getString(StringIds.unitLabel);
  }

  public String getTableName() {
    return "serviceData";
  }

  public String[] getProjection() {
    return PROJECTION;
  }

  /**
   * Builds the shared WHERE part for the count and page queries. Count queries match on "tid",
   * page queries on "_id". Example with search-all plus show-scanned for a page query: "(_id LIKE
   * ?  OR  message LIKE ?)  AND scancount > 0 ". The two placeholders are always bound by
   * buildQueryArgs.
   */
  public String buildWhereClause(boolean isCount) {
    String key = (isCount) ? "tid" : "_id";
    String junc = _fSearchAll ? " OR " : " AND ";
    return "("+key+" LIKE ? "+junc+" message LIKE ?) "
        +(_fShowScanned ? " AND scancount > 0 " : "")
        +(_fShowUnscanned ? " AND scancount < 1 " : "");
  }

  public String buildCountQuery() {
    // Selecting the constant 1 with a LIMIT keeps the count query cheap. updateTotalCount wraps it
    // in count(), so the result is at most MAX_COUNT_LIMIT.
    String where = buildWhereClause(true) + " LIMIT " + MAX_COUNT_LIMIT;
    return "SELECT 1 FROM " + getTableName() + " WHERE " + where;
  }

  public String buildSearchQuery() {
    // The LIMIT takes offset then row count. With offset 100 and pageLength 50 this reads rows 101
    // to 150 in case-insensitive _id order. The preceding clause ends with a space, so ORDER BY
    // joins correctly.
    String where = buildWhereClause(false) 
        + "ORDER BY _id COLLATE NOCASE ASC LIMIT "+offset+", " + pageLength;
    return "SELECT tid as _id, message, scancount FROM serviceData WHERE "+where;
  }

  /**
   * Returns the two LIKE arguments, one for the value column and one for the message column. A
   * column not being searched gets "%%", which matches any non-null text. Example: query "abc"
   * with only search-value set gives {"%abc%", "%%"}. The AND junction then filters on the value
   * alone.
   */
  public String[] buildQueryArgs(String query) {
    String q = "%" + query + "%";
    return new String[] { 
        (_fSearchAll || _fSearchValue) ? q : "%%",
        (_fSearchAll || _fSearchResponse) ? q : "%%" 
    };
  }

  /**
   * Returning null makes showStatus hide the stats panel for remote results.
   */
  public ContentValues getStatusValues() {
    return null;
  }

  public ContentValues getStatusValuesFor(String query) {
    return null;
  }

  public TextView getQueryView() {
    return (TextView) findViewById(ResourceIds.searchQuery);
  }

  /**
   * With no query text and no filters, the whole table is counted directly. Otherwise the filtered
   * count query is counted with the same LIKE arguments as the page query. An empty query then
   * becomes "%%" and still applies the scanned or unscanned filter.
   */
  public void updateTotalCount(String query) {
    if (query.isEmpty() && _fShowAll && _fShowAllScans) {
      totalCount = (int)DatabaseUtils.queryNumEntries(getDatabase(), getTableName());
    }
    else {
      String sqlStmt = "SELECT count() FROM ("+buildCountQuery()+")";
      String[] args = buildQueryArgs(query);
      totalCount = (int)DatabaseUtils.longForQuery(getDatabase(), sqlStmt, args);
    }
  }

  /**
   * Resets paging so updateNavButtons hides both buttons: offset 0 hides prev, and 0 + 0 < 0 is
   * false, which hides next.
   */
  public void showEmpty() {
    setListAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, new String[] {}));
    pageSize = 0;
    totalCount = 0;
    offset = 0;
    updateNavButtons(false);
  }

  public int getItemLayout() {
    return LayoutIds.searchItem;
  }

  public int[] getViewIds() {
    return VIEW_IDS;
  }

  /**
   * The row's text views were already filled from the cursor by SimpleCursorAdapter, so the value
   * and response are read back from them. The response stays as visible text only when no web view
   * takes it; otherwise the text view is hidden.
   */
  public void bindCursorRow(Cursor currentItem, View view, int index) {
    TextView valueView = (TextView) view.findViewById(ResourceIds.valueText);
    String scanValue = ""+valueView.getText();

    TextView responseView = (TextView) view.findViewById(ResourceIds.responseText);
    String scanResponse = responseView.getText().toString();

    // The trailing null means no link parameters are passed to the web view.
    boolean showWebMessage = bindWebView(view, index, scanValue, scanResponse, null);

    if (!showWebMessage) {
      scanResponse = ScanController.localizeLabel(scanResponse);
      responseView.setText(scanResponse);
    }

    responseView.setVisibility(showWebMessage ? View.GONE : View.VISIBLE);
  }

  /**
   * Binds a remote ScanSummary row the same way bindCursorRow binds cursor rows. The value is set
   * here because no cursor adapter fills it.
   */
  public void bindItemRow(SearchRequest.ScanSummary scan, View view, int index) {
    TextView valueView = (TextView) view.findViewById(ResourceIds.valueText);
    valueView.setText(scan.scanValue);

    boolean showWebMessage = bindWebView(view, index, scan.scanValue, scan.scanResponse, null);

    TextView responseView = (TextView) view.findViewById(ResourceIds.responseText);
    responseView.setVisibility(showWebMessage ? View.GONE : View.VISIBLE);

    if (!showWebMessage) {
      String scanResponse = ScanController.localizeLabel(scan.scanResponse);
      responseView.setText(scanResponse);
    }
  }

  /**
   * Returns false, leaving the plain text response in charge, when the row layout has no web view
   * or restartApp(true, ...) returns true. Otherwise it loads the localized response into the web
   * view, stores the row index under TAG_KEY for itemClickListener, and returns true.
   */
  public boolean bindWebView(View view, final int index, String scanValue, String appResponse,
      String linkParams) {
    final CustomWebView webView = (CustomWebView) view.findViewById(ResourceIds.rowWebView);
    if (webView == null || MainActivities.restartApp(true, "showWebMessageIfApplicable")) return false;

    appResponse = ScanController.localizeLabel(appResponse);
    boolean isAppLink = webView.loadContentFull(
        appResponse, MainActivities.instance.service,
        scanValue, null, null, linkParams);

    webView.setOnClickListener(itemClickListener); // delegate all clicks to the list item

    webView.setTag(TAG_KEY, Integer.valueOf(index));

    // For app links a layout pass is requested again about 1 ms later on the list's message queue.
    if (isAppLink) {
      ListView list = getListView();
      list.postDelayed(new Runnable() {
        @Override public void run() {
          webView.invalidate();
          webView.requestLayout();
        }
      }, 1);
    }

    webView.setVisibility(View.VISIBLE);
    return true;
  }

  /**
   * Runs one local page query for the current offset. Controls are disabled first. The new cursor
   * replaces the old one only after the query succeeds, and the old cursor is closed so it does
   * not stay open. The adapter's getView is extended to call bindCursorRow. A blank status and
   * loading state are shown before the adapter and timing go to SearchTask. An exception logs,
   * shows a toast and clears any remote results.
   */
  public void runCursorSearch(String query, boolean isNewQuery) {
    long start = System.currentTimeMillis();
    try {
      SQLiteDatabase db = getDatabase();
      if (db != null) {
        Cursor c;

        setControlsEnabled(false);
        c = db.rawQuery(buildSearchQuery(), buildQueryArgs(query));
        if(cursor != null)
        cursor.close();
        cursor = c;
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
            this, getItemLayout(), cursor, getProjection(), getViewIds())
        {
          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            bindCursorRow((Cursor)getItem(position), view, position);
            return view;
          }
        };

        showStatus(query, "", "", "", null);
        setLoading(true);

        new SearchTask(this, this, isNewQuery, query, start, adapter);
      }
      else if (MainActivities.instance != null) {
        showError(getString(StringIds.noServiceMessage));
      }
    }
    catch (Exception ex) {
      Log.e("readr", "Search Error", ex);
      showError(getString(StringIds.errorPrefix) + " " + ex.getClass().getName());
      if (searchRequest != null && searchRequest.results != null) {
        searchRequest.results.clear();
      }
    }
  }

  /**
   * Maps the filter flags onto the request. Response takes precedence over value, and scanned over
   * unscanned. A null type means no restriction, which matches the "all" choices. loadPage then
   * fetches the first page.
   */
  public void runRemoteSearch(String query) {
    searchRequest = new SearchRequest(query, this);
    if (_fSearchResponse) {
      searchRequest.searchType = "response";
    }
    else if (_fSearchValue) {
      searchRequest.searchType = "value";
    }
    else
      searchRequest.searchType = null;


    if (_fShowScanned) {
      searchRequest.duplicateType = "scanned";
    }
    else if (_fShowUnscanned) {
      searchRequest.duplicateType = "unscanned";
    }
    else
      searchRequest.duplicateType = null;

    searchRequest.loadPage();
  }

  /**
   * Chooses the backend: remote when online, cursor when a local database exists, otherwise an
   * empty list. The cursor path starts at savedOffset when one is saved, so a refresh or resume
   * keeps the page, and at 0 when savedOffset is -1.
   */
  public void runSearch() {
    try {
      if (isOnlineMode()) {
        runRemoteSearch(queryText);
      }
      else if (getDatabase() != null) {
        offset = (savedOffset == -1) ? 0 : savedOffset;
        runCursorSearch(queryText, true);
      }
      else {
        showEmpty();
      }
    }
    catch (Exception ex) {
      Log.e("readr", "Search Error", ex);
      showError(getString(StringIds.errorPrefix) + " " + ex.getClass().getName());
    }
  }

  public final void setControlsEnabled(boolean isEnabled) {
    if (clearButton != null) clearButton.setEnabled(isEnabled);
    if (queryView != null) queryView.setEnabled(isEnabled);
  }

  public void reloadFromIntent() {
    applyIntent(getIntent());
  }

  /**
   * Clearing is sent as an empty search intent through onNewIntent. The query then differs from a
   * non-empty current one, which resets saved positions and reruns the search.
   */
  public void clearSearch(View v) {
    Intent intent = new Intent();
    intent.putExtra(SearchManager.QUERY, "");
    intent.setAction(Intent.ACTION_SEARCH);
    onNewIntent(intent);
  }

  /**
   * A count of "0" (spaces ignored) shows the empty message and hides the stats panel. Otherwise
   * the text is "(from-to) unit: count", e.g. "(1-50) unit: 120". An empty query hides the clear
   * button. Each stat shows "0" unless "all scans" or its own kind is selected.
   */
  public final void showStatus(String query, String fromPos, String toPos, String count, ContentValues v) {
    String msg;

    boolean isEmpty = (count != null && "0".equals(count.trim()));
    if (isEmpty) {
      msg = getString(StringIds.emptyMessage);
    }
    else {
      msg = "("+fromPos+"-"+toPos+") " + getUnitLabel() + ": " + formatCount(count);
    }

    messageView.setText(msg);

    if ("".equals(query)) {
      queryView.setText("");
      clearButton.setVisibility(View.GONE);
    }
    else {
      clearButton.setVisibility(View.VISIBLE);
      queryView.setText(query);
    }

    if (v == null || isEmpty) {
      statsPanel.setVisibility(View.GONE);
    }
    else {
      statsPanel.setVisibility(View.VISIBLE);
      if (_fShowAllScans || _fShowValidScans) {
        validView.setText(v.getAsString("valid"));
      }
      else {
        validView.setText("0");
      }

      if (_fShowAllScans || _fShowInvalidScans) {
        invalidView.setText(v.getAsString("invalid"));
      }
      else {
        invalidView.setText("0");
      }

      if (_fShowAllScans || _fShowRecordedScans) {
        errorView.setText(v.getAsString("error"));
      }
      else {
        errorView.setText("0");
      }
    }
  }

  /**
   * Returns the count unchanged except when it parses to exactly OVERFLOW_COUNT, which returns
   * "10000+". Null, "0" and non-numeric strings pass through untouched, and parse failures are
   * swallowed.
   */
  public final String formatCount(String count) {
    try {
      boolean isNumeric = count != null && AppUtils.isNumeric(count);
      if (isNumeric && !"0".equals(count.trim())) {
        int accum = Integer.parseInt(count);
        String suffix = (accum == OVERFLOW_COUNT) ? "+" : "";
        if (AppUtils.isNotBlank(suffix)) {
          count = accum + suffix;
        }
      }
    } catch (Exception ex) { }
    return count;
  }

  // ---------------------------------------------------------------------------
  // Navigation
  // ---------------------------------------------------------------------------

  public void doJump(View v) {

  }

  public void doNext(View v) {
    if (isOnlineMode()) {
      searchRequest.nextPage();
    }
    else {
      // Advancing by pageSize, the rows actually shown, lands right after the last row displayed.
      offset += pageSize;
      runCursorSearch(queryText, false);
    }
  }

  public void doPrev(View v) {
    if (isOnlineMode()) {
      searchRequest.previousPage();
    }
    else {
      // Stepping back by pageLength is clamped at zero: offset 30 with pageLength 50 gives 0.
      offset = Math.max(0, offset - pageLength);
      runCursorSearch(queryText, false);
    }
  }

  /**
   * Online mode asks the request about adjacent pages. Local mode hides prev at offset 0 and shows
   * next while rows remain: offset 50, pageSize 50 and totalCount 120 give 100 < 120, so next is
   * visible.
   */
  public final void updateNavButtons(boolean isOnlineMode) {
    if (isOnlineMode) {
      prevButton.setVisibility(searchRequest.hasPreviousPage() ? View.VISIBLE : View.GONE);
      nextButton.setVisibility(searchRequest.hasNextPage() ? View.VISIBLE : View.GONE);
    }
    else {
      prevButton.setVisibility((offset == 0) ? View.GONE : View.VISIBLE);
      nextButton.setVisibility((offset + pageSize < totalCount) ? View.VISIBLE : View.GONE);
    }
  }

  // ---------------------------------------------------------------------------
  // Events
  // ---------------------------------------------------------------------------

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // setupWindow must run before any findViewById below, because it installs the content view.
    // The title feature it requests must also be requested before content is set.
    OptionsActivity.applyWindowLayer(getWindow(), null);
    setupWindow();
    
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    titleView = (TextView) findViewById(ResourceIds.titleText);

    messageView = (TextView) findViewById(ResourceIds.searchMessage);
    queryView = getQueryView();

    clearButton = findClearButton();

    prevButton = (Button) findViewById(ResourceIds.prevButton);
    OptionsActivity.tintCompoundDrawables(prevButton, ColorIds.buttonTint);
    nextButton = (Button) findViewById(ResourceIds.nextButton);
    OptionsActivity.tintCompoundDrawables(nextButton, ColorIds.buttonTint);

    statsPanel = findViewById(ResourceIds.statsPanel);
    errorView = (TextView) findViewById(ResourceIds.errorCount);
    validView = (TextView) findViewById(ResourceIds.validCount);
    invalidView = (TextView) findViewById(ResourceIds.invalidCount);

    refreshLayout = (SwipeRefreshLayout) findViewById(ResourceIds.swipeRefresh);
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh() { onRefreshRequested(); }
    });

    setupScrollListener();

    ensureScanner();
    setupHelper(savedInstanceState);

    // The initial search comes from the launching intent only while no session has been set yet.
    if (currentSession == null) applyIntent(getIntent());

    queryView.setHint(getString(StringIds.searchHintPrefix) + " " + getSearchTitle());
  }

  public void setupWindow() {
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(LayoutIds.searchScreen);
    getWindow().setFeatureInt(
        Window.FEATURE_CUSTOM_TITLE,
        LayoutIds.titleBar);

    TorvoVia.setupTitleBar(this);
    TextView tv = (TextView) findViewById(ResourceIds.titleText);
    if (tv != null && MainActivities.instance != null && MainActivities.instance.service != null) {
      tv.setText(MainActivities.instance.service.serviceName);
    }
  }

  /**
   * A scanner bound to a different activity is stopped and discarded, then a new one is created. A
   * scanner already bound here is reused. Creation failure shows a toast and returns false,
   * leaving scanner null. On success the capture mode is always reset to search-submit.
   */
  public boolean ensureScanner() {
    if (scanner != null && scanner.activity != this) {
      scanner.stopScanThread();
      scanner = null;
    }

    if (scanner == null) {
      try {
        scanner = new ScanController(this, false);
      }
      catch(Exception ex) {
        Log.e("readr", "Failed to create a Scanner.", ex);
        showError(getString(StringIds.errorPrefix) + " " + ex.getClass().getName());
        return false;
      }
    }
    else {
      scanner.activity = this;
    }

    scanner.setCaptureMode(ScanController.CaptureMode.SEARCH_SUBMIT);
    return true;
  }

  /**
   * NFC dispatch is used only on devices with NFC hardware. Otherwise intentHelper stays null, and
   * every later use checks for that.
   */
  public void setupHelper(Bundle savedInstanceState) {
    if (NfcUtils.hasNfcHardware(this)) {
      intentHelper = new NfcUtils(this);
      intentHelper.onCreate(savedInstanceState);
    }
    else {
      intentHelper = null;
    }
  }

  @Override
  public void onPause() {
    // The exact class check keeps subclasses from pausing location updates here. onResume uses the
    // same check for resuming.
    if (MainActivities.instance != null && getClass().equals(SearchActivity.class)) {
      MainActivities.instance.pauseLocationUpdates();
    }
     
    if (intentHelper != null) intentHelper.disableDispatch();


    if (scanner != null) scanner.onPause();

    // When finishing, the scan thread stops, the cursor is closed and the saved positions go to 0.
    // Otherwise the current offset and remote page are kept for the next runSearch.
    if (isFinishing()) {
      if (scanner != null) scanner.stopScanThread();
      if (cursor != null) cursor.close();
      savedOffset = 0;
      savedSelection = 0;
    }
    else {
      savedOffset = offset;

      if (searchRequest != null) savedSelection = searchRequest.page;
    }

    super.onPause();
  }

  @Override
  public void onResume() { 
    super.onResume();
    // When attachActivity returns true, the rest of the resume steps are skipped.
    if(TorvoVia.SessionState.attachActivity(this))
      {
      return;
      }

    if (MainActivities.instance != null && getClass().equals(SearchActivity.class)) {
      MainActivities.instance.resumeLocationUpdates();
    }

    if (intentHelper != null) intentHelper.enableDispatch();

    if (scanner != null) scanner.onResume();

    if (titleView != null && MainActivities.instance != null && MainActivities.instance.service != null) {
      titleView.setText(MainActivities.instance.service.serviceName);
    }

    MainActivities.applyKeepScreenOn(this);
  }

  @Override
  public void onNewIntent(Intent newIntent) {
    // NFC and scan intents are consumed first. Only the remaining intents are treated as searches,
    // tagged with the current online mode.
    if (
        (intentHelper != null && intentHelper.handleIntent(newIntent)) ||
        ScanActivity.handleScanIntent(this, newIntent)) return;

    newIntent.putExtra("SEARCH_ONLINE", isOnlineMode());
    applyIntent(newIntent);
  }

  /**
   * A search intent whose query differs from the current one clears the saved positions, so paging
   * restarts. The same query keeps them. A null query is later stored as "". Without a service the
   * activity finishes after 10 ms instead of searching. Otherwise the service's cached filter is
   * loaded before runSearch, so the query runs with it.
   */
  public void applyIntent(Intent intent) {
    searchOnline = intent.getBooleanExtra("SEARCH_ONLINE", false);

    String action = intent.getAction();
    if (Intent.ACTION_SEARCH.equals(action)) {
      String query = intent.getStringExtra(SearchManager.QUERY);
      if (query == null || !query.equals(queryText)) {
        savedSelection = savedOffset = -1;
      }

      queryText = "".equalsIgnoreCase(query) ? "" : query;
    }

    currentSession = (MainActivities.instance == null) ? null : MainActivities.instance.service;

    messageView.setText(StringIds.emptyMessage);

    if (queryText == null) queryText = "";
    queryView.setText(queryText);
    queryView.setHint(getString(StringIds.searchHintPrefix) + " " + getSearchTitle());
    statsPanel.setVisibility(View.GONE);

    if (currentSession == null) {
      messageView.postDelayed(new Runnable() {
        @Override public void run() { finishSelf(); }
      }, 10);
      return;
    }

    // The filter choices saved for this service apply to this search too.
    loadFilter(currentSession);
    runSearch();
  }

  /**
   * The scan dialog and the no-service error dialog are built here. Every other id is passed to
   * the scanner. If that fails the scanner is dropped and a generic unavailable alert is returned.
   */
  @Override
  public Dialog onCreateDialog(int dialogId) {
    if (dialogId == LayoutIds.scanDialog) {
      return createScanDialog(dialogId);
    }
    else if (dialogId == StringIds.noServiceMessage) {
      return createErrorDialog(dialogId);
    }

    try {
      if (ensureScanner()) return scanner.createDialog(dialogId);
    }
    catch (Exception e) {
      Log.e("readr", "Failed to create a dialog for the scanner.", e);
    }

    scanner = null;
    return new AlertDialog.Builder(this).setTitle(StringIds.searchUnavailableTitle)
        .setMessage("Search unavailable.")
        .setIcon(DrawableIds.alertIcon)
        .setPositiveButton(StringIds.okButton, null)
        .create();
  }

  /**
   * Dialogs created through showDialog are reused, so the scan dialog is refilled from
   * selectedItem on each showing. A missing item shows empty text. Other ids go to the scanner's
   * prepareDialog when one can be ensured.
   */
  @Override
  public void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    if (dialogId == LayoutIds.infoDialog) {
      // Nothing to prepare for this dialog.
    }
    else if (dialogId == LayoutIds.scanDialog) {
      View content = dialog.findViewById(ResourceIds.scanDialogRoot);
      if (content == null) return;

      TextView serviceName = (TextView)dialog.findViewById(ResourceIds.dialogServiceName);
      serviceName.setText(currentSession != null ? currentSession.serviceName : getString(StringIds.defaultServiceName));

      TextView scanValue = (TextView)content.findViewById(ResourceIds.dialogScanValue);
      String value = (selectedItem == null) ? "" : selectedItem.scanValue;
      scanValue.setText(value);
      ScanController.linkifyIfUrl(value, scanValue);

      View valueLabel = content.findViewById(ResourceIds.dialogValueLabel);
      ScanController.configureLabel("value_label", valueLabel, MainActivities.instance.service);

      String response = (selectedItem == null) ? "" : selectedItem.scanResponse;
      CustomWebView webView = (CustomWebView)content.findViewById(ResourceIds.dialogResponseView);
      webView.loadContentWithData(
          ScanController.localizeLabel(response), (MainActivities.instance != null) ? MainActivities.instance.service : currentSession, value);

      View responseLabel = content.findViewById(ResourceIds.dialogResponseLabel);
      ScanController.configureLabel("response_label", responseLabel, MainActivities.instance.service);
    }
    else if (ensureScanner()) {
      scanner.prepareDialog(dialogId, dialog);
    }
  }

  /**
   * The filter menu that updateFilterMenu checks and applyFilterMenu answers; MainActivities hands
   * the lookup tab's menu here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(MenuIds.searchFilter, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    updateFilterMenu(menu);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return applyFilterMenu(item, currentSession);
  }

  /**
   * Lazily creates a default FilterState the first time a service id is seen. Later calls for that
   * id return the same object.
   */
  public static FilterState filterFor(ServiceConfig session) {
    FilterState filter = (FilterState)sFilterCache.get(session.serviceId);
    if (filter == null) {
      sFilterCache.put(session.serviceId, filter = new FilterState());
    }
    return filter;
  }

  public void loadFilter(ServiceConfig session) {
    FilterState filter = filterFor(session);

    _fShowAll = filter._fShowAll;
    _fShowScanned = filter._fShowScanned;
    _fShowUnscanned = filter._fShowUnscanned;
    _fSearchAll = filter._fSearchAll;
    _fSearchValue = filter._fSearchValue;
    _fSearchResponse = filter._fSearchResponse;
  }

  public void saveFilter(ServiceConfig session) {
    FilterState filter = filterFor(session);

    filter._fShowAll = _fShowAll;
    filter._fShowScanned = _fShowScanned;
    filter._fShowUnscanned = _fShowUnscanned;
    filter._fSearchAll = _fSearchAll;
    filter._fSearchValue = _fSearchValue;
    filter._fSearchResponse = _fSearchResponse;
  }

  /**
   * Each item is made checkable only while its flag is set, so only the active choice of each
   * group shows a check mark.
   */
  public void updateFilterMenu(Menu menu) {
    MenuItem showall = menu.findItem(ResourceIds.menuShowAll);
    if (showall != null) {
      showall.setCheckable(_fShowAll);
      showall.setChecked(_fShowAll);
    }

    MenuItem showScanned = menu.findItem(ResourceIds.menuShowScanned);
    if (showScanned != null) {
      showScanned.setCheckable(_fShowScanned);
      showScanned.setChecked(_fShowScanned);
    }

    MenuItem showUnscanned = menu.findItem(ResourceIds.menuShowUnscanned);
    if (showUnscanned != null) {
      showUnscanned.setCheckable(_fShowUnscanned);
      showUnscanned.setChecked(_fShowUnscanned);
    }

    MenuItem searchAll = menu.findItem(ResourceIds.menuSearchAll);
    if (searchAll != null)
    {
      searchAll.setCheckable(_fSearchAll);
      searchAll.setChecked(_fSearchAll);
    }

    MenuItem searchValue = menu.findItem(ResourceIds.menuSearchValue);
    if (searchValue != null)
    {
      searchValue.setCheckable(_fSearchValue);
      searchValue.setChecked(_fSearchValue);
    }

    MenuItem searchResponse = menu.findItem(ResourceIds.menuSearchResponse);
    if (searchResponse != null)
    {
      searchResponse.setCheckable(_fSearchResponse);
      searchResponse.setChecked(_fSearchResponse);
    }
  }

  /**
   * Sets one flag in a group and clears the other two. Any recognized item saves the filter for
   * the session, drops the saved positions so results start at the first page, and reruns the
   * search. Unrecognized items return false.
   */
  public boolean applyFilterMenu(MenuItem item, ServiceConfig session) {
    boolean result = false;

    if(item.getItemId() == ResourceIds.menuShowAll) {
      _fShowAll = true;
      _fShowScanned = false;
      _fShowUnscanned = false;
      result = true;
    }
    else if(item.getItemId() == ResourceIds.menuShowScanned) {
      _fShowScanned = true;
      _fShowUnscanned = false;
      _fShowAll = false;
      result = true;
    }
    else if(item.getItemId() == ResourceIds.menuShowUnscanned) {
      _fShowUnscanned = true;
      _fShowScanned = false;
      _fShowAll = false;
      result = true;
    }
    else if(item.getItemId() == ResourceIds.menuSearchAll) {
      _fSearchAll = true;
      _fSearchValue = false;
      _fSearchResponse = false;
      result = true;
    }
    else if(item.getItemId() == ResourceIds.menuSearchValue) {
      _fSearchValue = true;
      _fSearchResponse = false;
      _fSearchAll = false;
      result = true;
    }
    else if(item.getItemId() == ResourceIds.menuSearchResponse) {
      _fSearchResponse = true;
      _fSearchValue = false;
      _fSearchAll = false;
      result = true;
    }

    if(result) {
      saveFilter(session);
      savedSelection = savedOffset = -1;
      runSearch();
    }

    return result;
  }

  @Override
  public boolean onSearchRequested() {
    String query = (queryText == null) ? "" : queryText;
    super.startSearch(query, true, null, false);
    return true;
  }

  /**
   * Stores the current remote page or local offset before runSearch, so a refresh reloads the same
   * page instead of the first.
   */
  public void onRefreshRequested() {
    if (isOnlineMode()) {
      savedSelection = (searchRequest != null) ? searchRequest.page : savedSelection;
    }
    else if (getDatabase() != null) {
      savedOffset = offset;
    }

    runSearch();
  }

  public void openSearch(View clickedView) {
    onSearchRequested();
  }

  /**
   * Cursor adapters return the cursor at that row, which is converted to a ScanSummary. Remote
   * adapters return the summary directly.
   */
  public void openItemDialog(Object source, int itemIndex) {
    Object item = ((BaseAdapter)source).getItem(itemIndex);
    selectedItem = (item instanceof Cursor) ? cursorToItem((Cursor)item) : (SearchRequest.ScanSummary)item;
    showDialog(LayoutIds.scanDialog);
  }

  @Override
  public void onItemClick(AdapterView parent, View view, final int position, long id) {
    openItemDialog(parent.getAdapter(), position);
  }

  /**
   * Static pass-throughs that let other classes update this activity's status text, navigation
   * buttons and controls.
   */
  public static void forwardStatus(SearchActivity s, String q, String fp, String tp, String c, ContentValues v) {
    s.showStatus(q, fp, tp, c, v);
  }

  public static void forwardNavUpdate(SearchActivity s, boolean isOnlineMode) {
    s.updateNavButtons(isOnlineMode);
  }

  public static void forwardControlsEnabled(SearchActivity s, boolean isEnabled) {
    s.setControlsEnabled(isEnabled);
  }

  // ---------------------------------------------------------------------------
  // Status Notifications
  // ---------------------------------------------------------------------------

  public final void showProgress() {
    try
    {
      if (progressDialog != null && progressDialog.isShowing()) return;

      progressDialog = new ProgressDialog(this);

      progressDialog.setTitle(getString(StringIds.progressTitle));
      progressDialog.setMessage(getString(StringIds.progressMessage));
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setCancelable(false);

      final SearchActivity activity = this;
      progressDialog.setButton(
          DialogInterface.BUTTON_NEGATIVE,
          getString(StringIds.cancelButton),
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              AppUtils.dismissDialog(activity, dialog);

              if (searchRequest != null && searchRequest.request != null) {
                searchRequest.request.cancelled = true;
              }

              ServiceConfig svc =
                  (MainActivities.instance != null) ? MainActivities.instance.service : null;
              if (svc != null &&
                  (svc.lookupWebhook != null || svc.searchScansWebhook != null) &&
                  SearchRequest.sharedFuture != null)
              {
                SearchRequest.sharedFuture.cancel();
              }

              if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(true);
                nextButton.setVisibility(View.GONE);
                prevButton.setVisibility(View.GONE);
              }
            }
          });

      if (AppUtils.isActivityVisible(this)) {
        progressDialog.show();
        refreshLayout.setEnabled(false);
      }
    }
    catch (Exception ex)
    {
      Log.e("readr", "Exception for Showing Progress Dialog"+ex);
    }
  }
  public final void hideProgress()
  {
    AppUtils.dismissDialog(this, progressDialog);
    refreshLayout.setEnabled(true);
  }
  /**
   * Duration 0 is passed to ToastUtils unchanged.
   */
  public final void showError(String msg) {
    int duration = 0;

    ToastUtils.showToast(this, msg, duration);
  }
  /**
   * Loading turns on the refresh indicator, disables paging and shows progress. Finishing
   * re-enables paging, sets the empty-list text, hides progress and stops the indicator.
   */
  public void setLoading(boolean isLoading)
  {
    TextView empty = (TextView)findViewById(android.R.id.empty);
    if (isLoading)
    {
      if (!refreshLayout.isRefreshing()) {
        refreshLayout.setRefreshing(true);
      }

      nextButton.setEnabled(false);
      prevButton.setEnabled(false);

      showProgress();
    }
    else
    {
      nextButton.setEnabled(true);
      prevButton.setEnabled(true);
      empty.setText(StringIds.emptyText);
      hideProgress();

      refreshLayout.setRefreshing(false);
    }
  }

  public void finishSelf() {
    finish();
  }

  /**
   * Lists the request's results through ItemAdapter and reattaches the item click listener.
   * getStatusValues returns null, so the status line shows without the stats panel.
   */
  public void showRemoteResults() {
    ItemAdapter adapter = new ItemAdapter(this, getItemLayout(), searchRequest.results);
    setListAdapter(adapter);

    ListView list = getListView();
    attachListener(list);

    showStatus(
        queryText, searchRequest.showFrom, searchRequest.showTo,
        searchRequest.total, getStatusValues());
    updateNavButtons(true);
  }

  public void attachListener(ListView listView) {
    listView.setOnItemClickListener(this);
  }

  public final void setupScrollListener() {
    ListView list = getListView();
    list.setOnScrollListener(new AbsListView.OnScrollListener() {

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(
          AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount)
      {
        // Pull-to-refresh is allowed only when the first row is fully at the top, or while a
        // refresh is running. The && groups before the ||. An empty list counts as being at the
        // top.
        int topRowVerticalPosition =
          (list == null || list.getChildCount() == 0) ?
              0 : list.getChildAt(0).getTop();

        refreshLayout.setEnabled(
            firstVisibleItem == 0 &&
            topRowVerticalPosition >= 0 ||
            refreshLayout.isRefreshing()
        );
      }
    });
  }

  // ---------------------------------------------------------------------------
  // Adapters
  // ---------------------------------------------------------------------------

  public class ItemAdapter extends ArrayAdapter {
    public ItemAdapter(Context context, int resource, List objects) {
      super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return getItemView(position, convertView, getItem(position));
    }
  }

  /**
   * Inflates with the list as parent, but not attached, so the row gets the list's layout params.
   * The item must be a ScanSummary.
   */
  public View getItemView(int index, View convertView, Object anItem) {
    if (convertView == null) {
      ListView listView = getListView();

      LayoutInflater inflater = LayoutInflater.from(listView.getContext());
      convertView = inflater.inflate(getItemLayout(), listView, false);
    }

    SearchRequest.ScanSummary scan = (SearchRequest.ScanSummary)anItem;
    bindItemRow(scan, convertView, index);
    return convertView;
  }

  /**
   * "_id" is required and throws if absent. Missing columns default to "n/a". The page query
   * selects no validity column, so cursor rows always get "n/a" validity.
   */
  public SearchRequest.ScanSummary cursorToItem(Cursor current) {
    String scanValue = current.getString(current.getColumnIndexOrThrow("_id"));

    String scanResponse = "n/a";
    int column = current.getColumnIndex("message");
    if (column != -1) scanResponse = current.getString(column);

    String validity = "n/a";
    column = current.getColumnIndex("validity");
    if (column != -1) validity = current.getString(column);

    String scanCount = "n/a";
    column = current.getColumnIndex("scancount");
    if (column != -1) scanCount = current.getString(column);

    SearchRequest.ScanSummary result =
        new SearchRequest.ScanSummary(
            scanValue, 
            scanResponse, 
            validity, 
            scanCount);
    return result;
  }

  /**
   * Inflates the scan dialog and wires three buttons. Done cancels the dialog. Scan passes the
   * shown value to the scanner, dismisses, and refreshes so the list shows the new scan on the
   * same page. Cancel only dismisses.
   */
  public Dialog createScanDialog(int dialogId) {
    LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    View content = inflater.inflate(dialogId, (ViewGroup) findViewById(ResourceIds.scanDialogRoot));

    final Dialog result = new Dialog(this, StyleIds.dialogTheme);
    result.setContentView(content);

    final SearchActivity activity = this;
    View doneButton = result.findViewById(ResourceIds.dialogDoneButton);
    if (doneButton != null) {
      doneButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          result.cancel();
        }
      });
    }

    View.OnClickListener buttonListener = new View.OnClickListener() {
      public void onClick(View v) {
        if(v.getId() == ResourceIds.dialogScanButton) {
          TextView valueView = (TextView) result.findViewById(ResourceIds.dialogScanValue);

          if (activity.ensureScanner()) {
            activity.scanner.processScanValue(valueView.getText().toString());
          }

          AppUtils.dismissDialog(activity, result);
          activity.onRefreshRequested();
        }
        else if(v.getId() == ResourceIds.dialogCancelButton) {
          AppUtils.dismissDialog(activity, result);
        }
      }
    };

    View okBtn = content.findViewById(ResourceIds.dialogScanButton);
    okBtn.setOnClickListener(buttonListener);
    View cancelBtn = content.findViewById(ResourceIds.dialogCancelButton);
    cancelBtn.setOnClickListener(buttonListener);
    
    return result;
  }

  public View findClearButton() {
    return findViewById(ResourceIds.clearButton);
  }

  /**
   * The dialog cannot be cancelled, so leaving it means pressing the finish button, which ends the
   * activity.
   */
  public Dialog createErrorDialog(int errMessage) {
    final SearchActivity activity = this;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        activity.finishSelf();
      }
    };

    return new AlertDialog.Builder(activity)
        .setTitle(StringIds.finishTitle)
        .setMessage(errMessage)
        .setIconAttribute(android.R.attr.alertDialogIcon)
        .setPositiveButton(StringIds.finishButton, listener)
        .setCancelable(false)
        .create();
  }
}
