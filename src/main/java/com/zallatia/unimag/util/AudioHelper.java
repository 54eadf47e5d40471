/*
 * Saves and changes two audio streams through the system AudioManager. setVolume records the
 * current media and ring volumes, raises media to its maximum and mutes the ring stream, and
 * resetVolume writes the recorded values back. resetVolume relies on setVolume having run first;
 * before that both saved fields are zero, so a restore sets both streams to zero.
 */
package com.zallatia.unimag.util;

import android.content.Context;
import android.media.AudioManager;

import com.zallatia.unimag.autoconfig.InvalidParameterException;

public class AudioHelper {
	private AudioManager audioManager;
	private int currentMediaVolume;
	private int currentRingToneVolume;

	/**
	 * Fails early on a null context or a missing audio service, so the other methods use
	 * audioManager without null checks.
	 */
	public AudioHelper(Context ctx) throws InvalidParameterException {
		if (ctx == null)
			throw new InvalidParameterException("Context should not be null");
		else {
			if (ctx != null) {
				audioManager = (AudioManager) ctx
						.getSystemService(Context.AUDIO_SERVICE);
				if (audioManager == null)
					throw new InvalidParameterException(
							"Cannot create the audio manager instanace.");
			}
		}
	}

	public void resetVolume() {
		restoreMediaVolume();
		restoreRingToneVolume();
	}

	private void muteRingToneVolume() {
		currentRingToneVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_RING);
		// The level is recorded even when it is already zero, so a later restore writes zero back.
		if (currentRingToneVolume > 0) {
			audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
		}
	}

	private void restoreMediaVolume() {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				currentMediaVolume, 0);
	}

	private void restoreRingToneVolume() {
		audioManager.setStreamVolume(AudioManager.STREAM_RING,
				currentRingToneVolume, 0);
	}

	private void setMaxMediaVolume() {
		int maxMediaVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentMediaVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (currentMediaVolume < maxMediaVolume) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					maxMediaVolume, 0);
		}
	}

	public void setVolume() {
		setMaxMediaVolume();
		muteRingToneVolume();
	}

}
