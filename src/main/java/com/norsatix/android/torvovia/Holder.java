/*
 * Empty final class with no members, so it holds no state and cannot be subclassed.
 */
package com.norsatix.android.torvovia;

public final class Holder {
}
