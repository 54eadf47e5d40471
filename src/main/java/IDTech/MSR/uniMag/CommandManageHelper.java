/*
 * Wraps reader command strings in hex-text frames and hands them to CommandManageXCommHelper,
 * which plays them as audio. sendCommandByString picks a packaging routine from
 * StateMachine.commandID. Each routine pads with runs of "KK", whose counts come from its silence
 * and middle arguments divided by iFactor. It then inserts str_preamble and appends an XOR
 * checksum from getLRC, and most routines repeat the framed command twice. setConfigParams must
 * run before any packaged send, because the baud rate, shuttle channel, lead-in and output
 * direction all come from myCfgParams; it also passes the same parameters to the audio helper.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;

public class CommandManageHelper 
{

	private CommandManageXCommHelper _myCmdXCommHelper = null;
	
	private uniMagReaderHelper myUniMagReader = null;
	
	/**
	 * The Context is not stored; only the audio helper is created here.
	 */
	public CommandManageHelper(Context context)
	{
		_myCmdXCommHelper = new CommandManageXCommHelper();
	}


	
	/**
	 * Trailing-filler argument for commands without their own packager: 6000/20/2 gives 150 "KK"
	 * pairs after the second copy.
	 */
	private final int _nPowerupAfterCMD = 6000;
	/**
	 * Divisor that turns the silence and middle arguments into "KK" pair counts; the middle count
	 * is halved again.
	 */
	private final int iFactor	= 20;

	private StructConfigParameters myCfgParams = null;
	/**
	 * The forwarded parameters give the audio side the output sample rate it reads when building
	 * the wave.
	 */
	public void setConfigParams(StructConfigParameters myCfgParams)
	{
		this.myCfgParams = myCfgParams;
		if (_myCmdXCommHelper != null)
		{
			_myCmdXCommHelper.setConfigParams(myCfgParams);
		}
	}
	
	private final String str_preamble = "FF00FF00FF00FF00";
	/**
	 * The command goes out twice: lead-in pairs, preamble, command plus LRC, 100 "KK" pairs,
	 * preamble, command plus LRC again, then the trailing pairs; for example iSilence 400 and
	 * iMiddle 6000 give 20 leading and 150 trailing pairs.
	 */
	private String packageCommand(int iSilence, String strCMD, int iMiddle)
	{
		int nPowerupString = iSilence/iFactor/1;
		// Any iSilence below 20 yields zero pairs and a null result, the same in every packager
		// here.
		if (nPowerupString <= 0)
			return null;
		
		String strPowerup = "";
		String strPowerup2 = "";
		int nPowerupMiddleCMD = iMiddle/iFactor/2;
		for (int i = 0; i < nPowerupString; i++)
			strPowerup += "KK";
		for (int i = 0; i < 100; i++)
			strPowerup2 += "KK";
		
		String strPowerupMiddle = "";
		for (int i = 0; i < nPowerupMiddleCMD; i++)
			strPowerupMiddle += "KK";
		String strLRC = getLRC(strCMD);
		
		String strFull = strPowerup + str_preamble + strCMD + strLRC + strPowerup2 + str_preamble + strCMD + strLRC + strPowerupMiddle;
		return strFull;
	}

	/**
	 * Sends a single frame: the command and its LRC, 10 "KK" pairs, the preamble, then a set-baud
	 * command with its own LRC, with the iMiddle filler only at the very end; the caller's 200 and
	 * 5000 give 10 leading and 125 trailing pairs.
	 */
	private String packageCommandClearBuffer(int iSilence, String strCMD, String strBaudRate, int iMiddle)
	{
		int nPowerupString = iSilence/iFactor/1;
		if (nPowerupString <= 0)
			return null;
		
		String strPowerup = "";
		String strPowerup2 = "";
		int nPowerupMiddle = iMiddle/iFactor/2;
		for (int i = 0; i < nPowerupString; i++)
			strPowerup += "KK";
		
		for (int i = 0; i < nPowerupMiddle; i++)
			strPowerup2 += "KK";

		String strPowerupMiddle = "";
		for (int i = 0; i < 10; i++)
			strPowerupMiddle += "KK";
		// The checksum must be taken over the bare command, before filler and preamble are
		// appended to strCMD.
		String strLRC = getLRC(strCMD);
		strCMD = strCMD + strLRC;
		strCMD = strCMD + strPowerupMiddle;
		strCMD = strCMD + str_preamble;
		
		String strCMDSetBaudRate = "02534101" + getBaudRateHex(strBaudRate) + "03";
		strLRC = getLRC(strCMDSetBaudRate);
		strCMDSetBaudRate = strCMDSetBaudRate + strLRC;
		strCMD = strCMD + strCMDSetBaudRate;
		String strFull = strPowerup + str_preamble + strCMD + strPowerup2;
		return strFull;
	}
	
	
	
	/**
	 * Maps the baud text to a code and ORs in the shuttle channel bits; for example "19200" gives
	 * 6, and a channel value of 0x10 would make it 0x16, formatted "16".
	 */
	private String getBaudRateHex(String strBaudRate)
	{
		// unknown baud rates fall back to the 38400/9600 code
		byte iBaudRate = 5;
		if (strBaudRate.compareTo("38400") == 0)
		{
			iBaudRate = 5;
		}
		else if (strBaudRate.compareTo("19200") == 0)
		{
			iBaudRate = 6;
		}
		else if (strBaudRate.compareTo("9600") == 0)
		{
			iBaudRate = 5;
		}
		else if (strBaudRate.compareTo("4800") == 0)
		{
			iBaudRate = 4;
		}
		else if (strBaudRate.compareTo("2400") == 0)
		{
			iBaudRate = 3;
		}
		
		// With myCfgParams still null, because setConfigParams was not called, this throws
		// NullPointerException.
		iBaudRate |= myCfgParams.getShuttleChannel();
		return String.format("%02x", iBaudRate);
	}
	
	/**
	 * Here strCMD is only a prefix: the baud code and "03" are appended and the LRC covers all of
	 * it; the frame is sent twice with 50 pairs between copies and iMiddle/40 pairs after.
	 */
	private String packageCommandSetBaudRate(int iSilence, String strCMD, String strBaudRate, int iMiddle)
	{
		int nPowerupString = iSilence/iFactor/1;
		if (nPowerupString <= 0)
			return null;
		
		String strPowerup = "";
		String strPowerup2 = "";
		int nMiddle = iMiddle/iFactor/2;
		for (int i = 0; i < nPowerupString; i++)
			strPowerup += "KK";
		for (int i = 0; i < 50; i++)
			strPowerup2 += "KK";

		String strPowerupMiddle = "";
		for (int i = 0; i < nMiddle; i++)
			strPowerupMiddle += "KK";
		
		String strCMDSetBaudRate = strCMD + getBaudRateHex(strBaudRate) + "03";
		String strLRC = getLRC(strCMDSetBaudRate);
		
		String strFull = strPowerup + str_preamble + strCMDSetBaudRate + strLRC + strPowerup2 + str_preamble + strCMDSetBaudRate + strLRC + strPowerupMiddle;
		return strFull;
	}
	
	/**
	 * Chains three checksummed frames: the set-baud frame, "02522203" and "02521f03". Each is
	 * separated by 25 "KK" pairs plus the preamble, and the whole chain is sent twice with 100
	 * pairs between copies.
	 */
	private String packageCommandTestCommand(int iSilence, String strCMD, String strBaudRate, int iMiddle)
	{

		int nPowerupString = iSilence/iFactor/1;
		if (nPowerupString <= 0)
			return null;
		
		String strPowerup = "";
		String strPowerup2 = "";
		int nMiddle = iMiddle/iFactor/2;
		for (int i = 0; i < nPowerupString; i++)
			strPowerup += "KK";
		for (int i = 0; i < 100; i++)
			strPowerup2 += "KK";

		String strPowerupMiddle = "";
		for (int i = 0; i < nMiddle; i++)
			strPowerupMiddle += "KK";
		
		String strCMDSetBaudRate = strCMD + getBaudRateHex(strBaudRate) + "03";
		String strLRC = getLRC(strCMDSetBaudRate);
		strCMDSetBaudRate = strCMDSetBaudRate + strLRC;
		
		//Add Power Up String
		String strPowerUpString = "";
		for(int i=0;i<25;i++)
		{
			strPowerUpString += "KK";
		}
		strPowerUpString += str_preamble;
		strCMD = strCMDSetBaudRate + strPowerUpString;
		
		String strCMDSwipeCard = "02522203";
		strLRC = getLRC(strCMDSwipeCard);
		strCMDSwipeCard += strLRC;
		strCMD += strCMDSwipeCard;
		strCMD += strPowerUpString;
		
		String strCMDGetSwipeCard = "02521f03";
		strLRC = getLRC(strCMDGetSwipeCard);
		strCMDGetSwipeCard += strLRC;
		strCMD += strCMDGetSwipeCard;
		
		String strFull = strPowerup + str_preamble + strCMD + strPowerup2 + str_preamble + strCMD + strPowerupMiddle;
		return strFull;
	}
	
	
	/**
	 * Produces only "00" filler, iSilence/20 pairs; 4000 gives 200 pairs, 400 characters.
	 */
	private String packageCommandGetPowerupString(int iSilence)
	{
		int nPowerupString = iSilence/iFactor/1;
		if (nPowerupString <= 0)
			return null;
		
		String strPowerup = "";
		for (int i = 0; i < nPowerupString; i++)
			strPowerup += "00";
		return strPowerup;
	}
	
	/**
	 * XORs the command's bytes: "02522203" gives 02^52=50, 50^22=72, 72^03=71. The zero bytes
	 * after the parsed half leave the result unchanged, and an empty string makes btCmd[0] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private String getLRC(String strCmd)
	{
		int i;
		String strLRC = "";
		byte[] btCmd = getByteArray(strCmd);
		byte[] btLRC = new byte[1];
		btLRC[0] = btCmd[0];
		for(i = 1; i < btCmd.length; i++)
		{
			btLRC[0] ^= btCmd[i];
		}

		strLRC = Common.getHexStringFromBytes(btLRC);
		return strLRC;
	}

	/**
	 * Parses digit pairs into the first length/2 entries of an array sized to the full string
	 * length, so a trailing odd digit is ignored.
	 */
	private byte[] getByteArray(String hexString)
	{
		if(hexString == null) throw new IllegalArgumentException("this hexString must not be empty");
		hexString = hexString.toLowerCase();
		final byte[] byteArray = new byte[hexString.length()];
		int i = 0; 
		int j = 0;
		for (i = 0; i < byteArray.length/2; i++) 
		{
			int highBitIndex = Character.digit(hexString.charAt(j++), 16) & (byte)0xF;
			int lowBitIndex = Character.digit(hexString.charAt(j++), 16)& 0xF;
			
			byte b_high = (byte) highBitIndex;
			byte b_low = (byte)lowBitIndex;
			byteArray[i] = (byte)(((b_high<<4) & 0xF0) | ( b_low & 0xF) );
		}

		return byteArray;
	}

	/**
	 * Strings starting with "0000" skip packaging and loop until cancelled; everything else is
	 * packaged by command ID and played without looping in the configured direction.
	 */
	public void sendCommandByString(String strCMD)
	{
		String strCMDWith2KTone = strCMD;
		if (strCMD.startsWith("0000"))
		{
			_myCmdXCommHelper.beginSendCommand(strCMDWith2KTone, true);
			return;
		}

		if (2 == StateMachine.commandID)
		{
			int nSilence = myCfgParams.getPowerupLastBeforeCMD();
			int nBaudRate = myCfgParams.getBaudRate();
			strCMDWith2KTone = packageCommandSetBaudRate(nSilence, strCMDWith2KTone, Integer.toString(nBaudRate), 2800);
		}
		else if((9 == StateMachine.commandID) || (25 == StateMachine.commandID))
		{
			// Commands 9 and 25 ignore strCMD and send only 200 pairs of "00".
			strCMDWith2KTone = packageCommandGetPowerupString(4000);
		}
		else if(22 == StateMachine.commandID)
		{
			// 200/20 gives 10 lead-in pairs.
			int nSilence = 200;
			strCMDWith2KTone = packageCommandClearBuffer(nSilence, strCMDWith2KTone, Integer.toString(myCfgParams.getBaudRate()), 5000);
		}
		else if(24 == StateMachine.commandID)
		{
			int nSilence = 200;
			strCMDWith2KTone = packageCommandTestCommand(nSilence, strCMDWith2KTone, Integer.toString(myCfgParams.getBaudRate()), 5000);
		}
		else // Other commands
		{
			int nSilence = myCfgParams.getPowerupLastBeforeCMD();
            strCMDWith2KTone = packageCommand(nSilence, strCMDWith2KTone, _nPowerupAfterCMD);
		}


		_myCmdXCommHelper.beginSendCommand(strCMDWith2KTone, false, myCfgParams.getDirectionOutputWave());
	}
	
	public void send2KPowerByString()
	{
		// Each 'K' becomes 0xFF in the audio helper, which selects the flag-15 waveform, played in
		// a loop.
		String strCMDToBeSend = "KKKK";
		_myCmdXCommHelper.beginSendCommand(strCMDToBeSend, true);
	}
	public void send2_4KPowerByString()
	{
		// Each hex zero yields four flag-0 symbols, played in a loop.
		String strCMDToBeSend = "0000";
		_myCmdXCommHelper.beginSendCommand(strCMDToBeSend, true);
	}
	
	public void cancelSendCommand()
	{
		_myCmdXCommHelper.stopSendCommand();
	}


	/**
	 * Only command 30 is packaged, with 125 trailing pairs; any other command goes out as given,
	 * using the caller's direction instead of the configured one.
	 */
	public void sendCommandByString(String lastCMD, int directionOutputWave)
	{
		String strCMDWith2KTone = lastCMD;
		if (30 == StateMachine.commandID)
		{
			int nSilence = myCfgParams.getPowerupLastBeforeCMD();
			int nBaudRate = myCfgParams.getBaudRate();
			strCMDWith2KTone = packageCommandSetBaudRate(nSilence, strCMDWith2KTone, Integer.toString(nBaudRate), 5000);

		}
		_myCmdXCommHelper.beginSendCommand(strCMDWith2KTone, false, (short)directionOutputWave);
	}


	public void setReaderHelper(uniMagReaderHelper uniMagReaderHelper)
	{
		this.myUniMagReader = uniMagReaderHelper;
	}

}
