package app.scan;

public enum ScannerMode {
	DEFAULT("DEFAULT"),
	SELECTING("SELECTING"),
	BATCH("BATCH"),
	FRAMING("FRAMING"),
	TARGETING("TARGETING"),
	FUSION("FUSION");

    public static final ScannerMode[] ALL_SCANNER_MODES = {DEFAULT, SELECTING, BATCH, FRAMING, TARGETING, FUSION};
	private String scannerModeString;

	ScannerMode(String scannerModeString) {
        this.scannerModeString = scannerModeString;
	}

	/**
	 * Case-insensitive match; returns null for unknown or null input, since equalsIgnoreCase(null)
	 * is false.
	 */
	public static ScannerMode getScannerMode(String scannerMode) {
		for (ScannerMode s : values()) {
			if (s.getScannerModeString().equalsIgnoreCase(scannerMode)) return s;
		}

		return null;
	}

	public String getScannerModeString() {
		return scannerModeString;
	}
}
