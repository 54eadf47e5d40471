/*
 * Shared stop flag for worker threads; it is volatile so a stop set from another thread is seen.
 */
package com.zallatia.unimag.command;

public abstract class CommandWorker implements Runnable {
	protected volatile boolean okToRun = true;
	
	public void safeStop(){
		okToRun = false;
	}
}
