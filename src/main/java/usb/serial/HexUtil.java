package usb.serial;

/** Helper class to ease format conversion between byte[] and formatted strings */
public abstract class HexUtil {

    //Transform a byte array into a readable string
    public static String toHex(byte[] data) {
        return toHexWithLength(data, data.length);
    }

    //Transform a byte array into a readable string with a limited length string
    public static String toHexWithLength(byte[] data, int length) {
        // Each byte takes three characters, e.g. {0x0A, 0xFF} gives "0A FF ".
        StringBuilder sb = new StringBuilder(length);
        for(int i = 0; i < length; i++) {
            // The 0xff mask keeps negative bytes to two digits; length must not exceed
            // data.length.
            sb.append(String.format("%02X ", data[i] & 0x0ff));
        }
        return sb.toString();
    }
}
