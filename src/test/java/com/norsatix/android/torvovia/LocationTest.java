/*
 * Checks that a GPS fix reaches both the status dialog and a stored scan on service 105. Location
 * permissions are granted, then a fix is simulated on the location manager of the main screen.
 * Tapping the services view opens the shared helper's dialog, which is polled until its
 * coordinates appear. A value submitted from the manual tab is then polled for in the scanData
 * table until its properties hold the fix as a geo value.
 */
package com.norsatix.android.torvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A service with GPS (stand-in 105) tracks the device's location; a scan stores it as its
 * gps_location property, and the GPS banner opens the status dialog with the map.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @After
    public void endSession() {
        AppTestSupport.reset();
    }

    @Test
    public void scanStoresTheDeviceLocation() {
        // Both location permissions are granted before the app starts, since location updates need
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppTestSupport app = AppTestSupport.start();
        MainActivities main = app.signIn(AppTestSupport.USER, AppTestSupport.PASSWORD, false);
        AppTestSupport.selectService(main, "105");

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.91);
        fix.setLongitude(10.75);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // (the location service of the screen that listens: each activity has its own context, as on a device)
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Gives the main looper time to hand the simulated fix to the listener before the dialog
        // is opened.
        AppTestSupport.idle(100);

        ScanActivity scan = (ScanActivity) main.getCurrentActivity();
        scan.servicesView.performClick();
        LocationHelper helper = MainActivities.locationHelper;
        assertTrue(helper.dialog.isShowing());
        // the helper's thread posts the refresh of the dialog
        for (int i = 0; i < 100 && helper.coordinatesView.getText().length() == 0; i++) {
            AppTestSupport.idle(50);
        }
        assertEquals("59.91   10.75", helper.coordinatesView.getText().toString());
        String map = shadowOf(helper.webView).getLastLoadedUrl();
        // Passing the URL as the message shows the full map address if the check fails.
        assertTrue(map, map.startsWith(AppTestSupport.server().url() + "/pages/map.html?") && map.contains("&lat=59.91&lng=10.75"));

        ManualActivity manual = (ManualActivity) AppTestSupport.switchTab(main, "manual");
        manual.inputField.setText("R-100");
        manual.submitScan(null);
        String properties = null;
        // Storage happens after submitScan returns, so the row is polled until it exists;
        // properties stays null until then.
        for (int i = 0; i < 100 && properties == null; i++) {
            AppTestSupport.idle(50);
            try (Cursor c = main.scanDatabase.rawQuery("SELECT properties FROM scanData WHERE tid = ?", new String[] {"R-100"})) {
                properties = c.moveToFirst() ? c.getString(0) : null;
            }
        }
        // The expected text stops at the comma after 5.0, the accuracy set on the fix, so anything
        // after that comma is not compared.
        assertTrue(properties, properties.contains("gps_location=^=geo://59.91,10.75,0.0,5.0,"));
    }
}
