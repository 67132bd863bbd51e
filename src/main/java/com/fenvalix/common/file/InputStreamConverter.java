package com.fenvalix.common.file;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamConverter {

    /**
     * Reads the whole stream as UTF-8 text and closes it, which also hands an HTTP connection back.
     */
    public static String convertStreamToString(InputStream in) throws IOException {
        // The stream is closed in finally, even when a read throws.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoded once at the end, so a multi-byte character split across two reads stays
            // whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
