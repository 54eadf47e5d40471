package com.norsatix.android.torvovia;

import android.content.Context;

/**
 * Holds the application context for code that runs without an Activity or Service at hand
 * (remote config, webhooks, the sync service, settings). TorvoViaApp.onCreate sets it first, so
 * anything reached after the Application has started sees a non-null context.
 */
public class AppContextHolder {

    private static Context appContext;

    /**
     * The application context is kept rather than the given one, so no Activity is held past its
     * life.
     */
    public static void init(Context context) {
        Context app = context.getApplicationContext();
        appContext = (app != null) ? app : context;
    }

    /**
     * Null until init has run.
     */
    public static Context getContext() {
        return appContext;
    }
}
