/*
 * Runs one Command at a time over the audio channel. It sets the power tone, starts a recording
 * thread that feeds a fresh waveform parser and a playback thread that plays the command, then
 * blocks on the parser and stores the returned bytes in the command. A static lock keeps
 * executions from overlapping, even across executors. stop() can be called from another thread to
 * halt the current parser and power tone. Both worker loops poll the shared AudioControl
 * still-playing flag, so clearing it ends them together.
 */
package com.zallatia.unimag.command;

import IDTech.MSR.XMLManager.StructConfigParameters;

import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.autoconfig.InvalidParameterException;
import com.zallatia.unimag.parser.CommandWaveformParser;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CommandExecutor  {
	public static final String LOG_TAG = "Command";
	
	
	CommandWaveformParser parser = null;
	PowerSupplier powerSupplier = null;
	private ConfigParameter configParameter;
	/**
	 * Static, so two executors never run commands at once; execute holds it from setup through its
	 * finally block.
	 */
	private static Lock executeLock = new ReentrantLock();
	
	private boolean saveWaveformData = false;
	
	/**
	 * Built from configParameter in the constructor and given to every parser that execute
	 * creates; setStructConfigParameters replaces it for later runs.
	 */
	private StructConfigParameters _myConfigParams = null;
	
	public CommandExecutor(ConfigParameter configParameter){
		this.configParameter = configParameter;
		
		_myConfigParams = new StructConfigParameters();
		_myConfigParams.setModelNumber(configParameter.getModel());
		_myConfigParams.setFrequenceOutput(configParameter.getOutputFrequency());
		_myConfigParams.setFrequenceInput(configParameter.getInputFrequency());
		_myConfigParams.setDirectionOutputWave(configParameter.getOutputWaveDirection());
		_myConfigParams.setWaveDirection(configParameter.getInputWaveDirection());
		_myConfigParams.setBaudRate(configParameter.getBaudRate());
		
		_myConfigParams.sethighThreshold(configParameter.getDataHighThreshold());
		_myConfigParams.setlowThreshold(configParameter.getDataLowThreshold());
		_myConfigParams.setMax(configParameter.getMaxSampleCount());
		_myConfigParams.setMin(configParameter.getMinSampleCount());
		_myConfigParams.setPreAmbleFactor((short)2);
		
		_myConfigParams.setRecordBufferSize(configParameter.getAudioRecordBufferSize());
		_myConfigParams.setRecordReadBufferSize(configParameter.getReadBufferSize());
	}
	
	
	public void execute(Command command) throws InvalidParameterException, InterruptedException {
		execute(command, true);
	}
	
	/**
	 * useSdkParser chooses parseDataSDK over parseData; the one-argument execute and executeSDK
	 * both pass true. A null command returns before any stop or locking.
	 */
	public void execute(Command command, boolean useSdkParser) throws InvalidParameterException, InterruptedException {
		
		if(command==null)
			return;
		
		// Halts any earlier run's parser and power tone and clears the shared flag before this run
		// sets it again.
		this.stop(); // stop everything first
		
		command.clearResponse();
		executeLock.lock();
		try {

		//////////////////////////////////////////////////////
		// set up power supplier with appropriate frequency
		int powerup = CommUtil.PowerUpFrequency.PowerupWith2K;
		if(command.toSend_2_4K()){
			powerup = CommUtil.PowerUpFrequency.PowerupWith2_4K;
		}
		
		// The 2.4K power-up is used only when the command asks for it. The supplier is started or
		// stopped to match the command's needs, so a tone left by an earlier command does not
		// carry over.
		this.powerSupplier = PowerSupplier.getInstanace(configParameter.getOutputFrequency(), powerup);
		if(command.isPowerNeeded()){
			this.powerSupplier.start();
		}else{
			this.powerSupplier.stop();
		}
		//////////////////////////////////////////////////////

		//////////////////////////////////////////////////////
		// set up parser
		Log.i(LOG_TAG, "==> Executing command [" + command.getClass().getName() + "]");
		// A new parser for each run, kept in the field so stop() on another thread can reach it.
		this.parser = new CommandWaveformParser(this.configParameter);
		parser.setEnableSaveLog(saveWaveformData);
		parser.setStructConfigParameters(_myConfigParams);
		//////////////////////////////////////////////////////
		// set up receiver
		ResponseReceiver responseReceiver = null; 
		Thread receiver = null;
		if(command.toUseReceiver()){
			responseReceiver = new ResponseReceiver(this.configParameter, this.parser);
			responseReceiver.initialize();
			receiver = new Thread(responseReceiver);
			receiver.setName("CommandExecutor.Receiver");
		}
		//////////////////////////////////////////////////////
		
		//////////////////////////////////////////////////////
		// set up sender
		CommandSender commandSender = null;
		Thread sender = null;
		if(command.toUseSender()){
			commandSender = new CommandSender(command, this.configParameter.getOutputFrequency(), this.configParameter.getOutputWaveDirection());
			commandSender.initialze();
			sender = new Thread(commandSender);
			sender.setName("CommandExecutor.Sender");
		}
		//////////////////////////////////////////////////////
		
		byte[] responseBuffer = null;
		
		// Set before either thread starts, because both worker loops exit as soon as this flag is
		// false.
		AudioControl.setStillPlayingAudio(true);
		
		// The receiver starts before the sender, so recording is under way when the command begins
		// to play.
		if(receiver!=null){
			receiver.start();
		}
		if(sender!=null){
			sender.start();
		}
		
		// This thread waits here for the parser; the worker threads are never joined, only
		// signalled to stop below.
		responseBuffer = useSdkParser ? parser.parseDataSDK() : parser.parseData();
		/////// stop all ///////////////
		// stop receiver first
		if(responseReceiver!=null){
			responseReceiver.stopReceiver();
		}
		
		// stop sender
		if(commandSender!=null){
			commandSender.stopSender();
		}
		
		command.setResponse(responseBuffer);
		Log.d(LOG_TAG, "Command Format Valid? [" + command.isResponseFormatValid() + "]");
		
		} finally {
		// stop power supplier
		if(this.powerSupplier!=null){
			this.powerSupplier.stop();
		}

		executeLock.unlock();
		}
	}

	public void executeSDK(Command command) throws InvalidParameterException, InterruptedException {
		execute(command, true);
	}

	
	public void setEnableSaveLog(boolean saveLog) {
		this.saveWaveformData=saveLog;
	}
	
	
	public void setStructConfigParameters(StructConfigParameters _params) {
		this._myConfigParams=_params;
	}
	
	public void stop(){
		AudioControl.setStillPlayingAudio(false);
		if(this.parser!=null){
			this.parser.stop();
		}
		if(this.powerSupplier!=null){
			this.powerSupplier.stop();
		}
		// tryLock succeeds only when no other thread holds the lock, and the matching unlock hands
		// that hold straight back, so a run in progress keeps its lock.
		if(executeLock!=null && executeLock.tryLock()){
			executeLock.unlock();
		}
		try{
		Thread.sleep(200);
		}catch(InterruptedException ie){
			
		}
	}
}
