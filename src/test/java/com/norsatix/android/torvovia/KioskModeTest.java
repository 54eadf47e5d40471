/*
 * Checks the kiosk lock on a service whose config turns it on: after sign-in and choosing service
 * 107, the scan screen is in kiosk mode, the tab bar is gone and the kiosk default page is loaded.
 * The title-bar toggle opens the PIN pad, and enterPin submits digits through the pad's own key
 * views. A wrong code must leave kiosk mode on, show the wrong-PIN message and clear the field.
 * The right code turns it off and brings the tab bar back.
 */
package com.norsatix.android.torvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A service with a kiosk config (stand-in 107 of `second`, PIN 4321) opens in kiosk mode
 * with the tabs hidden; leaving it takes the PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskModeTest {

    @After
    public void endSession() {
        AppTestSupport.reset();
    }

    /**
     * Clicks each key view in the order given and then the enter key, so each call is one full
     * submission that the handler checks at once.
     */
    static void enterPin(ScanActivity scan, int... keys) {
        for (int key : keys) {
            scan.findViewById(key).performClick();
        }
        scan.findViewById(ResourceIds.kioskKeyEnter).performClick();
    }

    @Test
    public void wrongPinDoesNotLeaveKioskMode() {
        AppTestSupport app = AppTestSupport.start();
        MainActivities main = app.signIn("second", "Second#2024", false);
        AppTestSupport.selectService(main, "107");
        ScanActivity scan = (ScanActivity) main.getCurrentActivity();
        KioskModeHandler kiosk = scan.scanSession;

        assertTrue(kiosk.isEnabled());
        assertEquals(View.GONE, main.getTabWidget().getVisibility());
        assertEquals("file:///android_asset/www/kiosk_default.html", kiosk.kioskWebView.webView.getUrl());

        // the kiosk button of the title bar opens the PIN pad
        kiosk.kioskToggleView.performClick();
        assertEquals(View.VISIBLE, kiosk.pinPanel.getVisibility());
        enterPin(scan, ResourceIds.kioskKey1, ResourceIds.kioskKey2, ResourceIds.kioskKey3, ResourceIds.kioskKey4);

        assertTrue(kiosk.isEnabled());
        assertEquals(scan.getString(StringIds.kioskWrongPin), kiosk.pinMessage.getText().toString());
        // The field must be empty after a refusal, or the next four digits would be appended to
        // the wrong ones.
        assertEquals("", kiosk.pinField.getText().toString());
        assertEquals(View.GONE, main.getTabWidget().getVisibility());

        enterPin(scan, ResourceIds.kioskKey4, ResourceIds.kioskKey3, ResourceIds.kioskKey2, ResourceIds.kioskKey1);
        assertFalse(kiosk.isEnabled());
        assertEquals(View.VISIBLE, main.getTabWidget().getVisibility());
    }
}
