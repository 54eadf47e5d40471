/*
 * Plays one Command's request as a looping static audio clip on its own thread. initialze turns
 * the command's packaged string into 8-bit stereo wave data and must run before run(). run builds
 * an AudioTrack sized to that data, plays it, and polls the shared still-playing flag once a
 * second. Playback ends on stopSender, when another thread clears the flag, or after about 25
 * seconds.
 */
package com.zallatia.unimag.command;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zallatia.unimag.autoconfig.ConfigRetryException;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.Log;

public class CommandSender  extends CommandWorker {
	static final String LOG_TAG = "Command";
	
	private Command command;
	private int outputFrequency = 0;
	private int outputWaveDirection = 0;
	private int sleepTime = 0;
	
	
	byte[] commandByteArray = null;
	boolean playInfiniteLoop = true;
	AudioTrack audioTrack = null;
	
	public CommandSender(Command command, int outputFrequency, int outputWaveDirection){
		this.command = command;		
		this.outputFrequency = outputFrequency;
		this.outputWaveDirection = outputWaveDirection;
	}

	public void executeCommand(){
		try{
			playStaticAudio();
			Thread.sleep(this.sleepTime);
		}catch (ConfigRetryException e) {
			Log.d(LOG_TAG, "Invalid parameter. Try another one");
		}catch(InterruptedException e){
		}
		
		// Clearing the data lets a later initialze rebuild it, since initialze does nothing while
		// the array is set.
		this.commandByteArray = null;
	}

	public void initialze(){
		// a non-null byte array means the command has already been initialized
		if(this.command != null && this.commandByteArray == null){

			String commandString = command.createSendCommand();
			
			this.commandByteArray  = CommUtil.createCommandWaveData(commandString, this.outputFrequency, this.outputWaveDirection);
		}
	}
	
	protected void playStaticAudio() throws ConfigRetryException{
		Log.w(LOG_TAG, "CommandSender executing command [" + command.getBaseCommand() + "]");
		
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, outputFrequency, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, commandByteArray.length, AudioTrack.MODE_STATIC);

		int state = audioTrack.getState();
		if (state == AudioTrack.STATE_UNINITIALIZED){
			Log.w(LOG_TAG, "CommandSender was not initialized properly. State = [" + state + "]");
			audioTrack.release();
			audioTrack = null;
			return;
		}
		
		if(playInfiniteLoop){
			int numberOfBytesPerPeriod = 2; //ToDo: 16 bit vs 8 bit
			// The loop end is counted in frames. Each 8-bit stereo frame is 2 bytes, so the end is
			// half the byte length, rounded down to an even number: 1003 bytes gives 501 - 1 =
			// 500. A loop count of -1 repeats without end.
			int loopEndPosition = commandByteArray.length / 2 - (commandByteArray.length / 2) % numberOfBytesPerPeriod;
			
			int errorCode = audioTrack.setLoopPoints(0, loopEndPosition, -1);
			
			if(errorCode!=AudioTrack.SUCCESS){
				audioTrack.release();
				audioTrack = null;
				throw new ConfigRetryException("Unable to set the loop point at " + commandByteArray.length/2 + ". Error Code = " + errorCode);
			}
		}
		audioTrack.flush();
		audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
		
		audioTrack.write(commandByteArray, 0, commandByteArray.length);
		
		int totalCount = 0;
		AudioControl.setStillPlayingAudio(true);
		Log.d(LOG_TAG, "CommandSender starts playing audio");
		audioTrack.play();
		while (okToRun && AudioControl.isStillPlayingAudio()) {
			
			totalCount++;
			// On the 26th pass, about 25 s in, the loop stops itself. The self-interrupt makes the
			// next sleep throw at once, and the loop then exits because okToRun is false.
			if(totalCount > 25){
				// nobody has stopped the playing yet, so stop it here
				AudioControl.setStillPlayingAudio(false);
				
				okToRun = false;
				Thread.currentThread().interrupt();
				totalCount = 0;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		// The track is released whichever way the loop ended, and the field is nulled so it is not
		// reused.
		audioTrack.stop();
		audioTrack.flush();
		audioTrack.release();
		audioTrack = null;
		Log.d(LOG_TAG, "******CommandSender completed!");
	}

	@Override
	public void run() {
		executeCommand();
	}

	public void stopSender(){
		okToRun = false;
		AudioControl.setStillPlayingAudio(false);
	}
}
