package com.priderex.bupeng.voicechat;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * Decoded images by asset path, kept for the whole process in an eighth of the app's memory; an
 * image not held yet is loaded off the main thread by the ThumbnailLoadTask the caller hands in.
 */
final class ImageCache
{
    private static ImageCache instance;
    private final LruCache<String, BitmapDrawable> bitmaps;

    private ImageCache(int maxBytes)
    {
        bitmaps = new LruCache<String, BitmapDrawable>(maxBytes) {
            @Override
            protected int sizeOf(String assetPath, BitmapDrawable bitmap)
            {
                // Sized in bytes to match maxBytes, so the limit applies to pixel memory rather
                // than to the number of entries.
                return bitmap.getBitmap().getByteCount();
            }
        };
    }

    static synchronized ImageCache getInstance(Context context)
    {
        // Created once, with the first caller's context; later contexts are ignored.
        if (instance == null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // For example, a 256 MB memory class gives 256 * 1024 * 1024 / 8 = 33554432 bytes.
            instance = new ImageCache(activityManager.getMemoryClass() * 1024 * 1024 / 8);
        }
        return instance;
    }

    /** The image of assetPath if held; else starts loader, which adds it, and returns null. */
    BitmapDrawable getBitmap(String assetPath, ThumbnailLoadTask loader)
    {
        BitmapDrawable bitmap = bitmaps.get(assetPath);
        if (bitmap == null) {
            // Runs only on a miss. A task can be executed only once, so each call needs a fresh
            // loader.
            loader.execute();
        }
        return bitmap;
    }

    void addBitmap(String assetPath, BitmapDrawable bitmap)
    {
        bitmaps.put(assetPath, bitmap);
    }
}
