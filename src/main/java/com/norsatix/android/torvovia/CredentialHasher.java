package com.norsatix.android.torvovia;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>Helper class to access MD5 hashing.</p>
 *
 */
public abstract class CredentialHasher {

    /**
     * <p>Generate hash and return.</p>
     * @param value The string to hash.
     * @return The hashed result, or the value itself if MD5 is unavailable.
     */
    public static String md5(String value) {
        String hash;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes as that
            // encoding.
            digest.update(value.getBytes());
            hash = toHex(digest.digest());
        } catch (NoSuchAlgorithmException ex) {
            Log.e("sky", "MD5 Failed!", ex);
            // Falls back to the unhashed value, so callers still receive a non-null string.
            hash = value;
        }

        return hash;
    }

    /**
     * <p>Convert bytes to an uppercase hex string.</p>
     * @param md5bytes The bytes to convert.
     * @return The hex string.
     */
    public static String toHex(byte[] md5bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hex = new char[md5bytes.length * 2];

        for (int i = 0; i < md5bytes.length; i++) {
            // The mask removes sign extension. Example: byte -1 becomes 255, written as "FF".
            int v = md5bytes[i] & 0xFF;

            hex[i * 2] = hexArray[v >>> 4];
            hex[i * 2 + 1] = hexArray[v & 0xF];
        }

        return new String(hex);
    }
}
