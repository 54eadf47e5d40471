package com.honeywell.plugins.ar;

import java.util.ArrayList;

/**
 * Speech events that Ears passes on from the platform recogniser.
 */
interface EarsEventListener {
    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onSpeachRecognition(ArrayList<String> results);
}
