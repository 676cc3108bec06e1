package com.priderex.bupeng.voicechat;

import android.app.Activity;
import android.content.Intent;

/**
 * How the gallery hands a photo on as wallpaper: to the system's "set as" chooser, and where no
 * app takes it, set directly by the gallery rather than through the fallback picker.
 */
final class WallpaperSupport
{
    private WallpaperSupport()
    {
    }

    /** Whether the photo goes to the "set as" chooser; it does on every version. */
    static boolean useChooser()
    {
        // Constant on every version, so callers need no version check.
        return true;
    }

    /** Whether openFallback is used where no app takes the photo; the gallery sets it directly. */
    static boolean hasFallback()
    {
        return false;
    }

    /** Opens the system's wallpaper picker, where the copy saved to Pictures can be chosen. */
    static void openFallback(Activity activity)
    {
        // Only the picker opens; no photo is passed with the intent.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
