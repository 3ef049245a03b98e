package com.evlalor.thebestofalanwalker;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/** Base of the playlist screens: content, action bar with Up to the parent screen, delayed ad load. */
public abstract class AndromoActivity extends AppCompatActivity {
    // SKELETON(ui): bodies to be written.
    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();
    public abstract String[] getParentClassNamesArray();
    protected abstract boolean getHandleCustomWindowColor();
    protected abstract boolean isDetailActivity();
    protected abstract boolean isParentReachable();
    protected abstract boolean isToolbarEnabled();
    protected abstract void setContentView();
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) { }
    public void onDelayedAdLoad() { }
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showItems) { throw new UnsupportedOperationException(); }
    public void setToolbarTitle(int titleRes) { throw new UnsupportedOperationException(); }

    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) { throw new UnsupportedOperationException(); }
    }
}
