package org.gs1.gs1encoders;

/**
 * STAND-IN for the GS1 Syntax Engine Java binding's exception (no package registry serves the
 * binding): thrown when the encoder rejects its input data or a setting. The message is the
 * encoder's error message.
 */
public class GS1EncoderParameterException extends Exception {
    public GS1EncoderParameterException(String message) {
        super(message);
    }
}
