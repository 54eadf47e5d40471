package org.gs1.gs1encoders;

/**
 * STAND-IN for the GS1 Syntax Engine Java binding's exception (no package registry serves the
 * binding): thrown when the encoder cannot be set up at all.
 */
public class GS1EncoderGeneralException extends Exception {
    public GS1EncoderGeneralException(String message) {
        super(message);
    }
}
