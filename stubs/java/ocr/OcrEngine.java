package ocr;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import ocrimage.OcrImage;

/**
 * STAND-IN for the on-device text recogniser that OcrDecoder was written against. No OCR engine
 * is served by Maven Central, so this one recognises no text: every image gives a successful,
 * empty result, and OcrDecoder then reports nothing (as it does for an image without text).
 */
public class OcrEngine {

    OcrEngine() {
    }

    public Task<OcrResult> process(OcrImage image) {
        return Tasks.forResult(OcrResult.empty());
    }
}
