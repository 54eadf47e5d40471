package com.honeywell.camera;

/**
 * The flash, focus and zoom that Camera_1_Manager falls back to when it opens the camera
 * (setDefaultCameraSettings). Each value is used only if the camera supports it.
 */
public class DefaultCameraSettings {
    private boolean flash;
    private String flashMode;
    private String focusMode;
    private int zoom;

    public DefaultCameraSettings(boolean flash, String flashMode, String focusMode, int zoom) {
        this.flash = flash;
        this.flashMode = flashMode;
        this.focusMode = focusMode;
        this.zoom = zoom;
    }

    public boolean getFlash() {
        return flash;
    }

    public String getFlashMode() {
        return flashMode;
    }

    public String getFocusMode() {
        return focusMode;
    }

    public int getZoom() {
        return zoom;
    }
}
