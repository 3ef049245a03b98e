package com.evlalor.thebestofalanwalker;

import android.content.Context;

/** The app's name. */
public class AppInfo {
    // SKELETON(ui)
    public static int getNameId(Context context) { throw new UnsupportedOperationException(); }
    public static String getName(Context context, int nameId) { throw new UnsupportedOperationException(); }
}
