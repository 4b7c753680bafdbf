/*
 * Reads a whole InputStream into memory as a byte array.
 */
package com.selnelix.itranslation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamTools {

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] getBytes(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        try {
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
        } finally {
            // Closing in finally runs even when read throws; the IOException still reaches the
            // caller and the bytes read so far are dropped.
            is.close();
        }
        return bos.toByteArray();
    }
}
