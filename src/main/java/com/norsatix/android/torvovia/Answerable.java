/*
 * Declares a single accessor that supplies an answer as a string.
 */
package com.norsatix.android.torvovia;

public interface Answerable {
    String getAnswer();
}
