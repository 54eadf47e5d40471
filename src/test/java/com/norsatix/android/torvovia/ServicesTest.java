/*
 * Runs the launcher flows against the local server under Robolectric: signing in, the services
 * list with its menu refresh and search box, a web-view service's page and its custom-scheme
 * links, the settings language chooser with app restarts, and registration from the learn-more
 * screen. Server data edits go to copies in a temporary folder, swapped in with setDataDir only
 * around the calls that need them and restored in finally. The helpers read state straight from
 * the app's activities and Robolectric shadows, and AppTestSupport.reset runs after each test.
 */
package com.norsatix.android.torvovia;

import static com.norsatix.android.torvovia.AppTestSupport.PASSWORD;
import static com.norsatix.android.torvovia.AppTestSupport.USER;
import static com.norsatix.android.torvovia.AppTestSupport.idle;
import static com.norsatix.android.torvovia.AppTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * From the launcher against the back-end stand-in: the services tab and choosing a
 * service, its refresh, a web-view service, the language, registration from
 * learn more.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * A new folder per test, removed by JUnit afterwards, holds the edited data copies.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        AppTestSupport.reset();
    }

    static List<String> serviceNames(MainActivities main) {
        // Reads names from the services screen's adapter in adapter order; the current activity
        // must be ServicesActivity or the cast fails, and an active search filter narrows what is
        // returned.
        ListAdapter adapter = ((ServicesActivity) main.getCurrentActivity()).getListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((ServiceConfig) adapter.getItem(i)).serviceName);
        }
        return names;
    }

    /** A copy of the stand-in's data with the accounts file edited (old text replaced by new). */
    Path dataWithAccounts(String old, String replacement) throws IOException {
        Path data = AppTestSupport.copyData(tmp.newFolder().toPath());
        Path accounts = data.resolve("accounts.properties");
        // A plain text replace over the whole file: every occurrence of old is replaced, and when
        // old does not occur the copy is left as it was.
        Files.writeString(accounts, Files.readString(accounts).replace(old, replacement));
        return data;
    }

    /** Pulls the services list down (the refresh of the menu) and waits for the server's answer. */
    static void refresh(MainActivities main) {
        shadowOf((Activity) main).clickMenuItem(R.id.refresh_services);
        // sServicesRefreshTask is non-null while a refresh runs; waits up to 250 rounds of
        // idle(20), then idles once more so the list shows the answer.
        for (int i = 0; i < 250 && ServicesActivity.sServicesRefreshTask != null; i++) {
            idle(20);
        }
        idle(50);
    }

    @Test
    public void servicesTabListsTheAccountsServicesAndChoosingOneOpensTheScanTab() {
        MainActivities main = AppTestSupport.start().signIn(USER, PASSWORD, false);
        assertEquals(Arrays.asList("Inventory check", "Warehouse bins", "Visitor portal", "Event tickets",
                "Field survey", "Demo scanner"), serviceNames(main));
        // fewer services than serviceCountForSearch (10): no search box
        assertEquals(View.GONE, main.getCurrentActivity().findViewById(R.id.layout_service_footer).getVisibility());

        AppTestSupport.selectService(main, "101");
        // Choosing a service shows its description in a dialog keyed by the string id
        // service_description; the text is read from the web view's plain-text part.
        CustomWebView description = shadowOf((Activity) main).getDialogById(R.string.service_description)
                .findViewById(R.id.custom_web_view);
        assertEquals("Scan a stock label: the server checks it against the inventory list.",
                description.plainText.getText().toString());
        assertEquals("101", main.service.serviceId);
        assertEquals("scan", main.getTabHost().getCurrentTabTag());
        assertTrue(main.getCurrentActivity() instanceof ScanActivity);

        // with a service chosen, every other tab opens its screen too
        String[] tabs = {"manual", "lookup", "history", "settings", "services"};
        List<Class<?>> screens = Arrays.asList(ManualActivity.class, LookupActivity.class,
                SearchScansActivity.class, OptionsActivity.class, ServicesActivity.class);
        // tabs and screens are parallel: each tag must switch to the activity class at the same
        // index.
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(screens.get(i), AppTestSupport.switchTab(main, tabs[i]).getClass());
        }
    }

    @Test
    public void refreshPicksUpServicesAddedOnTheServerAndTheSearchBoxFiltersThem() throws IOException {
        MainActivities main = AppTestSupport.start().signIn(USER, PASSWORD, false);
        // Grows the account's service list from six to ten ids; 107, with the name Front desk
        // kiosk checked below, comes from the copied data, while 108 to 110 are written here.
        Path data = dataWithAccounts("demo.services = 101, 102, 103, 104, 105, 106",
                "demo.services = 101, 102, 103, 104, 105, 106, 107, 108, 109, 110");
        for (int id = 108; id <= 110; id++) {
            // Minimal authorized record-type services named Dock plus the id, so the search below
            // matches all three.
            Files.writeString(data.resolve("services/" + id + ".xml"), "<service><id>" + id + "</id><name>Dock "
                    + id + "</name><type>record</type><authorized>1</authorized></service>");
        }
        Path original = server().dataDir();
        server().setDataDir(data);
        try {
            refresh(main);
        } finally {
            server().setDataDir(original);
        }
        assertEquals(10, serviceNames(main).size());
        assertTrue(serviceNames(main).contains("Front desk kiosk"));

        // ten services reach serviceCountForSearch: the search box shows and filters by name
        ServicesActivity services = (ServicesActivity) main.getCurrentActivity();
        assertEquals(View.VISIBLE, services.findViewById(R.id.layout_service_footer).getVisibility());
        ((EditText) services.findViewById(R.id.edit_search)).setText("dock");
        // The filter applies asynchronously, so the loop waits for the list to shrink from ten;
        // the lower-case "dock" still matches, so matching ignores case.
        for (int i = 0; i < 100 && serviceNames(main).size() == 10; i++) {
            idle(20);
        }
        assertEquals(Arrays.asList("Dock 108", "Dock 109", "Dock 110"), serviceNames(main));
    }

    @Test
    public void refreshRefusedByTheServerShowsItsMessageAndKeepsTheList() throws IOException {
        MainActivities main = AppTestSupport.start().signIn(USER, PASSWORD, false);
        // Kept to check by identity that a refused refresh leaves the same services object in
        // place.
        UserServices before = TorvoVia.session.currentServices;
        Path original = server().dataDir();
        // Changing the account's password on the server makes the refresh's stored credentials
        // fail.
        server().setDataDir(dataWithAccounts("demo.password = Demo#2024", "demo.password = Changed#2024"));
        try {
            refresh(main);
        } finally {
            server().setDataDir(original);
        }
        assertEquals("Incorrect username or password.", AppTestSupport.dialogMessage());
        assertSame(before, TorvoVia.session.currentServices);
        assertEquals(6, serviceNames(main).size());
    }

    /** The web-view service (stand-in 103) chosen after sign-in: the screen that shows its page. */
    static XCallbackWebViewActivity openWebViewService() {
        MainActivities main = AppTestSupport.start().signIn(USER, PASSWORD, false);
        AppTestSupport.selectService(main, "103");
        assertEquals("103", main.service.serviceId);

        // The service starts its page screen by intent; Robolectric records the intent instead of
        // launching it, so the test builds the activity from it.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        XCallbackWebViewActivity web = Robolectric.buildActivity(XCallbackWebViewActivity.class, page).setup().get();
        idle(0);
        return web;
    }

    @Test
    public void webViewServiceOpensItsPage() {
        XCallbackWebViewActivity web = openWebViewService();
        CustomWebView view = web.currentDialog.findViewById(R.id.customWebView);
        assertTrue(web.currentDialog.isShowing());
        assertEquals(server().url() + "/pages/visitor.html", shadowOf(view.webView).getLastLoadedUrl());

        // the page gets the device's location only when the user allows it
        List<Boolean> allowed = new ArrayList<>();
        // The callback records each allow flag the app passes; an empty list right after the
        // prompt means the app waits for the user's choice.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed.add(allow);
        shadowOf(view.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(server().url(), callback);
        assertTrue(allowed.isEmpty());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The permission dialog's negative button denies, so exactly one false is recorded.
        idle(0);
        assertEquals(List.of(false), allowed);

        // the page's close link closes the dialog and the screen
        assertTrue(shadowOf(view.webView).getWebViewClient().shouldOverrideUrlLoading(view.webView,
                "torvovia:webify:close"));
        // The close URL is consumed by the client and finishes the activity once the posted work
        // has run.
        idle(0);
        assertTrue(web.isFinishing());
    }

    @Test
    public void pageLinksOpenTheirTargetInANewScreenOrTheBrowser() {
        XCallbackWebViewActivity web = openWebViewService();
        CustomWebView view = web.currentDialog.findViewById(R.id.customWebView);
        String target = server().url() + "/pages/visitor.html";

        // the page's links to a new screen and to the browser hand on the whole address
        assertTrue(shadowOf(view.webView).getWebViewClient().shouldOverrideUrlLoading(view.webView,
                "torvovia:_blank:" + target));
        // A _blank link starts a new web-view screen whose extra wraps the target in curl tags.
        Intent child = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("<curl>" + target + "</curl>", child.getStringExtra("xwv_webify_data"));

        assertTrue(shadowOf(view.webView).getWebViewClient().shouldOverrideUrlLoading(view.webView,
                "torvovia:browser:" + target));
        // A browser link becomes a plain ACTION_VIEW intent on the same address.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(target, browser.getDataString());
    }

    @Test
    public void languageChosenInSettingsRestartsTheAppInIt() {
        AppTestSupport app = AppTestSupport.start();
        MainActivities main = app.signIn(USER, PASSWORD, false);
        AppTestSupport.selectService(main, "101");
        // The language row is the parent of languageText; clicking it opens a chooser whose items
        // are the language names.
        Activity settings = AppTestSupport.switchTab(main, "settings");
        ((View) settings.findViewById(R.id.languageText).getParent()).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(Arrays.asList(shadowOf(chooser).getItems()).indexOf("Español"));
        // restart brings up a new sign-in screen, and its checkbox text shows the chosen language
        // is in effect.
        TorvoVia signInScreen = app.restart().signInScreen;
        assertEquals("Recordarme", ((CheckBox) signInScreen.findViewById(R.id.signInRemember)).getText().toString());
    }

    /** Picks the language of that name in the settings tab's chooser; the app restarts in it. */
    static AppTestSupport chooseLanguage(AppTestSupport app, String name) {
        MainActivities main = app.signIn(USER, PASSWORD, false);
        AppTestSupport.selectService(main, "101");
        Activity settings = AppTestSupport.switchTab(main, "settings");
        ((View) settings.findViewById(R.id.languageText).getParent()).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(Arrays.asList(shadowOf(chooser).getItems())
                .indexOf(name != null ? name : settings.getString(StringIds.systemLanguage)));
        return app.restart();
    }

    @Test
    public void systemLanguageChosenAfterAnotherOneRestoresTheDeviceLocale() {
        // The inner call chooses Spanish and returns the restarted app, in which the outer call
        // chooses the system entry.
        chooseLanguage(chooseLanguage(AppTestSupport.start(), "Español"), null);
        // the device's language (English), also for what the process formats
        assertEquals("en", Locale.getDefault().getLanguage());
    }

    @Test
    public void serviceLanguageIsAppliedOnceTheUserConfirms() throws IOException {
        AppTestSupport app = AppTestSupport.start();
        Path original = server().dataDir();
        // Adds a language line after the account's id, so the server tells the app to use French.
        server().setDataDir(dataWithAccounts("demo.accountid = 501", "demo.accountid = 501\ndemo.language = fr"));
        try {
            app.signIn(USER, PASSWORD, false);
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.remoteLanguageMessage),
                    String.valueOf(shadowOf(ask).getMessage()));
            // After the dialog's negative button, the environment reports the server-set language
            // as in use.
            ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle(0);
            assertTrue(TorvoViaApp.environment.isRemoteLanguage());

            // signed in again on the restarted app, the services tab is in French
            ServicesActivity services = (ServicesActivity) app.restart().signIn(USER, PASSWORD, false)
                    .getCurrentActivity();
            // The header is a French prefix followed by the session label, so only the prefix
            // depends on the language.
            assertEquals("Services du " + services.getSessionLabel(),
                    ((TextView) services.findViewById(R.id.text_service_header)).getText().toString());
        } finally {
            server().setDataDir(original);
        }
    }

    @Test
    public void registrationFromLearnMoreSignsTheNewAccountIn() {
        AppTestSupport app = AppTestSupport.start();
        app.signInScreen.onLearnMoreClick(null);
        // onLearnMoreClick starts learn more for a result; the test builds each started screen
        // itself from the recorded intent.
        ShadowActivity.IntentForResult learnMore = shadowOf(app.signInScreen).getNextStartedActivityForResult();
        LearnMoreActivity cards = Robolectric.buildActivity(LearnMoreActivity.class, learnMore.intent).setup().get();
        cards.findViewById(R.id.registerButton).performClick();
        ShadowActivity.IntentForResult form = shadowOf(cards).getNextStartedActivityForResult();
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, form.intent)
                .setup().get();
        ((EditText) registration.findViewById(R.id.usernameInput)).setText("new.user@example.com");
        ((EditText) registration.findViewById(R.id.passwordInput)).setText("New#2024x");
        ((EditText) registration.findViewById(R.id.verifyPasswordInput)).setText("New#2024x");
        ((EditText) registration.findViewById(R.id.companyInput)).setText("Example Ltd");
        registration.onSignUpClick(null);
        // Waits, up to 250 rounds of idle(20), while a progress dialog is the newest dialog, which
        // is while the sign-up request runs.
        for (int i = 0; i < 250 && ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            idle(20);
        }
        assertEquals("Your account has been created.", AppTestSupport.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);

        // the results go back as the system hands them: form -> learn more -> sign-in screen
        shadowOf(cards).receiveResult(form.intent, shadowOf(registration).getResultCode(),
                shadowOf(registration).getResultIntent());
        // The sign-in screen then receives learn more's result, which signs the new account in;
        // awaitSignIn waits for the main screen.
        shadowOf(app.signInScreen).receiveResult(learnMore.intent, shadowOf(cards).getResultCode(),
                shadowOf(cards).getResultIntent());
        MainActivities main = app.awaitSignIn();
        assertEquals("new.user@example.com", TorvoVia.session.currentServices.username);
        // The new account lists two of the services.
        assertEquals(Arrays.asList("Inventory check", "Visitor portal"), serviceNames(main));
    }
}
