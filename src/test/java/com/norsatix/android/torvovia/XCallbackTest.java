/*
 * Robolectric tests that start XCallbackActivity from an x-callback-url, with the screen chosen by
 * the manifest's intent resolution, and check the VIEW intent it starts back toward the calling
 * app. AppTestSupport's server is started before each test and reset after it. open() resolves and
 * builds the screen. awaitAnswer() uses await() to run the main looper until the screen has
 * started an intent, and returns that intent's data as the answer URL.
 */
package com.norsatix.android.torvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Another app opens torvovia://x-callback-url/ACTION and gets its answer back at its
 * x-success or x-cancel URL.
 */
@RunWith(RobolectricTestRunner.class)
public class XCallbackTest {

    @Before
    public void startServer() {
        AppTestSupport.server();
    }

    @After
    public void endSession() {
        AppTestSupport.reset();
    }

    /** Opens the URI as a browser or another app does: the manifest's filter picks the screen. */
    static XCallbackActivity open(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // Fails the test when the manifest's filter resolves the browsable VIEW intent to some
        // other activity, so the filter is tested and not just the class.
        assertEquals(XCallbackActivity.class.getName(), target.activityInfo.name);
        // setup() takes the activity through create, start and resume, so it has already begun
        // handling the request when it is returned.
        return Robolectric.buildActivity(XCallbackActivity.class, intent).setup().get();
    }

    /** Runs the main looper while the worker thread answers, until the condition holds (10 s at most). */
    static void await(BooleanSupplier condition) {
        // 200 rounds of 50 ms give the 10 s limit; when the condition never holds this returns
        // quietly, so callers must assert afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            AppTestSupport.idle(50);
        }
    }

    /** The URL the screen hands back to the calling app. */
    static Uri awaitAnswer(XCallbackActivity activity) {
        // A one-element array lets the lambda keep the intent it polled, since a lambda can only
        // capture effectively final locals; getNextStartedActivity takes the intent off
        // Robolectric's queue, so this kept copy is the only one.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull("no answer to the calling app", started[0]);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        return started[0].getData();
    }

    @Test
    public void scanCameraIsAnsweredAtTheSuccessUrlWhenTheDecoderLicenceIsRefused() throws Exception {
        // Service 106 uses the camera decoder; the stand-in refuses its licence.
        XCallbackActivity activity = open("torvovia://x-callback-url/scan-camera?cr_username=demo"
                + "&cr_password=" + Uri.encode("Demo#2024") + "&cr_service_id=106&x-source=Caller"
                + "&x-success=" + Uri.encode("caller://scanned"));

        Uri answer = awaitAnswer(activity);

        // The x-source value from the URL is shown as the screen's label.
        assertEquals("Caller", activity.labelText.getText().toString());
        assertEquals("caller", answer.getScheme());
        assertEquals("scanned", answer.getHost());
        // The decoder's licence was refused, so the success URL carries the not-available message
        // and no scan value, and the service id is echoed back.
        assertEquals(activity.getString(StringIds.scanNotAvailable), answer.getQueryParameter("cr_callback_message"));
        assertEquals(null, answer.getQueryParameter("cr_scan_value"));
        assertEquals("106", answer.getQueryParameter("cr_service_id"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requestWithoutCredentialsAsksForThemAndBackCancels() throws Exception {
        // No cr_username or cr_password is given, so the screen must ask for them before it can
        // scan.
        XCallbackActivity activity = open("torvovia://x-callback-url/scan-camera?cr_service_id=106"
                + "&x-success=" + Uri.encode("caller://scanned") + "&x-cancel=" + Uri.encode("caller://cancelled"));
        await(() -> activity.formView.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.formView.getVisibility());
        assertEquals(activity.getString(StringIds.loginRequestStatus), activity.statusText.getText().toString());

        // Backing out of the login form answers at x-cancel rather than x-success.
        activity.onBackPressed();
        Uri answer = awaitAnswer(activity);

        assertEquals("cancelled", answer.getHost());
        assertEquals(activity.getString(StringIds.callbackCancelled), answer.getQueryParameter("cr_callback_message"));
        // The cancel answer leaves the scan-value parameter out altogether, not just empty.
        assertFalse(answer.getQueryParameterNames().contains("cr_scan_value"));
    }
}
