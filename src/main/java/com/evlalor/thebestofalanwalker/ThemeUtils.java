package com.evlalor.thebestofalanwalker;

import android.content.Context;

/** Colours and themes resolved from theme attributes. */
public class ThemeUtils {
    // SKELETON(ui)
    public static int resolveColor(Context context, int attr) { throw new UnsupportedOperationException(); }
    public static int resolveResourceId(Context context, int attr) { throw new UnsupportedOperationException(); }
    public static Context wrap(Context context, int themeRes) { throw new UnsupportedOperationException(); }
    public static int getTextColor(Context context) { throw new UnsupportedOperationException(); }
    public static int getDimColor(Context context, int color) { throw new UnsupportedOperationException(); }
}
