/*
 * Drives a card reader by keeping a pending command in the shared StateMachine fields (commandID,
 * commandRequireType, uniMagUnit), putting its hex payload in _strCommandData and handing the work
 * to three helpers: DataRetrieve listens for the reply, CommandManageHelper sends the string, and
 * TimerManageAll watches for a timeout. Most public senders follow one path: check that no command
 * is pending, cancel any earlier send, set the state fields and payload, then call
 * sendCommandByString, which starts listening, sends and arms the timer. setReaderHelper must be
 * called before any method that logs or reads config, because mReaderHelper starts out null.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;

public class CommandManage {
	
	/**
	 * Set only through setReaderHelper; the send, connect and swipe methods use it for logging,
	 * device model and config.
	 */
	private uniMagReaderHelper mReaderHelper = null;
	private CommandManageHelper _myCmdHelper = null;
	private DataRetrieve _myDataRetrieve = null;
	private TimerManageAll _myTimerManage = null;
	/**
	 * Shared payload buffer: each sender writes it first, then the sendCommandByString variants
	 * read it, so it must be set before they are called.
	 */
	private String _strCommandData = null;
	/**
	 * Try count given to the timer for baud-rate and health-check commands.
	 */
	private int _mxTryTimes = 2;
	/**
	 * Pause in milliseconds used by SleepHere.
	 */
	private int _mSleepTimers = 700;
	
	public CommandManage(uniMagReaderMsg msg, Context c) {
		_myCmdHelper = new CommandManageHelper(c);
		if(_myDataRetrieve == null){
			_myDataRetrieve = new DataRetrieve(c);
		}
		if(_myTimerManage == null){
			_myTimerManage = new TimerManageAll(this, msg);
		}
	}
	
	private void SleepHere(){
		try {
			Thread.sleep(_mSleepTimers);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A new command may start only when commandID is 0 (nothing pending) and uniMagUnit is not 1.
	 * Callers check this before cancelSendCommand, because that call resets commandID to 0 and
	 * would let the check always pass.
	 */
	private boolean checkCommandAvailable() {
		if (StateMachine.commandID != 0 
				|| StateMachine.uniMagUnit == 1)
			return false;
		else return true;
	}
	
	//Ask to swipe
	public boolean StartSwipeCard(int mDuration) {
		// Only starts when no command is pending. The duration is in seconds and is turned into
		// milliseconds for the timer, so 20 gives a 20000 ms check.
		if(StateMachine.commandID == 0){
			StateMachine.commandRequireType = 4;
			StateMachine.commandID = 8;
			mReaderHelper.ShowVerboseLogInto("CommandManager>>>>RetrieveData", 
											">>>>>StartSwipeCard:");
			_myDataRetrieve.RetrieveData(); //Waiting for data
			_myTimerManage.startTimerCheck(1, mDuration*1000);
			return true;
		} else return false;
	}
	
	/**
	 * With isRetry set, the running timer is left alone so a retry can reuse it; otherwise it is
	 * stopped before listening and sending are cancelled.
	 */
	public void cancelConnectUnimag(boolean isRetry) {
		if (!isRetry) {
			cancelTimer();
		}
		_myDataRetrieve.cancelRetrieveData();
		_myCmdHelper.cancelSendCommand();
	}
	
	/**
	 * Clearing commandID here frees the reader for the next command as well as stopping the
	 * helpers.
	 */
	public void cancelSendCommand() {
		StateMachine.commandID = 0;
		_myCmdHelper.cancelSendCommand();
		_myDataRetrieve.cancelRetrieveData();
	}
	
	public void cancelTimer() {
		_myTimerManage.stopTimer();
	}
	
	/**
	 * Resets the connection state and marks a connect as pending before anything is sent. If the
	 * reader accepts a connect command, the baud-rate path is used, and it arms its own timer.
	 * Otherwise the payload "0000" is sent, and the timer is armed here only when isStartTimer is
	 * set. A "droidrazr" model takes the send-first order in both cases. The media volume is
	 * adjusted on every path.
	 */
	public void connectUnimag(boolean isStartTimer) {
		StateMachine.connectedState = false;
		StateMachine.commandRequireType = 5;
		StateMachine.commandRequireType = 1;
		StateMachine.commandID = 1;
		StateMachine.uniMagUnit = 0;
		
		if (mReaderHelper.isCommandToConnectEnabled()) {
			if (mReaderHelper.getInfoModel().compareToIgnoreCase("droidrazr") == 0)
				sendCommandSetBaudRateReverseOrder(true);
			else
				sendCommandSetBaudRate(true);
		}
		else {
			_strCommandData = "0000";
			if (mReaderHelper.getInfoModel().compareToIgnoreCase("droidrazr") == 0) {
				sendCommandByStringReverseOrder(true);
			} else {
					sendCommandByString(true);
			}
			if (isStartTimer)
				_myTimerManage.startTimerCheck(1);
		}

		// for audio level
		mReaderHelper.toAdjustMediaVolume();
	}
	
	/**
	 * Stops the pending send, and also stops listening unless power was already applied. Any
	 * non-negative uniMagUnit takes the first branch, so the 2.4K power string is sent only for a
	 * negative unit value with isHasPowered set. commandID is cleared at the end, so later
	 * commands pass checkCommandAvailable.
	 */
	public void continuePowerup(boolean isHasPowered) {
		_myCmdHelper.cancelSendCommand(); 
		if (!isHasPowered)
			_myDataRetrieve.cancelRetrieveData();
		if(StateMachine.uniMagUnit == 1 
			||StateMachine.uniMagUnit >= 2   
			||StateMachine.uniMagUnit == 0)
			_myCmdHelper.send2KPowerByString();
		else if(isHasPowered)
			_myCmdHelper.send2_4KPowerByString();
		StateMachine.commandID = 0;
	}
	
	public uniMagReaderHelper getReaderHelper() {
		return mReaderHelper;
	}
	
	public void msgHeadsetPlugIn(){
		if(_myTimerManage != null) 
			_myTimerManage.msgHeadsetPlugIn();
	}
	public void msgHeadsetPlugOut(){
		if(_myTimerManage != null)
			_myTimerManage.msgHeadsetPlugOut();
	}
	
	/**
	 * Listening starts before the send so that an early reply is not lost. The 700 ms pause runs
	 * when the config forces headset plug or when a connect (commandID 1) is pending, and the
	 * timeout check then allows one try of 5000 ms.
	 */
	public void sendCommandByString(boolean isStartTimer) {
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>RetrieveData", ">>>>>sendCommandByString ");
		_myDataRetrieve.RetrieveData();
		if(mReaderHelper.getConfParams().getForceHeadsetPlug() == 1 || StateMachine.commandID == 1)
			SleepHere();
		_myCmdHelper.sendCommandByString(_strCommandData);
		if(isStartTimer) 
			_myTimerManage.startTimerCheck(1,5000);
	}
	
	/**
	 * Same listen-then-send order, but the timeout goes to the send helper and the pause ignores
	 * commandID. The timer is named after the pending command and allows one try of 4000 ms.
	 */
	public void sendCommandByString(boolean isStartTimer, int timeout) {
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>RetrieveData", ">>>>>sendCommandByString ");
		_myDataRetrieve.RetrieveData();
		if(mReaderHelper.getConfParams().getForceHeadsetPlug() == 1)
			SleepHere();
		_myCmdHelper.sendCommandByString(_strCommandData, timeout);
		if(isStartTimer){
			_myTimerManage.setTimerName(StateList.getInfoFromCommandID(StateMachine.commandID) + " Timer");
			_myTimerManage.startTimerCheck(1,4000);
		}
	}
	
	//To send command first, then retrieve data. For Droid Razr
	public void sendCommandByStringReverseOrder(boolean isStartTimer) {
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>RetrieveData", ">>>>>sendCommandByStringReverseOrder ");
		// The reply is listened for only after the send and a 10 ms pause, the reverse of
		// sendCommandByString.
		_myCmdHelper.sendCommandByString(_strCommandData);
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		_myDataRetrieve.RetrieveData();
		if(isStartTimer) 
			_myTimerManage.startTimerCheck(1,5000);
	}
	
	//CMDLib start by 02,end by 03
	
	public boolean sendCommandClearBuffer(boolean bHex){
		if(!checkCommandAvailable())
			return false;
		this.cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 22;
		_strCommandData = "0253D1313055555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555556603";
		this.sendCommandByString(true);
		return true;
	}
	
	/**
	 * bHex chooses between two payloads and two commandIDs; the check, cancel and send steps are
	 * the same as for the other senders.
	 */
	public boolean sendCommandDisplayErrorNotification(boolean bHex){
		if(!checkCommandAvailable())
			return false;
		this.cancelSendCommand();
		StateMachine.commandRequireType = 2;
		if (bHex) {
			StateMachine.commandID = 15;
			_strCommandData = "025319013403";
		}
		else {
			StateMachine.commandID = 16;
			_strCommandData = "025319013003";
		}
		this.sendCommandByString(true);
		return true;
	}
	
	public boolean sendCommandDisplayExpirationDate(boolean bHex){
		if(!checkCommandAvailable())
			return false;
		this.cancelSendCommand();
		StateMachine.commandRequireType = 2;
		if (bHex) {
			StateMachine.commandID = 17;
			_strCommandData = "025350013103";
		}
		else {
			StateMachine.commandID = 18;
			_strCommandData = "025350013003";
		}
		this.sendCommandByString(true);
		return true;
	}
	
	public boolean sendCommandForceEncryption(boolean bHex){
		if(!checkCommandAvailable())
			return false;
		this.cancelSendCommand();
		StateMachine.commandRequireType = 2;
		if (bHex) {
			StateMachine.commandID = 19;
			_strCommandData = "025384013303";
		}
		else {
			StateMachine.commandID = 20;
			_strCommandData = "025384013003";
		}
		this.sendCommandByString(true);
		return true;
	}
	
	/**
	 * Sends an empty payload, so only the listening and the timer act on the reply.
	 */
	public boolean sendCommandGetAttachedReaderType(boolean bHex){
		if(!checkCommandAvailable())
			return false;
		this.cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 25;
		_strCommandData = "";
		this.sendCommandByString(true);
		return true;
	}
	
	/**
	 * Unlike the checked senders, this one proceeds even when a command is pending;
	 * cancelSendCommand clears it first.
	 */
	public boolean sendCommandGetLongString4AutoConfig(boolean bHex){
		this.cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 26;
		_strCommandData = "02522003";
		this.sendCommandByString(true);
		return true;
	}
	
	public boolean sendCommandGetNextKSN(){
		if(!checkCommandAvailable())
			return false;
		this.cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 14;
		_strCommandData = "02525103";
		this.sendCommandByString(true);
		return true;
	}
	
	public boolean sendCommandGetPowerupString(boolean bHex){
		this.cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 9;
		_strCommandData = "";
		this.sendCommandByString(true);
		return true;
	}
	
	/**
	 * Proceeds without checkCommandAvailable, like the auto-config and power-up senders.
	 */
	public boolean sendCommandGetSerialNumber(){
		this.cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 13;
		_strCommandData = "02524E03";
		this.sendCommandByString(true);
		return true;
	}
	
	public boolean sendCommandGetSetting(boolean bHex){
		this.cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 7;
		_strCommandData = "02521f03";
		this.sendCommandByString(true);
		return true;
	}
	
	/**
	 * Sets the same commandID and payload as sendCommandGetSetting.
	 */
	public boolean sendCommandGetSetting4AutoConfig(boolean bHex){
		this.cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 7;
		_strCommandData = "02521f03";
		this.sendCommandByString(true);
		return true;
	}
	
	public boolean sendCommandGetVersion(boolean bHex){
		if(!checkCommandAvailable())
			return false;
		this.cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 6;
		_strCommandData = "02522203";
		this.sendCommandByString(true);
		return true;
	}
	
	/**
	 * Listening is restarted before either branch sends. Unit 0 or 1 gets the 2.4K power string
	 * directly. Units of 2 and above get a string command, which may arm its own 5000 ms timer
	 * before the two-try check below is armed.
	 */
	public void sendCommandHealthCheck(boolean isStartTimer) {
		this.cancelSendCommand();
		_myDataRetrieve.cancelRetrieveData();
		_myDataRetrieve.RetrieveData();
		if(mReaderHelper.getConfParams().getForceHeadsetPlug() == 1)
			SleepHere();
			if(StateMachine.uniMagUnit == 1 
					||StateMachine.uniMagUnit == 0){
				StateMachine.commandRequireType = 5;
				StateMachine.commandID = 10;
				_myCmdHelper.send2_4KPowerByString();
			}
		if(StateMachine.uniMagUnit >= 2){
			StateMachine.commandRequireType = 2;
			StateMachine.commandID = 10;
			_strCommandData = "02522203";
			this.sendCommandByString(isStartTimer);
		}
		if(isStartTimer)
			_myTimerManage.startTimerCheck(_mxTryTimes);
	}
	
	/**
	 * Listening starts before the send. setBaudRateState is cleared so the reply can set it again.
	 * The timer allows two tries, of 4000 ms when headset plug is forced and 3000 ms otherwise.
	 */
	public void sendCommandSetBaudRate(boolean isStartTimer) {
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>try connect by command", "sendCommandSetBaudRate");
		
		_strCommandData = "02534101";
		_myDataRetrieve.RetrieveData();
		if(mReaderHelper.getConfParams().getForceHeadsetPlug() == 1)
			SleepHere();
		StateMachine.setBaudRateState = false;
		
		StateMachine.commandID = 2;
		StateMachine.commandRequireType = 2;
		
		//Retrieve first, then send command
			_myCmdHelper.sendCommandByString(_strCommandData);
		
		if(isStartTimer)
		{
			_myTimerManage.setTimerName("SetBaudRate Timer");
			if (mReaderHelper.getConfParams().getForceHeadsetPlug() == 1) {
				_myTimerManage.startTimerCheck(_mxTryTimes
						,4000);
			}else
				_myTimerManage.startTimerCheck(_mxTryTimes
						,3000);
		}
	}
	
	
	/**
	 * Send-first order: the command and the two-try, 3000 ms timer come before a 10 ms pause and
	 * then listening. This version has no headset-plug pause.
	 */
	public void sendCommandSetBaudRateReverseOrder(boolean isStartTimer) {
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>try connect by command", "sendCommandSetBaudRateReverseOrder");

		_strCommandData = "02534101";
		
		StateMachine.setBaudRateState = false;			
		StateMachine.commandRequireType = 2;
		
		StateMachine.commandID = 2;
					
		//Send command first, then retrieve data
			_myCmdHelper.sendCommandByString(_strCommandData);
		if(isStartTimer)
		{
			_myTimerManage.startTimerCheck(_mxTryTimes
					,3000);
		}
		
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		_myDataRetrieve.RetrieveData();	
	}
	
	/**
	 * Uses the timeout overload, so the caller's timeout reaches the send helper while the timer
	 * itself stays at 4000 ms.
	 */
	public boolean sendCommandSetBaudrateForAutoCfg(boolean bHex, int timeout){
		this.cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 30;
		_strCommandData = "02534101";
		this.sendCommandByString(true,timeout);
		return true;
	}

	public boolean sendCommandSetDefaultAll(){
		if(!checkCommandAvailable())
			return false;
		this.cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 12;
		_strCommandData = "02531803";
		this.sendCommandByString(true);
		return true;
	}
	
	/**
	 * Ports outside 0 to 6 are rejected, which keeps the port to one hex digit. For example, port
	 * 5 appends "5" and then "03", giving "02534901" followed by "05" and "03".
	 */
	public boolean sendCommandSetPrePAN(int port){
		if (port > 6 || port < 0)
				return false;
		if(!checkCommandAvailable())
			return false;
		this.cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 21;
		_strCommandData = "025349010" 
				+ Integer.toHexString(port) + "03";
		this.sendCommandByString(true);
		return true;
	}
	
	public boolean sendCommandTurnOnAES(boolean bHex){
		if (!checkCommandAvailable())
				return false;
		this.cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 4;
		_strCommandData = "02534C013203";
		this.sendCommandByString(true);
		return true;
	}
	
	public boolean sendCommandTurnOnTDES(boolean bHex){
		if(!checkCommandAvailable())
			return false;
		this.cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 3;
		_strCommandData = "02534C013103";
		this.sendCommandByString(true);
		return true;
	}
	
	/**
	 * The caller's hex string is sent as given, without the availability check.
	 */
	public void sendCommandWithHexString(String hexString){
		this.cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 11;
		_strCommandData = hexString;
		this.sendCommandByString(true);
	}
	
	/**
	 * Each helper is updated only if it exists, so a missing helper is skipped rather than
	 * failing.
	 */
	public void setConfigParams(StructConfigParameters params){
		if(_myCmdHelper != null)
			_myCmdHelper.setConfigParams(params);
		if(_myDataRetrieve != null)
			_myDataRetrieve.setConfigParams(params);
	}
	
	public void setConnected(){
		mReaderHelper.setConnected();
	}
	
	/**
	 * Must run before logging or sending, since the methods that use mReaderHelper would otherwise
	 * meet null.
	 */
	public void setReaderHelper(uniMagReaderHelper helper)
	{
		mReaderHelper = helper;
		_myCmdHelper.setReaderHelper(helper);
	}
	
	public void setWaveParser(wavParser parser){
		if(_myDataRetrieve != null)
			_myDataRetrieve.setWaveParser(parser);
	}
	
	/**
	 * Stops listening and clears the pending swipe state, then stops its timeout.
	 */
	public void stopSwipeCard() {
		_myDataRetrieve.cancelRetrieveData();
		StateMachine.commandRequireType = 0;
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>cmdUnknown", ">>>>StopSwipeCard");
		StateMachine.commandID = 0;
		_myTimerManage.stopTimer();
	}
	
	/**
	 * Also cancels any pending send and stops the timer through cancelConnectUnimag(false) before
	 * clearing the swipe state.
	 */
	public void stopTestSwipeCard() {
		cancelConnectUnimag(false);
		_myDataRetrieve.cancelRetrieveData();
		StateMachine.commandRequireType = 0;
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>cmdUnknown", ">>>>StopSwipeCard");
		StateMachine.commandID = 0;
		_myTimerManage.stopTimer();
	}
	
	//Test command
	public boolean testCommand(){
		this.cancelSendCommand();
		mReaderHelper.WriteLogIntoFile("**********Test Command Log.......");
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 24;
		_strCommandData = "02534101";
		this.sendCommandByString(true);
		return true;
	}
	
	//A startSwipeCard for test
	public boolean testSwipeCard(int mTime){
		// Starts listening, pauses 700 ms, then applies power through continuePowerup(true). That
		// call resets commandID to 0, so commandID 23 must be set after it. The
		// seconds-to-milliseconds timer then works as in StartSwipeCard.
		if(StateMachine.commandID == 0)
		{
			this.cancelSendCommand();
			mReaderHelper.WriteLogIntoFile("**********Test Swipe Card Log.......");
			StateMachine.commandRequireType = 4;
			mReaderHelper.ShowVerboseLogInto("CommandManager>>>>RetrieveData", ">>>>>StartSwipeCard:");
			_myDataRetrieve.RetrieveData(); //Waiting for data
			SleepHere();
			this.continuePowerup(true);
			StateMachine.commandID = 23;
			_myTimerManage.startTimerCheck(1, mTime*1000);
			return true;
		} else return false;
	}

}
