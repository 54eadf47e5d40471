/*
 * Drives the app's sign-in flow through AppTestSupport against a local test server: start()
 * launches the launcher screen, signIn returns the MainActivities it opens or null when the server
 * refuses, and logout returns to the sign-in form. Session state sits in the static
 * TorvoVia.session, so the tests read currentServices and sessionParams from there rather than
 * from a screen. Restoring a session needs an earlier sign-in with remember me set, after which a
 * second start() opens MainActivities directly: online while the server answers, offline from the
 * saved services once it is stopped.
 */
package com.norsatix.android.torvovia;

import static com.norsatix.android.torvovia.AppTestSupport.PASSWORD;
import static com.norsatix.android.torvovia.AppTestSupport.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/**
 * From the launcher against the back-end stand-in: app start, sign in with a good and a
 * wrong password, the remembered session restored on the next start (online and offline), log
 * out with remember me kept (101) or cleared (102).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @After
    public void reset() {
        AppTestSupport.reset();
    }

    /**
     * Reads the current text of an EditText on the sign-in screen; the cast throws if the id
     * belongs to another kind of view.
     */
    static String text(TorvoVia screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void appStartsAtTheSignInForm() {
        AppTestSupport app = AppTestSupport.start();
        // The activity the launcher started must be TorvoVia itself.
        assertEquals(TorvoVia.class.getName(), app.signInScreen.getIntent().getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof TorvoViaApp);
        // AppContextHolder must hand out the very same application object, not just one of the
        // same type.
        assertSame(RuntimeEnvironment.getApplication(), AppContextHolder.getContext());
        assertNotNull(app.signInScreen.findViewById(R.id.signInPassword));
        assertNull(app.main);
        assertNull(TorvoVia.session.currentServices);
    }

    @Test
    public void signInOpensTheServicesOfTheAccount() {
        MainActivities main = AppTestSupport.start().signIn(USER, PASSWORD, false);
        assertNotNull(main);
        // The default of true makes a missing extra fail the check, so the intent has to say false
        // explicitly.
        assertFalse(main.getIntent().getBooleanExtra("isOffline", true));
        ServicesActivity services = (ServicesActivity) main.getCurrentActivity();
        assertEquals(6, services.getListView().getAdapter().getCount());
        assertEquals("1001", TorvoVia.session.sessionParams.get("userid"));
        assertNotNull(TorvoVia.session.sessionParams.get("token"));
    }

    @Test
    public void wrongPasswordShowsTheServerError() {
        AppTestSupport app = AppTestSupport.start();
        // signIn answers null when the server refuses, and the error reaches the user as a dialog.
        assertNull(app.signIn(USER, "not-the-password", false));
        assertEquals("Incorrect username or password.", AppTestSupport.dialogMessage());
        assertNull(TorvoVia.session.currentServices);
    }

    @Test
    public void logoutReturnsToTheSignInForm() {
        AppTestSupport app = AppTestSupport.start();
        app.signIn(USER, PASSWORD, true);
        app.logout(true);
        assertNull(app.main);
        assertNull(TorvoVia.session.currentServices);
        // With remember me kept, the username stays filled in but the password field is emptied.
        assertTrue(TorvoVia.isRememberMe(app.signInScreen));
        assertEquals(USER, text(app.signInScreen, R.id.signInUsername));
        assertEquals("", text(app.signInScreen, R.id.signInPassword));

        app.signIn(USER, PASSWORD, true);
        // Logging out with remember me cleared also empties the username field.
        app.logout(false);
        assertFalse(TorvoVia.isRememberMe(app.signInScreen));
        assertEquals("", text(app.signInScreen, R.id.signInUsername));
    }

    @Test
    public void rememberedSessionIsRestoredOnTheNextStart() throws Exception {
        AppTestSupport.start().signIn(USER, PASSWORD, true);

        // The second start finds the remembered session and goes straight to the main screen.
        MainActivities main = AppTestSupport.start().main;
        assertNotNull(main);
        assertFalse(main.getIntent().getBooleanExtra("isOffline", true));

        // Without the server, the services saved at sign-in open offline.
        StandInServer server = AppTestSupport.server();
        server.stop();
        try {
            main = AppTestSupport.start().main;
        } finally {
            // The finally block restarts the server on its default port even if start() throws, so
            // later tests find it running.
            server.start(StandInServer.DEFAULT_PORT);
        }
        assertNotNull(main);
        // Here the default is false, so only an explicit offline flag passes.
        assertTrue(main.getIntent().getBooleanExtra("isOffline", false));
        assertEquals(6, TorvoVia.session.currentServices.services.size());
    }
}
