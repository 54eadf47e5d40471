/*
 * Captures mono 16-bit PCM audio from the microphone through AudioRecord and passes it to a wave
 * parser. RetrieveData first cancels any earlier session, then sets up the recorder and starts two
 * threads: one reads raw bytes, turns them into samples and queues them, and the other drains that
 * queue about every 20 ms and hands the samples to the parser. Both threads loop on a static
 * running flag shared by every instance of this class. The record thread holds mRecordThreadLock
 * for its whole life, so cancelRetrieveData and initializeAudioRecord can wait for the recorder to
 * be torn down. setConfigParams must be called before RetrieveData or initializeAudioRecord, since
 * both read the config without a null check.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;
import android.util.Log;

import com.zallatia.unimag.autoconfig.InvalidParameterException;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DataRetrieve {

	/**
	 * Bytes asked for per read call; initializeAudioRecord replaces this default with the
	 * configured size or four times the platform minimum.
	 */
	private int minBuffSize = 1600;
	private AudioRecord _mAudioRecorder = null;
	private int frequencyInput = 0;

	/**
	 * Holds the running flag in static state behind its own monitor, so the flag is shared by all
	 * instances and both worker threads poll it.
	 */
	private static class ThreadStateOfRecordAudio {
		private static Object threadMutex = new Object();
		private static boolean bRunning;

		public static boolean isRunning() {
			synchronized (threadMutex) {
				return bRunning;
			}
		}

		public static void startRunning() {
			synchronized (threadMutex) {
				bRunning = true;
			}
		}

		public static void stopRunning() {
			synchronized (threadMutex) {
				bRunning = false;
			}
		}
	}
	
	/**
	 * If startRecording or the broadcast throws, the recorder is released, the flag is cleared so
	 * the output thread also ends, and the lock is unlocked before the early return.
	 */
	private Runnable threadStartRec = new Runnable() {
		public void run() {
			mRecordThreadLock.lock();
			try {
				_mAudioRecorder.startRecording();

				// Only when the config value is 1 and the OS release string matches, this
				// broadcasts a headset-plug intent that reports a microphone, sent to registered
				// receivers only.
				if (myCfgParams.getForceHeadsetPlug() == 1) {
					if (Build.VERSION.RELEASE.startsWith("2.2")) {
						Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
						intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
						intent.putExtra("state", 1);
						intent.putExtra("microphone", 1);
						mContex.sendBroadcast(intent);
					}
				}

			} catch (Exception e) {
				try {
					_mAudioRecorder.release();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				ThreadStateOfRecordAudio.stopRunning();
				_mAudioRecorder=null;
				e.printStackTrace();
				mRecordThreadLock.unlock();
				return;
			}

			byte[] readBuff = new byte[minBuffSize];
			// For example, with minBuffSize 1600 each pass reads up to 1600 bytes, which is 800
			// samples. A negative count from read ends capture for both threads.
			while (ThreadStateOfRecordAudio.isRunning()) {
				try {
				int n = _mAudioRecorder.read(readBuff, 0, minBuffSize);
				if (n < 0) {
					ThreadStateOfRecordAudio.stopRunning();
					break;
				}
				// Copies exactly n bytes, because readBuff is reused on the next pass while the
				// copy stays queued.
				byte[] daReturn = new byte[n];
				System.arraycopy(readBuff, 0, daReturn, 0, n);
				
				
					putBuffer(daReturn, n);

				} catch (Exception e) {
					e.printStackTrace();
				} 
			}

			try {
				_mAudioRecorder.stop();
				_mAudioRecorder.release();
				_mAudioRecorder = null;
			} catch (Exception e) {
				_mAudioRecorder=null;
				e.printStackTrace();
			}

			_mAudioRecorder = null;

			// Unlocking here is what lets a waiting cancelRetrieveData or initializeAudioRecord go
			// on.
			mRecordThreadLock.unlock();
		}
	};
	
	/**
	 * Hand-off queue between the record thread, which puts into it, and the output thread, which
	 * drains it.
	 */
	private UniMagBufferWithThreadSafe myBuffer = new UniMagBufferWithThreadSafe();
	
	/**
	 * Each get returns every sample that has arrived since the last pass, joined into one array,
	 * or null when nothing has. This thread is not joined on cancel, so it may finish one more
	 * pass after the flag is cleared.
	 */
	private Runnable threadOutputData = new Runnable() {
		public void run() {
			while (ThreadStateOfRecordAudio.isRunning()) {
				try {
					short[] daReturn = myBuffer.get();
					if(daReturn != null && mWaveParser!=null)
					{
						mWaveParser.wavDataParser(daReturn, daReturn.length);
					}
					Thread.sleep(20);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
		}
	};
	
	private Lock mRecordThreadLock = new ReentrantLock();
	/**
	 * Volatile so that cancelRetrieveData, running on another thread, sees the latest record
	 * thread.
	 */
	private volatile Thread mRecordThread = null;
	private String strFileName = null;
	private StructConfigParameters myCfgParams = null;
	private Context mContex = null;
	
	private wavParser mWaveParser = null;
	public DataRetrieve(Context context){
		mContex = context;
	}

	// Converts little-endian 16-bit PCM bytes into samples and queues them
	private void putBuffer(byte[] daReturn, int n)
	{
		try {
			
			// An odd n drops its last byte. For example, the bytes 0x34 then 0x12 give (0x12 << 8)
			// | 0x34 = 0x1234, and 0xFF, 0xFF give 0xFFFF, which the short cast turns into -1. The
			// mask on the low byte stops its sign extension from setting the high bits.
			int tempSize = n/2;
			short[] temp1 = new short[tempSize];
			
			for(int i=0;i<n/2;i++)
			{
				temp1[i]= (short) ((((daReturn[i*2+1] << 8) & 0xff00) | (daReturn[i*2] & 0xff)));
			}
			myBuffer.put(temp1);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * The message is dropped without notice when no parser is set or the parser has no reader
	 * helper.
	 */
	private void writeLog(String strLog)
	{
		if(null != mWaveParser)
		{
			uniMagReaderHelper tempreaderHelper = mWaveParser.returnReaderHelper();
			if(null != tempreaderHelper)
				tempreaderHelper.WriteLogIntoFile(strLog);
		}
	}
	
	/** 
	 * Method Name: RetrieveData
     * Method Description: When it is called, threads will be created and executed to record sound from headphone and parser to data 
     * Input Params:
     * void
     */
	public boolean RetrieveData() {
		// Stops any earlier session first, so two record threads never share the recorder or the
		// flag.
		cancelRetrieveData();
		
		
		try{
			Calendar cal = Calendar.getInstance();
			int date = cal.get(Calendar.DATE);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			int second = cal.get(Calendar.SECOND);
			// The name is built from the day of the month, hour, minute, second and configured
			// input frequency, and this call throws if no config was set.
			String fileName = String.format("IDT_UniMag_Log_Wave_%d_%d_%d_%d_%d.wav", date, hour, minute, second, myCfgParams.getFrequenceInput());
			strFileName = Common.getLocalFilePath(mContex) + File.separator + fileName;
			
			if(initializeAudioRecord())
			{
				
				// The flag must be set before the threads start, or both loops would exit at once.
				ThreadStateOfRecordAudio.startRunning();
				Thread threadMyReadThread = new Thread(threadStartRec);
				threadMyReadThread.setName("RecordAudio");
				mRecordThread = threadMyReadThread;
				threadMyReadThread.start();
				
				Thread outputDataThread = new Thread(threadOutputData);
				outputDataThread.setName("AudioDataQueue");
				outputDataThread.start();
				
				return true;
			}
			else
				return false;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
		
	/** 
	 * Method Name: cancelRetrieveData
     * Method Description: When it is called, the reading thread will stop and close, meaning stop record wave sound from the Headphone 
     * Input Params:
     * void
     */
	public void cancelRetrieveData() {
		if (ThreadStateOfRecordAudio.isRunning()) {
			ThreadStateOfRecordAudio.stopRunning();
		}
		Thread recordThread = mRecordThread;
		// Skips the join when called from the record thread itself, since a thread joining itself
		// would wait forever.
		if (recordThread != null && recordThread != Thread.currentThread()) {
			try {
				recordThread.join();
			} catch (InterruptedException e) {
				// Restores the interrupt status that join cleared, then still waits on the lock
				// below.
				Thread.currentThread().interrupt();
			}
		}
		// Waits for the recording thread to release the lock
		mRecordThreadLock.lock();
		mRecordThreadLock.unlock();
		// Drops leftover samples so the next session does not start with stale audio.
		myBuffer.clearBuffer();
		System.gc();
	}

	/**
	 * Builds the recorder while holding the record lock, so it cannot run while a record thread
	 * owns the recorder. Returns false for an unsupported frequency or after the last failed
	 * attempt, and each return path unlocks first.
	 */
	public boolean initializeAudioRecord() {
		mRecordThreadLock.lock();

		if (_mAudioRecorder != null ) {
			try{
			_mAudioRecorder.stop();
			_mAudioRecorder.release();
			_mAudioRecorder = null;
			}catch (Exception e){
				_mAudioRecorder=null;
				e.printStackTrace();
			}
		}

		final int mBufferSize = myCfgParams.getRecordBufferSize();
		final int mReadBufferSize = myCfgParams.getRecordReadBufferSize();
		frequencyInput = myCfgParams.getFrequenceInput();

		if (Common.checkInputFrequencySupported(frequencyInput))
		{
			Log.d("***~~~***", "frequencyInput=" + frequencyInput);
			Log.d("***~~~***", "AudioRecord.getMinBufferSize()=" + minBuffSize);

			try {
				// A configured size of 0 means derive it. For example, a platform minimum of 4096
				// bytes gives a minBuffSize of 16384.
				if(mBufferSize == 0){
					minBuffSize = AudioRecord.getMinBufferSize(frequencyInput,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
					minBuffSize = minBuffSize * 4;
				}
				else{
					minBuffSize = mBufferSize;
				}

				// Up to six attempts. After failed attempt i the recorder is released and the code
				// sleeps i*300 ms (0, 300 ... 1500) before retrying; the sixth failure throws, and
				// the catch below returns false.
				int timeOfRetry = 6;
				for(int i=0; i < timeOfRetry; ++i){
					if(_mAudioRecorder == null){
						// A read buffer size of 0 gives the recorder an internal buffer of
						// minBuffSize*4 (65536 in the example above); otherwise the configured
						// value is used. A voice-recognition value of 1 picks that audio source
						// instead of MIC.
						if(mReadBufferSize == 0){
							if(1 == myCfgParams.getUseVoiceRecognition()){
								_mAudioRecorder = new AudioRecord(AudioSource.VOICE_RECOGNITION,
										frequencyInput,
										AudioFormat.CHANNEL_IN_MONO,
										AudioFormat.ENCODING_PCM_16BIT,
										minBuffSize * 4);
							}
							else{
								_mAudioRecorder = new AudioRecord(AudioSource.MIC,
										frequencyInput,
										AudioFormat.CHANNEL_IN_MONO,
										AudioFormat.ENCODING_PCM_16BIT,
										minBuffSize * 4);
							}
						}
						else{
							if(1 == myCfgParams.getUseVoiceRecognition()){
								_mAudioRecorder = new AudioRecord(AudioSource.VOICE_RECOGNITION,
										frequencyInput,
										AudioFormat.CHANNEL_IN_MONO,
										AudioFormat.ENCODING_PCM_16BIT,
										mReadBufferSize);
							}
							else{
								_mAudioRecorder = new AudioRecord(AudioSource.MIC,
										frequencyInput,
										AudioFormat.CHANNEL_IN_MONO,
										AudioFormat.ENCODING_PCM_16BIT,
										mReadBufferSize);
							}
						}
					}

					if(_mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED){
						break;
					}
					else{
						writeLog("### DataRetrieve._mAudioRecorder.getState()=" + _mAudioRecorder.getState());
						Log.d("###~~~###", "_mAudioRecorder.getState()=" + _mAudioRecorder.getState());

						_mAudioRecorder.release();

						Thread.sleep(i * 300);

						_mAudioRecorder = null;
						if(i >= (timeOfRetry-1)){
							throw new InvalidParameterException("Audio Record was not created properly");
						}
					}
				}
			} catch (Exception e) {
				// Exceptions from the AudioRecord constructor or the interrupted sleep also end up
				// here.
				_mAudioRecorder=null;
				e.printStackTrace();
				mRecordThreadLock.unlock();
				return false;
			}
		} else {
			Log.d("###~~~###", "*** Unsupported, AudioRecord.getMinBufferSize()=" + minBuffSize);
			mRecordThreadLock.unlock();
			return false;
		}

		mRecordThreadLock.unlock();
		return true;
	}

	public void setConfigParams(StructConfigParameters _cfgParams) {
		this.myCfgParams = _cfgParams;
	}
	
	/**
	 * With no parser set, the output thread still drains the queue but discards the samples.
	 */
	public void setWaveParser(wavParser _waveParser)
	{
		mWaveParser = _waveParser;
	}
}
