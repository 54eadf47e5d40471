/*
 * Tests the history tab over scans inserted straight into the scanData table. It covers the list's
 * rows, the menu filters by status, the upload button, and a scan's detail dialog, which saves
 * edited answers and deletes the scan. The history helper signs in, selects service 101, inserts
 * the rows and switches to the tab. LookupTest.settle then lets the list load before rows are
 * counted or clicked. Every test ends with AppTestSupport.reset.
 */
package com.norsatix.android.torvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Scan history on the device: the stored scans by filter (all, valid, invalid, unsent), the
 * upload button, and a scan's detail dialog that saves edited answers and deletes the scan.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Kept from history() so tests can query its scan database and read its strings.
     */
    MainActivities main;

    @After
    public void tearDown() {
        AppTestSupport.reset();
    }

    /** The inventory service with the given scans stored on the device, on the history tab. */
    SearchScansActivity history(String[]... scans) {
        main = AppTestSupport.start().signIn(AppTestSupport.USER, AppTestSupport.PASSWORD, false);
        AppTestSupport.selectService(main, "101");
        // Each scan array holds, in order, tid, ScanStatus, ResultText, timestamp and answers. The
        // properties column is always stored empty.
        for (String[] scan : scans) {
            ContentValues row = new ContentValues();
            row.put("tid", scan[0]);
            // ScanStatus is stored as an integer: 1, 0 and -1 are the statuses the valid, invalid
            // and unsent filters pick out below.
            row.put("ScanStatus", Integer.parseInt(scan[1]));
            row.put("ResultText", scan[2]);
            row.put("timestamp", scan[3]);
            row.put("answers", scan[4]);
            row.put("properties", "");
            main.scanDatabase.insert("scanData", null, row);
        }
        SearchScansActivity history = (SearchScansActivity) AppTestSupport.switchTab(main, "history");
        // The list loads after the tab switch, so the helper settles before returning.
        LookupTest.settle();
        return history;
    }

    /** The scan value the list shows in the row. */
    static String value(SearchScansActivity history, int row) {
        // The row view is built from the adapter with no recycled view, and its scan_result text
        // is read.
        View view = history.getListAdapter().getView(row, null, history.getListView());
        return ((TextView) view.findViewById(R.id.scan_result)).getText().toString();
    }

    /**
     * Clicks a filter menu item, settles, then checks both the row count and the value shown in
     * the first row.
     */
    void filter(SearchScansActivity history, int item, int rows, String first) {
        shadowOf(history).clickMenuItem(item);
        LookupTest.settle();
        assertEquals(rows, LookupTest.rows(history));
        assertEquals(first, value(history, 0));
    }

    @Test
    public void storedScansByFilterAndUpload() {
        SearchScansActivity history = history(
                new String[] { "INV-1001", "1", "Bolts", "2024-05-01 10:00:00.0", "" },
                new String[] { "INV-1003", "0", "Recalled", "2024-05-01 10:01:00.0", "" },
                new String[] { "INV-9999", "-1", "Recorded", "2024-05-01 10:02:00.0", "" });
        assertEquals(3, LookupTest.rows(history));
        // INV-9999, inserted last and with the latest timestamp, is the first of the three rows.
        assertEquals("INV-9999", value(history, 0));

        // A RoboMenu is filled by onCreateOptionsMenu so that onPrepareOptionsMenu can later be
        // checked for which filter is ticked.
        Menu menu = new RoboMenu(history);
        history.onCreateOptionsMenu(menu);
        // Each status filter leaves one row: status 1 for valid, 0 for invalid and -1 for unsent.
        filter(history, R.id.menu_history_valid_toggle, 1, "INV-1001");
        filter(history, R.id.menu_history_invalid_toggle, 1, "INV-1003");
        filter(history, R.id.menu_history_unsent_toggle, 1, "INV-9999");
        // After the unsent filter, preparing the menu must tick only that filter's item, not the
        // all item.
        history.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_history_unsent_toggle).isChecked());
        assertFalse(menu.findItem(R.id.menu_history_all_toggle).isChecked());
        // The all filter brings back the three rows in the same order.
        filter(history, R.id.menu_history_all_toggle, 3, "INV-9999");

        // the service has no sync: the upload button hands the stored scans to the upload job
        assertEquals(View.VISIBLE, history.uploadButton.getVisibility());
        history.uploadButton.performClick();
        // The click asks for confirmation with the upload_scans message.
        assertEquals(main.getString(R.string.upload_scans), AppTestSupport.dialogMessage());
    }

    @Test
    public void detailDialogSavesAnswersAndDeletes() {
        SearchScansActivity history = history(
                new String[] { "INV-1001", "1", "Bolts", "2024-05-01 10:00:00.0", "answers[1]=^=12" });
        // Clicking row 0 opens the scan's detail dialog, found by its layout id, with the scan
        // value as its title and a visible delete button.
        history.getListView().performItemClick(null, 0, 0);
        LookupTest.settle();
        Dialog detail = shadowOf((Activity) history).getDialogById(R.layout.scan_detail);
        assertTrue(detail.isShowing());
        assertEquals("INV-1001", ((TextView) detail.findViewById(R.id.form_title)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.form_delete).getVisibility());

        ArrayList<View> answer = new ArrayList<>();
        // The stored answers[1]=^=12 shows 12 in an edit field. Finding that field by its text and
        // setting 15 edits question 1's answer.
        detail.findViewById(R.id.questionList).findViewsWithText(answer, "12", View.FIND_VIEWS_WITH_TEXT);
        ((EditText) answer.get(0)).setText("15");
        // Saving closes the dialog and writes the edited answer back to the row. The check uses
        // startsWith because the saved string may carry more after it.
        detail.findViewById(R.id.form_save).performClick();
        LookupTest.settle();
        assertFalse(detail.isShowing());
        Cursor saved = main.scanDatabase.rawQuery("SELECT answers FROM scanData WHERE tid = ?", new String[] { "INV-1001" });
        assertTrue(saved.moveToFirst());
        assertTrue(saved.getString(0).startsWith("answers[1]=^=15"));
        saved.close();

        // The dialog is opened again, and delete asks for confirmation before anything is removed.
        history.getListView().performItemClick(null, 0, 0);
        LookupTest.settle();
        detail.findViewById(R.id.form_delete).performClick();
        assertEquals(main.getString(R.string.confirm_delete_scan), AppTestSupport.dialogMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button the row is gone from both the table and the list.
        LookupTest.settle();
        assertEquals(0, DatabaseUtils.queryNumEntries(main.scanDatabase, "scanData"));
        assertEquals(0, LookupTest.rows(history));
    }
}
