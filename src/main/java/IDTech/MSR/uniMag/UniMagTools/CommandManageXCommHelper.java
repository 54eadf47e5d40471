/*
 * Plays a command string as an audio waveform through an AudioTrack, and can also save a sample
 * buffer as a WAV file. beginSendCommand stops any earlier playback thread, waits for it to end,
 * and starts a ThreadToSendCommand. That thread raises the shared running flag and calls
 * CreateCommunicateWave. CreateCommunicateWave turns the string into one nibble per character with
 * toByteArray and maps each 2-bit symbol or marker to a repeated square-wave segment from the 24
 * kHz or 48 kHz table. It plays the joined buffer until stopSendCommand clears the flag.
 * setConfigParams must be called first, because the rate and wave polarity are read from it.
 */
package IDTech.MSR.uniMag.UniMagTools;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.Common;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CommandManageXCommHelper {
	
	/**
	 * Suffix for WAV file names made by writethedata; it counts 0 to 1000 and then wraps to 0, so
	 * names written within the same second stay distinct.
	 */
	int fileIndex = 0;
	/**
	 * Running flag polled by the playback loop; being static it is one value shared by every
	 * instance of this helper, while each instance has its own lock.
	 */
	private static class ThreadStateOfXComm{
		public static boolean bRunning = false;
	}
	private Lock mCommThreadLock = new ReentrantLock();
	private Thread _mThreadPlay = null;
	private StructConfigParameters myCfgParams = null;
	/**
	 * Builds the whole tone buffer for command and plays it once or looped, then blocks the
	 * calling thread until the running flag is cleared or the thread is interrupted, and only then
	 * stops and releases the track, so even a non-looping wave holds the thread until
	 * stopSendCommand.
	 */
	private void CreateCommunicateWave(String command, boolean bLoopWave) 
	{
		int sampleRate = myCfgParams.getFrequenceOutput();
        
        // Each frame is two unsigned 8-bit samples, so one frame is 2 bytes; the wave tables below
        // are built from such 2-byte frames.
        int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        int audioFormat = AudioFormat.ENCODING_PCM_8BIT;

       byte[] bytesource=null;
       
       byte[]  tmpBytesCombined=null;
       List<byte[]>   listByteGource=new ArrayList<byte[]>();
       bytesource=toByteArray(command);

       // Characters are consumed in pairs, so an odd final character is ignored.
       if(null!=bytesource)
	 	  for(int k=0;k<(bytesource.length)/2;k++)
			{
		        // Each hex character gives two 2-bit symbols, bits 0-1 and bits 2-3; "1a" gives
		        // bytes 0x01 and 0x0A, so b1=1, b2=0, b3=2, b4=2.
		        byte b1=(byte)(bytesource[k*2]&0x03);
		        byte b2=(byte)(bytesource[k*2]>>2&0x03);
		        byte b3=(byte)(bytesource[k*2+1]&0x03);
		        byte b4=(byte)(bytesource[k*2+1]>>2&0x03);
		        
		        // High nibbles are the markers set by toByteArray: 0 for a hex digit, 7 for 'p',
		        // 0x0F for any other character, with the sign extension of >> masked off.
		        byte b5=(byte)(bytesource[k*2]>>4&0x0F);
		        byte b6=(byte)(bytesource[k*2+1]>>4&0x0F);
				// If either character of the pair is a marker, the pair emits four copies of the
				// 0x07 or 0x0F segment instead of data symbols; a 7 and a 0x0F together OR to
				// 0x0F.
				if(0!=b6||0!=b5)
				{
					byte btmp=(byte)(b6|b5);
					tmpBytesCombined = getWaveBufferDataByFlag(btmp,sampleRate);
					listByteGource.add(tmpBytesCombined);
					listByteGource.add(tmpBytesCombined);
					listByteGource.add(tmpBytesCombined);
					listByteGource.add(tmpBytesCombined);
				}
				else
				{
					byte[] tmp1 = null;
					tmp1 = getWaveBufferDataByFlag(b1,sampleRate);
				    byte[] tmp2 = null;
					tmp2= getWaveBufferDataByFlag(b2,sampleRate);
				    byte[] tmp3 = null;
					tmp3= getWaveBufferDataByFlag(b3,sampleRate);
				    byte[] tmp4 = null;
					tmp4= getWaveBufferDataByFlag(b4,sampleRate);
					// Symbols go out second character first, low bits before high, so "1a" plays
					// 2, 2, 1, 0.
					listByteGource.add(tmp3);
					listByteGource.add(tmp4);
					listByteGource.add(tmp1);
					listByteGource.add(tmp2);
				}
			}
       // An empty or one-character command yields no segments, so nothing is played and the
       // running flag stays as run set it.
       if(listByteGource.size()<=0)return;
       int listSize=0;
       // Total size first, so the joined buffer is allocated exactly once.
       for(int i=0;i<listByteGource.size();i++)
      	 listSize+=listByteGource.get(i).length;
       byte[] bytes_pkg = new byte[listSize];
       
       int index=0;
       for(int i=0;i<listByteGource.size();i++){
      	 System.arraycopy(listByteGource.get(i), 0, bytes_pkg, index, listByteGource.get(i).length);
      	 index+=listByteGource.get(i).length;
       }
       
       listByteGource.clear();

       // MODE_STATIC takes the buffer size up front and needs the whole buffer written before
       // play().
       AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfiguration,
    		   audioFormat, bytes_pkg.length, AudioTrack.MODE_STATIC);

       if(bLoopWave)
       	audioTrack.setLoopPoints(0, (int) ((bytes_pkg.length/ 2)-1), -1);
       
       audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
       
       audioTrack.write(bytes_pkg, 0, bytes_pkg.length);       
       audioTrack.play();

       // The shared flag is read under the lock every 10 ms; stopSendCommand clears it and also
       // interrupts this thread, which ends the wait through the catch.
       boolean bThreadIsRunning = false;
       mCommThreadLock.lock();
       bThreadIsRunning = ThreadStateOfXComm.bRunning;
       mCommThreadLock.unlock();
       while(bThreadIsRunning) {
       	try {
				Thread.sleep(10);
				mCommThreadLock.lock();
				bThreadIsRunning = ThreadStateOfXComm.bRunning;
				mCommThreadLock.unlock();
			} catch (InterruptedException e) {
				bThreadIsRunning = false;
			}
       }

       audioTrack.stop();		
       audioTrack.release();
	}
	
	/**
	 * Any rate other than exactly 24000 uses the 48 kHz tables.
	 */
	private byte[] getWaveBufferDataByFlag(byte bflag,int frequence)
	{
		if(24000!=frequence)
			return getWaveBufferDataByFlag48K(bflag);
		else
			return getWaveBufferDataByFlag24K(bflag);
	}
	
	/**
	 * Returns a segment of 10 identical periods for a symbol 0-3 or a marker flag 0x07 or 0x0F,
	 * and null for any other flag; at 24000 Hz flag 0 has 1+4+1+4 = 10 frames per period, a 2400
	 * Hz tone.
	 */
	private byte[] getWaveBufferDataByFlag24K(byte bflag)
	{
	    byte[] btmpbuff = null;
	    // btmp is the 0x80 midline frame, and bHigh and bLow drive the two channels to opposite
	    // extremes, so each channel carries the inverse of the other.
	    byte[] btmp = {(byte)0x80,(byte)0x80};
	    byte[] bHigh = {(byte)0xFF,(byte)0x01};
	    byte[] bLow = {(byte)0x01,(byte)0xFF};
	    
	    // Direction 1 swaps the high and low frames, inverting the polarity of the whole segment.
	    if(myCfgParams.getDirectionOutputWave()==1)
	    {
	    	bHigh[0]=(byte)0x01;
	    	bHigh[1]=(byte)0xFF;
	    	bLow[0]=(byte)0xFF;
	    	bLow[1]=(byte)0x01;
	    }
	    int halfCount;
	    // halfCount is the number of frames in each half-wave.
	    switch (bflag)
	    {
	    case 0x00:
	    	halfCount=4;
	    	break;
	    case 0x01:
	    	halfCount=3;
	    	break;
	    case 0x02:
	    {
	        // this flag has no leading peak: high half-wave, peak, low half-wave
	        byte[] btmp1=new byte[14];
	        int subSize=0;
	        for(int i=0;i<3;i++)
	        {	
	          System.arraycopy(bHigh, 0, btmp1, subSize, 2);
	          subSize+=2;
	        }
	        System.arraycopy(btmp, 0, btmp1, subSize, btmp.length);
	        subSize+=btmp.length;
	        for(int i=0;i<3;i++)
	        {	
	          System.arraycopy(bLow, 0, btmp1, subSize, 2);
	          subSize+=2;
	        }
	        subSize=0;
	        int counter=10;
	        btmpbuff = new byte[counter*btmp1.length];
	        for(int k=0;k<counter;k++)
	        {
	          System.arraycopy(btmp1, 0, btmpbuff, subSize, btmp1.length);
	          subSize+=btmp1.length;
	        }
	    }
	    return btmpbuff;
	    case 0x03:
	    	halfCount=2;
	    	break;
	    case 0x07:
	    	halfCount=6;
	    	break;
	    case 0x0F:
	    	halfCount=5;
	    	break;
	    default:
	    	// Every flag CreateCommunicateWave derives (0-3, 0x07, 0x0F) has a case above.
	    	return null;
	    }

	    // one period: peak, high half-wave, peak, low half-wave; repeated 10 times
	    int periodLen=4+4*halfCount;
	    // periodLen counts two midline frames plus 2*halfCount wave frames; flag 0 gives 20 bytes,
	    // 200 after ten repeats.
	    byte[] btmp1=new byte[periodLen];
	    System.arraycopy(btmp, 0, btmp1, 0, btmp.length);
	    int subSize=btmp.length;
	    for(int i=0;i<halfCount;i++)
	    {
	      System.arraycopy(bHigh, 0, btmp1, subSize, 2);
	      subSize+=2;
	    }
	    System.arraycopy(btmp, 0, btmp1, subSize, btmp.length);
	    subSize+=btmp.length;
	    for(int i=0;i<halfCount;i++)
	    {
	      System.arraycopy(bLow, 0, btmp1, subSize, 2);
	      subSize+=2;
	    }
	    subSize=0;
	    int counter=10;
	    btmpbuff = new byte[counter*periodLen];
	    for(int k=0;k<counter;k++)
	    {
	      System.arraycopy(btmp1, 0, btmpbuff, subSize, periodLen);
	      subSize+=periodLen;
	    }
	    return btmpbuff;
	}
	/**
	 * Same layout as the 24 kHz table with about twice the frames per period, so tones keep their
	 * pitch at 48000 Hz; flag 0 has 1+9+1+9 = 20 frames, again 2400 Hz.
	 */
	private byte[] getWaveBufferDataByFlag48K(byte bflag)
	{
	    byte[] btmpbuff = null;
	    byte[] btmp = {(byte)0x80,(byte)0x80};
	    byte[] bHigh = {(byte)0xFF,(byte)0x01};
	    byte[] bLow = {(byte)0x01,(byte)0xFF};
	    
	    if(myCfgParams.getDirectionOutputWave()==1)
	    {
	    	bHigh[0]=(byte)0x01;
	    	bHigh[1]=(byte)0xFF;
	    	bLow[0]=(byte)0xFF;
	    	bLow[1]=(byte)0x01;
	    }
	    int halfCount;
	    switch (bflag)
	    {
	    case 0x00:
	    	halfCount=9;
	    	break;
	    case 0x01:
	    	halfCount=7;
	    	break;
	    case 0x02:
	    	halfCount=6;
	    	break;
	    case 0x03:
	    	halfCount=5;
	    	break;
	    case 0x07:
	    {
	        // this flag has no leading peak: high half-wave, peak, low half-wave
	        byte[] btmp1=new byte[30];
	        int subSize=0;
	        for(int i=0;i<7;i++)
	        {	 
        		System.arraycopy(bHigh, 0, btmp1, subSize, 2);
        		subSize+=2;	        	
	        }
	        System.arraycopy(btmp, 0, btmp1, subSize, btmp.length);
	        subSize+=btmp.length;
	        for(int i=0;i<7;i++)
	        {	
        		System.arraycopy(bLow, 0, btmp1, subSize, 2);
        		subSize+=2;
	        }
	        subSize=0;
	        int counter=10;
	        btmpbuff = new byte[counter*btmp1.length];
	        for(int k=0;k<counter;k++)
	        {
        		System.arraycopy(btmp1, 0, btmpbuff, subSize, btmp1.length);
        		subSize+=btmp1.length;
	        }
	    }
	    return btmpbuff;
	    case 0x0F:
	    	halfCount=11;
	    	break;
	    default:
	    	return null;
	    }

	    // one period: peak, high half-wave, peak, low half-wave; repeated 10 times
	    int periodLen=4+4*halfCount;
	    byte[] btmp1=new byte[periodLen];
	    System.arraycopy(btmp, 0, btmp1, 0, btmp.length);
	    int subSize=btmp.length;
	    for(int i=0;i<halfCount;i++)
	    {
	      System.arraycopy(bHigh, 0, btmp1, subSize, 2);
	      subSize+=2;
	    }
	    System.arraycopy(btmp, 0, btmp1, subSize, btmp.length);
	    subSize+=btmp.length;
	    for(int i=0;i<halfCount;i++)
	    {
	      System.arraycopy(bLow, 0, btmp1, subSize, 2);
	      subSize+=2;
	    }
	    subSize=0;
	    int counter=10;
	    btmpbuff = new byte[counter*periodLen];
	    for(int k=0;k<counter;k++)
	    {
	      System.arraycopy(btmp1, 0, btmpbuff, subSize, periodLen);
	      subSize+=periodLen;
	    }
	    return btmpbuff;
	}
	
	/**
	 * Maps each character to its own byte rather than packing two digits per byte; the low nibble
	 * is the hex value, or 0x0F for a non-hex character because Character.digit returns -1. Null
	 * throws, and an empty string gives an empty array.
	 */
	private byte[] toByteArray(String hexString) {  
        if (hexString == null)  
            throw new IllegalArgumentException("this hexString must not be empty");  
  
        // Lowercasing lets 'A'-'F' pass the range check and makes 'P' a marker like 'p'.
        hexString = hexString.toLowerCase();  
        final byte[] byteArray = new byte[hexString.length()];  
        int i = 0;
        byte uu=0x00;
        for (i = 0; i < byteArray.length; i++) {

        	uu=(byte) (Character.digit(hexString.charAt(i), 16) & 0x0F);  
            // non-hex characters get a marker in the high nibble
            if(!((hexString.charAt(i)>='0') && (hexString.charAt(i)<='9')|| (hexString.charAt(i)>='a') && (hexString.charAt(i)<='f')))
            {
            	// 'p' becomes 0x7F and any other non-hex character 0xFF, which
            	// CreateCommunicateWave reads as markers 7 and 0x0F.
            	if(hexString.charAt(i)=='p')
            	  uu|=(byte)0x70;
            	else
              	  uu|=(byte)0xF0;
            }
            byteArray[i] = uu;
        }  
        return byteArray;  

    }  

	/**
	 * The old thread stops and releases its track before it ends, and the wait polls isAlive every
	 * 10 ms while only printing the caller's interrupts, so its track is gone before the new
	 * thread starts.
	 */
	public void beginSendCommand(String Command,boolean Loop)
	{
		// Captured before stopSendCommand nulls the field.
		Thread oldThread = _mThreadPlay;
		stopSendCommand();
		if(null!=oldThread)
		{
			while(oldThread.isAlive())
			{
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
			}
			_mThreadPlay=null;
			_mThreadPlay=new ThreadToSendCommand(Command,Loop);
		}
		else
		{
			_mThreadPlay = new ThreadToSendCommand(Command,Loop);
		}
		_mThreadPlay.start();
	}
	
	public void setConfigParams(StructConfigParameters cfgParams){
		myCfgParams = cfgParams;
	}
	
	/**
	 * Clearing the flag ends the playback wait loop, and the interrupt breaks its sleep at once.
	 */
	public void stopSendCommand()
	{
        mCommThreadLock.lock();
        ThreadStateOfXComm.bRunning = false;
        mCommThreadLock.unlock();

        mCommThreadLock.lock();
        if (null!=_mThreadPlay)
	        _mThreadPlay.interrupt();
        _mThreadPlay=null;
        mCommThreadLock.unlock();
	    
	}

	private class ThreadToSendCommand extends Thread
	{
		String command=null;
		boolean loop=false;
		private ThreadToSendCommand(String comand,boolean loop)
		{
			this.command=comand;
			this.loop=loop;
			this.setName("SendCommand");
		}
		@Override
		public void run()
		{
            // The flag is raised on the playback thread itself, just before the wait loop in
            // CreateCommunicateWave first reads it.
            mCommThreadLock.lock();
            ThreadStateOfXComm.bRunning = true;
            mCommThreadLock.unlock();
			CreateCommunicateWave(command, loop);

		}
	}
	/**
	 * Writes buffer 50 times after a 44-byte header for 2-channel 8-bit PCM, then patches the size
	 * and rate fields in place. The file name is returned on every path, including failures, which
	 * show only as printed stack traces.
	 */
	public String writethedata(final byte[] buffer,int bufferSize)
	{

		int len = bufferSize;
		Calendar c=Calendar.getInstance();
		int dday=c.get(Calendar.DAY_OF_MONTH);
		int dhour=c.get(Calendar.HOUR_OF_DAY);
		int dminute=c.get(Calendar.MINUTE);
		int dsecond=c.get(Calendar.SECOND);
		// Fields are day of month, hour, minute, second, output rate, then fileIndex.
		String fileName =String.format("CH_%d_%d_%d_%d_%d_%d.wav", dday,dhour,dminute,dsecond,myCfgParams.getFrequenceOutput(),fileIndex);
		fileIndex++;
		if(fileIndex>1000)
			fileIndex=0;
		
		String filePath = Common.getSDRootFilePath()+File.separator+fileName;
		RandomAccessFile rf = null;
		try {
			// "rw" creates the file if absent; an existing file of that name is written over from
			// the start but not truncated.
			rf = new RandomAccessFile(filePath, "rw");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return fileName;
		}

		int headerSize=44;
		byte[] header=new byte[headerSize];
		header[0] = 'R'; // RIFF
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = (byte)0x30; // chunk size, rewritten below
		header[5] = 0;
		header[6] = 0;
		header[7] = 0;
		header[8] = 'W'; // WAVE
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		header[12] = 'f'; // 'fmt '
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		header[16] = 16; // 4 bytes: size of 'fmt ' chunk
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		header[20] = 1; // format = 1
		header[21] = 0;			 
		// Channel count 2.
		header[22] = 2;		 
		header[23] = 0;	 
		header[24] = (byte)0x80; // sample rate, rewritten below
		header[25] = (byte)0xbb;
		header[26] = 0;
		header[27] = 0;
		header[28] = 0; // byte rate, rewritten below
		header[29] = (byte)0x77;

		// Upper two bytes of the byte-rate field that starts at offset 28.
		header[30] = 0x01;
		header[31] = 0x00;

		// Block align: 2 bytes per frame, one 8-bit sample for each channel.
		header[32] = 0x02;
		header[33] = 0x00;

		// Bits per sample 8, matching the 8-bit encoding used for playback.
		header[34] = 8;
		header[35] = 0;			 
		header[36] = 'd';
		header[37] = 'a'; // "data"
		header[38] = 't';
		header[39] = 'a';
		header[40] = 0; // data size
		header[41] = 0;
		header[42] = 0;
		header[43] = 0;
		
		try {
		try {
			rf.write(header);
		} catch (IOException e1) {
			e1.printStackTrace();
			return fileName;
		}
		
		// Writes 50 copies of the whole buffer array, while the sizes below use bufferSize, so
		// they match the data only when bufferSize equals buffer.length.
		for(int i=0;i<2*25;i++)
        {
        	try {
				rf.write(buffer);
			} catch (IOException e) {
				e.printStackTrace();
				return fileName;
			}
        }
		
		// Example: a bufferSize of 1000 gives 50000 data bytes.
		int totalsize = len*50;
		try {
			// An interrupt during this pause returns before any size field is patched, leaving the
			// placeholders in the header.
			Thread.sleep(10);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
			return fileName;
		}

		try {
			// Offset 4 (44-40) is the RIFF chunk size, which covers everything after the first 8
			// bytes: totalsize+36, so 50000 data bytes give 50036.
			rf.seek(headerSize-40);
		} catch (IOException e) {
			e.printStackTrace();
			return fileName;
		}
		byte[] bbbb = new byte[4];
		int size=totalsize+headerSize-8;

		// WAV fields are little-endian, lowest byte first.
		bbbb[0]=(byte) (size&0xFF);
		bbbb[1]=(byte) ((size>>8)&0xFF);
		bbbb[2]=(byte) ((size>>16)&0xFF);
		bbbb[3]=(byte) ((size>>24)&0xFF);
		try {
			rf.write(bbbb);
		} catch (IOException e) {
			e.printStackTrace();
			return fileName;
		}
		
		try {
			rf.seek(24);
		} catch (IOException e) {
			e.printStackTrace();
			return fileName;
		}

		bbbb[0]=(byte) (myCfgParams.getFrequenceOutput()&0xFF);
		bbbb[1]=(byte) ((myCfgParams.getFrequenceOutput()>>8)&0xFF);
		bbbb[2]=(byte) ((myCfgParams.getFrequenceOutput()>>16)&0xFF);
		bbbb[3]=(byte) ((myCfgParams.getFrequenceOutput()>>24)&0xFF);
		try {
			rf.write(bbbb);
		} catch (IOException e) {
			e.printStackTrace();
			return fileName;
		}

		// 2 channels of 1 byte each make 2 bytes per frame, so a rate of 24000 gives 48000 bytes
		// per second.
		int byteRate=myCfgParams.getFrequenceOutput()*2;
		
		try {
			rf.seek(28);
		} catch (IOException e) {
			e.printStackTrace();
			return fileName;
		}

		bbbb[0]=(byte) (byteRate&0xFF);
		bbbb[1]=(byte) ((byteRate>>8)&0xFF);
		bbbb[2]=(byte) ((byteRate>>16)&0xFF);
		bbbb[3]=(byte) ((byteRate>>24)&0xFF);
		try {
			rf.write(bbbb);
		} catch (IOException e) {
			e.printStackTrace();
			return fileName;
		}
		
		try {
			// Offset 40 is the data chunk size, equal to totalsize.
			rf.seek(40);
		} catch (IOException e) {
			e.printStackTrace();
			return fileName;
		}
		bbbb[0]=(byte) (totalsize&0xFF);
		bbbb[1]=(byte) ((totalsize>>8)&0xFF);
		bbbb[2]=(byte) ((totalsize>>16)&0xFF);
		bbbb[3]=(byte) ((totalsize>>24)&0xFF);
		try {
			rf.write(bbbb);
		} catch (IOException e) {
			e.printStackTrace();
			return fileName;
		}
		try {
			rf.close();
		} catch (IOException e) {
			e.printStackTrace();
			return fileName;
		}
		} finally {
			// Runs on every return above, including the early ones; rf cannot be null here because
			// a failed open returns before this try.
			try {
				rf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return fileName;
	
	}

	
}
