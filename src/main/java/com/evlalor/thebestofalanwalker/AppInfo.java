package com.evlalor.thebestofalanwalker;

import android.content.Context;

/** The app's name. */
public class AppInfo {
    /** String resource of the app's name, its label in the manifest. */
    public static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
