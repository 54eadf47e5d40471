/*
 * Plays a raw command string as audio without a Command object, coordinating with other threads
 * through an optional mutex. initialze must run first: it converts the string to 8-bit stereo wave
 * data and prepares a static AudioTrack at full volume, so run only writes and plays. During
 * playback the thread notifies mutex waiters once ready. It then waits on the mutex until another
 * thread notifies it, or sleeps 3 s when there is no mutex.
 */
package com.zallatia.unimag.command;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.Log;

/**
 * This command sender does not need the Command class. It just sends the String
 * out
 */
public class StringCommandSender extends CommandWorker {
	static final String LOG_TAG = "Command";

	private String command;
	private int outputFrequency = 0;
	private int outputWaveDirection = 0;

	private int sleepTime = 0;
	private Object mutex = null;

	byte[] commandByteArray = null;
	boolean playInfiniteLoop = false;
	AudioTrack audioTrack = null;

	public StringCommandSender(String command, int outputFrequency,
			int outputWaveDirection, int sleepTime, Object mutex) {
		this.command = command;
		this.outputFrequency = outputFrequency;
		this.outputWaveDirection = outputWaveDirection;
		this.sleepTime = sleepTime;
		this.mutex = mutex;
	}

	public void executeCommand() {
		try {
			playStaticAudio();
			Thread.sleep(this.sleepTime);
		} catch (InterruptedException e) {
		}

		this.commandByteArray = null;
	}

	public void initialze() throws Exception {
		// A null or empty string, or data that is already built, leaves audioTrack unset.
		if ((this.command != null) && (this.command.length() > 0)
				&& (this.commandByteArray == null)) {

			this.commandByteArray = CommUtil.createCommandWaveData(command,
					this.outputFrequency, this.outputWaveDirection);

			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					this.outputFrequency,
					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_8BIT,
					this.commandByteArray.length, AudioTrack.MODE_STATIC);

			int state = audioTrack.getState();
			if (state == AudioTrack.STATE_UNINITIALIZED) {
				Log.w(LOG_TAG,
						"PlayThread was not initialized properly. State = ["
								+ state + "]");
				// Waiters on the mutex are woken before the exception, so they do not block on a
				// track that will not play.
				if (this.mutex != null) {
					synchronized (mutex) {
						Log.d(LOG_TAG, "Invalid AudioTrack state. Notify others");
						mutex.notifyAll();
					}
				}
				audioTrack.release();
				audioTrack = null;
				throw new Exception("AudioTrack was not initialized. State = ["
						+ state + "]");
			}

			// Off by default. When on, the loop end is half the byte length rounded down to an
			// even number, since 2 bytes make one 8-bit stereo frame.
			if (playInfiniteLoop) {
				int numberOfBytesPerPeriod = 2; // ToDo: 16 bit vs 8 bit
				int loopEndPosition = this.commandByteArray.length / 2
						- (this.commandByteArray.length / 2)
						% numberOfBytesPerPeriod;

				int errorCode = audioTrack.setLoopPoints(0, loopEndPosition, -1);

				if (errorCode != AudioTrack.SUCCESS) {
					throw new Exception("Unable to set the loop point at "
							+ this.commandByteArray.length / 2
							+ ". Error Code = " + errorCode);
				}
			}
			audioTrack.setStereoVolume(AudioTrack.getMaxVolume(),
					AudioTrack.getMaxVolume());
		}
	}

	protected void playStaticAudio() {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		this.audioTrack.write(commandByteArray, 0, commandByteArray.length);
		// Notification comes only after the write, so a waiter woken by it finds the clip already
		// loaded.
		if (this.mutex != null) {
			synchronized (mutex) {
				Log.d(LOG_TAG, "PlayThread is ready. Notify others");
				mutex.notifyAll();
			}
		}
		
		AudioControl.setStillPlayingAudio(true);
		Log.d(LOG_TAG, "PlayThread starts playing audio");
		audioTrack.play();
		// Playback lasts until another thread notifies the mutex. The ready signal above was sent
		// before this wait began, so it does not end it.
		if (this.mutex != null) {
			synchronized (mutex) {
				try {
					mutex.wait();
				} catch (InterruptedException e) {
				}
			}
		} else {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			
		}
		audioTrack.stop();
		audioTrack.flush();
		audioTrack.release();
		audioTrack = null;

		Log.d(LOG_TAG, "PlayThread completed!");
		// The shared flag is cleared only after the track has been stopped and released.
		AudioControl.setStillPlayingAudio(false);
	}

	@Override
	public void run() {
		executeCommand();
	}
}
