/*
 * Keeps batch-scan options in step between ScannerSettings and a BatchResultsView plugin. If a
 * plugin is present, the constructor seeds it from ScannerSettings.forMode(BATCH). applySettings
 * pushes engine.getSettings() through the setters, and each setter writes the plugin first and the
 * settings second.
 */
package app.scan;

import com.honeywell.plugins.DecodeBasePlugin;

import com.torvovia.libs.scanengine.BatchResultsView;

public class BatchSettings extends SettingsApplier {
    public static final String TAG = null;
    public final BarcodeScanner engine;

    public BatchSettings(BarcodeScanner engine) {
        super(engine);
        // Must be assigned before the getBatchPlugin call below, since that method reads this
        // field.
        this.engine = engine;

        if (getBatchPlugin() != null) {
            // Initial values come from the per-mode settings, not from engine.getSettings().
            ScannerSettings settings = ScannerSettings.forMode(getMode());

            getBatchPlugin().setManualRequired(settings.isBatchConfirmRequired());
            getBatchPlugin().setEarlySubmitAllowed(settings.isBatchLessThanAllowed());
            getBatchPlugin().setScanTotal(settings.getBatchCount());
            getBatchPlugin().setBatchGlue(settings.getBatchGlue());
            getBatchPlugin().setAutoExclude(settings.isBatchDefaultSelection());
        }
    }

    @Override
    public void applySettings() {
        super.applySettings();

        ScannerSettings settings = engine.getSettings();

        // These setters dereference getBatchPlugin() without a check. This needs batch mode and a
        // BatchResultsView plugin; otherwise a NullPointerException is thrown before the engine
        // settings are written.
        setBatchConfirmRequired(settings.isBatchConfirmRequired());
        setBatchLessThanAllowed(settings.isBatchLessThanAllowed());
        setBatchLimit(settings.getBatchCount());
        setBatchLabel(settings.getBatchGlue());
        setBatchDefaultSelection(settings.isBatchDefaultSelection());
    }

    public String getSummary() {
        // Same requirement as the setters: outside batch mode the plugin is null and this throws.
        return getBatchPlugin().getBatchGlue();
    }

    // The batch plugin is only available while the engine is in batch mode.
    public BatchResultsView getBatchPlugin() {
        ScannerMode mode = engine.getScanMode();
        DecodeBasePlugin plugin = engine.getPlugin();

        if (mode == ScannerMode.BATCH && plugin instanceof BatchResultsView) {
            return (BatchResultsView)plugin;
        } else {
            return null;
        }
    }

    public ScannerMode getMode() {
        return ScannerMode.BATCH;
    }

    public void setBatchLimit(int value) {
        getBatchPlugin().setScanTotal(value);
        engine.getSettings().setBatchCount(value);
    }

    public void setBatchLabel(String value) {
        getBatchPlugin().setBatchGlue(value);
        engine.getSettings().setBatchGlue(value);
    }

    public void setBatchConfirmRequired(boolean isEnabled) {
        getBatchPlugin().setManualRequired(isEnabled);
        engine.getSettings().setBatchConfirmRequired(isEnabled);
    }

    public void setBatchDefaultSelection(boolean isEnabled) {
        getBatchPlugin().setAutoExclude(isEnabled);
        engine.getSettings().setBatchDefaultSelection(isEnabled);
    }

    public void setBatchLessThanAllowed(boolean isEnabled) {
        getBatchPlugin().setEarlySubmitAllowed(isEnabled);
        engine.getSettings().setBatchLessThanAllowed(isEnabled);
    }
}
