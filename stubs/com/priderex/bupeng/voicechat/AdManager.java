package com.priderex.bupeng.voicechat;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's link to its ad service, which is not rebuilt here: it loads no ad and
 * leaves the screen's ad layout empty.
 */
final class AdManager
{
    private AdManager()
    {
    }

    /** Would load an ad into adLayout; the stand-in leaves it empty. */
    static void showContentAd(Activity activity, LinearLayout adLayout)
    {
    }

    /** Would restart the ad when a screen restarts; the stand-in has none. */
    static void reset()
    {
    }
}
