/*
 * Builds a mutable HashSet from three objects; equal arguments collapse, so the set may hold fewer
 * than three elements.
 */
package com.norsatix.android.torvovia;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class SetFactory {
    public static Set setOf(Object first, Object second, Object third) {
        return new HashSet<>(Arrays.asList(new Object[]{first, second, third}));
    }
}
