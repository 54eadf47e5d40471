/*
 * Path and storage helpers plus a writer that turns a queue of byte chunks into a wave-format
 * file. writeToFile writes the fixed header template, appends every chunk, and only then patches
 * the header's length and rate fields, because the data length is unknown until the queue is
 * drained.
 */
package com.zallatia.unimag.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.AbstractQueue;
import java.util.Date;

public class FileUtil {

	public final static String LOG_TAG = "AutoConfig";

	/**
	 * The template is 44 bytes long; adjustWaveHeader overwrites the four-byte fields at offsets
	 * 4, 24, 28 and 40 after the data is written.
	 */
	public static final byte[] WAVE_HEADER = {

		'R', 'I', 'F', 'F', '0', 0, 0, 0, 'W', 'A', 'V', 'E',

		'f', 'm', 't', ' ', 16, 0, 0, 0,

		1, 0, 1, 0,

		(byte) 0x80, (byte) 0xbb, 0, 0,

		0, (byte) 0x77, 1, 0,

		2, 0,

		16, 0,

		'd', 'a', 't', 'a', 0, 0, 0, 0 };

	/**
	 * Each value is written little-endian, low byte first. For dataLen 1000 and sampleRate 8000,
	 * offset 4 gets 44 + 1000 - 8 = 1036, offset 24 gets 8000, offset 28 gets 16000 (twice the
	 * rate) and offset 40 gets 1000.
	 */
	public static void adjustWaveHeader(RandomAccessFile waveFile, int dataLen,
			int sampleRate) throws IOException {
		waveFile.seek(4);
		int fileLen = WAVE_HEADER.length + dataLen - 8;
		byte[] lb = new byte[4];
		lb[0] = (byte) (fileLen & 0xff);
		lb[1] = (byte) ((fileLen >> 8) & 0xff);
		lb[2] = (byte) ((fileLen >> 16) & 0xff);
		lb[3] = (byte) ((fileLen >> 24) & 0xff);
		waveFile.write(lb);

		waveFile.seek(24);
		lb[0] = (byte) (sampleRate & 0xff);
		lb[1] = (byte) ((sampleRate >> 8) & 0xff);
		lb[2] = (byte) ((sampleRate >> 16) & 0xff);
		lb[3] = (byte) ((sampleRate >> 24) & 0xff);
		waveFile.write(lb);

		int bytesPerSecond = 2 * sampleRate;
		waveFile.seek(28);
		lb[0] = (byte) (bytesPerSecond & 0xff);
		lb[1] = (byte) ((bytesPerSecond >> 8) & 0xff);
		lb[2] = (byte) ((bytesPerSecond >> 16) & 0xff);
		lb[3] = (byte) ((bytesPerSecond >> 24) & 0xff);
		waveFile.write(lb);

		waveFile.seek(40); 
		lb[0] = (byte) (dataLen & 0xff);
		lb[1] = (byte) ((dataLen >> 8) & 0xff);
		lb[2] = (byte) ((dataLen >> 16) & 0xff);
		lb[3] = (byte) ((dataLen >> 24) & 0xff);
		waveFile.write(lb);
	}
	
	/**
	 * Calculates the full path to the application's private files folder.
	 */
	public static String getApplicationPath(Context context) {
		File filesFolder = context.getFilesDir();
		return new StringBuilder(filesFolder.getParent()).append(File.separatorChar).append(
				filesFolder.getName()).toString();
	}
	
	public static String getDateFilename(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		return sdf.format(date);
	}
	
	/**
	 * Get the absolute path to the root folder of the SDCard mount point.
	 */
	public static String getSDCardRootPath() {
		// Returns a fixed literal path rather than asking Environment.
		return "/sdcard";
	}
	
	/**
	 * Check the availability of SDCard
	 */
	public static boolean isSDCardPresent() {
		// Only the MEDIA_MOUNTED state counts as present; any other state returns false.
		if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment
				.getExternalStorageState())) {
			return true;
		}
		return false;
	}

	/**
	 * The queue is drained: each chunk is removed as it is written, so the caller's queue is empty
	 * after a successful call. A null path, a null queue or an empty queue creates no file.
	 */
	public static void writeToFile(String filePath,AbstractQueue<byte[]> data, int sampleRate) {
		if(filePath == null || data == null) {
			return;
		}
		if(data.size() > 0) {
			
			RandomAccessFile s;
			try {
				s = new RandomAccessFile(filePath, "rw");
			} catch (FileNotFoundException e) {
				Log.w(LOG_TAG, e.getMessage());
				return ;
			}
			try {
				writeWaveHeader(s);
				int audio_len = 0;
				
				while(data.size() > 0) {
					byte[] datain = data.remove();
					s.write(datain);
					audio_len += datain.length;
				}
				adjustWaveHeader(s, audio_len, sampleRate);
				s.close();
			} 
			catch (IOException e) {
				Log.w(LOG_TAG, e.getMessage());
			}
			finally {
				try {
					s.close();
				} catch (IOException e) {
					Log.w(LOG_TAG, e.getMessage());
				}
			}
			
		}
		return;
	}
	
	public static void writeWaveHeader(RandomAccessFile waveFile)
			throws IOException {
		waveFile.write(WAVE_HEADER);
	}
	
}
