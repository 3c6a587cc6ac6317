/*
 * Volley image cache built on an Android LruCache and keyed by URL. Capacity and entry sizes are
 * both counted in kilobytes, so eviction follows decoded bitmap memory.
 */
package com.dalvovo.sr.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public final class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache{
    /**
     * The default budget is a quarter of the maximum heap, in KiB. A 256 MiB heap gives 262144 / 4
     * = 65536 KiB.
     */
    public BitmapLruCache(){this((int) (Runtime.getRuntime().maxMemory() / 1024) / 4);}

    /**
     * Row bytes times height is the pixel memory in bytes, divided by 1024 to match the KiB
     * capacity. Integer division rounds down, so a bitmap under 1 KiB counts as 0.
     */
    @Override protected final int sizeOf(String key, Bitmap bitmap){return bitmap.getRowBytes() * bitmap.getHeight() / 1024;}

    @Override public final Bitmap getBitmap(String url){return get(url);}

    @Override public final void putBitmap(String url, Bitmap bitmap){put(url, bitmap);}

    private BitmapLruCache(int maxSize){super(maxSize);}
}
