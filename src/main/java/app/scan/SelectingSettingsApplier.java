package app.scan;

import com.torvovia.libs.scanengine.BatchResultsView;
import com.honeywell.plugins.DecodeBasePlugin;

public class SelectingSettingsApplier extends SettingsApplier {

	public static final String tag = null;
	public BarcodeScanner owner;

	public SelectingSettingsApplier(BarcodeScanner controller) {
		super(controller);
		owner = controller;
		// Batch options are applied once, at construction, and only when in SELECTING mode with a
		// BatchResultsView plugin. They are read from the SELECTING mode settings.
		if (getSelectingPlugin() != null) {
			ScannerSettings ss = ScannerSettings.forMode(ScannerMode.SELECTING);
			getSelectingPlugin().setManualRequired(ss.isBatchConfirmRequired());
			getSelectingPlugin().setEarlySubmitAllowed(ss.isBatchLessThanAllowed());
			getSelectingPlugin().setScanTotal(ss.getBatchCount());
			getSelectingPlugin().setBatchGlue(ss.getBatchGlue());
			getSelectingPlugin().setAutoExclude(ss.isBatchDefaultSelection());
		}
	}

	/**
	 * Returns null outside SELECTING mode or for other plugins, so callers must check for null.
	 */
	public BatchResultsView getSelectingPlugin() {
		ScannerMode sm = owner.getScanMode();
		DecodeBasePlugin plugin = owner.getPlugin();
		if (sm != ScannerMode.SELECTING || !(plugin instanceof BatchResultsView)) {
			return null;
		} else {
			return (BatchResultsView)plugin;
		}
	}
}
