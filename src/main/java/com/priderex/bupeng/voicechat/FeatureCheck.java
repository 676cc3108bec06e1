package com.priderex.bupeng.voicechat;

/** The optional features this build of the app turns off. */
final class FeatureCheck
{
    /**
     * Not instantiable; only the static check is used.
     */
    private FeatureCheck()
    {
    }

    /** Whether the gallery's "Set as wallpaper" is turned off; this build offers it. */
    static boolean isWallpaperDisabled()
    {
        return false;
    }
}
