package app.scan;

public enum OcrPreviewMode {
	NONE,
	VIEW_ONLY,
	EDITABLE;

	/**
	 * Matches names case-insensitively and returns null for unknown or null input.
	 */
	public static OcrPreviewMode getOcrPreview(String ocrPreview) {
		for (OcrPreviewMode s : values()) {
			if (s.name().equalsIgnoreCase(ocrPreview)) return s;
		}

		return null;
	}
}
