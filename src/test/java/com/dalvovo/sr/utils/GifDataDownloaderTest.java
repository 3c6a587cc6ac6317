/*
 * Runs GifDataDownloader through execute(url).get with a 15-second limit against the local server.
 * It checks that a GIF URL returns bytes starting with GIF89a and that a null URL returns null. It
 * also checks that a GIF fetched once comes back unchanged after the server stops, while one never
 * fetched returns null.
 */
package com.dalvovo.sr.utils;

import static org.junit.Assert.*;

import com.dalvovo.AppTestBase;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class GifDataDownloaderTest extends AppTestBase {

    private static byte[] download(String url) throws Exception {
        return new GifDataDownloader().execute(url).get(15, TimeUnit.SECONDS);
    }

    @Test
    public void downloadsTheGifBytesAndNothingForNoUrl() throws Exception {
        byte[] gif = download(server.url() + "/images/c1-06.gif");
        assertEquals("GIF89a", new String(gif, 0, 6, StandardCharsets.US_ASCII));
        assertNull(download(null));
    }

    @Test
    public void keepsDownloadedGifsAndYieldsNullWhenTheServerIsGone() throws Exception {
        String url = server.url() + "/images/c1-07.gif";
        byte[] gif = download(url);
        server.stop();
        assertArrayEquals(gif, download(url));
        assertNull(download(server.url() + "/images/c8-01.gif"));
    }
}
