package com.norsatix.android.torvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J2: sign in at the services URL, open the main screen, log out, sign in offline with the saved
 * services, restore a remembered session. A small in-test server answers at the services URL.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    static final String SERVICES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xml>\n"
            + "<message><status>1</status><text>Welcome</text></message>\n"
            + "<userid>u1</userid><deviceid>d1</deviceid><accountid>a1</accountid><token>t1</token>\n"
            + "<lifespan metric=\"day\">5</lifespan>\n"
            + "<service><id>s1</id><name>Inventory</name><description>Count</description>"
            + "<baseurl>http://localhost:8765/scan</baseurl></service>\n"
            + "</xml>";

    HttpServer server;
    String lastRequest;

    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/services", exchange -> {
            lastRequest = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = lastRequest.contains("password=secret") ? SERVICES
                    : SERVICES.replace("<status>1</status><text>Welcome</text>",
                            "<status>0</status><text>Incorrect username or password.</text>");
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        TorvoVia.session = null;
    }

    /** The activity the screen starts next, waiting for the sign-in thread; null if none. */
    static Intent awaitStarted(TorvoVia activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            if (activity.signInDialog == null && i > 10) {
                return null;
            }
        }
        return null;
    }

    static Intent signIn(TorvoVia activity, String user, String password, boolean remember) throws Exception {
        ((EditText) activity.findViewById(R.id.signInUsername)).setText(user);
        ((EditText) activity.findViewById(R.id.signInPassword)).setText(password);
        ((CheckBox) activity.findViewById(R.id.signInRemember)).setChecked(remember);
        activity.onSignInClick(null);
        return awaitStarted(activity);
    }

    @Test
    public void signInLogOutAndSignInOffline() throws Exception {
        startServer();
        TorvoVia activity = Robolectric.buildActivity(TorvoVia.class).setup().get();

        Intent main = signIn(activity, "bob@example.com", "secret", true);
        assertNotNull(main);
        assertEquals(MainActivities.class.getName(), main.getComponent().getClassName());
        assertFalse(main.getBooleanExtra("isOffline", true));
        assertEquals("Welcome", main.getStringExtra("loginMessage"));
        assertEquals("u1", TorvoVia.session.currentServices.userId);
        assertEquals("t1", TorvoVia.session.sessionParams.get("token"));
        assertTrue(lastRequest.contains("username=bob%40example.com"));
        assertTrue(lastRequest.contains("udid="));
        assertNotNull(TorvoVia.getLoginTime(activity, "bob@example.com"));

        // log out, remember me kept
        shadowOf(activity).receiveResult(main, TorvoVia.RESULT_LOGOUT_REMEMBER, null);
        assertNull(TorvoVia.session.currentServices);
        assertTrue(TorvoVia.isRememberMe(activity));

        // no server: the saved services open offline
        server.stop(0);
        server = null;
        Intent offline = signIn(activity, "bob@example.com", "secret", true);
        assertNotNull(offline);
        assertTrue(offline.getBooleanExtra("isOffline", false));

        // log out, remember me cleared; a wrong password opens nothing offline
        shadowOf(activity).receiveResult(offline, TorvoVia.RESULT_LOGOUT_FORGET, null);
        assertFalse(TorvoVia.isRememberMe(activity));
        assertNull(signIn(activity, "bob@example.com", "nope", false));
        assertNull(TorvoVia.session.currentServices);
    }

    @Test
    public void refusedSignInOpensNothing() throws Exception {
        startServer();
        TorvoVia activity = Robolectric.buildActivity(TorvoVia.class).setup().get();
        assertNull(signIn(activity, "bob@example.com", "wrong", false));
        assertNull(TorvoVia.session.currentServices);
    }

    @Test
    public void rememberedSessionRestoredAndRefreshed() throws Exception {
        startServer();
        TorvoVia first = Robolectric.buildActivity(TorvoVia.class).setup().get();
        assertNotNull(signIn(first, "bob@example.com", "secret", true));

        // the next start signs the remembered user in by itself
        TorvoVia next = Robolectric.buildActivity(TorvoVia.class).setup().get();
        assertEquals("bob@example.com", ((EditText) next.findViewById(R.id.signInUsername)).getText().toString());
        Intent main = awaitStarted(next);
        assertNotNull(main);

        // the refresh result signs in again
        lastRequest = null;
        shadowOf(next).receiveResult(main, R.id.refresh_services, null);
        assertNotNull(awaitStarted(next));
        assertNotNull(lastRequest);
    }

    @Test
    public void scansDatabaseIsCreatedAndReused() {
        TorvoVia activity = Robolectric.buildActivity(TorvoVia.class).setup().get();
        SQLiteDatabase db = TorvoVia.openLoginDatabase(activity, "t.db", R.string._18_scans_table_name, null);
        ContentValues row = new ContentValues();
        row.put("tid", "x");
        row.put("ScanStatus", 1);
        row.put("ResultText", "ok");
        row.put("timestamp", "2024-01-01 10:00:00.0");
        row.put("answers", "");
        row.put("properties", "");
        assertTrue(db.insert("scanData", null, row) != -1);
        assertSame(db, TorvoVia.openLoginDatabase(activity, "t.db", R.string._18_scans_table_name, db));
        db.close();
        db = TorvoVia.openLoginDatabase(activity, "t.db", R.string._18_scans_table_name, db);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "scanData"));
        db.close();
    }
}
