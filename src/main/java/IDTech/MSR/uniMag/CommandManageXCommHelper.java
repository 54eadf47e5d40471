/*
 * Turns a command string into 8-bit stereo PCM and plays it through AudioTrack on a background
 * thread. toByteArray maps each character to a byte, and CreateCommunicateWave splits character
 * pairs into symbol flags. getWaveBufferDataByFlag picks a sample table by output rate, and the
 * joined buffer plays in static mode. beginSendCommand stops and waits out the previous thread
 * before starting another. That thread holds its track open until stopSendCommand clears the
 * static running flag in ThreadStateOfXComm. setConfigParams must be called first, since the
 * output sample rate is read from it.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;

public class CommandManageXCommHelper
{
	/**
	 * Set by the three-argument beginSendCommand; 1 swaps the two opposite-phase sample pairs,
	 * inverting the waveform's polarity.
	 */
	short directionOutput = 0;
	/**
	 * One running flag shared by every instance and thread, guarded by threadMutex; the send
	 * thread sets it and stopSendCommand clears it.
	 */
	private static class ThreadStateOfXComm {
		private static Object threadMutex = new Object(); 
		private static boolean bRunning = false;
		public static boolean isRunning()
		{
			synchronized(threadMutex){
				return bRunning;
			}
		}
		
		public static void startRunning()
		{
			synchronized(threadMutex){
				bRunning = true;
			}
		}
		
		public static void stopRunning()
		{
			synchronized(threadMutex){
				bRunning = false;
			}
		}
	}

	private Thread _mThreadPlay = null;

	private StructConfigParameters myCfgParams = null;
	
	/**
	 * Runs on the send thread and blocks after play() until the running flag clears or the thread
	 * is interrupted, so even a one-shot command keeps its track alive until stopped.
	 */
	private void CreateCommunicateWave(String strCMDToBeSend, boolean bSendIndefinitely)
	{
		int nOutputSampleRate = myCfgParams.getFrequenceOutput();
		byte[] byFinalData = toByteArray(strCMDToBeSend); 
		List<byte[]> listData = new ArrayList<byte[]>();

		if (byFinalData != null)
		{
			// Each character pair makes four symbols; an odd last character is dropped.
			for(int i = 0; i< byFinalData.length/2; i++)
			{
				byte byBuffLeft = byFinalData[i*2+0];
				byte byBuffRight = byFinalData[i*2+1];
				// A hex character carries two 2-bit flags, low bits first.
				byte btBuff1 = (byte) (byBuffLeft & 0x03);
				byte btBuff2 = (byte) ((byBuffLeft >> 2) & 0x03);
				byte btBuff3 = (byte) (byBuffRight & 0x03);
				byte btBuff4 = (byte) ((byBuffRight >> 2) & 0x03);
								
				byte btBuffL = (byte) ((byBuffLeft >> 4) & 0x0f);
				byte btBuffR = (byte) ((byBuffRight >> 4) & 0x0f);
				// With both characters hex, the second character's flags play first: "1e" (0x01,
				// 0x0e) plays flags 2, 3, 1, 0.
				if ((0x00 ==  btBuffL && 0x00 == btBuffR))
				{
					byte[] byBuffData1 = getWaveBufferDataByFlag(btBuff1, nOutputSampleRate);
					byte[] byBuffData2 = getWaveBufferDataByFlag(btBuff2, nOutputSampleRate);
					byte[] byBuffData3 = getWaveBufferDataByFlag(btBuff3, nOutputSampleRate);
					byte[] byBuffData4 = getWaveBufferDataByFlag(btBuff4, nOutputSampleRate);

					listData.add(byBuffData3);
					listData.add(byBuffData4);
					listData.add(byBuffData1);
					listData.add(byBuffData2);
				}
				else
				{
					// Otherwise the high nibbles decide: 0x0F ORed with anything gives 15, while
					// 'p' beside a hex digit or another 'p' gives 7; one waveform fills all four
					// slots.
					byte[] byBuffData = getWaveBufferDataByFlag((byte) (btBuffL | btBuffR), nOutputSampleRate);
					listData.add(byBuffData);
					listData.add(byBuffData);
					listData.add(byBuffData);
					listData.add(byBuffData);
                }
			}		
		}
		
		//write data to AudioTrack with WAVE_FORMAT_PCM
		if (listData.size() <= 0)
			return;
		
		// Sums the piece lengths so all samples can be copied into one contiguous buffer for
		// static playback.
		int nFinalSize = 0;
		for (int i = 0; i < listData.size(); i++)
		{
			nFinalSize += listData.get(i).length;
		}
		byte waveBuffer[] = new byte[nFinalSize];
		int offset = 0;
		for (int i = 0; i < listData.size(); i++)
		{
			System.arraycopy(listData.get(i), 0, waveBuffer, offset, listData.get(i).length);
			offset += listData.get(i).length;
		}
		
		listData.clear();
		
		int nSampleRateInHz = nOutputSampleRate;
		int nChannelConfig = android.media.AudioFormat.CHANNEL_OUT_STEREO;
		int nAudioFormat = android.media.AudioFormat.ENCODING_PCM_8BIT;
		int nStreamType = AudioManager.STREAM_MUSIC;
		// In MODE_STATIC the track buffer must hold the whole clip, so its size is the total byte
		// count.
		int nBufferSize = nFinalSize;
			
		AudioTrack audioPlayer = new AudioTrack(nStreamType, nSampleRateInHz, nChannelConfig, nAudioFormat, nBufferSize, AudioTrack.MODE_STATIC);
		audioPlayer.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());

		audioPlayer.write(waveBuffer, 0, nBufferSize);

		// Loop points count frames, two bytes per 8-bit stereo frame, so nBufferSize/2 spans the
		// whole clip and -1 repeats it until stopped.
		if(bSendIndefinitely)
			audioPlayer.setLoopPoints(0, nBufferSize/2, -1);
		audioPlayer.play();

		boolean bRunning = ThreadStateOfXComm.isRunning();
		// Polls every 10 ms; an interrupt leaves bRunning false and ends the wait.
		while(bRunning)
		{
			bRunning = false;
			try{
			Thread.sleep(10);
			bRunning = ThreadStateOfXComm.isRunning();
			}catch(InterruptedException e)
			{
				//Interrupted: stop waiting
			}
		}
		
		// Each send creates, stops and releases its own AudioTrack on its own thread.
		audioPlayer.stop();
		audioPlayer.release();
	}
	
	private byte[] getWaveBufferDataByFlag(byte btFlag, int nOuputSampleRate)
	{
		// Only exactly 24000 uses the shorter table; every other rate uses the 48 kHz one.
		if (nOuputSampleRate == 24000)
			return getWaveBufferDataByFlag24K(btFlag);
		
		return getWaveBufferDataByFlag48K(btFlag);
	}
	
	/**
	 * One period is a 128/128 frame (the midpoint of unsigned 8-bit PCM), n frames with left high
	 * and right low, another midpoint frame, then n swapped frames, repeated ten times. Flag 0
	 * gives 20 frames per period, so 2400 periods per second at 48000 Hz; flag 15 gives 24 frames,
	 * 2000 per second.
	 */
	private byte[] getWaveBufferDataByFlag48K(byte btFlag)
	{
		//Sample data
		byte bySample_1_0 = (byte) 128;
		byte bySample_1_1 = (byte) 128;
		byte bySample_0_0 = (byte) 255;
		byte bySample_0_1 = (byte) 1;
		byte bySample_zero_0 = (byte) 1;
		byte bySample_zero_1 = (byte) 255;
		
		byte[] data1_0 = {bySample_1_0, bySample_1_1};
		byte[]  data0_0 = {bySample_0_0, bySample_0_1};
		byte[]  data0_zero = {bySample_zero_0, bySample_zero_1};
		
		if (directionOutput == 1)
		{
			data0_0[0] = bySample_zero_0;
			data0_0[1] = bySample_zero_1;
			data0_zero[0] = bySample_0_0;
			data0_zero[1] = bySample_0_1;
			
		}
		int nSegmentCount = 0;
		switch (btFlag)
		{
			case 0:
				nSegmentCount = 9;
				break;
			case 1:
				nSegmentCount = 7;
				break;
			case 2:
				nSegmentCount = 6;
				break;
			case 3:
				nSegmentCount = 5;
				break;
			// Seven high frames, one midpoint and seven swapped frames make 15 frames per period,
			// 300 bytes after ten repeats.
			case 7:
			{
				// this flag has no leading separator sample
				byte[] finalData = new byte[30];
				int curPos = 0;
				for (int i = 0; i < 7; i++)
				{
					System.arraycopy(data0_0, 0, finalData, curPos, 2);
					curPos += 2;
				}
				System.arraycopy(data1_0, 0, finalData, curPos, 2);
				curPos += 2;
				for (int i = 0; i < 7; i++)
				{
					System.arraycopy(data0_zero, 0, finalData, curPos, 2);
					curPos += 2;
				}
				byte[] finalFinalData = new byte[300];
				int offset = 0;
				for (int i = 0; i < 10; i++)
				{
					System.arraycopy(finalData, 0, finalFinalData, offset, 30);
					offset += 30;
				}
				return finalFinalData;
			}
			case 15:
				nSegmentCount = 11;
				break;
			default:
				return null;
		}
		
		// separator, segments of one polarity, separator, segments of the other polarity
		int nLength = 4 + 4 * nSegmentCount;
		byte[] finalData = new byte[nLength];
		System.arraycopy(data1_0, 0, finalData, 0, 2);
		int curPos = 2;
		for (int i = 0; i < nSegmentCount; i++)
		{
			System.arraycopy(data0_0, 0, finalData, curPos, 2);
			curPos += 2;
		}
		System.arraycopy(data1_0, 0, finalData, curPos, 2);
		curPos += 2;
		for (int i = 0; i < nSegmentCount; i++)
		{
			System.arraycopy(data0_zero, 0, finalData, curPos, 2);
			curPos += 2;
		}
		
		// Ten copies lengthen each symbol, 400 bytes for flag 0.
		byte[] finalFinalData = new byte[nLength*10];
		int offset = 0;
		for (int i = 0; i < 10; i++)
		{
			System.arraycopy(finalData, 0, finalFinalData, offset, nLength);
			offset += nLength;
		}
		
		return finalFinalData;

	}

	/**
	 * Same layout with fewer segments for 24000 Hz: flag 0 uses 4, 10 frames per period, again
	 * 2400 per second; here flag 2 is the special case, 7 frames and 140 bytes.
	 */
	private byte[] getWaveBufferDataByFlag24K(byte btFlag)
	{
		//Sample data
		byte bySample_1_0 = (byte) 128;
		byte bySample_1_1 = (byte) 128;
		byte bySample_0_0 = (byte) 255;
		byte bySample_0_1 = (byte) 1;
		byte bySample_zero_0 = (byte) 1;
		byte bySample_zero_1 = (byte) 255;
				
		byte[] data1_0 = {bySample_1_0, bySample_1_1};
		byte[]  data0_0 = {bySample_0_0, bySample_0_1};
		byte[]  data0_zero = {bySample_zero_0, bySample_zero_1};
		
		if (directionOutput == 1)
		{
			data0_0[0] = bySample_zero_0;
			data0_0[1] = bySample_zero_1;
			data0_zero[0] = bySample_0_0;
			data0_zero[1] = bySample_0_1;
		}
		
		int nSegmentCount = 0;
		switch (btFlag)
		{
			case 0:
				nSegmentCount = 4;
				break;
			case 1:
				nSegmentCount = 3;
				break;
			case 2:
			{
				// this flag has no leading separator sample
				byte[] finalData = new byte[14];
				int curPos = 0;
				for (int i = 0; i < 3; i++)
				{
					System.arraycopy(data0_0, 0, finalData, curPos, 2);
					curPos += 2;
				}
				System.arraycopy(data1_0, 0, finalData, curPos, 2);
				curPos += 2;
				for (int i = 0; i < 3; i++)
				{
					System.arraycopy(data0_zero, 0, finalData, curPos, 2);
					curPos += 2;
				}
				byte[] finalFinalData = new byte[140];
				int offset = 0;
				for (int i = 0; i < 10; i++)
				{
					System.arraycopy(finalData, 0, finalFinalData, offset, 14);
					offset += 14;
				}
				return finalFinalData;
			}
			case 3:
				nSegmentCount = 2;
				break;
			case 7:
				nSegmentCount = 6;
				break;
			case 15:
				nSegmentCount = 5;
				break;
			default:
				return null;
		}
		
		// separator, segments of one polarity, separator, segments of the other polarity
		int nLength = 4 + 4 * nSegmentCount;
		byte[] finalData = new byte[nLength];
		System.arraycopy(data1_0, 0, finalData, 0, 2);
		int curPos = 2;
		for (int i = 0; i < nSegmentCount; i++)
		{
			System.arraycopy(data0_0, 0, finalData, curPos, 2);
			curPos += 2;
		}
		System.arraycopy(data1_0, 0, finalData, curPos, 2);
		curPos += 2;
		for (int i = 0; i < nSegmentCount; i++)
		{
			System.arraycopy(data0_zero, 0, finalData, curPos, 2);
			curPos += 2;
		}
		
		byte[] finalFinalData = new byte[nLength*10];
		int offset = 0;
		for (int i = 0; i < 10; i++)
		{
			System.arraycopy(finalData, 0, finalFinalData, offset, nLength);
			offset += nLength;
		}
		
		return finalFinalData;
	}
	
	/**
	 * Maps each character to one byte rather than pairing digits: hex digits (case-folded) become
	 * 0x00-0x0F, 'p' becomes 0x7F and 'K' becomes 0xFF.
	 */
	private byte[] toByteArray(String hexString) {
        if(hexString == null) throw new IllegalArgumentException("this hexString must not be empty");
        hexString = hexString.toLowerCase();
        final byte[] byteArray = new byte[hexString.length()];
        int i = 0;
        for (int pos = 0; pos < byteArray.length; pos++) { 
            // This low nibble survives the OR branches below; for non-hex characters
            // Character.digit returns -1, which masks to 0xF.
            byteArray[pos] = (byte) (Character.digit(hexString.charAt(i), 16) & 0xF);
        	if((hexString.charAt(i) >= '0' && hexString.charAt(i) <= '9') || (hexString.charAt(i) >= 'a' && hexString.charAt(i) <= 'f'))
        	{
                byteArray[pos] = (byte) (Character.digit(hexString.charAt(i), 16) & 0xF);
        	}
        	else if (hexString.charAt(i) == 'p')
        	{
                byteArray[pos] |= (byte) (0x70);
        	}
        	else
        	{
        		byteArray[pos] |= (byte) (0xF0);
        	}
        	i++;
        }
        
        return byteArray;
    }
	
	//Handle Async Task
	
	private class ThreadToSendCommand extends Thread
	{
		String strCMD = null;
		boolean _bLoop = false;
		private ThreadToSendCommand(String strCMD, boolean bLoop)
		{
			this.strCMD = strCMD;
			_bLoop= bLoop;
			setName("SendCommand");
		}
		
		/**
		 * Marks the shared flag running before building and playing, so the wait in
		 * CreateCommunicateWave holds until stopSendCommand clears it.
		 */
		@Override
		public void run()
		{
			ThreadStateOfXComm.startRunning();
			CreateCommunicateWave(strCMD, _bLoop);
		}
	}
	
	/**
	 * Stops any current send, waits in 10 ms steps until the old thread has released its track,
	 * then starts a fresh thread; the direction from the last three-argument call still applies.
	 */
	public void beginSendCommand(String strCMD, boolean bloop)
	{
		// Kept before stopSendCommand nulls _mThreadPlay, so the old thread can still be waited
		// on.
		Thread oldThread = _mThreadPlay;
		stopSendCommand();
		
		if(null != oldThread)
		{
			if(oldThread.isAlive())
			{
				while(oldThread.isAlive())
				{
					try{
					Thread.sleep(10);
					}catch(InterruptedException e)
					{
						//Handle Interrupted Exception
						e.printStackTrace();
					}
				}
				_mThreadPlay = null;
				_mThreadPlay = new ThreadToSendCommand(strCMD, bloop);
			}
			else
				_mThreadPlay = new ThreadToSendCommand(strCMD, bloop);
		}
		else
			_mThreadPlay = new ThreadToSendCommand(strCMD, bloop);
		
		_mThreadPlay.start();
	}

	public void beginSendCommand(String strCMD, boolean bloop, short directionOutputWave)
	{
		// Stored before the new thread starts, so the waveform built there uses this direction.
		this.directionOutput = directionOutputWave;
		Thread oldThread = _mThreadPlay;
		stopSendCommand();
		
		if(null != oldThread)
		{
			if(oldThread.isAlive())
			{
				while(oldThread.isAlive())
				{
					try{
						Thread.sleep(10);
					}catch(InterruptedException e)
					{
						//Handle Interrupted Exception
						e.printStackTrace();
					}
				}
				_mThreadPlay = null;
				_mThreadPlay = new ThreadToSendCommand(strCMD, bloop);
			}
			else
				_mThreadPlay = new ThreadToSendCommand(strCMD, bloop);
		}
		else
			_mThreadPlay = new ThreadToSendCommand(strCMD, bloop);

		_mThreadPlay.start();
	}

	public void setConfigParams(StructConfigParameters myCfgParams)
	{
		this.myCfgParams = myCfgParams;
	}

	/**
	 * Interrupts the send thread and clears the shared flag, either of which ends its wait so it
	 * stops and releases the track; this method returns without waiting.
	 */
	public void stopSendCommand()
	{
		try{
			if(null != _mThreadPlay)
				_mThreadPlay.interrupt();
			ThreadStateOfXComm.stopRunning();
			_mThreadPlay = null;
		}
		catch(Exception e)
		{
			ThreadStateOfXComm.stopRunning();
			_mThreadPlay = null;
			e.printStackTrace();
		}

		_mThreadPlay = null;
	}
}
