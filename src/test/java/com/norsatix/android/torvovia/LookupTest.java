package com.norsatix.android.torvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Lookup: the lookup tab searches the service database on the device page by page with the
 * filter menu, or the service's search URL on the stand-in; a long press scans a record again,
 * and the scan shows in the cloud tab of the history, where its answers are edited online.
 */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        AppTestSupport.reset();
    }

    /** Lets the search thread run and the page it posts show (the spinner stays 500 ms more). */
    static void settle() {
        for (int i = 0; i < 12; i++) {
            AppTestSupport.idle(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static int rows(SearchActivity screen) {
        ListAdapter adapter = screen.getListView().getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /** A search from the system search box, which MainActivities hands to the tab. */
    static void search(MainActivities main, String query) {
        main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        settle();
    }

    @Test
    public void localLookupPagesAndFilters() throws Exception {
        // the warehouse service with 60 bins, its database downloaded by hand (no auto sync)
        Path original = AppTestSupport.server().dataDir();
        Path data = AppTestSupport.copyData(tmp.newFolder("data").toPath());
        Path service = data.resolve("services/102.xml");
        Files.writeString(service, Files.readString(service).replaceAll("  <auto_sync_[^\n]*\n", ""));
        StringBuilder values = new StringBuilder("value,validity,message\n");
        for (int i = 1; i <= 60; i++) {
            values.append(String.format("BIN-%03d,1,Bin %d%s\n", i, i, i % 10 == 0 ? " pallets" : ""));
        }
        Files.writeString(data.resolve("values/102.csv"), values);
        AppTestSupport.server().setDataDir(data);
        MainActivities main;
        try {
            main = AppTestSupport.start().signIn(AppTestSupport.USER, AppTestSupport.PASSWORD, false);
            AppTestSupport.selectServiceWithData(main, "102");
        } finally {
            AppTestSupport.server().setDataDir(original);
        }

        LookupActivity lookup = (LookupActivity) AppTestSupport.switchTab(main, "lookup");
        settle();
        assertEquals(50, rows(lookup));
        assertEquals("(1-50) records: 60", lookup.messageView.getText().toString());
        assertEquals(View.GONE, lookup.prevButton.getVisibility());
        lookup.nextButton.performClick();
        settle();
        assertEquals(10, rows(lookup));
        assertEquals("(51-60) records: 60", lookup.messageView.getText().toString());
        assertEquals(View.GONE, lookup.nextButton.getVisibility());
        lookup.prevButton.performClick();
        settle();
        assertEquals(50, rows(lookup));

        // "pallets" is in six responses and in no value
        search(main, "pallets");
        assertEquals(6, rows(lookup));
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menuSearchAll).isChecked());
        shadowOf((Activity) main).clickMenuItem(R.id.menuSearchValue);
        settle();
        assertEquals(0, rows(lookup));
        shadowOf((Activity) main).clickMenuItem(R.id.menuSearchResponse);
        settle();
        assertEquals(6, rows(lookup));
    }

    @Test
    public void remoteLookupRescanAndOnlineEdit() throws Exception {
        MainActivities main = AppTestSupport.start().signIn(AppTestSupport.USER, AppTestSupport.PASSWORD, false);
        AppTestSupport.selectService(main, "101");
        LookupActivity lookup = (LookupActivity) AppTestSupport.switchTab(main, "lookup");
        settle();
        assertEquals(5, rows(lookup));
        search(main, "recalled");
        assertEquals(1, rows(lookup));

        // a long press scans the record again: the stand-in validates and keeps it
        ListView list = lookup.getListView();
        int held = AppTestSupport.server().storedScans("101").size();
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        settle();
        assertEquals(held + 1, AppTestSupport.server().storedScans("101").size());

        // the cloud history finds it; its answer is saved on the stand-in
        SearchScansActivity history = (SearchScansActivity) AppTestSupport.switchTab(main, "history");
        settle();
        history.findViewById(R.id.scan_search_saved).performClick();
        settle();
        search(main, "INV-1003");
        assertTrue(rows(history) > 0);
        assertEquals("INV-1003", HistoryTest.value(history, 0));
        ListView scans = history.getListView();
        scans.performItemClick(null, 0, 0);
        settle();
        Dialog detail = shadowOf((Activity) history).getDialogById(R.layout.scan_detail);
        String place = "Dock " + System.nanoTime();
        for (View field : detail.findViewById(R.id.questionList).getTouchables()) {
            if (field instanceof EditText) {
                ((EditText) field).setText(place);
            }
        }
        detail.findViewById(R.id.form_save).performClick();
        for (int i = 0; i < 100 && detail.isShowing(); i++) {
            AppTestSupport.idle(50);
        }
        boolean saved = false;
        for (Map<String, Object> scan : AppTestSupport.server().storedScans("101")) {
            saved |= String.valueOf(scan.get("answers")).contains(place);
        }
        assertTrue(saved);
    }
}
