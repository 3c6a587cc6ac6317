/*
 * Background task that passes its first string argument to GifDecoder.decode off the UI thread and
 * hands the resulting bytes, or null, to the task's completion step.
 */
package com.dalvovo.sr.utils;

import android.os.AsyncTask;

public class GifDataDownloader extends AsyncTask<String, Void, byte[]> {
    private static final Logger log = new Logger("GifDataDownloader");

    @Override
    protected byte[] doInBackground(String... sUrl) { return decodeGif(sUrl); }

    /**
     * Returns null when the first argument is null or decoding runs out of memory. Other
     * exceptions propagate, and an empty argument list fails on url[0].
     */
    private static byte[] decodeGif(String...url) {
        byte[] out = null;
        final String id = url[0];
        if(id != null) {
            // The OutOfMemoryError is only reported through a Logger whose enabled flag starts
            // false.
            try { out = GifDecoder.decode(url[0]); }
            catch(OutOfMemoryError e) { log.logObject("GifDecode OOM: " + id, e); }
        }
        return out;
    }
}
