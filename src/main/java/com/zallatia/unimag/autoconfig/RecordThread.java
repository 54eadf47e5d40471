/*
 * Captures mono 16-bit PCM from the voice-recognition source on its own thread and passes each
 * chunk to a WaveformParser, coordinating with a playback thread through two monitors.
 * initializeAudioRecord must run first. It takes buffer sizes either from a ConfigHelper or from a
 * stored ConfigParameter, falling back to multiples of the device minimum when the stored sizes
 * are 0 or below, and builds the AudioRecord. run then starts recording, notifies recordMutex,
 * waits on playMutex, and reads until AudioControl reports that playback has stopped or 256 KiB
 * have been read. Finally it releases the recorder and notifies recordMutex again.
 */
package com.zallatia.unimag.autoconfig;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.Log;

public class RecordThread implements Runnable{
	
	/**
	 * Mono 16-bit PCM means each sample takes two bytes, so byte counts are twice sample counts.
	 */
	public static final int RECORD_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	public static final int PCM_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final String LOG_TAG = "AutoConfig";
	
    /**
     * recordMutex tells the waiting thread that recording has started, and again that run has
     * finished; playMutex is waited on before reading and notified when the read cap is hit.
     */
    private Object recordMutex = null;
    private Object playMutex = null;
    /**
     * Each constructor assigns only one of these two; initializeAudioRecord branches on whether
     * configHelper is null.
     */
    private ConfigHelper configHelper = null;
    private ConfigParameter configParameter = null;
    private AudioRecord audioRecord = null;
    private WaveformParser waveformParser;
	private int audioRecordBufferSize;
	private int readBufferSize;
	/**
	 * Stays 0 until an AudioRecord is built, and run records only when it is above 0.
	 */
	private int inputFrequency;
	
	RecordThread(WaveformParser waveformParser,Object recordMutex, Object playMutex, ConfigHelper configHelper){
		this.waveformParser = waveformParser;
		this.recordMutex = recordMutex;
		this.playMutex = playMutex;
		this.configHelper = configHelper;
	}
	
	RecordThread(WaveformParser waveformParser,Object recordMutex, Object playMutex, ConfigParameter configParameter){
		this.waveformParser = waveformParser;
		this.recordMutex = recordMutex;
		this.playMutex = playMutex;
		this.configHelper = null;
		this.configParameter = configParameter;
	}
	
	/**
	 * Null when this thread was built with a ConfigHelper.
	 */
	public ConfigParameter getConfigParameter(){
		return this.configParameter;
	}
	
    /*
     * initializes the AudioRecord with the specified frequency. If the device
     * has any issue with the frequency or any of the default values, an exception
     * will be raised
     */
	public void initializeAudioRecord(int frequency) throws ConfigMinorAdjustmentException{
		int minimumBufferSize = 0;
		// Minimum buffer size used for the stored-parameter defaults; stays 0 unless computed below
		int defaultMinimumBufferSize = 0;
		try {
			// A frequency of 0 skips the AudioRecord validation; the read
			// buffer size is set afterwards in either case
			if (frequency != 0) {
				minimumBufferSize = AudioRecord.getMinBufferSize(frequency,
						RECORD_CHANNEL, PCM_ENCODING);

				// getMinBufferSize returns a negative error code when the device rejects the rate
				// or format, so 0 or below means this frequency cannot be used.
				if (minimumBufferSize <= 0) {
					if (configHelper != null) {
						// The helper is asked for a size from a 4096-byte base, and the result is
						// discarded before failing.
						configHelper.getNextAudioBufferSize(4 * 1024);
					}

					throw new ConfigMinorAdjustmentException(
							"Audio device has an invalid minimum buffer size : "
									+ minimumBufferSize);
				}

				if (configHelper != null) {
					audioRecordBufferSize = configHelper
							.getNextAudioBufferSize(minimumBufferSize);
				} else {
					audioRecordBufferSize = this.configParameter.getAudioRecordBufferSize();
					// 0 or below means no stored size. The default is 16 times the device minimum
					// (3584 becomes 57344) and is saved back so later runs reuse it.
					if (audioRecordBufferSize <= 0) {
						defaultMinimumBufferSize = AudioRecord.getMinBufferSize(
								frequency, AudioFormat.CHANNEL_CONFIGURATION_MONO,
								PCM_ENCODING);
						audioRecordBufferSize = defaultMinimumBufferSize * 16;
						configParameter.setAudioRecordBufferSize(audioRecordBufferSize);
					}
				}
				
				Log.i(LOG_TAG, "Trying with Input Frequency = [" + frequency	+ "]");
				Log.i(LOG_TAG, "Trying with Minimun Buffer  = [" + minimumBufferSize + "]");
				Log.d(LOG_TAG, "Trying with Buffer  = [" + audioRecordBufferSize + "]");

				audioRecord = new AudioRecord(AudioSource.VOICE_RECOGNITION, frequency, RECORD_CHANNEL,
						PCM_ENCODING,audioRecordBufferSize);
				// The AudioRecord constructor can finish without throwing yet leave the object
				// uninitialized, so the state is checked and the recorder released before failing.
				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					audioRecord.release();
					audioRecord = null;

					throw new ConfigMinorAdjustmentException(
							"Audio Record was not created properly");
				}

				// Set only after the recorder is confirmed initialized.
				inputFrequency = frequency;
				Log.d(LOG_TAG, "Record Thread: Input Frequency = ["+ inputFrequency + "]");
				Log.d(LOG_TAG, "Record Thread: Minimum Buffer  = ["+ minimumBufferSize + "]");
				Log.i(LOG_TAG, "Record Thread: Audio Record Buffer  = ["+ audioRecordBufferSize + "]");
			}

			
		} catch (IllegalArgumentException ie) {
			Log.i(LOG_TAG, "Record Thread: " + ie.getMessage());
			// Releases a partly built recorder so the audio input is not held after the failure is
			// rethrown.
			if (audioRecord != null) {
				audioRecord.release();
				audioRecord = null;
			}
			
			// In both failure paths the helper's next read size is requested and then discarded.
			if (configHelper != null) {
				configHelper.getNextReadBufferSize();
			}

			throw new ConfigMinorAdjustmentException(ie.getMessage());
			
		} catch (Exception e) {
			Log.i(LOG_TAG, "Record Thread: " + e.getMessage());

			if (audioRecord != null) {
				audioRecord.release();
				audioRecord = null;
			}

			if (configHelper != null) {
				configHelper.getNextReadBufferSize();
			}

			throw new ConfigMinorAdjustmentException(e.getMessage());
		}

		// Reached only when nothing was thrown, including when frequency was 0.
		if (configHelper != null) {
			readBufferSize = configHelper.getNextReadBufferSize();
		} else {
			readBufferSize = this.configParameter.getReadBufferSize();
			if (readBufferSize <= 0) {
				// With frequency 0 and no stored size the minimum stays 0, so readBufferSize
				// becomes 0 and 0 is saved. Otherwise it is four times the minimum, so 3584 gives
				// 14336.
				if (defaultMinimumBufferSize <= 0 && frequency != 0) {
					defaultMinimumBufferSize = AudioRecord.getMinBufferSize(
							frequency, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							PCM_ENCODING);
				}
				readBufferSize = defaultMinimumBufferSize * 4;
				configParameter.setReadBufferSize(readBufferSize);
			}
		}

		Log.i(LOG_TAG, "Record Thread: Read Record Buffer  = ["	+ readBufferSize + "]");
	}

	
	@Override
	public void run() {
		// Without recordMutex there is nothing to notify, so the thread exits at once.
		if (this.recordMutex == null) {
			Log.w(LOG_TAG, "Record Thread: record mutex is null");
			return;
		}
		
		// Skipped when initializeAudioRecord built no recorder; the final notify still runs, so a
		// waiter on recordMutex is released.
		if (audioRecord != null && inputFrequency > 0){
			Log.v(LOG_TAG, "RecordThread starts to record");
			// Recording starts before the notify, so the notified thread can rely on capture
			// already running.
			audioRecord.startRecording();
			
			synchronized(this.recordMutex){
				Log.v(LOG_TAG, "RecordThread is ready. Notifying the main thread...");
				recordMutex.notify();
			}
			
			synchronized(playMutex) {
				try {
					Log.v(LOG_TAG, "RecordThread waits for the PlayThread...");
					// An interrupt only ends the wait; reading proceeds anyway.
					playMutex.wait();
				}catch (InterruptedException ie) {
					Log.v(LOG_TAG, "RecordThread is interrupted");
				}
			}
			
			Log.d(LOG_TAG, "RecordThread starts to read");
			byte[] readBuffer = new byte[readBufferSize];
			int bytesRead = 0;
			int totalBytesRead = 0;
			try {
				while (AudioControl.isStillPlayingAudio()
						&& audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					bytesRead = audioRecord.read(readBuffer, 0,readBufferSize);
					totalBytesRead += bytesRead;
					Log.v(LOG_TAG, "Read " + bytesRead + "/"
							+ readBufferSize + "(" + totalBytesRead
							+ ") bytes");
					// Caps capture at 262144 bytes; at 48000 Hz mono 16-bit (96000 bytes/s) that
					// is about 2.7 s. Crossing the cap wakes all playMutex waiters and stops
					// without passing that last chunk to the parser.
					if (totalBytesRead > (1024 * 256)) {
						synchronized (playMutex) {
							playMutex.notifyAll();
							break;
						}
					}

					if(bytesRead > 0){
						// Copies just the bytes read, because readBuffer is overwritten on the
						// next read.
						byte[] byteArray = new byte[bytesRead];
						System.arraycopy(readBuffer,0,byteArray,0,bytesRead);
						waveformParser.addByteArray(byteArray, inputFrequency,
								audioRecordBufferSize, readBufferSize);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				Log.w(LOG_TAG, e.toString());
			}
			
			// stop is called only on an initialized recorder, but release always runs and the
			// field is cleared.
			if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED){
				audioRecord.stop();
			}
			audioRecord.release();
			audioRecord =  null;
		}			
		
		// Notified on every path past the null check, including when nothing was recorded.
		synchronized(recordMutex) {
			recordMutex.notifyAll();
		}
		Log.d(LOG_TAG, "******RecordThread completed!");
	}
}
