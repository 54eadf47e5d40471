/*
 * Names the camera kinds the library can select, each with a lookup key, a display name and a
 * camera id that is filled in later.
 */
package com.honeywell.camera;

public enum CameraTypes {
    REAR("REAR", "BACK CAMERA"),
    /**
     * Its key differs from its constant name, so getByKey("REAR_CAMERA") finds it only through the
     * prefix fallback, which returns REAR.
     */
    REAR_CAMERA("REAR_DEFAULT", "BACK CAMERA"),
    REAR_DUAL_CAMERA("REAR_DUAL_CAMERA", "REAR DUAL CAMERA"),
    REAR_ULTRA_WIDE_CAMERA("REAR_ULTRA_WIDE_CAMERA", "REAR ULTRA WIDE CAMERA"),
    REAR_DUAL_WIDE_CAMERA("REAR_DUAL_WIDE_CAMERA", "REAR DUAL WIDE CAMERA"),
    REAR_TRIPLE_CAMERA("REAR_TRIPLE_CAMERA", "REAR TRIPLE CAMERA"),
    REAR_WIDE_ANGLE_CAMERA("REAR_WIDE_ANGLE_CAMERA", "REAR WIDE ANGLE CAMERA"),
    FRONT("FRONT", "FRONT CAMERA"),
    FRONT_CAMERA("FRONT_CAMERA", "FRONT CAMERA");

	private final String key;
    private final String name;
    /**
     * Enum constants are process-wide singletons, so the id set here is shared by every user of
     * the constant.
     */
    private String cameraId = null;

    CameraTypes(String key, String name) {
        this.key = key;
        this.name = name;
    }

    /**
     * Matches keys ignoring case first, then falls back by prefix, e.g. "front_tele" gives FRONT
     * and "REAR_MACRO" gives REAR; any other key gives null.
     */
    public static CameraTypes getByKey(String key) {
        for (CameraTypes cameraType : CameraTypes.values()) {
            if (cameraType.getKey().equalsIgnoreCase(key)) {
                return cameraType;
            }
        }

        // fall back to the generic type by prefix
        if (key.toUpperCase().startsWith("FRONT_")) {
            return FRONT;
        }
        if (key.toUpperCase().startsWith("REAR_")) {
            return REAR;
        }
        return null;
    }
    
    public String getKey(){
    	return this.key;
    }

    public String getCameraId() {
		return cameraId;
	}

	public void setCameraId(String cameraId) {
		this.cameraId = cameraId;
	}

	@Override
    public String toString() {
        // Returns the display name, so REAR and REAR_CAMERA both print as "BACK CAMERA".
        return name;
    }
}
