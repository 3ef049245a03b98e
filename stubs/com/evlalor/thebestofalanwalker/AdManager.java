package com.evlalor.thebestofalanwalker;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the outside ad service, which can't be had here: the banner shows nothing and
 * loads nothing.
 */
public class AdManager {
    public static void loadBanner(Activity activity, LinearLayout layout) { }

    public static void reload() { }
}
