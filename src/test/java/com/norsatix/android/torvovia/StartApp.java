package com.norsatix.android.torvovia;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The README's start command (not a test: surefire's default names leave it out). Starts the
 * back-end stand-in and the app from its launcher, prints the sign-in screen, signs in with the
 * account of -Dstart.user (default demo; the password is -Dstart.password, else the account's own
 * from stubs/server/data/accounts.properties), prints what follows (MainActivities' tabs and the
 * services, or the server's error on the sign-in screen), with -Dstart.service=ID selects that
 * service as the services tab does and prints the screen again, logs out and prints the sign-in
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws IOException {
        String user = System.getProperty("start.user", AppTestSupport.USER);
        String password = System.getProperty("start.password", accountPassword(user));

        AppTestSupport app = AppTestSupport.start();
        System.out.println("Back-end stand-in on " + AppTestSupport.server().url());
        printScreen("Sign-in screen (TorvoVia)", app.signInScreen.getWindow().getDecorView());

        System.out.println("\nSigning in as " + user + " ...");
        MainActivities main = app.signIn(user, password, false);
        if (main == null) {
            System.out.println("\n== Sign-in screen shows an error: " + AppTestSupport.dialogMessage());
            return;
        }
        printScreen("Main screen (MainActivities)", main.getWindow().getDecorView());
        printTabs(main);
        ListAdapter services = ((ServicesActivity) main.getCurrentActivity()).getListView().getAdapter();
        System.out.println("Services:");
        for (int i = 0; i < services.getCount(); i++) {
            ServiceConfig service = (ServiceConfig) services.getItem(i);
            System.out.println("  " + service.serviceId + "  " + service.serviceName);
        }

        String serviceId = System.getProperty("start.service");
        if (serviceId != null) {
            System.out.println("\nSelecting service " + serviceId + " ...");
            AppTestSupport.selectService(main, serviceId);
            printScreen("Main screen (MainActivities)", main.getWindow().getDecorView());
            printTabs(main);
        }

        System.out.println("\nLogging out (back on the services tab, remember me unchecked) ...");
        app.logout(false);
        printScreen("Sign-in screen", app.signInScreen.getWindow().getDecorView());
    }

    static void printTabs(MainActivities main) {
        TabWidget tabs = main.getTabWidget();
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            labels.append(i == 0 ? "" : " | ")
                    .append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_widget_label)).getText());
        }
        System.out.println("Tabs: " + labels + "   (current: " + main.getTabHost().getCurrentTabTag() + ")");
    }

    /** The password of the stand-in's account, or empty for an unknown user. */
    static String accountPassword(String user) throws IOException {
        Properties accounts = new Properties();
        try (InputStream in = new FileInputStream(AppTestSupport.server().dataDir().resolve("accounts.properties").toFile())) {
            accounts.load(in);
        }
        return accounts.getProperty(user + ".password", "");
    }

    static void printScreen(String title, View root) {
        System.out.println("\n== " + title);
        printTexts(root);
    }

    /** The visible texts: labels, fields (their hint when empty) and check boxes. */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString();
            if (view instanceof EditText) {
                boolean secret = (text.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
                shown = "[" + (shown.isEmpty() ? text.getHint() : secret ? "*".repeat(shown.length()) : shown) + "]";
            } else if (view instanceof CheckBox) {
                shown = (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + shown;
            }
            if (!shown.trim().isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
