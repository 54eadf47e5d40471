/*
 * Drives one command exchange with the reader. Each send method writes a command type and ID into
 * the static StateMachine fields, restarts data retrieval through DataRetrieve, waits, then hands
 * the hex command to CommandManageHelper for packaging and sending. It may then start a
 * TimerManageAll check. setReaderHelper and setConfigParams must run before any send or cancel,
 * because those paths dereference mReaderHelper and the helpers' config. A command string stays in
 * _strCommandData, so a later call with a null string resends the last one.
 */
package IDTech.MSR.uniMag.UniMagTools;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;
import android.util.Log;

public class CommandManage {
	private uniMagSDKToolsHelper mReaderHelper = null;
	private CommandManageHelper _myCmdHelper= null;
	private DataRetrieve _myDataRetrieve= null;
	private TimerManageAll _myTimerManage = null;
	
	private String _strCommandData = null;
	
	/**
	 * Retry count passed to the timer check by most send paths; the two-argument
	 * sendCommandByString passes 1 instead.
	 */
	private int _mxTryTimes = 2;
	/**
	 * Milliseconds slept between starting retrieval and sending, so retrieval is already running
	 * when the command goes out.
	 */
	private int _mSleepTimers = 700;
	
	public CommandManage(uniMagReaderToolsMsg msg, Context myContext){
		_myCmdHelper = new CommandManageHelper(myContext);
		// These null checks always pass in the constructor, because both fields start as null.
		if(_myDataRetrieve == null)
			_myDataRetrieve = new DataRetrieve(myContext);
		
		if(_myTimerManage == null)
			_myTimerManage = new TimerManageAll(this,msg);
	}
	/**
	 * Blocks the calling thread for _mSleepTimers ms; an interrupt is only printed, and the sleep
	 * ends early.
	 */
	private void SleepHere(){
		
		//Do just wait and don't occupy cpu
		try { 
				Thread.sleep(_mSleepTimers);
			} catch (InterruptedException e) 
			{
			      e.printStackTrace();
			}
			
	}
	private void cancelTimerManage(){
		_myTimerManage.stopTimer();
	}
	
	/**
	 * Stops the timer only when bTimerStop is false, then always cancels data retrieval.
	 */
	public void cancelPowerupUnimag(boolean bTimerStop){
		if(!bTimerStop)
			cancelTimerManage();
		
		_myDataRetrieve.cancelRetrieveData();
	}

	
	public void cancelSendCommand(){
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>cmdUnknown", ">>>>>>cancelSendCommand");
		// Resets the command ID to 5; every send method below overwrites it right after calling
		// this.
		StateMachine.commandID = 5;
		_myCmdHelper.cancelSendCommand();
		_myDataRetrieve.cancelRetrieveData();
	}
	
	public void msgCommandTimeout(int commandID, int nTimes ){
		mReaderHelper.msgCommandTimeout(commandID, nTimes);
	}
	
	/**
	 * Retrieval is cancelled and restarted before the send, so a reply is captured from a fresh
	 * start; the timer check, if wanted, begins only after the command is handed off.
	 */
	public void sendCommandByString(boolean bTimer){
		_myDataRetrieve.cancelRetrieveData();
		_myDataRetrieve.RetrieveData();
		SleepHere();
		_myCmdHelper.sendCommandByString(_strCommandData);
		if(bTimer)
			_myTimerManage.startTimerCheck(_mxTryTimes,4000);
	}
	
	/**
	 * Same sequence, but the helper's two-argument send also switches on command IDs 8 and 9, and
	 * the timer check gets one try.
	 */
	public void sendCommandByString(boolean bTimer, boolean bSending){
		_myDataRetrieve.cancelRetrieveData();
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>RetrieveData", ">>>>>sendCommandByString ");
		
		_myDataRetrieve.RetrieveData();
		SleepHere();
			
		_myCmdHelper.sendCommandByString(_strCommandData, bSending);
		if(bTimer)
			_myTimerManage.startTimerCheck(1,4000);
	}	
	public boolean sendCommandDownloadBINBlock(String strCmd, boolean bTimer){
		
		// Cancels any send in progress first; the type and ID set next are what
		// CommandManageHelper reads to choose the packaging.
		cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 8;
		if(strCmd!=null) _strCommandData = strCmd;
		Log.d("****~~~***", "sendCommandDownloadBINBlock="+_strCommandData);
		mReaderHelper.WriteLogIntoFile(_strCommandData);
		
		// No timer is started inside this call; the check below, with 10000, is the only one.
		sendCommandByString(false,false);
		if(bTimer)
			_myTimerManage.startTimerCheck(_mxTryTimes,10000);
		
		return true;
	}
	
	public boolean sendCommandEndDownloadBINBlock(String strCmd, boolean bTimer){
		
		cancelSendCommand();
		StateMachine.commandRequireType = 4;
		StateMachine.commandID = 9;
		if(strCmd!=null) _strCommandData = strCmd;
		mReaderHelper.WriteLogIntoFile(_strCommandData);
		
		sendCommandByString(false,false);
		if(bTimer)
			_myTimerManage.startTimerCheck(_mxTryTimes,10000);
		
		return true;
	}
	public boolean sendCommandEnterBootloadMode(String strCmd, boolean bTimer){
		
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 11;
		// The hex payload is wrapped between a fixed prefix and trailer; a null strCmd leaves the
		// previous command data unchanged.
		if(strCmd!=null) {
			_strCommandData = "02537009FF"+strCmd+"03";
		}
		sendCommandByString(bTimer);
		return true;
	}
	public boolean sendCommandGetChallenge(boolean bTimer){
		
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 10;
		_strCommandData = "02528003";
		sendCommandByString(bTimer);
		return true;
	}
	public boolean sendCommandGetVersion(boolean bTimer){
		
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 7;
		_strCommandData = "02522203";
		
		sendCommandByString(bTimer);
		return true;
	}
	
	
	public void sendCommandSetBaudRate(boolean bTimer){
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>try connect by command", "sendCommandSetBaudRate");
		// Unlike the other sends, this does not cancel a send or retrieval first. It sets
		// commandID 6 after the sleep but before sending, and that ID is what makes the helper add
		// the baud rate bytes.
		_strCommandData ="02534101";
		_myDataRetrieve.RetrieveData();
		
		SleepHere();
		
		StateMachine.setBaudRateState = false;
		StateMachine.commandRequireType = 1;
		StateMachine.commandID = 6;
		_myCmdHelper.sendCommandByString(_strCommandData);
		if(bTimer)
			_myTimerManage.startTimerCheck(_mxTryTimes,5000);
		
	}
	
	/**
	 * Each helper gets the same parameters object; it must be set before a send, because packaging
	 * reads baud rate, channel and timing from it.
	 */
	public void setConfigParams(StructConfigParameters _Params){
		if(_myCmdHelper!=null) _myCmdHelper.setConfigParams(_Params);
		if(_myDataRetrieve!=null) _myDataRetrieve.setConfigParams(_Params);
	}
	public void setFirmwareUpdateRunning(boolean _running) {
		mReaderHelper.setFirmwareUpdateRunning(_running);
	}
	public void setReaderHelper(uniMagSDKToolsHelper _Helper){
		mReaderHelper = _Helper;
	}
	public void setWaveParser(wavParser _Parser){
		if(_myDataRetrieve!=null) _myDataRetrieve.setWaveParser(_Parser);
	}
}
