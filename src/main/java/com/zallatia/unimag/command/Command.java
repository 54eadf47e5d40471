package com.zallatia.unimag.command;

import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.Log;

import java.util.HashMap;

public abstract class Command{
	protected static final String LOG_TAG = "Command";
	
	public static String DEFAULT_ALL_SETTING = "02531803";
	
	public static String GET_SERIAL_NUMBER = "02524E03";

	public static String SET_BAUD_RATE = "02534101";
	
	public static String GET_CHALLENGE = "02528003";

	public static String GET_SETTINGS = "02522003";

	public static String GET_VERSION = "02522203";

	public static String GET_NEXT_KSN = "02525103";
	
	private int defaultTimeoutInMilliseconds;
	protected boolean useSender = true;
	protected boolean useReceiver = true;
	protected boolean powerNeeded = false;
	protected boolean send_2_4K = false;
	protected byte[] responseByteArray;
	
	private String baseCommand = "";
	private HashMap<String, Object> parameterMap = new HashMap<String, Object>();
	
	public Command(String baseCommand, int defaultTimeoutInMilliseconds) {
		this.baseCommand = baseCommand;
		this.defaultTimeoutInMilliseconds = defaultTimeoutInMilliseconds;
	}
	
	public void addParameter(String key, Object object){
		if(key!=null)
			this.parameterMap.put(key, object);
	}
	
	public void clearParameters(){
		this.parameterMap.clear();
	}
	
	void clearResponse(){
		this.responseByteArray = null;
	}
	
	public String createSendCommand() {
		String sendCommand = CommUtil.packageCommand(750, getBaseCommand(), 1500);
		return sendCommand;
	}
	
	public String getBaseCommand() {
		return baseCommand;
	}

	public int getDefaultTimeoutInMilliseconds() {
		return defaultTimeoutInMilliseconds;
	}
	
	/**
	 * Needs subclass override if needs RealData
	 */
	public byte[] getRealData(){
		return getResponse();
	}
	
	public byte[] getResponse() {
		return responseByteArray;
	}
	
	public String getResponseString(){
		return new String(responseByteArray);
	}

	public synchronized boolean isPowerNeeded() {
		return powerNeeded;
	}

	/**
	 * Valid format for example"\u000602060377e103" <Response> = <Status> <Data> <ETX> <LRC> 
	 */
	public boolean isResponseFormatValid(){
		if(responseByteArray == null || responseByteArray.length <= 0){
			return false;
		}
		// status must be ACK (0x06) or NAK (0x15)
		if(responseByteArray[0]!=6 && responseByteArray[0]!=21)
			return false;
		
		// find the last ETX (0x03)
		int etxIndex = -1;
		for(int i = responseByteArray.length-1; i>=0; i--){
			if(3 == responseByteArray[i]){
				etxIndex = i;
				break;
			}
		}
		
		if(etxIndex>0 && etxIndex+1<=responseByteArray.length){
			byte[] lrcCalcDataBuff = new byte[etxIndex];
			System.arraycopy(responseByteArray, 1, lrcCalcDataBuff, 0, etxIndex);
			byte calculatedLRC = CommUtil.getLRC(lrcCalcDataBuff);
			
			Log.d(LOG_TAG, "calculated LRC is [" + calculatedLRC + "]");
			byte responseLRC = -1;
			if(etxIndex+1 < responseByteArray.length){
				responseLRC = responseByteArray[etxIndex+1];
				Log.d(LOG_TAG, "response LRC is [" + responseLRC + "]");
			}else{
				Log.d(LOG_TAG, "No response LRC");
			}
			return (calculatedLRC==responseLRC);
		}
		return false;
	}
	
	public void reset() {
		clearParameters();
		clearResponse();
	}
	
	void setResponse(byte[] responseByteArray) {
		this.responseByteArray = responseByteArray;
	}

	public synchronized boolean toSend_2_4K() {
		return send_2_4K;
	}

	public boolean toUseReceiver() {
		return useReceiver;
	}

	public boolean toUseSender() {
		return useSender;
	}

}
