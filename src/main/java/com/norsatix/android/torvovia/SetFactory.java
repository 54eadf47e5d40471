package com.norsatix.android.torvovia;

import java.util.Set;

public abstract class SetFactory {
    /**
     * Passes the three arguments as one array, in argument order.
     */
    public static Set setOf(Object first, Object second, Object third) {
        return com.google.android.gms.measurement.internal.d_2.a(new Object[]{first, second, third});
    }
}
