/*
 * Applies framing settings to the active plugin when the scanner is in FRAMING mode and that
 * plugin is a WindowOverlayView. Frame geometry and touch resizing are delegated to a
 * FramingHandler. The constructor sets the window mode and touch resizing from the FRAMING
 * defaults, and applySettings then sizes the frame from the current settings.
 */
package app.scan;

import android.graphics.Rect;

import com.torvovia.libs.scanengine.WindowOverlayView;
import com.honeywell.barcode.WindowMode;
import com.honeywell.plugins.DecodeBasePlugin;

public class FramingModeHandler extends SettingsApplier {

    public BarcodeScanner scanSettings;
    public FramingHandler framingController;

    public FramingModeHandler(BarcodeScanner scanManager) {
        super(scanManager);

        // This must be set before getFramingPlugin is first called, because that method reads
        // scanSettings.
        scanSettings = scanManager;
        framingController = new FramingHandler(getFramingPlugin(), scanSettings);

        if (getFramingPlugin() != null) {
            // getScanMode returns FRAMING in this class, so these are the FRAMING defaults, and
            // WINDOWING is chosen unless that profile reports another mode.
            ScannerSettings profile = ScannerSettings.forMode(getScanMode());

            if (profile.getScannerMode() == ScannerMode.FRAMING) {
                getFramingPlugin().setWindowMode(WindowMode.WINDOWING);
            } else {
                getFramingPlugin().setWindowMode(WindowMode.CENTERING);
            }

            getFramingPlugin().enableTouchResizing(profile.isFrameResizable());
        }
    }

    /**
     * The first frame source present is used, in this order: rect, width and height, percentage
     * rect, percentage width and height. A size of -1 means unset. With none set, FRAMING falls
     * back to a 50 by 50 percentage frame via setFramePercentSize.
     */
    @Override
    public void applySettings() {
        super.applySettings();

        ScannerSettings profile = scanSettings.getSettings();

        if (profile.getFrame() != null) {
            setFramingRect(profile.getFrame());
        } else if (profile.getFrameWidth() != -1 && profile.getFrameHeight() != -1) {
            setTargetSize(profile.getFrameWidth(), profile.getFrameHeight());
        } else if (profile.getPercentageFrame() != null) {
            setTargetRect(profile.getPercentageFrame());
        } else if (profile.getPercentageWidth() != -1 && profile.getPercentageHeight() != -1) {
            setFramingSize(profile.getPercentageWidth(), profile.getPercentageHeight());
        } else if (getScanMode() == ScannerMode.FRAMING) {
            setFramingSize(50, 50);
        } else if (getScanMode() == ScannerMode.TARGETING) {
            setTargetSize(50, 50);
        }

        setTouchResizing(profile.isFrameResizable());
    }

    public Rect getWindowRect() {

        if (getFramingPlugin() == null) {
            return null;
        }

        return getFramingPlugin().getWindowRect();
    }

    /**
     * Returns the active plugin only when the scanner's own mode is FRAMING and the plugin is a
     * WindowOverlayView. Otherwise it returns null, and getWindowRect then returns null.
     */
    public WindowOverlayView getFramingPlugin() {
        ScannerMode scannerMode = scanSettings.getScanMode();
        DecodeBasePlugin activePlugin = scanSettings.getPlugin();
        if (scannerMode == ScannerMode.FRAMING && (activePlugin instanceof WindowOverlayView)) {
            return (WindowOverlayView) activePlugin;
        }
        return null;
    }


    public ScannerMode getScanMode() {
        return ScannerMode.FRAMING;
    }

    /**
     * Reports the FramingHandler's touch-resizing flag.
     */
    public boolean isFramingActive() {
        return framingController.isTouchResizing();
    }

    public void setTargetSize(int width, int height) {
        framingController.setCenteredSize(width, height);
    }

    public void setFramingRect(Rect rect) {
        framingController.setFrame(rect);
    }

    public void setFramingSize(int targetingWidth, int targetingHeight) {
        framingController.setFramePercentSize(targetingWidth, targetingHeight);
    }

    public void setTargetRect(Rect rect) {
        framingController.setFramePercentRect(rect);
    }

    public void setTouchResizing(boolean enableTouchResizing) {
        framingController.setTouchResizing(enableTouchResizing);
    }
}
