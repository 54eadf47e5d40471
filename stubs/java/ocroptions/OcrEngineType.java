package ocroptions;

/**
 * STAND-IN for the options of the on-device text recogniser that OcrDecoder was written against
 * (not served by Maven Central). Only the default recogniser exists.
 */
public enum OcrEngineType {
    DEFAULT
}
