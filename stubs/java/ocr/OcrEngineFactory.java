package ocr;

import ocroptions.OcrEngineType;

/**
 * STAND-IN for the factory of the on-device text recogniser that OcrDecoder was written against
 * (see OcrEngine).
 */
public class OcrEngineFactory {

    public static OcrEngine create(OcrEngineType type) {
        return new OcrEngine();
    }
}
