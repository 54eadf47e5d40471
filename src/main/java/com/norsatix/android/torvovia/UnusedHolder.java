/*
 * Declares an empty final class with no members.
 */
package com.norsatix.android.torvovia;

public final class UnusedHolder {}
