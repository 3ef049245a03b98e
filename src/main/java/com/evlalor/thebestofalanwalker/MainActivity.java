/*
 * Shows a list of the titles in TITLES. On a tap it starts the activity whose class name is the
 * package name plus the SCREENS entry at the same position.
 */
package com.evlalor.thebestofalanwalker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** Launcher: lists the playlist screens by title and opens the one tapped. */
public class MainActivity extends AppCompatActivity {
    /**
     * SCREENS and TITLES are parallel arrays: the list shows TITLES, so a tap's position indexes
     * SCREENS, and both must keep the same length and order.
     */
    private static final String[] SCREENS = { "Audio479764", "Audio493521", "Audio567486", "Audio587704" };
    private static final int[] TITLES = { R.string.Audio479764_activity_title, R.string.Audio493521_activity_title,
            R.string.Audio567486_activity_title, R.string.Audio587704_activity_title };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The activity is named only by a string, so a renamed class shows up only at tap
                // time, when startActivity throws ActivityNotFoundException.
                startActivity(new Intent().setClassName(MainActivity.this,
                        "com.evlalor.thebestofalanwalker." + SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
