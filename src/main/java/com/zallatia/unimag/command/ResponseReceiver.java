/*
 * Records mono 16-bit microphone audio on its own thread and passes each chunk to a
 * CommandWaveformParser. initialize must run first: it creates the AudioRecord, with retries, and
 * a small byte-array pool. run then reads until stopReceiver is called, the shared still-playing
 * flag is cleared, or the read limit is reached, and releases the recorder when it finishes.
 */
package com.zallatia.unimag.command;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.autoconfig.InvalidParameterException;
import com.zallatia.unimag.parser.CommandWaveformParser;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.ByteArrayPool;
import com.zallatia.unimag.util.Log;

public class ResponseReceiver extends CommandWorker{
	public static final int RECORD_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	public static final int PCM_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	public static final String LOG_TAG = "Command";
	
	private int inputFrequency;
	private int audioRecordBufferSize;	
	private AudioRecord audioRecord;
	
	private ConfigParameter configParameter;
	private CommandWaveformParser waveformParser;
	
	ByteArrayPool byteArrayPool;
	int readBufferSize;
	
	// maximum number of reads before recording is stopped
	int NUMBER_OF_READ = 80;
	
	public ResponseReceiver(ConfigParameter configParameter, CommandWaveformParser localDataProcessor) {
		this.configParameter = configParameter;
		this.waveformParser = localDataProcessor;
	}
	
	public void initialize() throws InvalidParameterException, InterruptedException{
	    this.inputFrequency = configParameter.getInputFrequency();
	    // The recorder buffer is four times the configured size, and this enlarged value is what
	    // addByteArray receives.
	    this.audioRecordBufferSize = configParameter.getAudioRecordBufferSize()*4;
	    
		try{
			int minAudioRecordBufferSize = AudioRecord.getMinBufferSize(inputFrequency, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// getMinBufferSize returns a negative error code for an unsupported rate or format, so
			// this rejects the device before any recorder is built.
			if(minAudioRecordBufferSize<=0){
				throw new InvalidParameterException("Audio device has an invalid minimum buffer size : " + minAudioRecordBufferSize);
			}
			
			int retryOrInitTimes = 0;
			// Up to 10 attempts. After each failure it sleeps attempt×300 ms (0, 300, … 2700), and
			// the tenth failure throws InvalidParameterException.
			while((retryOrInitTimes<10)){
				this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, inputFrequency, RECORD_CHANNEL,
		        		PCM_ENCODING, audioRecordBufferSize);
				if(this.audioRecord.getState() != AudioRecord.STATE_INITIALIZED){
					this.audioRecord.release();
					// sleep for a while before retrying
					Thread.sleep(retryOrInitTimes*300);
					this.audioRecord = null;
				}else{
					// audioRecord is initialized
					break;
				}
				
				if(retryOrInitTimes>=9){
					throw new InvalidParameterException("Audio Record was not created properly");
				}else{
					retryOrInitTimes++;
				}
			}
	        
        }catch(IllegalArgumentException e){
        	Log.i(LOG_TAG, "Record Thread: " + e.getMessage());
			if (this.audioRecord != null) {
				this.audioRecord.release();
				this.audioRecord = null;
			}
    		throw e;        	
        }catch(Exception e){
        	Log.i(LOG_TAG, "Record Thread: " + e.getMessage());
			if (this.audioRecord != null) {
				this.audioRecord.release();
				this.audioRecord = null;
			}
        	throw e;
        }
        
        this.readBufferSize = this.configParameter.getReadBufferSize();
	    // A pool of 80/10 = 8 arrays, each readBufferSize bytes long.
	    this.byteArrayPool = new ByteArrayPool(this.NUMBER_OF_READ/10, this.readBufferSize); 
	}
	 	
	@Override
	public void run() {
		// initialize failed or was never called, so there is nothing to record.
		if(this.audioRecord==null){
			return;
		}

		int totalBytes = 0;
		int startReadIndex = 0;
		int bytesRead = 0;

		AudioControl.setStillPlayingAudio(true);
		Log.v(LOG_TAG, "ResponseReceiver starts to record");
		audioRecord.startRecording();
		Log.d(LOG_TAG, "ResponseReceiver starts to read");
		try {
			while (okToRun && AudioControl.isStillPlayingAudio()) {
				startReadIndex++;
				
				// When the 81st read begins, the flag is cleared; that read still completes, then
				// the loop ends. Clearing the shared flag ends the sender's loop too.
				if(startReadIndex>this.NUMBER_OF_READ){
					AudioControl.setStillPlayingAudio(false);
				}
				byte[] buffer = byteArrayPool.get();
				
				bytesRead = audioRecord.read(buffer, 0, this.readBufferSize);
				
				totalBytes+=bytesRead;
				
				Log.v(LOG_TAG , "Read " + bytesRead+"/"+this.readBufferSize+"(" +totalBytes+")" + " bytes");
				if(bytesRead>0){
					// A short read is copied into an array of exactly bytesRead bytes, so the
					// parser sees no bytes past bytesRead; a full read passes the pooled buffer
					// itself.
					if (bytesRead == this.readBufferSize){
						this.waveformParser.addByteArray(buffer,inputFrequency, audioRecordBufferSize,this.readBufferSize);
					} else {
						// pass on only the bytes actually read
						byte[] trimmedBuffer = new byte[bytesRead];
						System.arraycopy(buffer, 0, trimmedBuffer, 0, bytesRead);
						this.waveformParser.addByteArray(trimmedBuffer,inputFrequency, audioRecordBufferSize,this.readBufferSize);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.w(LOG_TAG, "READING EXCEPTION: " + e.toString());
		}
		
		// stop is called only on an initialized recorder, but release runs in every case. Nulling
		// the field makes a second run return at once.
		if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED){
			audioRecord.stop();
		}
		audioRecord.release();
		audioRecord = null;
		
		Log.d(LOG_TAG, "******ResponseReceiver completed!");
	}
	
	public void stopReceiver(){
		this.okToRun = false;
		AudioControl.setStillPlayingAudio(false);
	}	
}
