package com.norsatix.android.torvovia;

import android.app.Activity;
import android.content.Context;

/**
 * Activity base class that wraps every base context with the app environment's localized context
 * before attaching it.
 */
public abstract class BaseActivity extends Activity {

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(TorvoViaApp.environment.getLocalizedContext(newBase));
    }

}
