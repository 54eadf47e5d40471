/*
 * Supplies the framing overlay for targeting mode. getFramingPlugin returns the settings' current
 * plugin only when the scan mode is TARGETING and that plugin is a WindowOverlayView; otherwise it
 * returns null.
 */
package app.scan;

import com.torvovia.libs.scanengine.WindowOverlayView;
import com.honeywell.plugins.DecodeBasePlugin;

public class TargetingPluginSource extends FramingModeHandler {

    public TargetingPluginSource(BarcodeScanner scanner) {
        super(scanner);
    }

    @Override
    public WindowOverlayView getFramingPlugin() {
        ScannerMode mode = this.scanSettings.getScanMode();
        DecodeBasePlugin plugin = this.scanSettings.getPlugin();
        if ((mode == ScannerMode.TARGETING) && (plugin instanceof WindowOverlayView)) {
            return ((WindowOverlayView)plugin);
        }
        return null;
    }

    @Override
    public ScannerMode getScanMode() {
        return ScannerMode.TARGETING;
    }
}
