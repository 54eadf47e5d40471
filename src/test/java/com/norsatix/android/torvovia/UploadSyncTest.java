/*
 * Drives uploads and downloads through the app's own screens against the local test server,
 * checking both the device's SQLite files and what the server stored. Scans go in on the manual
 * tab, and enterScan waits until the local scanData row count rises. Uploads are set off from the
 * scan tab's sync banner or the auto-sync screen. Tests that change server data first call
 * copyServerData, which points the server at a temporary copy; tearDown points it back and stops
 * the sync service if the test started it. All waiting is done by await, which idles the main
 * looper between checks.
 */
package com.norsatix.android.torvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Upload by hand, service database download and sync down, the auto-sync service, from
 * the app's own screens against the back-end stand-in. Scans are made on the manual entry tab.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadSyncTest {
    AppTestSupport app;
    MainActivities main;
    /**
     * The server's own data directory, saved while a test works on a copy; it stays null when no
     * copy was made.
     */
    Path dataDir;
    /**
     * Set by the tests that start the sync service, so tearDown stops only a service that is
     * running.
     */
    boolean syncStarted;

    @After
    public void tearDown() {
        if (syncStarted) {
            app.stopSyncService();
        }
        // Restores the original data before reset, so a following test never reads another test's
        // edits.
        if (dataDir != null) {
            AppTestSupport.server().setDataDir(dataDir);
        }
        AppTestSupport.reset();
    }

    void signIn() {
        app = AppTestSupport.start();
        main = app.signIn(AppTestSupport.USER, AppTestSupport.PASSWORD, false);
        assertNotNull(main);
    }

    /** A copy of the stand-in's data that the test may change; the server reads it from now on. */
    Path copyServerData() throws IOException {
        // Remember the current directory before switching, so tearDown can put it back.
        dataDir = AppTestSupport.server().dataDir();
        Path copy = AppTestSupport.copyData(Files.createTempDirectory("stand-in-data"));
        AppTestSupport.server().setDataDir(copy);
        return copy;
    }

    static void edit(Path file, String from, String to) throws IOException {
        String text = Files.readString(file);
        // A missing text fails the test here instead of letting replace quietly change nothing;
        // replace then rewrites every occurrence.
        assertTrue(file + " holds " + from, text.contains(from));
        Files.writeString(file, text.replace(from, to));
    }

    static boolean await(BooleanSupplier condition, long ms) {
        // Polls against the wall clock, idling 100 ms between checks, so a 5000 ms limit allows
        // about 50 checks.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean()) {
                return true;
            }
            AppTestSupport.idle(100);
        }
        // One last check after the deadline counts a condition that became true during the final
        // idle.
        return condition.getAsBoolean();
    }

    /** Types the value on the manual entry tab and submits it, as a user does. */
    void enterScan(String value) {
        ManualActivity manual = (ManualActivity) AppTestSupport.switchTab(main, "manual");
        // The count is taken first, so the wait looks for growth rather than an exact total and
        // still works when earlier scans remain.
        long before = localScans();
        manual.inputField.setText(value);
        manual.submitScan(null);
        assertTrue("scan stored", await(() -> localScans() > before, 5000));
    }

    long localScans() {
        // Counts every row in scanData of the main scan database, across all services.
        return DatabaseUtils.queryNumEntries(main.scanDatabase, "scanData");
    }

    static List<Map<String, Object>> serverScans(String serviceId, String value) throws IOException {
        // Keeps only the scans the server stored for the service whose value field matches; each
        // map holds fields such as value and source.
        return AppTestSupport.server().storedScans(serviceId).stream()
                .filter(scan -> value.equals(scan.get("value"))).collect(Collectors.toList());
    }

    static void tap(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        AppTestSupport.idle(0);
    }

    /** Taps the scan tab's sync banner, which offers the upload (or opens the auto-sync screen). */
    void tapSyncBanner() {
        ScanActivity scan = (ScanActivity) AppTestSupport.switchTab(main, "scan");
        scan.syncProgressView.performClick();
        AppTestSupport.idle(0);
    }

    /** The scan tab's "no service data" prompt: download, as the user answers it. */
    void downloadServiceData() {
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue("service data downloaded", await(() -> serviceValues().size() > 0, 15000));
    }

    List<String> serviceValues() {
        java.io.File file = main.getDatabasePath(main.service.getDbFileName(main));
        // Before any download the service database file does not exist, which counts as no values.
        if (!file.exists()) {
            return List.of();
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // group_concat joins every tid with commas; splitting and sorting makes the result
            // independent of row order, so "BIN-B01,BIN-A01" becomes [BIN-A01, BIN-B01].
            return Stream.of(DatabaseUtils.stringForQuery(db, "SELECT group_concat(tid) FROM serviceData", null)
                    .split(",")).sorted().collect(Collectors.toList());
        } catch (Exception e) {
            // Any failure while reading, for example a table not yet created, also yields an empty
            // list, so await keeps polling.
            return List.of();
        } finally {
            db.close();
        }
    }

    ActivityController<CRSyncActivity> openSyncScreen() {
        tapSyncBanner();
        // Robolectric records the intent the banner sends instead of starting the screen, and the
        // test builds CRSyncActivity from that recorded intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CRSyncActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CRSyncActivity.class, intent).setup();
    }

    @Test
    public void uploadByHandReachesServerAndClearsDevice() throws Exception {
        signIn();
        AppTestSupport.selectService(main, "105");
        enterScan("R-UP-1");

        tapSyncBanner();
        tap(DialogInterface.BUTTON_POSITIVE);

        // The device's scans are emptied once the server has taken them.
        assertTrue(await(() -> localScans() == 0, 10000));
        List<Map<String, Object>> held = serverScans("105", "R-UP-1");
        assertEquals(1, held.size());
        // A source of "upload" marks a scan that came in through the hand upload, as opposed to
        // "webhook".
        assertEquals("upload", held.get(0).get("source"));
    }

    @Test
    public void refusedUploadKeepsScans() throws Exception {
        signIn();
        AppTestSupport.selectService(main, "105");
        enterScan("R-UP-2");
        // the account loses the service on the server
        edit(copyServerData().resolve("accounts.properties"), "101, 102, 103, 104, 105, 106", "101, 102, 103, 104, 106");

        tapSyncBanner();
        tap(DialogInterface.BUTTON_POSITIVE);

        TextView status = main.validationDialog.findViewById(R.id.upload_status);
        assertTrue(await(() -> status.getText().toString().contains("not authorized"), 10000));
        // After the refusal the scan is still on the device and nothing reached the server.
        assertEquals(1, localScans());
        assertTrue(serverScans("105", "R-UP-2").isEmpty());
    }

    /** What the upload does to a scans file with a journal: the journal is back to PERSIST, and line breaks are escaped in the CSV. */
    @Test
    public void scansFilePreparedForUploadKeepsItsJournalAndRows() throws Exception {
        File file = File.createTempFile("scans", ".db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE scanData (tid TEXT)");
        db.execSQL("INSERT INTO scanData VALUES ('line 1' || char(10) || 'line 2')");
        // The check that follows expects the journal mode to read "persist" once this call
        // returns.
        DatabaseFileUtils.disableJournal(db);
        assertEquals("persist", DatabaseUtils.stringForQuery(db, "PRAGMA journal_mode", null));

        File csv = new File(file.getPath() + ".csv");
        DatabaseFileUtils.exportTable(db, "scanData", csv);
        db.close();
        assertEquals("\"tid\"\n\"line 1\\\nline 2\"\n", Files.readString(csv.toPath()));
    }

    @Test
    public void webhookBatchUploadUntilAccepted() throws Exception {
        signIn();
        AppTestSupport.selectService(main, "104");
        app.startSyncService();
        syncStarted = true;
        // scans kept on the device: online scanning off in the settings
        OptionsActivity settings = (OptionsActivity) AppTestSupport.switchTab(main, "settings");
        // One click turns online scanning off, so the next scans stay on the device for a batch
        // upload.
        settings.chkOnlineScan.performClick();
        AppTestSupport.idle(0);
        enterScan("TKT-0001");
        enterScan("TKT-0002");
        assertEquals(2, localScans());

        ActivityController<CRSyncActivity> screen = openSyncScreen();
        screen.get().onClickUpload(null);
        // the screen finishes at once and is gone before the upload completes
        screen.pause().stop().destroy();

        assertTrue(await(() -> localScans() == 0, 10000));
        AppTestSupport.idle(100);
        assertFalse(main.getSyncManager().upSync.listeners.contains(screen.get()));
        for (String value : List.of("TKT-0001", "TKT-0002")) {
            assertEquals(1, serverScans("104", value).stream().filter(s -> "webhook".equals(s.get("source"))).count());
        }
    }

    @Test
    public void downloadThenServerChangeReachesDevice() throws Exception {
        Path data = copyServerData();
        // Cuts the sync-down delay in the copied service file from 60 to 0.5, so a server change
        // reaches the device within the 15000 ms wait.
        edit(data.resolve("services/102.xml"), "<auto_sync_down_delay>60</auto_sync_down_delay>",
                "<auto_sync_down_delay>0.5</auto_sync_down_delay>");
        signIn();
        AppTestSupport.selectService(main, "102");
        app.startSyncService();
        syncStarted = true;
        downloadServiceData();
        assertEquals(List.of("BIN-A01", "BIN-A02", "BIN-B01", "BIN-B02", "BIN-C01"), serviceValues());

        // Replaces the BIN-B02 row in the server's values with a new BIN-D01 row.
        edit(data.resolve("values/102.csv"), "BIN-B02,0,Aisle B bin 2 - closed for stocktake",
                "BIN-D01,1,Aisle D bin 1 - new");

        // Written in sorted order, because serviceValues returns its values sorted.
        List<String> changed = List.of("BIN-A01", "BIN-A02", "BIN-B01", "BIN-C01", "BIN-D01");
        assertTrue(await(() -> changed.equals(serviceValues()), 15000));
    }

    @Test
    public void databaseFileDownloadedWithoutSyncDown() throws Exception {
        // Without a sync-down URL the service gets only the database file download.
        edit(copyServerData().resolve("services/102.xml"),
                "<auto_sync_down_url>${server}/syncdown/102</auto_sync_down_url>", "");
        signIn();
        AppTestSupport.selectService(main, "102");
        downloadServiceData();

        assertEquals(5, serviceValues().size());
        // the file is checked and its version kept: the scan tab opens without another prompt
        assertEquals(1, main.service.getDbStatus(main));
        // Answers the dialog left open after the download, so the scan tab can be shown.
        tap(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.switchTab(main, "scan");
        assertEquals("scan", main.getTabHost().getCurrentTabTag());
    }

    @Test
    public void syncServiceUploadsNewScanUnlessPaused() throws Exception {
        signIn();
        AppTestSupport.selectService(main, "102");
        CRSync sync = app.startSyncService();
        syncStarted = true;
        assertNotNull(shadowOf(sync).getLastForegroundNotification());
        // before the service data is on the device, the auto-sync screen schedules no reload of it
        app.mainController.pause();
        ActivityController<CRSyncActivity> early = Robolectric.buildActivity(CRSyncActivity.class).setup();
        AppTestSupport.idle(200);
        // No message with code 0 is queued on the screen's handler at this point.
        assertFalse(early.get().handler.hasMessages(0));
        early.pause();
        app.mainController.resume();
        early.stop().destroy();
        downloadServiceData();
        tap(DialogInterface.BUTTON_POSITIVE);

        // pause the upload on the auto-sync screen
        CRSyncActivity screen = openSyncScreen().get();
        assertTrue(screen.syncUpToggle.isChecked());
        // Turns uploading off; the foreground notification then carries the up-sync title.
        screen.syncUpToggle.performClick();
        Notification note = shadowOf(sync).getLastForegroundNotification();
        assertEquals(main.getString(R.string.titleUpSync), shadowOf(note).getContentTitle());

        enterScan("BIN-A01");
        // Seven seconds of idling with uploads paused still leave the scan on the device.
        AppTestSupport.idle(7000);
        assertEquals(1, localScans());

        screen.syncUpToggle.performClick();
        // Turning uploading back on sends the waiting scan, and the server ends up with exactly
        // one copy.
        assertTrue(await(() -> localScans() == 0, 10000));
        assertEquals(1, serverScans("102", "BIN-A01").size());

        // leaving for a service with nothing to sync stops the service
        AppTestSupport.selectService(main, "101");
        // Switching to service 101 makes the app stop CRSync, and the stop request is the next one
        // Robolectric recorded.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(CRSync.class.getName(), stopped.getComponent().getClassName());
    }
}
