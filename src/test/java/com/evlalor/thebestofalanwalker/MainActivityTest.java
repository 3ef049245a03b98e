/*
 * Checks that the main screen lists the four audio screens in order, with each row showing that
 * screen's title string. It also checks that tapping row i starts the activity whose class name is
 * the package plus the matching screen name.
 */
package com.evlalor.thebestofalanwalker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Each row shows a screen's title, and tapping it opens that screen. */
    @Test
    public void tappingRowOpensItsScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String[] screens = { "Audio479764", "Audio493521", "Audio567486", "Audio587704" };
        int[] titles = { R.string.Audio479764_activity_title, R.string.Audio493521_activity_title,
                R.string.Audio567486_activity_title, R.string.Audio587704_activity_title };
        for (int i = 0; i < screens.length; i++) {
            assertEquals(activity.getString(titles[i]), ((TextView) list.getChildAt(i)).getText().toString());
            shadowOf(list).performItemClick(i);
            // Each tap's intent is taken off the queue here, so the next pass sees only its own.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.evlalor.thebestofalanwalker." + screens[i], started.getComponent().getClassName());
        }
    }
}
