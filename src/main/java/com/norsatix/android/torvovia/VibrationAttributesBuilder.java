/*
 * Returns a new, unconfigured VibrationAttributes.Builder on each call through a static factory in
 * an abstract holder class.
 */
package com.norsatix.android.torvovia;

import android.os.VibrationAttributes;

public abstract class VibrationAttributesBuilder {

    public static VibrationAttributes.Builder createBuilder() {
        return new VibrationAttributes.Builder();
    } //end: createBuilder

} //end: class VibrationAttributesBuilder
