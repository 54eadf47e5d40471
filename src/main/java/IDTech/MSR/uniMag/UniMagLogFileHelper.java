/*
 * Appends text lines to a log file in a given directory, naming the file once from the current
 * day, hour, minute and second. Each write opens the file, seeks to its end, writes one CR LF
 * terminated line and closes it, sending I/O failures to the Android log instead of throwing them.
 */
package IDTech.MSR.uniMag;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

public class UniMagLogFileHelper {
	
	private static final String TAG = "IDT";

	private String mLogFilename = null;
	private String mSaveLogFilePath = null;
	
	/**
	 * The file name is fixed here, so every line from this instance goes to one file until
	 * initialize is called again.
	 */
	UniMagLogFileHelper(String filePath){
		mSaveLogFilePath = filePath;
		initialize();
	}
	
	
	public void WriteCleanLog(String s){
		WriteLogLine(s, false);
	}
	
	public void WriteLog(String s){
		WriteLogLine(s, true);
	}
	
	public void WriteLogLine(String message, boolean useTimestamp){
    	Calendar c = Calendar.getInstance();
    	final int d = c.get(Calendar.DAY_OF_MONTH);
    	final int h = c.get(Calendar.HOUR_OF_DAY);
    	final int m = c.get(Calendar.MINUTE);
    	final int s = c.get(Calendar.SECOND);
    
    	String line = null;
    	if(useTimestamp)
    		line = String.format("T_%d_%d_%d_%d:", d, h, m, s);
    	RandomAccessFile out = null;
    	
    	try{
    		out = new RandomAccessFile( mLogFilename, "rw");
    		// Seeking to the current length makes "rw" mode append rather than overwrite an
    		// existing file.
    		out.seek(out.length());
    		if(useTimestamp)
    			line = line + message + "\r\n";
    		else
    			line = message + "\r\n";
    		
    		out.writeBytes(line);
    	}catch(FileNotFoundException e){
    		Log.e(TAG, "Problem opening log file.", e);
    	}catch(IOException e){
    		Log.e(TAG, "Problem writing to log file.", e);
    	}finally{
    		if( out != null){
    			try{
    				out.close();
    			}catch(IOException e){
    				Log.e(TAG, "Problem closing log file.", e);
    			}
    		}
    	}
	}
	
	public void initialize(){
		Calendar c = Calendar.getInstance();
		int d = c.get(Calendar.DAY_OF_MONTH);
		int h = c.get(Calendar.HOUR_OF_DAY);
		int m = c.get(Calendar.MINUTE);
		int s = c.get(Calendar.SECOND);
		mLogFilename = mSaveLogFilePath + File.separator + String.format("IDT_UniMag_Log_Txt_%d_%d_%d_%d.txt", d, h, m, s);
	}

	

}
