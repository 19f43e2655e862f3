/*
 * Reads an HTTP connection's whole response body into a byte array. It copies the body in chunks
 * whose size comes from one static setting, which any caller can change before reading.
 */
package com.fenrator.client.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class IOUtil {

    private static int bufferSize = 1024;

    public static int getBufferSize() {
        return bufferSize;
    }

    public static void setBufferSize(int bufferSize) {
        IOUtil.bufferSize = bufferSize;
    }

    /**
     * The loop stops only when read returns -1 at end of stream. Each pass writes just the len
     * bytes actually filled, so a short last chunk adds no stale bytes. bufferSize must be
     * positive, because a zero-length buffer reads 0 bytes and never reaches -1.
     */
    public static byte[] read(HttpURLConnection conn) throws Exception {
        InputStream in = conn.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(in);
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[bufferSize];
            int len = 0;
            while ((len = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs even when reading throws, so both streams are closed on every path.
            bis.close();
            in.close();
        }
        return bos.toByteArray();
    }
}
