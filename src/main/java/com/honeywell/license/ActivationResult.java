package com.honeywell.license;

/**
 * The outcome of an activation, mapped from the decoder's integer result code.
 */
public enum ActivationResult {
    SUCCESS(1),
    FAILED_REJECTED(0),
    FAILED_UNKNOWN(-1);

    private final int code;

    ActivationResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Any code the decoder does not define reads as FAILED_UNKNOWN, never as SUCCESS.
     */
    public static ActivationResult fromInt(int code) {
        for (ActivationResult result : values()) {
            if (result.code == code) {
                return result;
            }
        }
        return FAILED_UNKNOWN;
    }
}
