package com.norsatix.android.torvovia;

import android.app.TabActivity;
import android.content.Context;

/**
 * Tab activity base class that wraps every base context with the app environment's localized
 * context before attaching it.
 */
public abstract class BaseTabActivity extends TabActivity {

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(TorvoViaApp.environment.getLocalizedContext(newBase));
    }

}
