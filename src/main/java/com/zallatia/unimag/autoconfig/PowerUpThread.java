/*
 * Plays a power-up audio frame through PlayThread's playStaticAudio, with playInfiniteLoop set.
 * initializeAudioTrack must be called before the thread runs so that realBuffer and
 * outputFrequency are filled. run logs any playback failure and swallows it rather than
 * propagating it.
 */
package com.zallatia.unimag.autoconfig;

import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.Log;

public class PowerUpThread extends PlayThread{
	
	private byte[] realBuffer;
	int outputFrequency = 0;
	/**
	 * Stores the mutex, wave frequency and helper in fields inherited from PlayThread.
	 */
	PowerUpThread(Object mutex, int waveFrequency, ConfigHelper configHelper) {
		this.mutex = mutex;
		this.waveFrequency = waveFrequency;
		this.configHelper = configHelper;
		playInfiniteLoop = true;
	}
	
	public void initializeAudioTrack(int outputFrequency){
		this.outputFrequency = outputFrequency;
        realBuffer = CommUtil.createPowerUpFrame(outputFrequency, waveFrequency);		
	}
	
	@Override
	public void run() {
		try {
			// Play the power-up frame
			playStaticAudio(outputFrequency, realBuffer);
		} catch (ConfigRetryException ce) {
			Log.d("AutoConfig",
					"Incorrect config problem: (" + outputFrequency
							+ "): " + ce.getMessage());
	
		} catch (IllegalArgumentException ia) {
			Log.d("AutoConfig",
					"PlayAudio problem: (" + outputFrequency
							+ "): " + ia.getMessage());
		
		} catch (Exception e) {
			Log.d("AutoConfig", "PlayAudio problem: " + e.getMessage());
		}
	}
}
