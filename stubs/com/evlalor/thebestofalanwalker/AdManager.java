package com.evlalor.thebestofalanwalker;

import android.app.Activity;
import android.widget.LinearLayout;

/** SKELETON(ui): stand-in for the ad service. */
public class AdManager {
    public static void loadBanner(Activity activity, LinearLayout layout) { throw new UnsupportedOperationException(); }
    public static void reload() { throw new UnsupportedOperationException(); }
}
