/*
 * Keeps the fusion batch, framing and targeting options in step between the stored settings and a
 * WindowScanOverlay plugin, with frame geometry handled through a FramingHandler. The constructor
 * seeds the overlay from the FUSION defaults through applyConfig. applySettings later replays the
 * current settings through the setters with reapply false, so none of them calls
 * scanSettings.applySettings. Batch setters need batch mode and the overlay (isFusionReady);
 * geometry setters need framing or targeting and the overlay (isTargetingReady).
 */
package app.scan;

import android.graphics.Rect;

import com.honeywell.barcode.WindowMode;
import com.honeywell.plugins.DecodeBasePlugin;

/**
 * Keeps the fusion overlay and the stored ScannerSettings in step. Most setters write both, and
 * only in FUSION mode with a WindowScanOverlay active.
 */
public class FusionModeHandler extends SettingsApplier {

    public static final String UNUSED_TAG = null;

    public final BarcodeScanner scanSettings;
    public FramingHandler fusionController;

    public FusionModeHandler(BarcodeScanner barcodeScanner) {
        super(barcodeScanner);

        scanSettings = barcodeScanner;
        // A null plugin passes this cast, but a plugin of any other type throws ClassCastException
        // during construction.
        fusionController = new FramingHandler((ConfigurablePlugin) barcodeScanner.getPlugin(), scanSettings);
        // applyConfig runs last because it reaches scanSettings through getFusionPlugin.
        applyConfig();
    }

    private ScannerMode getFusionMode() {
        return ScannerMode.FUSION;
    }

    /**
     * In FUSION mode the flag is stored even when no overlay is active. With reapply true, the
     * whole settings object is then pushed through scanSettings.applySettings.
     */
    public final void setFramingEnabled(boolean enable, boolean reapply) {
        if (scanSettings.getScanMode() == getFusionMode()) {
            scanSettings.getSettings().setFusionFramingEnabled(enable);
            if (isFusionPlugin(getFusionPlugin())) {
                ((WindowScanOverlay) getFusionPlugin()).setWindowing(enable);
            }

            if (reapply) {
                scanSettings.applySettings(scanSettings.getSettings());
            }
        }
    }

    public final void setTargetingEnabled(boolean enable, boolean reapply) {
        if (scanSettings.getScanMode() == getFusionMode()) {
            scanSettings.getSettings().setFusionTargetingEnabled(enable);
            if (isFusionPlugin(getFusionPlugin())) {
                ((WindowScanOverlay) getFusionPlugin()).setCentering(enable);
            }

            if (reapply) {
                scanSettings.applySettings(scanSettings.getSettings());
            }
        }
    }

    /**
     * Writes the flag to the overlay through setEarlySubmitAllowed and to batchLessThanAllowed in
     * settings. If isFusionReady is false, neither is changed.
     */
    public void setZoomEnabled(boolean zoomable) {
        if (isFusionReady()) {
            ((WindowScanOverlay) getFusionPlugin()).setEarlySubmitAllowed(zoomable);
            scanSettings.getSettings().setBatchLessThanAllowed(zoomable);
        }
    }

    public final void applyWindowMode(WindowMode windowMode) {
        if (isTargetingReady()) {
            fusionController.setWindowMode(windowMode);
        }
    }

    /**
     * Framing takes precedence: when framing is stored as on, targeting is written back as off,
     * even if it was stored as on. Batch options are replayed only while batch is enabled.
     */
    @Override
    public void applySettings() {
        super.applySettings();

        ScannerSettings profile = scanSettings.getSettings();

        setFusionBatchEnabled(profile.isFusionBatchEnabled(), false);

        if (profile.isFusionFramingEnabled()) {
            setFramingEnabled(profile.isFusionFramingEnabled(), false);
            setTargetingEnabled(false, false);
        } else {
            setFramingEnabled(false, false);
            setTargetingEnabled(profile.isFusionTargetingEnabled(), false);
        }

        if (profile.isFusionBatchEnabled()) {
            setEnabledFlag(profile.isBatchConfirmRequired());
            setZoomEnabled(profile.isBatchLessThanAllowed());
            setZoom(profile.getBatchCount());
            setProfileName(profile.getBatchGlue());
            setInvertFlag(profile.isBatchDefaultSelection());
        }

        // The frame-source precedence matches framing mode. With no source set, framing falls back
        // to a 50 by 50 percentage size through setTargetSize, and targeting alone falls back to
        // setCenteredSize(50, 50) through setFrameSize.
        if (profile.isFusionFramingEnabled() || profile.isFusionTargetingEnabled()) {
            if (profile.getFrame() != null) {
                setFrameRect(profile.getFrame());
            } else if (profile.getFrameWidth() != -1 && profile.getFrameHeight() != -1) {
                setFrameSize(profile.getFrameWidth(), profile.getFrameHeight());
            } else if (profile.getPercentageFrame() != null) {
                setTargetRect(profile.getPercentageFrame());
            } else if (profile.getPercentageWidth() != -1 && profile.getPercentageHeight() != -1) {
                setTargetSize(profile.getPercentageWidth(), profile.getPercentageHeight());
            } else if (profile.isFusionFramingEnabled()) {
                setTargetSize(50, 50);
            } else if (profile.isFusionTargetingEnabled()) {
                setFrameSize(50, 50);
            }

            setTouchResizing(profile.isFrameResizable());

            if (profile.isFusionFramingEnabled()) {
                applyWindowMode(WindowMode.WINDOWING);
            } else if (profile.isFusionTargetingEnabled()) {
                applyWindowMode(WindowMode.CENTERING);
            }
        }
    }

    public final boolean isFusionReady() {
        return isFusionEnabled() && isFusionPlugin(getFusionPlugin());
    }

    public final boolean isTargetingReady() {
        return isWindowMode() && isFusionPlugin(getFusionPlugin());
    }

    public Rect getWindowRect() {
        if (isTargetingReady()) {
            return fusionController.getWindow();
        }
        return null;
    }

    /**
     * Returns the active plugin, typed as ConfigurablePlugin, only in FUSION mode when it is a
     * WindowScanOverlay. The setters cast it back to WindowScanOverlay.
     */
    public final ConfigurablePlugin getFusionPlugin() {
        ScannerMode scannerMode = scanSettings.getScanMode();
        DecodeBasePlugin activePlugin = scanSettings.getPlugin();
        if (scannerMode == getFusionMode() && isFusionPlugin(activePlugin)) {
            return (ConfigurablePlugin) activePlugin;
        }
        return null;
    }

    /**
     * Reports the controller's touch-resizing flag, or false when no window mode or overlay is
     * active.
     */
    public boolean isInWindow() {
        if (isTargetingReady()) {
            return fusionController.isTouchResizing();
        }
        return false;
    }

    public final boolean isWindowMode() {
        return isFramingEnabled() || isTargetingEnabled();
    }

    public boolean isFusionEnabled() {
        return scanSettings.getSettings().isFusionBatchEnabled();
    }

    public boolean isFramingEnabled() {
        return scanSettings.getSettings().isFusionFramingEnabled();
    }

    public final boolean isFusionPlugin(DecodeBasePlugin plugin) {
        return plugin instanceof WindowScanOverlay;
    }

    public boolean isTargetingEnabled() {
        return scanSettings.getSettings().isFusionTargetingEnabled();
    }

    /**
     * Seeds the overlay from the FUSION defaults of ScannerSettings.forMode, not from the current
     * settings. Window mode is OFF when neither framing nor targeting is on.
     */
    public final void applyConfig() {
        // Every option here is set directly on the overlay, and nothing is written to the stored
        // settings. If no WindowScanOverlay is active, nothing happens.
        ScannerSettings profile = ScannerSettings.forMode(getFusionMode());

        if (isFusionPlugin(getFusionPlugin())) {
            WindowScanOverlay cfgPlugin = (WindowScanOverlay) getFusionPlugin();
            cfgPlugin.setWindowingEnabled(profile.isFusionBatchEnabled());

            cfgPlugin.setWindowing(profile.isFusionFramingEnabled());
            cfgPlugin.setCentering(profile.isFusionTargetingEnabled());

            cfgPlugin.setManualRequired(profile.isBatchConfirmRequired());
            cfgPlugin.setEarlySubmitAllowed(profile.isBatchLessThanAllowed());

            cfgPlugin.setScanTotal(profile.getBatchCount());
            cfgPlugin.setBatchGlue(profile.getBatchGlue());
            cfgPlugin.setAutoExclude(profile.isBatchDefaultSelection());

            cfgPlugin.setDragEnabled(profile.isFrameResizable());

            if (profile.isFusionFramingEnabled()) {
                cfgPlugin.setWindowMode(WindowMode.WINDOWING);
            } else if (profile.isFusionTargetingEnabled()) {
                cfgPlugin.setWindowMode(WindowMode.CENTERING);
            } else {
                cfgPlugin.setWindowMode(WindowMode.OFF);
            }
        }
    }

    /**
     * This and the next three setters share a pattern: when isFusionReady, the value goes to the
     * overlay and to the matching batch setting; otherwise both stay unchanged. Here the value is
     * the overlay's scan total and the stored batch count.
     */
    public void setZoom(int zoom) {
        if (isFusionReady()) {
            ((WindowScanOverlay) getFusionPlugin()).setScanTotal(zoom);
            scanSettings.getSettings().setBatchCount(zoom);
        }
    }

    /**
     * Sets the overlay's batch glue and the stored batch glue.
     */
    public void setProfileName(String batchGlue) {
        if (isFusionReady()) {
            ((WindowScanOverlay) getFusionPlugin()).setBatchGlue(batchGlue);
            scanSettings.getSettings().setBatchGlue(batchGlue);
        }
    }

    /**
     * Sets the overlay's manual-required flag and the stored batch confirmation flag.
     */
    public void setEnabledFlag(boolean confirmation) {
        if (isFusionReady()) {
            ((WindowScanOverlay) getFusionPlugin()).setManualRequired(confirmation);
            scanSettings.getSettings().setBatchConfirmRequired(confirmation);
        }
    }

    /**
     * Sets the overlay's auto-exclude flag and the stored default batch selection.
     */
    public void setInvertFlag(boolean invertSelection) {
        if (isFusionReady()) {
            ((WindowScanOverlay) getFusionPlugin()).setAutoExclude(invertSelection);
            scanSettings.getSettings().setBatchDefaultSelection(invertSelection);
        }
    }

    /**
     * The geometry setters act only when isTargetingReady, and none of them writes to stored
     * settings. This one passes the size to setCenteredSize.
     */
    public void setFrameSize(int width, int height) {
        if (isTargetingReady()) {
            fusionController.setCenteredSize(width, height);
        }
    }

    public void setFrameRect(Rect rect) {
        if (isTargetingReady()) {
            fusionController.setFrame(rect);
        }
    }

    public void setTargetSize(int targetingWidth, int targetingHeight) {
        if (isTargetingReady()) {
            fusionController.setFramePercentSize(targetingWidth, targetingHeight);
        }
    }

    public void setTargetRect(Rect rect) {
        if (isTargetingReady()) {
            fusionController.setFramePercentRect(rect);
        }
    }

    public void setTouchResizing(boolean enableTouchResizing) {
        if (isTargetingReady()) {
            fusionController.setTouchResizing(enableTouchResizing);
        }
    }

    /**
     * Follows the same rules as setFramingEnabled: in FUSION mode the flag is stored regardless of
     * the overlay, and the overlay's windowingEnabled mirrors it when present.
     */
    public final void setFusionBatchEnabled(boolean enable, boolean reapply) {
        if (scanSettings.getScanMode() == getFusionMode()) {
            scanSettings.getSettings().setFusionBatchEnabled(enable);

            if (isFusionPlugin(getFusionPlugin())) {
                ((WindowScanOverlay) getFusionPlugin()).setWindowingEnabled(enable);
            }

            if (reapply) {
                scanSettings.applySettings(scanSettings.getSettings());
            }
        }
    }
}
