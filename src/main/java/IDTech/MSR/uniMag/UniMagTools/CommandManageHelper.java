/*
 * Turns a hex command string into the padded frame passed to CommandManageXCommHelper. A frame is
 * a run of "KK" pairs sized from a lead time, then the fixed preamble and the command. Next comes,
 * usually, a one-byte XOR check, and last a trailing run of "KK" pairs sized from a delay. Which
 * packaging applies is chosen from the static StateMachine.commandID, so the caller must set it
 * first. setConfigParams must run before any send, because baud rate, shuttle channel and lead
 * time come from the config.
 */
package IDTech.MSR.uniMag.UniMagTools;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;
import android.util.Log;

public class CommandManageHelper {
	private StructConfigParameters myCfgParams = null;
	/**
	 * Delay value for the trailing padding; divided by iFactor 20, it yields 300 "KK" pairs.
	 */
	private CommandManageXCommHelper _myCmdXCommHelper = null;private final int _nPowerupAfterCMD = 6000;
	/**
	 * Divisor that turns a time value into a count of "KK" pairs.
	 */
	private final int iFactor = 20;
	private final String  str_preamble = "FF00FF00FF00";

	public CommandManageHelper(Context myContext){
		_myCmdXCommHelper = new CommandManageXCommHelper();
	}

	/**
	 * Maps the baud rate text to a code, defaulting to 5 for unlisted values, then ORs in the
	 * shuttle channel and returns the result as two lowercase hex digits. Example: "19200" gives
	 * 6; with a channel of 0x10 the result is "16".
	 */
	private String getBaudRateHex( String iBaudRate){
		int iBaudRateCode = 5;
		if(iBaudRate.compareTo( "38400")==0){
			// keeps the default code
		}else if(iBaudRate.compareTo( "19200")==0){
			iBaudRateCode = 6;
		}else if(iBaudRate.compareTo( "9600")==0){
			// keeps the default code
		}else if(iBaudRate.compareTo( "4800")==0){
			iBaudRateCode = 4;
		}else if(iBaudRate.compareTo( "2400")==0){
			iBaudRateCode = 3;
		}
		
		byte strbyte;
		strbyte =(byte) (0xFF & ( (iBaudRateCode)|myCfgParams.getShuttleChannel()));	
		return String.format("%02x", strbyte);
	
	}
	 /**
	  * Packs each pair of hex digits into one byte, and a final odd digit is ignored. The array is
	  * sized to the string length, so the unfilled tail stays zero. Example: "0A1b" is lowercased
	  * to "0a1b" and gives bytes 0x0a and 0x1b.
	  */
	 private byte[] getByteArray(String hexNum)
	    {
	        if (hexNum == null)
	        {
	            throw new IllegalArgumentException("this hexString must not be empty");
	        }
	        // change to lower case letter
	        hexNum = hexNum.toLowerCase();
	        byte[] result = new byte[hexNum.length()];
	        int i;
	        byte tmp, tmpLast;
	        for (i = 0; i < hexNum.length() / 2; i++)
	        {
	            tmp = (byte) (Character.digit(hexNum.charAt(i * 2), 16) & 0xf);
	            tmpLast = (byte) (Character.digit(hexNum.charAt(i * 2 + 1), 16) & 0xf);
	            byte k = (byte) (tmpLast & 0xff);
	            k |= ((tmp << 4) & 0xffffffff);
	            k &= 0xff;
	            result[i] = k;
	        }
	        return result;
	    }
	    /**
	     * XOR of all bytes of a hex string
	     * @param data: hex format string
	     * @return: the low byte of the result as hex string
	     */
	  private String getLRC(String data)
	  {
	    int i;
	    byte[] byteData;

	        byteData = this.getByteArray(data);
	        // An empty string makes byteData empty, so this index throws.
	        byte lrc = byteData[0];

	        // Zero bytes left unfilled by getByteArray do not change the XOR. Example: "0a1b"
	        // gives 0x0a ^ 0x1b = 0x11, returned as "11".
	        for (i = 1; i < byteData.length; i++)
	        {
	            lrc ^= byteData[i];
	        }

	        int low = lrc & 0xff;
	        return String.format("%02x", low);

	    }
	  private String packageCommand( int iFF, String command, int idelay){
		  int i = 0;
		   // Example: an iFF of 200 gives 10 pairs; any iFF below 20 returns null instead of a
		   // frame.
		   int iLoop = iFF/iFactor;
		   if(iLoop<=0)  return null;
		   
		   String kkk = "";
		   String delaykk = "";
		   for(i = 0; i < iLoop ; i++){
			   kkk += "KK";
		   }
		   iLoop = idelay/iFactor;
		   for(i = 0; i < iLoop ; i++){
			   delaykk +="KK";
		   }
		   // The check covers only the command, not the padding or preamble.
		   String LRC = getLRC(command);
		   command = kkk + str_preamble + command+ LRC+delaykk ;
		   return command;
	  }
	  private String packageCommand( int iFF, String command, int idelay, boolean bNoLRC){
		  int i = 0;
		   int iLoop = iFF/iFactor;
		   if(iLoop<=0)  return null;
		   
		   String strIFF = "";
		   String strIDelay = "";
		   for(i = 0; i < iLoop ; i++){
			   strIFF += "KK";
		   }
		   iLoop = idelay/iFactor;
		   for(i = 0; i < iLoop ; i++){
			   strIDelay +="KK";
		   }
		   String LRC = getLRC(command);
		   // With bNoLRC the check byte is still computed but left out of the frame.
		   if(bNoLRC) command = strIFF + str_preamble + command +strIDelay ;
		   else command = strIFF + str_preamble + command+ LRC +strIDelay ;
		   
		   return command;
		   
	  }
	  private String packageCommandSetBaudRate( int iFF, String command, String strBaudRate, int idelay){
		  int i = 0;
		   int iLoop = iFF/iFactor;
		   if(iLoop<=0)  return null;
		   
		   String strIFF = "";
		   String strIDelay = "";
		   for(i = 0; i < iLoop ; i++){
			   strIFF += "KK";
		   }
		   iLoop = idelay/iFactor;
		   for(i = 0; i < iLoop ; i++){
			   strIDelay +="KK";
		   }
		   
		   // The baud byte and trailer are appended before the check is computed, so the check
		   // covers them too.
		   command =  command+getBaudRateHex(strBaudRate)+"03";
		   String LRC = getLRC(command);
		   Log.e("Tools>>CommandManagerHelper>>packageCommandSetBaudRate", "command: "+command+LRC);
		   command = strIFF + str_preamble + command +LRC+strIDelay ;
		   
		   return command;
	  }
	  public void cancelSendCommand(){
		  
		  _myCmdXCommHelper.stopSendCommand();
		  
	  }
	  public void sendCommandByString( String strCommand){
		  String strPkgCmd = strCommand;
		  
		  // 6 = set baud rate command
		  if(6==StateMachine.commandID){
			  // Uses a fixed lead of 200 (10 pairs) and a delay of 50000 (2500 pairs) for the baud
			  // rate frame, regardless of the configured lead time.
			  strPkgCmd = packageCommandSetBaudRate(200, strCommand,Integer.toString(myCfgParams.getBaudRate()),50000);
			  
		  }else {
			  // A configured lead time below 20 makes packageCommand return null, and that null is
			  // what gets passed on.
			  strPkgCmd = packageCommand(myCfgParams.getPowerupLastBeforeCMD(), strCommand,_nPowerupAfterCMD);
		  }
		  
		  
		  _myCmdXCommHelper.beginSendCommand(strPkgCmd,false);
	  }
	  
	  /**
	   * The boolean argument is not read; the frame depends only on commandID.
	   */
	  public void sendCommandByString( String strCommand, boolean strSending){
		  String strPkgCmd = strCommand;
		  int commandID = StateMachine.commandID;
		  // 6 = set baud rate, 8/9 = (end) download BIN block
		  if(6==commandID){
			  strPkgCmd = packageCommandSetBaudRate(200, strCommand,Integer.toString(myCfgParams.getBaudRate()),50000);
			  
		  }else{
			  if(8==commandID || 9==commandID){
				  // Download and end-download blocks are sent without the added check byte.
				  strPkgCmd = packageCommand(myCfgParams.getPowerupLastBeforeCMD(), strCommand,_nPowerupAfterCMD,true);
			  }else{
				  strPkgCmd = packageCommand(myCfgParams.getPowerupLastBeforeCMD(), strCommand,_nPowerupAfterCMD);
			  }
		  }
		  
		  _myCmdXCommHelper.beginSendCommand(strPkgCmd, false);
	  }
	  
	  /**
	   * Also forwards the parameters to the sender helper when it exists.
	   */
	  public void setConfigParams(StructConfigParameters _Cfg) {
		myCfgParams = _Cfg;
		if(_myCmdXCommHelper!=null) _myCmdXCommHelper.setConfigParams(_Cfg);
		
	}
}
