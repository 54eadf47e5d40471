package com.norsatix.android.torvovia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for the file transfers.
 */
public abstract class IoUtils {

    public static class StreamCopier {

        /**
         * Copies the whole input to the output, then closes both, also when the copy fails, since
         * the callers hand over streams they do not close themselves.
         */
        public static void copy(InputStream in, OutputStream out) throws IOException {
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                out.flush();
            } finally {
                try {
                    in.close();
                } finally {
                    out.close();
                }
            }
        }
    }
}
