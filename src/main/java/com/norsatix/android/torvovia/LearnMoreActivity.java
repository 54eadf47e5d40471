/*
 * Shows the "learn more" screen as a set of action cards that all report clicks to
 * onClickListener. The register card opens either the website or RegistrationActivity, depending
 * on a remote config flag. A successful in-app registration comes back through onActivityResult,
 * which passes the returned intent on as this activity's result and closes it. Each action also
 * logs an analytics event through TorvoVia.logEventWithMap.
 */
package com.norsatix.android.torvovia;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

public class LearnMoreActivity extends BaseActivity implements InfoActionCardView.ActionListener {

    public final void openRegistrationInApp() {
        TorvoVia.logEventWithMap("regis_open_in_app", null);
        // The button id doubles as the request code, so onActivityResult can recognise this launch
        // by comparing against Ids.registerButton.
        startActivityForResult(new Intent(this, RegistrationActivity.class), Ids.registerButton);
    }

    public final void openRegistrationInWeb() {
        // Builds a tag of the form android-<OS release>_<app name>_<app version> and appends it as
        // the app-source query parameter. This relies on the remote registration URL already
        // having a query string, since it is joined with "&".
        String source =
            "android-" + android.os.Build.VERSION.RELEASE + "_" +
                getResources().getString(Strings.appName) + "_" + TorvoVia.getAppVersion(this);
        String webUrl =
            RemoteConfig.getRegistrationUrl() + "&app-source=" + source;
        // If opening the link fails, the error is logged and an error event is recorded instead of
        // crashing the screen.
        try {
            TorvoVia.logEventWithMap("regis_open_in_web", null);
            AppUtils.openLink(this, webUrl);
        } catch (Exception ex) {
            Log.e("readr", "Registration web Uri exception", ex);
            TorvoVia.logEventWithMap("regis_in_web_error", null);
        }
    }

    public final void openLearnMoreWebsite() {
        String url = "https://www.vendor.example/?utm_source=website&utm_medium=below_register";
        try {
            TorvoVia.logEventWithMap("view_opened_learn_more_visit_torvovia", null);
            AppUtils.openLink(this, url);
        } catch (Exception ex) {
            Log.e("readr", "Learn more web Uri exception", ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a success result for the register request finishes this screen; every other
        // combination, including unrelated request codes, is logged as a registration error.
        if (requestCode == Ids.registerButton &&
            resultCode == Ids.registrationSuccess) {

            TorvoVia.logEventWithMap("regis_in_app_success", null);
            Intent result = new Intent();
            String servicesXML = data.getStringExtra("servicesXML");
            result.putExtra("servicesXML", servicesXML);

            // The registration activity's own intent, carrying its servicesXML extra, becomes this
            // activity's result.
            setResult(Ids.registrationSuccess, data);
            finish();
        } else {
            TorvoVia.logEventWithMap("regis_in_app_error", null);
        }
    }

    @Override
    public void onClickListener(View actionView) {
        int id = actionView.getId();
        if (id == Ids.registerButton) {
            if (RemoteConfig.isWebRegistration()) {
                openRegistrationInWeb();
            } else {
                openRegistrationInApp();
            }
        } else if (id == Ids.sdProDemoButton) {
            TorvoVia.logEventWithMap("view_opened_sd_pro_demo", null);
            startActivity(new Intent(this, SDProDemoActivity.class));
        } else if (id == Ids.visitWebsiteButton) {
            openLearnMoreWebsite();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title feature must be requested before setContentView, and its layout is set
        // right after, or the window rejects it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(Layouts.activityLearnMore);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, Layouts.titleBar);

        TorvoVia.setupTitleBar(this);

        // Handle register button click
        InfoActionCardView registerCard = findViewById(Ids.registerCard);
        registerCard.setListener(this);

        // Handle sd pro demo
        {
            InfoActionCardView demoCard = findViewById(Ids.sdProDemoCard);
            // The demo card is hidden entirely (GONE, taking no space) unless remote config
            // enables it, but its listener is attached either way.
            demoCard.setVisibility(
                RemoteConfig.shouldShowSdProDemo() ? View.VISIBLE : View.GONE);
            demoCard.setListener(this);
        }

        // Handle visit website button click
        InfoActionCardView visitWebsiteCard = findViewById(Ids.visitWebsiteCard);
        visitWebsiteCard.setListener(this);
    }
}
