/*
 * Holds one static, reassignable integer identifier of a string resource.
 */
package com.norsatix.android.torvovia;

public abstract class ResourceIds6 {
    public static int stringResourceId = 2131951620;
}
