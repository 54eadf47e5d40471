/*
 * Drives manual entry end to end under Robolectric. Each test signs in through AppTestSupport,
 * picks a service, types a value on the manual tab and reads the outcome from the ScanController
 * that ScanActivity publishes as activeScanner. The helpers enter and done poll with short idles
 * because validation and saving finish asynchronously. enter must follow openManualEntry, which
 * sets the manual field, and done acts on the dialog that enter left showing. Results are checked
 * in three places: the controller's lastOutcome and question views, the scans the server keeps for
 * service 101, and the device's saved-scan count or scanData table.
 */
package com.norsatix.android.torvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.StandInServer;

/**
 * A value typed on the manual tab goes through ScanController - validated by the
 * stand-in (service 101, its inventory list), its questions asked in the result dialog, the scan
 * and its answers kept by the server that validated it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanPipelineTest {

    /**
     * The signed-in main activity, set before every test; the signature test replaces it by
     * signing in again with an edited service.
     */
    MainActivities main;
    /**
     * Set by openManualEntry or by a test's own tab switch; enter reads its input field, so it
     * must be set before enter is called.
     */
    ManualActivity manual;

    @Before
    public void signIn() {
        // Every test begins signed in with the shared test account and then chooses the service it
        // needs.
        AppTestSupport app = AppTestSupport.start();
        main = app.signIn(AppTestSupport.USER, AppTestSupport.PASSWORD, false);
    }

    /**
     * Chooses the service first and only then opens the manual tab; the cast holds because the
     * manual tab hosts ManualActivity.
     */
    void openManualEntry(String serviceId) {
        AppTestSupport.selectService(main, serviceId);
        manual = (ManualActivity) AppTestSupport.switchTab(main, "manual");
    }

    /** Types the value, taps submit and waits until the controller is done with it. */
    ScanController enter(String value) {
        manual.inputField.setText(value);
        manual.submitScan(null);
        // activeScanner is read after submitScan, so the controller returned is the one handling
        // this value.
        ScanController scanner = ScanActivity.activeScanner;
        // Polls at most 100 rounds of idle(50) while busy is set; a controller still busy after
        // that is returned as it stands, and the assertions that follow fail.
        for (int i = 0; i < 100 && scanner.busy; i++) {
            AppTestSupport.idle(50);
        }
        // One more idle(0) lets tasks posted as the controller finished run before the caller
        // inspects it.
        AppTestSupport.idle(0);
        return scanner;
    }

    static List<String> shownQuestionIds(ScanController scanner) {
        List<String> ids = new ArrayList<>();
        // The keys of viewsByQuestion are the questions whose views the dialog built, so their ids
        // are the questions asked, in the map's order, which the tests compare against fixed
        // lists.
        for (Object question : scanner.questionHelper.viewsByQuestion.keySet()) {
            ids.add(((Question) question).questionId);
        }
        return ids;
    }

    /**
     * Narrows the scans the server holds for service 101 to those with exactly this value, in
     * server order, so a test can count them before and after and take the new scan at the old
     * count's index.
     */
    static List<Map<String, Object>> serverScans(String value) throws Exception {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> scan : AppTestSupport.server().storedScans("101")) {
            if (value.equals(scan.get("value"))) {
                found.add(scan);
            }
        }
        return found;
    }

    /** Taps Done and waits for the answers to be saved and the dialog to close. */
    static void done(ScanController scanner, Dialog dialog) {
        dialog.findViewById(R.id.closeButton).performClick();
        // Waits the same 100 rounds as enter, but for the dialog to close; when a required
        // question is unanswered the dialog stays open and the loop simply runs out.
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            AppTestSupport.idle(50);
        }
    }

    @Test
    public void validValueValidatedByServerThenAnswersSaved() throws Exception {
        openManualEntry("101");
        // Counted before submitting because the server may already hold scans of this value; the
        // scan added here then sits at index before.
        int before = serverScans("INV-1001").size();
        ScanController scanner = enter("INV-1001");

        assertEquals("", manual.inputField.getText().toString());
        Dialog dialog = scanner.shownDialog;
        assertTrue(dialog.isShowing());
        assertEquals("INV-1001", ((TextView) dialog.findViewById(R.id.dialogScanValue)).getText().toString());
        // Status "1" with the inventory text marks a valid outcome; the invalid-value test below
        // gets "0".
        assertEquals("1", scanner.lastOutcome.status);
        assertEquals("Bolts M8 - shelf A1", scanner.lastOutcome.text);
        // valid_scan and post_submit questions; the invalid_scan one stays out
        assertEquals(List.of("1", "2"), shownQuestionIds(scanner));

        // question 1 is required: Done keeps the dialog open
        done(scanner, dialog);
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(StringIds.answerRequired), ShadowToast.getTextOfLatestToast());

        // Answers every question: text fields get "7" and each radio group its second button,
        // which for question 2 gives "Damaged" as checked below.
        for (Object view : scanner.questionHelper.viewsByQuestion.values()) {
            if (view instanceof EditText) {
                ((EditText) view).setText("7");
            } else {
                ((RadioButton) ((RadioGroup) view).getChildAt(1)).setChecked(true);
            }
        }
        done(scanner, dialog);
        assertFalse(dialog.isShowing());

        List<Map<String, Object>> held = serverScans("INV-1001");
        assertEquals(before + 1, held.size());
        // held keeps server order, so the scan stored by this test is at the old count.
        Map<String, Object> scan = held.get(before);
        assertEquals("1", scan.get("status"));
        assertEquals(Map.of("1", "7", "2", "Damaged"), scan.get("answers"));
        assertEquals("manual_entry", ((Map<?, ?>) scan.get("properties")).get("capture_type"));
        // a scan the server holds is not kept for upload
        assertEquals(0, MainActivities.countSavedScans());
    }

    @Test
    public void invalidValueAsksTheInvalidScanQuestions() throws Exception {
        openManualEntry("101");
        // NOPE-1 is not in the list, so the server answers status 0 with its not-found text, and
        // the invalid_scan set (2 and 3) is asked instead of 1 and 2.
        ScanController scanner = enter("NOPE-1");

        assertEquals("0", scanner.lastOutcome.status);
        assertEquals("Value not found.", scanner.lastOutcome.text);
        assertEquals(List.of("2", "3"), shownQuestionIds(scanner));
        // No answers are given and Done still closes, so neither question shown here is required;
        // the controller then clears shownDialog.
        done(scanner, scanner.shownDialog);
        assertNull(scanner.shownDialog);
        // The newest stored scan of this value is this test's, kept with status 0.
        List<Map<String, Object>> held = serverScans("NOPE-1");
        assertEquals("0", held.get(held.size() - 1).get("status"));
    }

    @Test
    public void responseNamingIstanbulShowsItsPage() throws Exception {
        // The server's data directory is swapped for an edited copy only around enter and restored
        // in finally, so later tests see the original data even if enter throws.
        Path original = AppTestSupport.server().dataDir();
        Path data = AppTestSupport.copyData(Files.createTempDirectory("stand-in-data"));
        Files.writeString(data.resolve("values/101.csv"), "INV-1005,1,İstanbul depot <html><b>Bay 4</b></html>\n",
                StandardOpenOption.APPEND);
        // The service is chosen before the swap, so only the validation of INV-1005 reads the
        // edited copy.
        openManualEntry("101");
        AppTestSupport.server().setDataDir(data);
        ScanController scanner;
        try {
            scanner = enter("INV-1005");
        } finally {
            AppTestSupport.server().setDataDir(original);
        }

        CustomWebView response = (CustomWebView) scanner.shownDialog.findViewById(R.id.dialogResponseView);
        // The response view splits the text: html keeps everything from <html> to </html>, and
        // plainText keeps what precedes it, trailing space included.
        assertEquals("<html><b>Bay 4</b></html>", response.content.html);
        assertEquals("İstanbul depot ", response.content.plainText);
    }

    @Test
    public void emptyEntryIsNotSent() throws Exception {
        openManualEntry("101");
        // An empty value gives a no-results toast, no dialog and no outcome, and the server's
        // count of scans for 101 stays the same.
        int held = AppTestSupport.server().storedScans("101").size();
        ScanController scanner = enter("");

        assertEquals(main.getString(R.string.scanNoResultsMessage), ShadowToast.getTextOfLatestToast());
        assertNull(scanner.shownDialog);
        assertNull(scanner.lastOutcome);
        assertEquals(held, AppTestSupport.server().storedScans("101").size());
    }

    @Test
    public void scanIsKeptOnTheDeviceWhenTheServerCannotBeReached() throws Exception {
        openManualEntry("101");
        // The server is down only for the submit and restarted on the default port in finally, so
        // later tests can reach it.
        StandInServer server = AppTestSupport.server();
        server.stop();
        try {
            enter("INV-1001");
        } finally {
            server.start(StandInServer.DEFAULT_PORT);
        }

        // no answer: the scan is kept for the next upload, not taken as sent
        assertEquals(1, MainActivities.countSavedScans());
    }

    @Test
    public void valueValidatedAgainstTheServiceDatabaseOnTheDevice() throws Exception {
        // the scan tab asks for the service's data first: download it, as the user answers
        AppTestSupport.selectServiceWithData(main, "102");
        manual = (ManualActivity) AppTestSupport.switchTab(main, "manual");

        // (a value no other test scans: the download counts the scans the server holds)
        ScanController scanner = enter("BIN-C01");
        // A first scan of BIN-C01 is valid and asks only question 21, whose answer goes into a
        // BarcodeInputView's text field.
        assertEquals("1", scanner.lastOutcome.status);
        assertEquals("Aisle C bin 1 - tools", scanner.lastOutcome.text);
        assertEquals(List.of("21"), shownQuestionIds(scanner));
        ((BarcodeInputView) scanner.questionHelper.viewsByQuestion.values().iterator().next()).answerText.setText("PAL-7");
        done(scanner, scanner.shownDialog);

        // the service allows no duplicates; an unknown value is not in the database
        assertEquals("0", enter("BIN-C01").lastOutcome.status);
        // Done is taken on the controller's current dialog after each enter, so every scan is
        // stored before the next one starts.
        done(scanner, scanner.shownDialog);
        assertEquals("0", enter("BIN-Z99").lastOutcome.status);
        done(scanner, scanner.shownDialog);

        // Rows are ordered by timestamp and then rowid, so the first row is the first BIN-C01 scan
        // even when timestamps tie; all three scans, valid or not, are stored.
        Cursor rows = main.scanDatabase.query("scanData", new String[] {"tid", "ScanStatus", "answers"}, null, null,
                null, null, "timestamp, rowid");
        assertEquals(3, rows.getCount());
        rows.moveToFirst();
        assertEquals("BIN-C01", rows.getString(0));
        assertEquals("1", rows.getString(1));
        // Answers are stored as a serialized map, which parseAnswersMap turns back into question
        // id to answer.
        assertEquals("PAL-7", QnaFormBuilder.parseAnswersMap(rows.getString(2), true).get("21"));
        rows.close();
        // scanCount for BIN-C01 is 2 after the two scans of it above, the valid one and the
        // rejected duplicate.
        assertEquals("2", ScanQueries.queryValidations("BIN-C01", true, null, false, null, "1", false)
                .getJSONObject(0).getString("scanCount"));
    }

    @Test
    public void signatureQuestionShowsTheBuiltInPageAndStoresTheSignatureItHandsBack() throws Exception {
        // the inventory service with a signature question
        main = AppTestSupport.signInWithService(Files.createTempDirectory("stand-in-data"), "101", xml -> xml.replace("</service>",
                "<question id=\"sig\" type=\"datasignature\" condition=\"valid_scan\"><text>Signed by</text></question>\n</service>"));
        manual = (ManualActivity) AppTestSupport.switchTab(main, "manual");
        int before = serverScans("INV-1002").size();
        ScanController scanner = enter("INV-1002");
        // The added question comes last, after questions 1 and 2, since it was inserted just
        // before </service>.
        assertEquals(List.of("1", "2", "sig"), shownQuestionIds(scanner));

        // Fills the two ordinary questions and keeps the one view that is neither, the signature's
        // CRWebCollectView, for the checks below.
        CRWebCollectView signature = null;
        for (Object view : scanner.questionHelper.viewsByQuestion.values()) {
            if (view instanceof EditText) {
                ((EditText) view).setText("3");
            } else if (view instanceof RadioGroup) {
                ((RadioButton) ((RadioGroup) view).getChildAt(0)).setChecked(true);
            } else {
                signature = (CRWebCollectView) view;
            }
        }
        // the page the app ships, loaded from its assets
        assertEquals("file:///android_asset/www/custom-questions/signature/index.html",
                Shadows.shadowOf(signature.webView).getLastLoadedUrl());
        // Opening the asset shows the page ships with the app; open throws when the asset cannot
        // be found.
        main.getAssets().open("www/custom-questions/signature/index.html").close();

        // the page hands the drawn signature back through its answer URL
        String drawn = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
        // true from shouldOverrideUrlLoading means the app consumed the custom-scheme URL instead
        // of letting the WebView navigate to it.
        assertTrue(Shadows.shadowOf(signature.webView).getWebViewClient().shouldOverrideUrlLoading(signature.webView,
                "torvovia-custom-question://fireAnswerForCR/" + drawn));
        // Done closes at once because the other two questions were answered and the signature was
        // handed back.
        Dialog dialog = scanner.shownDialog;
        done(scanner, dialog);
        assertFalse(dialog.isShowing());

        List<Map<String, Object>> held = serverScans("INV-1002");
        assertEquals(before + 1, held.size());
        assertEquals(drawn, ((Map<?, ?>) held.get(before).get("answers")).get("sig"));
    }

    /**
     * Keeps the WebViews the app makes. No JavaScript runs under Robolectric, so the test answers
     * ScanValidator's scripts itself through the CRHOOK bridge the app adds.
     */
    @Implements(WebView.class)
    public static class ShadowKeptWebView extends ShadowWebView {
        /**
         * Every WebView that sets a chrome client, in creation order; static so awaitScript can
         * search it, and cleared at the start of the test that uses it.
         */
        static final List<WebView> made = new ArrayList<>();
        /**
         * Robolectric injects the real WebView this shadow belongs to.
         */
        @RealObject
        WebView view;

        @Implementation
        @Override
        protected void setWebChromeClient(WebChromeClient client) {
            // super keeps the normal shadow behaviour, so getWebChromeClient still returns the
            // app's client.
            super.setWebChromeClient(client);
            made.add(view);
        }
    }

    /** Idles until the validator's WebView has loaded a script containing the text. */
    static ShadowWebView awaitScript(String text) {
        // Up to 200 rounds of idle(50); each round revisits every kept view, since the validator's
        // view may be created after polling starts.
        for (int i = 0; i < 200; i++) {
            AppTestSupport.idle(50);
            for (WebView view : ShadowKeptWebView.made) {
                ShadowWebView shadow = Shadow.extract(view);
                // Only a view with the CRHOOK interface is the validator's; the others are
                // skipped.
                if (shadow.getJavascriptInterface("CRHOOK") != null) {
                    // the page has loaded: ScanValidator waits for that before its first script
                    shadow.getWebChromeClient().onProgressChanged(view, 100);
                    // The validator's newest script shows up as the last loaded URL, so an earlier
                    // script is matched only while nothing newer has replaced it.
                    String url = shadow.getLastLoadedUrl();
                    if (url != null && url.contains(text)) {
                        return shadow;
                    }
                }
            }
        }
        throw new AssertionError("The validator ran no script with " + text);
    }

    @Test
    @Config(shadows = ShadowKeptWebView.class)
    public void customValidationChangesAnOnlineScanBeforeItIsSent() throws Exception {
        // Cleared first because the list is static and would otherwise still hold views from
        // earlier tests in this JVM.
        ShadowKeptWebView.made.clear();
        openManualEntry("101");
        // the stand-in's services carry no script: the service gets one with onCreateScan
        main.service.customValidationScript = "<script>function onCreateScan(scan) { return scan; }</script>";
        // Submitted without enter so the test can answer the scripts while the controller is still
        // busy.
        manual.inputField.setText("inv-1002");
        manual.submitScan(null);

        ScanValidator.JavascriptBridge hook = (ScanValidator.JavascriptBridge)
                awaitScript("setIsDefined").getJavascriptInterface("CRHOOK");
        // Reports that onCreateScan exists, then finishes the first script with done:true, so the
        // validator goes on to call onCreateScan with the scan as JSON.
        hook.setIsDefined("onCreateScan", true);
        hook.onValidateResult("{\"done\":true}", null);
        awaitScript("onCreateScan(JSON.parse");
        // The record handed to onCreateScan carries the value as typed in lower case, is marked as
        // a cloud scan and has the manual capture type.
        JSONObject record = new JSONObject(hook.getSubmittedDataJson());
        assertEquals("inv-1002", record.getString("scanValue"));
        assertTrue(record.getJSONObject("context").getBoolean("isCloudScan"));
        assertEquals("manual_entry", record.getJSONObject("properties").getString("capture_type"));
        // The script's result upper-cases the value; returning it through onValidateResult makes
        // the server validate INV-1002 rather than what was typed.
        record.put("scanValue", "INV-1002");
        hook.onValidateResult(record.toString(), null);

        ScanController scanner = ScanActivity.activeScanner;
        for (int i = 0; i < 100 && scanner.busy; i++) {
            AppTestSupport.idle(50);
        }
        // the server validated what the script made of the value
        assertEquals("INV-1002", scanner.lastOutcome.value);
        assertEquals("1", scanner.lastOutcome.status);
        assertFalse(serverScans("INV-1002").isEmpty());
        // No scan stored under the typed value shows that only the changed value reached the
        // server.
        assertTrue(serverScans("inv-1002").isEmpty());
    }
}
