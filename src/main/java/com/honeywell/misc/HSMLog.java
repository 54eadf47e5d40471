/*
 * Wraps android.util.Log under one tag, with a static switch set by Enable that gates the debug,
 * warning and trace calls; the error calls always log, and the exception variants report the class
 * and method of the top stack frame.
 */
package com.honeywell.misc;

import android.util.Log;

public class HSMLog {
    private final static String TAG = "HSMLog";

    /**
     * Starts false, so d, w and trace print nothing until Enable(true) is called.
     */
    private static boolean SHOW_DEBUG = false;

    public static void Enable(boolean bEnableDebugLogs) {
    	SHOW_DEBUG = bEnableDebugLogs;
    }

    /**
     * The parameter TAG hides the class field, so this overload logs under the caller's tag
     * instead of HSMLog.
     */
    public static void d(String TAG, String message) {
        if (SHOW_DEBUG) Log.d(TAG, message);
    }

    public static void e(Exception e) {
        // Frame 0 is where the exception was created, so its class and method are reported.
        StackTraceElement stackTrace = e.getStackTrace()[0];
    	Log.e(TAG,"Caught Exception in Class: " + stackTrace.getClassName() + "\r\nMethod: " + stackTrace.getMethodName() +"()\r\nMessage: " + e.getMessage());
    }    

    public static void trace() {
        if (SHOW_DEBUG) {
            StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
            // Index 3 is read as the caller of trace, sitting above the stack-walking frames and
            // trace itself.
            Log.d(TAG, "Class: " + stackTrace[3].getClassName() + " Method: " + stackTrace[3].getMethodName());
        }
    }

    public static void w(String message) {
        if (SHOW_DEBUG) Log.w(TAG, message);
    }

    public static void d(String message) {
        if (SHOW_DEBUG) Log.d(TAG, message);
    }

    public static void e(String message, Throwable e) {
        StackTraceElement stackTrace = e.getStackTrace()[0];
        // An empty message is replaced by the throwing class name, e.g. an empty message with a
        // throw in Foo gives Caught Exception in Class: Foo.
        String exMessage = message.isEmpty() ? "Caught Exception in Class: " + stackTrace.getClassName() : message;
    	Log.e(TAG, exMessage + "\r\nMethod: " + stackTrace.getMethodName() +"()\r\nMessage: " + e.getMessage());
    }            

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
