/*
 * Builds hex command strings and turns them into byte buffers of repeated frame patterns, and
 * keeps an optional static log writer. The package methods wrap a command in "KK" pairs sized from
 * the wait times and the preamble, plus an XOR check value from getLRC except for raw data.
 * createCommandWaveData maps each character to a byte with toByteArray, splits every two
 * characters into flag values and expands each flag through getWaveBufferDataByFlag.
 * createPowerUpFrame builds a separate signal sized by getPowerupFrames. The log writer is shared
 * static state set by createLogFile and cleared by closeLogFile.
 */
package com.zallatia.unimag.util;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.LogHelper;

import android.content.Context;

import com.zallatia.unimag.autoconfig.ConfigParameter;

import java.util.ArrayList;
import java.util.List;

public class CommUtil {
	/**
	 * packageCommandSetBaudRate writes the same text as a literal, so both must change together.
	 */
	public static final String str_preamble = "FF00FF00FF00FF00";
	/**
	 * Divisor for wait times: each full 20 adds one "KK" pair and any remainder is dropped, so 59
	 * gives two pairs.
	 */
	public static final int iFactor = 20;

	/**
	 * getPowerupFrames compares against these; the wave builders swap their frames when the kind
	 * is 1, the value of PowerupWith2_4K.
	 */
	public static class PowerUpFrequency {
		public static int PowerupWith2_4K = 1;
		public static int PowerupWith2K = 2;
	}

	final static byte[] startFrame = new byte[] { (byte) 0x80, (byte) 0x80 };
	final static byte[] positiveFrame = new byte[] { (byte) 0xFF, (byte) 0x01 };
	final static byte[] negativeFrame = new byte[] { (byte) 0x01, (byte) 0xFF };
	/**
	 * uniMag log file writer
	 */
	private static LogHelper myLog = null;

	/**
	 * write uniMag app log
	 */
	public static void WriteCleanLogIntoFile(String msg) {
		// The writer exists only between createLogFile and closeLogFile; outside that span
		// messages are dropped.
		if (myLog != null)
			myLog.WriteCleanLog(msg);
	}

	/**
	 * @param msg
	 *            String to be written into log file
	 */
	public static void WriteLogIntoFile(String msg) {
		if (myLog != null)
			myLog.WriteLog(msg);
	}

	/**
	 * close log file
	 */
	public static void closeLogFile() {
		// Only drops the reference, so later write calls do nothing until createLogFile runs
		// again.
		myLog = null;
	}

	/**
	 * create uniMag app log file
	 */
	public static void createLogFile(Context ctx) {
		myLog = new LogHelper(false, true, ctx);
	}

	/**
	 * Returns null for a null or empty message. When both characters of a pair are hex digits,
	 * their four 2-bit groups each pick a pattern, second character first and low bits first, so
	 * "1b" yields flags 3, 2, 1, 0; otherwise one flag built from the high nibbles is used four
	 * times. A final odd character is ignored. baudRate selects the table and intNumCmd is passed
	 * on as the power-up kind.
	 */
	@SuppressWarnings("null")
	public static byte[] createCommandWaveData(String message, int baudRate,
			int intNumCmd) {
		if (message == null || message.length() <= 0)
			return null;

		byte[] bytes = toByteArray(message);
		List<byte[]> listData = new ArrayList<byte[]>();

		if (bytes == null)
			return null;

		byte tempData_0;
		byte tempData_1;
		byte tempFlag_1;
		byte tempFlag_2;
		byte tempFlag_3;
		byte tempFlag_4;
		byte tempFlag_5;
		byte tempFlag_6;
		byte[] tempByte;

		int len = bytes.length / 2;
		for (int i = 0; i < len; i++) {
			tempData_0 = bytes[2 * i];
			tempData_1 = bytes[2 * i + 1];

			tempFlag_6 = (byte) (tempData_0 & 0x03);
			tempFlag_5 = (byte) ((tempData_0 >> 2) & 0x03);
			tempFlag_4 = (byte) (tempData_1 & 0x03);
			tempFlag_3 = (byte) ((tempData_1 >> 2) & 0x03);
			// Shifting a sign-extended byte: 0xff gives 0x0f and 0x7f gives 0x07, while any hex
			// digit gives 0, which is how the branch below tells digits from markers.
			tempFlag_2 = (byte) ((tempData_0 >> 4) & 0x0F);
			tempFlag_1 = (byte) ((tempData_1 >> 4) & 0x0F);

			if ((tempFlag_1 == 0) && (tempFlag_2 == 0)) {
				byte[] tempData1 = getWaveBufferDataByFlag(tempFlag_6,
						baudRate, intNumCmd);
				byte[] tempData2 = getWaveBufferDataByFlag(tempFlag_5,
						baudRate, intNumCmd);
				byte[] tempData3 = getWaveBufferDataByFlag(tempFlag_4,
						baudRate, intNumCmd);
				byte[] tempData4 = getWaveBufferDataByFlag(tempFlag_3,
						baudRate, intNumCmd);

				listData.add(tempData3);
				listData.add(tempData4);
				listData.add(tempData1);
				listData.add(tempData2);
			} else {
				tempFlag_1 &= 0x0f;
				tempFlag_2 &= 0x0f;
				// Only 0x7 or 0xf can result, since toByteArray gives high nibble 0, 0x7 or 0xf;
				// "KK" gives 0xf. Both values are in the tables.
				byte tempFlag = (byte) (tempFlag_1 | (tempFlag_2));
				tempByte = getWaveBufferDataByFlag(tempFlag, baudRate,
						intNumCmd);

				listData.add(tempByte);
				listData.add(tempByte);
				listData.add(tempByte);
				listData.add(tempByte);
			}
		}

		// Empty only for a one-character message, since each pair adds four entries.
		if (listData.size() <= 0)
			return null;

		int count = 0;
		for (int i = 0; i < listData.size(); i++)
			count += listData.get(i).length;

		byte[] outData = new byte[count];

		int destPos = 0;
		for (int i = 0; i < listData.size(); i++) {

			System.arraycopy(listData.get(i), // src
					0, // srcPos
					outData, // dest
					destPos, // destPos
					listData.get(i).length); // length

			destPos += listData.get(i).length;
		}

		listData.clear();

		return outData;
	}

	/**
	 * Layout: sync frame, n positive frames, sync frame, n negative frames, with n from
	 * getPowerupFrames; at 48000 and kind 2, n is 11, giving 4 + 22 + 22 = 48 bytes. Unlike the
	 * per-flag builders it neither repeats the pattern nor swaps frames for kind 1.
	 */
	public static byte[] createPowerUpFrame(int baudRate,
			int iPowerupFrequencyKind) {
		int tempCmd = getPowerupFrames(baudRate, iPowerupFrequencyKind);

		int count = startFrame.length * 2 + positiveFrame.length * tempCmd
				+ negativeFrame.length * tempCmd;

		byte[] VTBuffer = new byte[count];
		int destPos = 0;

		// firstSync
		System.arraycopy(startFrame, // src
				0, // srcPos
				VTBuffer, // dest
				destPos, // destPos
				startFrame.length); // length

		destPos += startFrame.length;

		for (int i = 0; i < tempCmd; i++) {
			// positiveFrame
			System.arraycopy(positiveFrame, // src
					0, // srcPos
					VTBuffer, // dest
					destPos, // destPos
					positiveFrame.length); // length

			destPos += positiveFrame.length;
		}

		// secondSync
		System.arraycopy(startFrame, 0, VTBuffer, destPos, startFrame.length);

		destPos += startFrame.length;

		for (int i = 0; i < tempCmd; i++) {
			// negativeFrame
			System.arraycopy(negativeFrame, // src
					0, // srcPos
					VTBuffer, // dest
					destPos, // destPos
					negativeFrame.length); // length

			destPos += negativeFrame.length;
		}

		return VTBuffer;
	}

	/**
	 * Framed like packageCommand, but the body is param, the code from getBaudRateHex and "03",
	 * with the check value taken over that whole body.
	 */
	public static String packageCommandSetBaudRate(int waitTime, String param,
			String baudRate, int afterWaitTime) {
		String tempCommand;
		int num = waitTime / CommUtil.iFactor;
		if (num <= 0) {
			return null;
		}
		String HeadData = "";
		for (int i = 0; i < num; i++) {
			HeadData += "KK";
		}

		num = afterWaitTime / CommUtil.iFactor;
		String tailData = "";
		for (int i = 0; i < num; i++) {
			tailData += "KK";
		}

		String dataTemp = param + getBaudRateHex(baudRate) + "03";
		tempCommand = HeadData + "FF00FF00FF00FF00" + dataTemp
				+ getLRC(dataTemp) + tailData;

		return tempCommand;
	}

	/**
	 * Returns null for a null command or a wait under 20; an afterWaitTime under 20 just leaves
	 * the tail empty. With waitTime 100 the head is five "KK" pairs, which become flag 0xf
	 * patterns. An empty command makes getLRC throw.
	 */
	public static String packageCommand(int waitTime, String command,
			int afterWaitTime) {
		String tempCommand;
		if (command == null) {
			return null;
		}

		int num = waitTime / CommUtil.iFactor;

		if (num <= 0) {
			return null;
		}
		String HeadData = "";
		for (int i = 0; i < num; i++) {
			HeadData += "KK";
		}

		num = afterWaitTime / CommUtil.iFactor;
		String tailData = "";
		for (int i = 0; i < num; i++) {
			tailData += "KK";
		}

		tempCommand = HeadData
				+ // begin wait time
				CommUtil.str_preamble + command
				+ getLRC(command)
				+ // LRC
				tailData; // end wait time

		return tempCommand;
	}

	/**
	 * Same framing as packageCommand without a check value, so an empty rawCommand is accepted.
	 */
	public static String packageRawDataCommand(int beginWaitTime,
			String rawCommand, int endWaitTime) {
		String tempCommand;
		if (rawCommand == null) {
			return null;
		}

		int num = beginWaitTime / CommUtil.iFactor;

		if (num <= 0) {
			return null;
		}
		String HeadData = "";
		for (int i = 0; i < num; i++) {
			HeadData += "KK";
		}

		num = endWaitTime / CommUtil.iFactor;
		String tailData = "";
		for (int i = 0; i < num; i++) {
			tailData += "KK";
		}

		tempCommand = HeadData + // begin wait time
				CommUtil.str_preamble + rawCommand + // raw command
				tailData; // end wait time

		return tempCommand;
	}

	/**
	 * Converts each character to one byte; characters that are not hex
	 * digits get the high nibble set (0x7 for 'p', 0xf otherwise).
	 */
	public static byte[] toByteArray(String message) {
		if (message == null) {
			throw new IllegalArgumentException(
					"this hexString must not be empty");
		}

		// Lowercasing lets 'K' and 'P' match as 'k' and 'p' and uppercase hex digits pass the
		// range checks below.
		message = message.toLowerCase();
		final byte[] byteArray = new byte[message.length()];
		byte regValue = 0x00;

		int i;
		for (i = 0; i < message.length(); i++) {
			// For a non-hex character Character.digit returns -1, so the low nibble becomes 0xf;
			// 'k' ends as 0xff and 'p' as 0x7f.
			regValue = (byte) (Character.digit(message.charAt(i), 16) & 0x0f);

			if ((message.charAt(i) < '0' || message.charAt(i) > '9')
					&& (message.charAt(i) < 'a' || message.charAt(i) > 'f')) {
				if (message.charAt(i) == 'p') {
					regValue = (byte) (regValue | (byte) 0x70);
				} else {
					regValue = (byte) (regValue | (byte) 0xf0);
				}
			}

			byteArray[i] = regValue;
		}

		return byteArray;
	}

	/**
	 * Only 24000 selects the 24000 table; any other rate, including 44100, uses the 48000 one.
	 * Both return null for flags other than 0x0 to 0x3, 0x7 and 0xf.
	 */
	public static byte[] getWaveBufferDataByFlag(byte tempFlag,
			int iAudioSampleRate, int iPowerupFrequencyKind) {
		if (iAudioSampleRate == 24000)
			return getWaveBufferDataByFlag24K(tempFlag,
					iPowerupFrequencyKind);
		else
			return getWaveBufferDataByFlag48K(tempFlag,
					iPowerupFrequencyKind);
	}


	/**
	 * Builds: optional sync frame, count positive frames, sync frame, count negative frames, the
	 * whole copied ten times end to end. Flag 0x0 gives count 4, so 16 + 4 = 20 bytes, 200 in all;
	 * flag 0x2 gives 12 + 2 = 14, 140 in all.
	 */
	private static byte[] getWaveBufferDataByFlag24K(byte tempFlag,
			int iPowerupFrequencyKind) {
		int count = 0;
		// flag 0x2 is sent without the leading sync frame
		boolean leadingSync = true;
		byte[] rxSyncFrame = new byte[] { (byte) 0x80, (byte) 0x80 };
		byte[] positiveFrame = new byte[] { (byte) 0xFF, (byte) 0x01 };
		byte[] negativeFrame = new byte[] { (byte) 0x01, (byte) 0xFF };
		byte[] tempBuffer;
		byte[] txSyncFrame;
		byte[] tempSyncFrame;

		// Kind 1 swaps the contents of the two frames; any other kind keeps them as declared.
		if (iPowerupFrequencyKind == 1) {
			positiveFrame = new byte[] { (byte) 0x01, (byte) 0xFF };
			negativeFrame = new byte[] { (byte) 0xFF, (byte) 0x01 };
		}

		switch (tempFlag) {
		case 0x0:
			count = 4;
			break;
		case 0x1:
			count = 3;
			break;
		case 0x2:
			count = 3;
			leadingSync = false;
			break;
		case 0x3:
			count = 2;
			break;
		case 0x7:
			count = 6;
			break;
		case 0xf:
			count = 5;
			break;
		default:
			return null;
		}

		int sum = (count * 2) * 2 + rxSyncFrame.length * (leadingSync ? 2 : 1);
		tempSyncFrame = new byte[sum];

		int destPos = 0;
		int srcPos = 0;
		int destP = 0;

		if (leadingSync) {
			System.arraycopy(rxSyncFrame, srcPos, tempSyncFrame, destPos,
					rxSyncFrame.length);
			destPos += rxSyncFrame.length;
		}

		for (int i = 0; i < count; i++) {
			System.arraycopy(positiveFrame, 0, tempSyncFrame, destPos,
					positiveFrame.length);

			destPos += positiveFrame.length;
		}

		System.arraycopy(rxSyncFrame, srcPos, tempSyncFrame, destPos,
				rxSyncFrame.length);
		destPos += rxSyncFrame.length;

		for (int i = 0; i < count; i++) {
			System.arraycopy(negativeFrame, 0, tempSyncFrame, destPos,
					negativeFrame.length);

			destPos += negativeFrame.length;
		}

		int sumTx = sum * 10;
		txSyncFrame = new byte[sumTx];

		tempBuffer = tempSyncFrame;

		destP = 0;
		for (int i = 0; i < 10; i++) {
			System.arraycopy(tempBuffer, srcPos, txSyncFrame, destP,
					tempBuffer.length);
			destP += tempBuffer.length;
		}

		return txSyncFrame;
	}

	/**
	 * Same construction as the 24000 builder with longer runs: flag 0x7 has no leading sync,
	 * giving 28 + 2 = 30 bytes, 300 in all, and flag 0xf gives 44 + 4 = 48, 480 in all.
	 */
	private static byte[] getWaveBufferDataByFlag48K(byte tempFlag,
			int iPowerupFrequencyKind) {
		int count = 0;
		// flag 0x7 is sent without the leading sync frame
		boolean leadingSync = true;
		byte[] rxSyncFrame = new byte[] { (byte) 0x80, (byte) 0x80 };
		byte[] positiveFrame = new byte[] { (byte) 0xFF, (byte) 0x01 };
		byte[] negativeFrame = new byte[] { (byte) 0x01, (byte) 0xFF };
		byte[] tempBuffer;
		byte[] txSyncFrame;
		byte[] tempSyncFrame;

		if (iPowerupFrequencyKind == 1) {
			positiveFrame = new byte[] { (byte) 0x01, (byte) 0xFF };
			negativeFrame = new byte[] { (byte) 0xFF, (byte) 0x01 };
		}

		switch (tempFlag) {
		case 0x0:
			count = 9;
			break;
		case 0x1:
			count = 7;
			break;
		case 0x2:
			count = 6;
			break;
		case 0x3:
			count = 5;
			break;
		case 0x7:
			count = 7;
			leadingSync = false;
			break;
		case 0xf:
			count = 11;
			break;
		default:
			return null;
		}

		int sum = (count * 2) * 2 + rxSyncFrame.length * (leadingSync ? 2 : 1);
		tempSyncFrame = new byte[sum];

		int destPos = 0;
		int srcPos = 0;
		int destP = 0;

		if (leadingSync) {
			System.arraycopy(rxSyncFrame, srcPos, tempSyncFrame, destPos,
					rxSyncFrame.length);
			destPos += rxSyncFrame.length;
		}

		for (int i = 0; i < count; i++) {
			System.arraycopy(positiveFrame, 0, tempSyncFrame, destPos,
					positiveFrame.length);

			destPos += positiveFrame.length;
		}

		System.arraycopy(rxSyncFrame, srcPos, tempSyncFrame, destPos,
				rxSyncFrame.length);
		destPos += rxSyncFrame.length;

		for (int i = 0; i < count; i++) {
			System.arraycopy(negativeFrame, 0, tempSyncFrame, destPos,
					negativeFrame.length);

			destPos += negativeFrame.length;
		}

		int sumTx = sum * 10;
		txSyncFrame = new byte[sumTx];

		tempBuffer = tempSyncFrame;

		destP = 0;
		for (int i = 0; i < 10; i++) {
			System.arraycopy(tempBuffer, srcPos, txSyncFrame, destP,
					tempBuffer.length);
			destP += tempBuffer.length;
		}

		return txSyncFrame;
	}

	/**
	 * XOR of all bytes of the hex string, as a lowercase hex string.
	 */
	public static String getLRC(String header) {
		byte valueTemp = (byte) 0x00;
		// getByteArray throws on null or empty input.
		byte[] bufData = getByteArray(header);

		int len = bufData.length;

		valueTemp = (byte) (bufData[0]);
		for (int i = 1; i < len; i++) {
			valueTemp = (byte) (valueTemp ^ (bufData[i]));
		}
		// Always two digits: "0203" gives 0x02 ^ 0x03 = 0x01, returned as "01".
		return String.format("%02x", valueTemp & 0xff);
	}

	/**
	 * Packs two hex characters per byte, high nibble first, with non-hex characters counting as
	 * 0xf. The array has one entry per character, so only the first length/2 entries are filled
	 * and the rest stay zero, which leaves the XOR in getLRC unchanged; an odd final character is
	 * ignored.
	 */
	public static byte[] getByteArray(String message) {
		if (message == null || message.length() <= 0) {
			throw new IllegalArgumentException(
					"this hexString must not be empty");
		}

		message = message.toLowerCase();
		final int byteArrayLenth = message.length();
		final byte[] byteArray = new byte[byteArrayLenth];
		byte tmpValue = 0x00;

		int i;
		for (i = 0; i < byteArrayLenth / 2; i++) {
			tmpValue = (byte) (Character.digit(message.charAt(i * 2), 16) & (byte) 0x0f);

			byteArray[i] = (byte) (tmpValue << 4 & 0xf0);

			tmpValue = (byte) (Character.digit(message.charAt(i * 2 + 1), 16) & (byte) 0x0f);

			byteArray[i] = (byte) (byteArray[i] | (byte) (tmpValue & (byte) 0x0f));

		}

		return byteArray;
	}

	/**
	 * Any string not listed gives "35", the same as "9600"; a null rate throws
	 * NullPointerException from compareTo.
	 */
	public static String getBaudRateHex(String baudRate) {
		String tempData = "35";

		if (baudRate.compareTo("38400") == 0) {
			tempData = "37";
		} else if (baudRate.compareTo("19200") == 0) {
			tempData = "36";
		} else if (baudRate.compareTo("9600") == 0) {
			tempData = "35";
		} else if (baudRate.compareTo("4800") == 0) {
			tempData = "34";
		} else if (baudRate.compareTo("2400") == 0) {
			tempData = "33";
		}

		return tempData;
	}

	/**
	 * Number of positive/negative frames in the power-up signal for the given
	 * sample rate and power-up frequency kind.
	 */
	public static int getPowerupFrames(int baudFrequency,
			int powerUpFrequencyKind) {
		int portupFrames = 1;
		// Kind 2 reaches 10 at 44100 and 11 at 48000; kind 1 stops at 8, with 48000 falling to the
		// default 9; any other kind gives 9 for every rate.
		if (powerUpFrequencyKind == PowerUpFrequency.PowerupWith2K) {
			switch (baudFrequency) {
			case 8000:
				portupFrames = 1;
				break;
			case 11025:
				portupFrames = 2;
				break;
			case 12000:
			case 16000:
				portupFrames = 3;
				break;
			case 22050:
				portupFrames = 4;
				break;
			case 24000:
				portupFrames = 5;
				break;
			case 32000:
				portupFrames = 7;
				break;
			case 41000:
				portupFrames = 9;
				break;
			case 44100:
				portupFrames = 10;
				break;
			case 48000:
				portupFrames = 11;
				break;
			default:
				portupFrames = 9;

			}
		} else if (powerUpFrequencyKind == PowerUpFrequency.PowerupWith2_4K) {

			switch (baudFrequency) {
			case 8000:
				portupFrames = 1;
				break;
			case 11025:
				portupFrames = 2;
				break;
			case 12000:
			case 16000:
				portupFrames = 3;
				break;
			case 22050:
			case 24000:
				portupFrames = 4;
				break;
			case 32000:
				portupFrames = 7;
				break;
			case 44100:
			case 41000:
				portupFrames = 8;
				break;
			default:
				portupFrames = 9;

			}
		} else {
			portupFrames = 9;
		}

		return portupFrames;
	}

	/**
	 * Returns 0 for null, but an empty array throws ArrayIndexOutOfBoundsException because the
	 * first element is read before the loop.
	 */
	public static byte getLRC(byte[] bufData) {
		if (bufData == null)
			return 0;

		byte valueTemp = (byte) 0x00;

		valueTemp = (byte) (bufData[0]);
		for (int i = 1; i < bufData.length; i++) {
			valueTemp = (byte) (valueTemp ^ (bufData[i]));
		}

		return valueTemp;
	}

	public static void setEnableSaveLog(boolean enableSaveLog) {
		if (myLog != null)
			myLog.setEnableSaveLog(enableSaveLog);
	}

	/**
	 * Copies field by field; getRecordBufferSize feeds setReadBufferSize, getRecordReadBufferSize
	 * feeds setAudioRecordBufferSize, and getWaveDirection is cast to short.
	 */
	public static ConfigParameter getConfigParameterFromStruct(String vid,
			String pid, StructConfigParameters newParameter) {
		ConfigParameter tempPara = new ConfigParameter(vid, pid);
		tempPara.setOutputWaveDirection(newParameter.getDirectionOutputWave());
		tempPara.setInputFrequency(newParameter.getFrequenceInput());
		tempPara.setOutputFrequency(newParameter.getFrequenceOutput());
		tempPara.setInputWaveDirection((short) newParameter.getWaveDirection());
		tempPara.setDataHighThreshold(newParameter.gethighThreshold());
		tempPara.setDataLowThreshold(newParameter.getlowThreshold());
		tempPara.setBaudRate(newParameter.getBaudRate());
		tempPara.setMinSampleCount(newParameter.getMin());
		tempPara.setMaxSampleCount(newParameter.getMax());
		tempPara.setPreambleFactor(newParameter.getPreAmbleFactor());
		tempPara.setReadBufferSize(newParameter.getRecordBufferSize());
		tempPara.setAudioRecordBufferSize(newParameter
				.getRecordReadBufferSize());
		tempPara.setShuttleChannel(newParameter.getShuttleChannel());
		tempPara.setForceHeadsetPlug(newParameter.getForceHeadsetPlug());
		tempPara.setUseVoiceRecognition(newParameter.getUseVoiceRecognition());
		tempPara.setVolumeLevelAdjust(newParameter.getVolumeLevelAdjust());
		return tempPara;
	}
}
