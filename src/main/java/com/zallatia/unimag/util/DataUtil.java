package com.zallatia.unimag.util;

import java.util.BitSet;
import java.util.Queue;

public class DataUtil {

	/**
	 * Convert a Queue<Object[]> to an Object[]
	 * @param queue
	 * @return array
	 */
	private static Object[] convertArrayQueueToFlatArray(
			Queue<Object[]> queue) {
		
		// A null or empty queue gives null rather than an empty array. The queue itself is not
		// modified.
		if(queue != null && queue.size() > 0) {
			Object[] objs = queue.toArray();
			Object[][] arr = new Object[objs.length][];
			int total_len = 0;
			for(int i = 0; i < objs.length; i ++){
				arr[i] = (Object[])objs[i];
				total_len += arr[i].length;
			}
			Object[] result = new Object[total_len];
			int index = 0;
			for(int i = 0; i < arr.length; i++) {
				System.arraycopy(arr[i], 0, result, index, arr[i].length);
				index += arr[i].length;
			}
			return result;
		}
		else{
			return null;
		}
	}

	/**
	 * Start from left most Convert a bitSet to byte array with length
	 */
	public static byte[] convertBitSetToByteArray(BitSet bitSet, int byteLen) {
		// Bit 0 goes to the most significant bit of byte 0. Example: bits {0, 9} with byteLen 2
		// give {0x80, 0x40}.
		byte[] bytes = new byte[byteLen];

		for (int i = 0; i < byteLen * 8; i++) {
			// size() is the BitSet's allocated capacity, not its length. Bits at or beyond it are
			// always clear.
			if((i < bitSet.size())) {
				if (bitSet.get(i)) {
					bytes[i / 8] |= 1 << (7 - i % 8);
				}
			}
		}
		return bytes;
	}
	
	/**
	 * Start from right most convert a bitSet to byte array with length
	 */
	public static byte[] convertBitSetToByteArrayOpen(BitSet bitSet, int byteLen) {
		// Bit 0 goes to the least significant bit of the last byte. Example: bits {0, 9} with
		// byteLen 2 give {0x02, 0x01}.
		byte[] bytes = new byte[byteLen];

		for (int i = 0; i < byteLen * 8 && i < bitSet.size(); i++) {
			if (bitSet.get(i)) {
				bytes[byteLen - i / 8 - 1] |= (1 << (i % 8));
			}
		}
		return bytes;
	}
	
	/**
	 * Convert a byte[] Queue to byte[]
	 * 
	 * @param queue
	 * @return byte[]
	 */
	private static byte[] convertByteArrayQueueToFlatArray(Queue<byte[]> queue) {
		
		// A null or empty queue gives null. Otherwise the chunks are concatenated in queue order.
		if(queue != null && queue.size() > 0) {
			Object[] objs = queue.toArray();
			byte[][] arr = new byte[objs.length][];
			int total_len = 0;
			for(int i = 0; i < objs.length; i ++){
				arr[i] = (byte[])objs[i];
				total_len += arr[i].length;
			}
			byte[] result = new byte[total_len];
			int index = 0;
			for(int i = 0; i < arr.length; i++) {
				System.arraycopy(arr[i], 0, result, index, arr[i].length);
				index += arr[i].length;
			}
			return result;
		}
		else{
			return null;
		}
	}
	
	/**
	 * Converts byte array to a Hex String
	 * 
	 * @param raw
	 *            bytes to convert to hex string
	 * @return hex String converted from bytes
	 */
	public static String convertByteArrayToHexString(byte[] raw) {
		// An empty array gives null, not "". A null array throws NullPointerException.
		if (raw.length <= 0)
			return  null;
		StringBuffer strBuff = new StringBuffer();
		for (int i = 0; i < raw.length; i++) {
			// The mask stops sign extension, so -1 gives "ff" rather than "ffffffff". Single
			// digits are padded, so 0x0A gives "0a".
			String half = Integer.toHexString(raw[i] & 0x00FF);
			if (half.length() == 1)
				half = "0" + half;
			strBuff.append(half);
		}
		return strBuff.toString();
	}
	
	/**
	 * Convert a shortArray Queue to shortArray
	 * @param queue
	 * @return shortarray
	 */
	public static short[] convertShortArrayQueueToFlatArray(Queue<short[]> queue){
		short[] shorts = null;
		if( queue != null && queue.size() > 0) {
			// With a single element, that same array is returned and removed from the queue. With
			// more elements, a new array is built and the queue is left intact.
			if(queue.size() == 1) {
				shorts = queue.poll();
			} else {
				Object[] objs = queue.toArray();
				short[][] arr = new short[objs.length][];
				int total_len = 0;
				for(int i = 0; i < objs.length; i ++){
					arr[i] = (short[])objs[i];
					total_len += arr[i].length;
				}
				shorts = new short[total_len];
				int index = 0;
				for(int i = 0; i < arr.length; i++) {
					System.arraycopy(arr[i], 0, shorts, index, arr[i].length);
					index += arr[i].length;
				}
			}
		}
		return shorts;
	}
	
	/**
	 * Convert 2 bytes to a short
	 * @param low
	 * @param high
	 * @return converted short
	 */
	public static short shortFrom2Byte(byte low, byte high){
		// Little-endian order: low 0x34 and high 0x12 give 0x1234. Masking low stops a negative
		// byte from setting the high bits.
		return (short) ( (high <<8 & 0xff00) | (low & 0x00ff) );
	}
	
	public static short[] covertByteArrayToShortArray(byte[] buf){
		short[] shorts = null;
		if(buf != null && buf.length > 0) {
			// An odd trailing byte is dropped, so 5 bytes give 2 shorts.
			shorts = new short[buf.length/2];
			for(int i = 0; i < shorts.length; i++){
				shorts[i] = shortFrom2Byte(buf[i*2], buf[i*2+1]);
			}
		}
		return shorts;
	}
	
	public static String printByte(byte[] bytearr, int len) {
		if(bytearr == null)
			return "";
		// len sets both the bytes per line and the offset added to each label. With len 16, lines
		// are labelled 00000016, 00000032 and so on. With len 0, there are 8 bytes per line
		// starting at 00000000.
		int index = 8;
		if(len != 0) {
			index = len;
		}
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < bytearr.length; i++){
			if(i % (index) == 0){
				sb.append("\n" + (String.format("%08d", (i + len))) + ":  ");
			}
			sb.append(String.format("%02X", bytearr[i]) + " ");
		}
		return sb.toString();
	}
	
	public static String printRawBits(BitSet bitSet, int byteGroupSize, int lineBytesSize) {
		// length() ends at the highest set bit, so trailing zero bits are not printed.
		if (bitSet != null && bitSet.length() > 0) {
			if (byteGroupSize <= 0)
				byteGroupSize = 8;
			if (lineBytesSize <= 0)
				lineBytesSize = 4;
			StringBuffer sb = new StringBuffer();
			for (int index = 0; index < bitSet.length(); index++) {
				if (index != 0) {
					// With the defaults, a space is added every 8 bits and a newline every 32.
					if (index % (byteGroupSize * lineBytesSize) == 0) {
						sb.append("\n");
					} else if (index % byteGroupSize == 0) {
						sb.append(" ");
					}
				}
				sb.append(bitSet.get(index) ? "1" : "0");
			}
			return sb.toString();
		}

		return "";
	}
	
	public static String removeSpace(String src){
		// Only the space character is removed. Tabs and other whitespace remain.
		if(src != null && src.length() > 0 && (src.indexOf(" ") != -1)) {
			src = src.replaceAll(" ", "");
		}
		return src;
	}
	
}
