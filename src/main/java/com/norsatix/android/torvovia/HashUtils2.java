package com.norsatix.android.torvovia;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Dropbox content hash of a local file, the value that Dropbox returns as a file's content_hash:
 * the file is split into 4 MiB blocks, each block is hashed with SHA-256, and the SHA-256 of the
 * concatenated block hashes is given in lower-case hex.
 */
public abstract class HashUtils2 {

    public static final int BLOCK_SIZE = 4 * 1024 * 1024;

    /**
     * Returns null when the file cannot be read.
     */
    public static String computeHash(File file) {
        InputStream in = null;
        try {
            MessageDigest overall = MessageDigest.getInstance("SHA-256");
            MessageDigest block = MessageDigest.getInstance("SHA-256");
            in = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[8192];
            int blockFill = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                int offset = 0;
                while (offset < count) {
                    // a block ends exactly at BLOCK_SIZE bytes, even inside one read
                    int take = Math.min(count - offset, BLOCK_SIZE - blockFill);
                    block.update(buffer, offset, take);
                    blockFill += take;
                    offset += take;
                    if (blockFill == BLOCK_SIZE) {
                        overall.update(block.digest());
                        blockFill = 0;
                    }
                }
            }
            if (blockFill > 0) {
                overall.update(block.digest());
            }
            return toHex(overall.digest());
        } catch (Exception e) {
            Log.e("readr", "Trouble computing content hash", e);
            return null;
        } finally {
            if (in != null) {
                try { in.close(); }
                catch (Exception e) { }
            }
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
