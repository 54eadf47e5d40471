/*
 * Three capture-image modes that a Decoder reports through getCaptureMode.
 */
package app.scan;

public enum CaptureImageMode {
    SECaptureImageModeFull,
    SECaptureImageModeDecodeFrame,
    SECaptureImageModeSampleBuffer;
}
