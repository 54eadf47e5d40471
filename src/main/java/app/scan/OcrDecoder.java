package app.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import ocr.OcrEngine;
import ocr.OcrEngineFactory;
import ocr.OcrResult;
import ocrimage.OcrImage;
import ocroptions.OcrEngineType;

/**
 * OCR works in two phases: one frame starts recognition asynchronously, and a later frame returns
 * the recognized text.
 */
public class OcrDecoder implements Decoder {
	public static final String ocrSymbology = Symbology2.SESYM_OCR.getSymbologyString();
	public final OcrEngine ocrEngine;
	public String ocrText;
	public boolean busy;
	public Rect ocrBounds;
	public long startTime;
	public boolean targeting;
	public boolean framing;
	public ScanEngineManager scanEngine;
	public Bitmap ocrBitmap;

	public OcrDecoder(Context context) {
		busy = false;
		scanEngine = ScanEngineManager.getInstance(context);
		ocrEngine = OcrEngineFactory.create(OcrEngineType.DEFAULT);

		ScannerMode mode = scanEngine.getMode();
		if (mode == ScannerMode.TARGETING) {
			targeting = true;
			framing = false;
		} else if (mode == ScannerMode.FRAMING) {
			framing = true;
			targeting = false;
		} else if (mode == ScannerMode.FUSION) {
			FusionModeHandler fusion = (FusionModeHandler) scanEngine.getEngineBase();
			targeting = fusion.isTargetingEnabled();
			framing = fusion.isFramingEnabled();
		}
	}

	@Override
	public CaptureImageMode getCaptureMode() {
		return CaptureImageMode.SECaptureImageModeFull;
	}

	@Override
	public BarcodeResult[] decodeBytes(byte[] bytes) {
		// Raw bytes are never OCR'd.
		return null;
	}

	@Override
	public BarcodeResult[] decodeBitmap(final Bitmap bitmap, Rect bounds) {
		return processFrame(bitmap, bounds);
	}

	public final void clearResults() {
		ocrText = null;
		ocrBitmap = null;
		ocrBounds = null;
	}

	// Starts OCR on an idle frame; the recognized text is returned on a later frame.
	public final BarcodeResult[] processFrame(final Bitmap bitmap, final Rect bounds) {
		// Only one OCR runs at a time. busy stays true until buildResult() or a failed task clears
		// it.
		if (scanEngine.engine.isOcrScanning() && scanEngine.isDecodingEnabled() && !busy) {
			busy = true;

			startTime = System.currentTimeMillis();
			ocrBounds = bounds;
			ocrBitmap = bitmap;


			// In framing mode the crop is recognized. In targeting mode the bounds are passed on
			// to filter words.
			Bitmap ocrBmp = framing && bounds != null ? BarcodeScanner.cropBitmap(bitmap, bounds) : bitmap;
			Rect ocrBnds = targeting ? new Rect(bounds) : null;
			runOcr(ocrBmp, ocrBnds);
			return null;
		} else if (ocrText != null && busy) {
			// We have meaningful OCR Text
			return buildResult();
		} else if (busy) {
			// Busy scanning OCR frames
			return null;
		} else {
			// When OCR is disabled or paused while idle, stale results are dropped.
			clearResults();
			return null;
		}
	}

	public final BarcodeResult[] buildResult() {
		long endTime = System.currentTimeMillis();
		// startTime is reused to hold the elapsed milliseconds.
		startTime = endTime - startTime;
		BarcodeResult result = new BarcodeResult(this.ocrText, null, ocrSymbology, this.ocrBitmap, this.ocrBounds, null, startTime);
		clearResults();
		busy = false;
		return new BarcodeResult[] {result};
	}

	@Override
	public boolean isExclusiveDecoder() {
		return false;
	}

	/**
	 * Starts from an empty Rect, so with no block bounds the result is empty but never null.
	 */
	public final Rect unionBounds(final OcrResult ocrResult) {
		final Rect bounds = new Rect();
		for (final OcrResult.OcrBlock block : ocrResult.getBlocks()) {
			final Rect blockBounds = block.getBounds();
			if (blockBounds != null) {
				bounds.union(blockBounds);
			}
		}
		return bounds;
	}

	/**
	 * Keeps only words that intersect measurement and unions their bounds into bounds, which is
	 * mutated. Blocks are separated by a blank line, and lines by a newline.
	 */
	public final String extractText(final OcrResult ocrResult, Rect measurement, Rect bounds) {
		String ocrText = "";

		for (final OcrResult.OcrBlock block : ocrResult.getBlocks()) {
			if (!TextUtils.isEmpty(ocrText)) {
				ocrText += "\n";
			}
			for (final OcrResult.OcrLine line : block.getLines()) {
				if (!TextUtils.isEmpty(ocrText)) {
					ocrText += "\n";
				}

				for (final OcrResult.OcrWord word : line.getWords()) {
					// Copied because intersect() overwrites the Rect it is called on.
					final Rect wordBounds = new Rect(word.getBounds());
					if (wordBounds.intersect(measurement)) {
						ocrText = ocrText.concat(word.getText()).concat(" ");
						bounds.union(word.getBounds());
					}
				}
				ocrText = ocrText.replaceAll("\\s$", "");
			}
			ocrText = ocrText.replaceAll("\\n$", "");
		}
		return ocrText.replaceAll("\\n\\n$", "");
	}

	public final Task runOcr(final Bitmap bitmap, final Rect bounds) {
		final OcrImage image = OcrImage.fromBitmap(bitmap, 0);
		return ocrEngine.process(image).addOnSuccessListener(
						new OnSuccessListener<OcrResult>() {
							@Override
							public void onSuccess(final OcrResult ocrResult) {
								handleResult(ocrResult, bounds);
							}
						})
				.addOnCompleteListener(
						new OnCompleteListener<OcrResult>() {
							@Override
							public void onComplete(final Task<OcrResult> task) {
								// A failure resets busy so the next frame can start a new OCR.
								// Success is handled in handleResult.
								if (!task.isSuccessful()) {
									clearResults();
									busy = false;
								}
							}
						});
	}

	/**
	 * Non-empty text is stored in ocrText and busy is left true, so the next processFrame returns
	 * it.
	 */
	public final void handleResult(final OcrResult ocrResult, final Rect bounds) {
		if (ocrResult == null) {
			busy = false;
			return;
		}

		String text = ocrResult.getText();
		if (TextUtils.isEmpty(text)) {
			busy = false;
			return;
		}

		final boolean cropped = ocrBounds != null;
		if (ocrBounds == null) {
			Rect ribbonBounds = unionBounds(ocrResult);
			if (ribbonBounds == null) {
				busy = false;
				return;
			} else {
				ocrBounds = ribbonBounds;
			}
		}

		if (bounds != null) {
			try {
				text = extractText(ocrResult, bounds, ocrBounds);
			} catch (Exception e) {
				text = ocrResult.getText();
			}
		} else {
			Rect newBounds = unionBounds(ocrResult);
			if (newBounds != null) {
				if (framing && cropped) {
					// Framing OCR ran on a crop, so bounds are shifted to frame coordinates. For
					// example, a crop at (100,50) with a block at (10,5) gives (110,55).
					newBounds.offsetTo(ocrBounds.left + newBounds.left, ocrBounds.top + newBounds.top);
				}
				ocrBounds = newBounds;
			}
		}

		if (!TextUtils.isEmpty(text)) {
			ocrText = text;
		} else {
			busy = false;
		}
	}
}
