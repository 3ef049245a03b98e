/*
 * Command-line entry that runs one Robolectric session and reports what a screen shows. main
 * passes the arguments to Session through a system property, runs Session under JUnitCore, prints
 * any failure traces and exits with 0 or 1. Session starts the launcher activity from its manifest
 * intent. If a screen is named, it taps the list entry with that text or falls back to treating
 * the name as a class, starts that screen and prints its rows and now-playing text. It always
 * prints the title, lists the entries when the launcher is shown, and draws the window into
 * target/screen.png.
 */
package com.evlalor.thebestofalanwalker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command: runs the app in Robolectric as a user starts it. It launches the launcher
 * through its manifest intent, taps the screen named on the command line (its title, e.g.
 * "Playlist 2", or its class name), then prints what the shown screen shows and saves a picture of
 * it as target/screen.png. Run it as the README says.
 */
public class Start {
    public static void main(String[] args) {
        // Arguments are joined with spaces, so a title given as two words, "Playlist" and "2",
        // matches "Playlist 2". A system property is used because JUnit creates Session itself and
        // passes it no arguments.
        System.setProperty("start.screen", String.join(" ", args));
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only if the session passed, so a script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity shown = Host.start(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch);
            // An empty value means no screen was named, and only the launcher is reported.
            String wanted = System.getProperty("start.screen", "");
            if (!wanted.isEmpty()) {
                // The launcher's list is taken to be the first child of its content view.
                ListView list = (ListView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
                for (int i = 0; i < list.getCount(); i++) {
                    // Entries are compared to the wanted text with equals, so only an exact title
                    // match is clicked.
                    if (wanted.equals(list.getItemAtPosition(i))) {
                        shadowOf(list).performItemClick(i);
                    }
                }
                Intent next = shadowOf(shown).getNextStartedActivity();
                // When no click started an activity, the wanted text is taken as a class name in
                // the app's package, for example "Audio493521".
                if (next == null) {
                    next = new Intent().setClassName(app, app.getPackageName() + "." + wanted);
                }
                // Screens bind AudioService, so it must be bindable before the screen starts.
                Host.bindable(AudioService.class);
                final Activity screen = Host.start(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next);
                // Rows are printed only after the list has filled, with a limit of 5000 on the
                // wait.
                Host.until(() -> !Screens.rows(screen).isEmpty(), 5000);
                shown = screen;
                System.out.println("Rows: " + Screens.rows(screen));
                TextView nowPlaying = (TextView) screen.findViewById(R.id.track_title);
                // A screen without a track_title view prints an empty now-playing value.
                System.out.println("Now playing: " + (nowPlaying != null ? nowPlaying.getText() : ""));
            }
            System.out.println("Title: " + shown.getTitle());
            if (shown instanceof MainActivity) {
                ListView list = (ListView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
                for (int i = 0; i < list.getCount(); i++) {
                    System.out.println("  " + list.getItemAtPosition(i));
                }
            }
            // The decor view's laid-out size sets the picture's size.
            View decor = shown.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so the target folder must already
            // exist there.
            File png = new File("target/screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png.getAbsolutePath());
        }
    }
}
