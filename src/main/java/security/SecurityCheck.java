package security;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks compromised (rooted or running a test build). AppUtils runs it
 * once in the background and keeps the answer as "1"/"0"; the session sends it as
 * is_compromised.
 */
public class SecurityCheck {

    /** Where an su binary is found on rooted devices. */
    public static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/su",
            "/system/usr/we-need-root/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/su/bin/su", "/system/app/Superuser.apk"
    };

    public final Context context;

    public SecurityCheck(Context context) {
        this.context = context;
    }

    /**
     * True when the system is signed with test keys or an su binary is present.
     */
    public boolean check() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
