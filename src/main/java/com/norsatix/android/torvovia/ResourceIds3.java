/*
 * Holds three fixed integers in public static fields that are not final, so code that reads them
 * sees any later reassignment.
 */
package com.norsatix.android.torvovia;

public abstract class ResourceIds3 {

    public static int firstId = 2131689472;

    public static int secondId = 2131689476;

    public static int thirdId = 2131689477;
}
