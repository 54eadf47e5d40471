/*
 * Holds one process-wide volatile flag, readable and settable from any thread, saying whether
 * audio playback should continue.
 */
package com.zallatia.unimag.util;

public class AudioControl {
	private static volatile boolean stillPlayingAudio = true;

	public static boolean isStillPlayingAudio() {
		return stillPlayingAudio;
	}

	public static void setStillPlayingAudio(boolean stillPlayingAudio) {
		AudioControl.stillPlayingAudio = stillPlayingAudio;
	}
}
