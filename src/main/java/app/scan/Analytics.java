package app.scan;

import java.util.Map;

public abstract class Analytics {
    public static volatile AnalyticsTracker tracker;

    public static void setTracker(AnalyticsTracker tracker) {
        Analytics.tracker = tracker;
    }

    public static void trackEvent(String name, Map<String, String> values) {
        // The volatile field is read once, so a concurrent setTracker(null) cannot clear it
        // between the check and the call.
        AnalyticsTracker tracker = Analytics.tracker;
        if (tracker == null ) return;
        // Tracker exceptions are swallowed so that analytics never break scanning.
        try {
            tracker.trackEvent(name, values);
        } catch (Exception e) {
        }
    }

    public static void trackException(String name, Exception e) {
        AnalyticsTracker tracker = Analytics.tracker;
        if (tracker == null) return;
        try {
            tracker.trackException(name, e);
        } catch (Exception e2) {
        }
    }
}
