package com.priderex.bupeng.voicechat;

import android.content.Context;

/** The app's label. */
final class LabelResolver
{
    private LabelResolver()
    {
    }

    /** The string resource id of the app's label (callers keep it in labelResId, -1 = unset). */
    static int getLabelResId(Context context)
    {
        // This is 0 when the manifest gives the label as a plain string instead of a resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The app's label, from the resource id that getLabelResId gave. */
    static String getLabel(Context context, int labelResId)
    {
        return context.getString(labelResId);
    }
}
