package com.norsatix.android.torvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * In emergency mode a services refresh asks the server whether emergency mode is still
 * allowed (EmodeManager.checkEmodeStatus); the stand-in answers emodeDisabled for `second`.
 */
@RunWith(RobolectricTestRunner.class)
public class EmodeTest {

    @After
    public void endSession() {
        AppTestSupport.reset();
    }

    @Test
    public void statusCheckBlocksEmergencyModeWhenTheServerDisablesIt() {
        AppTestSupport app = AppTestSupport.start();
        MainActivities main = app.signIn("second", "Second#2024", false);
        ServicesActivity services = (ServicesActivity) AppTestSupport.switchTab(main, "services");
        // Emergency mode is on when the encrypted asset emc opens with the account (UserServices);
        // the build has no such asset, so the flag it would set is set here.
        TorvoVia.session.currentServices.loginValid = true;

        services.onUpdateServices(null);
        for (int i = 0; i < 100 && TorvoVia.loadCachedValue(main, "emd1") == null; i++) {
            AppTestSupport.idle(50);
        }

        // the block is kept for these credentials (base64 of lower-case user + password)
        assertEquals(CryptoUtils.base64Encode("secondSecond#2024".getBytes()), TorvoVia.loadCachedValue(main, "emd1"));
        assertEquals(main.getString(StringIds.emode_blocked), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf((Activity) services).getNextStartedActivity();
        assertEquals(TorvoVia.class.getName(), next.getComponent().getClassName());
        assertTrue(services.isFinishing());
    }
}
