/*
 * Checks under Robolectric that the manifest and the aapt-built resources really load: the package
 * name, the app_name string and the manifest's target SDK must each match the build. The
 * application class is the platform's plain Application, so none of the app's own startup code
 * runs.
 */
package com.norsatix.android.torvovia;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The manifest and the aapt-built resources reach Robolectric through test_config.properties. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildSetupTest {

    @Test
    public void manifestAndResourcesLoad() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.norsatix.android.torvovia", app.getPackageName());
        assertEquals("TorvoVia", app.getString(R.string.app_name));
        // Flags 0 ask for no extra data. If the package were not known to the package manager,
        // NameNotFoundException would be thrown and the test would fail.
        ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0);
        assertEquals(34, info.targetSdkVersion);
    }
}
