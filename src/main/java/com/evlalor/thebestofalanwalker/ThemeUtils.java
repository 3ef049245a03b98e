/*
 * Helpers that read single values from a context's theme through obtainStyledAttributes, each
 * recycling the TypedArray after reading. getDimColor builds on the theme's disabledAlpha rather
 * than on a colour attribute.
 */
package com.evlalor.thebestofalanwalker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Colours and themes resolved from theme attributes. */
public class ThemeUtils {
    /** The colour a theme attribute holds, -1 when it holds none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // -1 is the same int as opaque white, so a white colour and a missing one return alike.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /** The resource a theme attribute refers to, 0 when it refers to none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // 0 is never a valid resource id, so it safely marks no reference.
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** The context with themeRes laid over its theme. */
    public static Context wrap(Context context, int themeRes) {
        // Attributes that themeRes does not set still come from the context's own theme.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour, also used for icons. */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour faded by the theme's disabled alpha, for controls that are off. */
    public static int getDimColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // Falls back to 0.5 when the theme gives no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha is scaled. Example: alpha 255 with disabledAlpha 0.3 gives round(76.5) = 77,
        // and RGB is unchanged.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
