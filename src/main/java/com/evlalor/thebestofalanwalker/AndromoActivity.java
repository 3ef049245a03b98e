package com.evlalor.thebestofalanwalker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** Base of the playlist screens: content, action bar with Up to the parent screen, delayed ad load. */
public abstract class AndromoActivity extends AppCompatActivity {
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();
    public abstract String[] getParentClassNamesArray();
    protected abstract boolean getHandleCustomWindowColor();
    protected abstract boolean isDetailActivity();
    protected abstract boolean isParentReachable();
    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate, before the subclass looks up its views. */
    protected abstract void setContentView();

    /**
     * Called once the action bar's colours are known, after the subclass's onCreate. swatchColor
     * is the bar's colour and foregroundColor its text colour, each -1 when there is none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) { }

    /** Runs just after each start, once the screen is up. */
    public void onDelayedAdLoad() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                bar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int swatchColor = -1;
        int foregroundColor = -1;
        if (getSupportActionBar() != null && isToolbarEnabled()) {
            swatchColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.wrap(this, themeRes));
            }
        }
        onToolbarSwatchReady(swatchColor, foregroundColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    /** The subclass has inflated its menu with inflater; showItems tells whether to show it. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showItems) {
        super.onCreateOptionsMenu(menu);
        return showItems;
    }

    /** Up goes back to the parent screen, the first class in getParentClassNamesArray(). */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Tells whether the screen's parent can be opened, so Up is offered. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents != null && parents.length > 0 && new Intent().setClassName(activity, parents[0])
                    .resolveActivity(activity.getPackageManager()) != null;
        }
    }
}
