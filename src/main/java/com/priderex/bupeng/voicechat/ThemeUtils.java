package com.priderex.bupeng.voicechat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Looks up colours and styles in a context's theme, e.g. the player's control colours from the
 * toolbar's theme.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** @return The resource id that the theme's attribute refers to, 0 when it is unset. */
    static int getAttrResourceId(Context context, int attr)
    {
        // Reads the given context's theme, so a wrapper from getThemedContext yields that theme's
        // values.
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int resourceId = values.getResourceId(0, 0);
        // The id is read before recycling, and the array must not be touched after this.
        values.recycle();
        return resourceId;
    }

    /** @return The theme's colour attribute, 0 when it is unset. */
    static int getAttrColor(Context context, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** @return The context with the theme (a style resource id) laid over its own. */
    static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** @return The theme's primary text colour. */
    static int getTextColor(Context context)
    {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** @return The colour as the theme shows a control that is off: at its disabled alpha. */
    static int getDimmedColor(Context context, int color)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // Falls back to 0.5 when the theme has no disabledAlpha.
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Scales the colour's own alpha, so a translucent colour dims further. For example, alpha
        // 255 at 0.5 gives 128, since 127.5 rounds up.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
