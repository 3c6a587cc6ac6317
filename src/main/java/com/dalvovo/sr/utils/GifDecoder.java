/*
 * Downloads the raw bytes at the address SRUtils.serverUrl builds from a URL, without parsing
 * them, and returns cached bytes for a URL already fetched. Only successful downloads are cached,
 * so a failed URL is fetched again on the next call.
 */
package com.dalvovo.sr.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the bytes of a GIF, keeping them in SRUtils' data cache by URL.
 */
public final class GifDecoder {
    private static final Logger log = new Logger("GifDecoder");

    /**
     * Null when the download fails.
     */
    public static byte[] decode(String url) {
        byte[] data = SRUtils.getCachedData(url);
        if (data != null) return data;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SRUtils.serverUrl(url)).openConnection();
            // Each timeout is 30 seconds, and reaching either one raises an IOException, which
            // ends in the null return below.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A read of zero bytes or the end of the stream (-1) ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                data = out.toByteArray();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            log.logDebug("decode() IOException: " + e.getMessage());
            return null;
        }
        SRUtils.cacheData(url, data);
        return data;
    }
}
