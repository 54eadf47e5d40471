package com.norsatix.android.torvovia;

import android.app.ListActivity;
import android.content.Context;

/**
 * List activity base class that wraps every base context with the app environment's localized
 * context before attaching it.
 */
public abstract class BaseListActivity extends ListActivity {

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(TorvoViaApp.environment.getLocalizedContext(newBase));
    }

}
