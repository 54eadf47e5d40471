/*
 * Sends log messages to logcat and to a file logger behind two switches that can be changed after
 * construction. The verbose switch gates the debug, info, warning and error calls to android Log.
 * The file-storage switch gates WriteLog and WriteCleanLog.
 */
package IDTech.MSR.uniMag;

import android.content.Context;
import android.util.Log;

public final class LogHelper {
	private boolean mLogToFileEnabled;
	private boolean mVerbose;

	private UniMagLogFileHelper mFileLogger = null;


	public LogHelper(boolean verbose, boolean enableFileStorage, Context context) {
		mLogToFileEnabled = enableFileStorage;
		mVerbose = verbose;
		// The file logger is created even when file storage starts disabled, so a later
		// setEnableSaveLog(true) can write to it at once.
		mFileLogger = new UniMagLogFileHelper(Common.getMyStorageFilePath(context));

	}

	public final void WriteCleanLog(String message){
		if(mLogToFileEnabled){
			mFileLogger.WriteCleanLog(message);
		}
	}

	public final void WriteLog(String message){
		if(mLogToFileEnabled){
			mFileLogger.WriteLog(message);
		}
	}

	public final void debug(final String tag, final String message) {
		if(mVerbose){
			Log.d(tag, message);
		}
	}

	public final void error(final String tag, final String message, final Throwable t) {
		if(mVerbose){
			Log.e(tag, message, t);
		}
	}

	public final void info(final String tag, final String message){
		if(mVerbose){
			Log.i(tag, message);
		}
	}

	public void setEnableSaveLog(boolean enable){
		mLogToFileEnabled = enable;
	}

	public void setVerboseLogging(boolean verbose){
		mVerbose = verbose;
	}
	public final void warning(final String tag, final String message) {
		if(mVerbose){
			Log.w(tag, message);
		}
	}

}
