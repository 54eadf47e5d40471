package app.scan;

/**
 * Called before each BlendMode colour filter is built (API 29 and later). The platform's
 * BlendModeColorFilter needs no setup, so there is nothing to prepare.
 */
public abstract class ThemeHelper {

    public static void prepareBlendMode() {
    }
}
