/*
 * Checks how setting a screen's first track as a sound depends on write-settings access, storage
 * permission and storage state. The first test walks the ringtone through the settings screen and
 * a storage request, the notification through the storage explanation, and the alarm straight to
 * the service. The second test declines or cancels settings access, unmounts storage and tries
 * live-stream rows, and expects nothing to start. Helpers press dialog buttons, answer the storage
 * request and find the next SetRingtoneService start among the started services.
 */
package com.evlalor.thebestofalanwalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoundPermissionTest {
    /**
     * Prefix of the service's extra names, used the same way as in SetRingtoneServiceTest.
     */
    private static final String P = "com.evlalor.thebestofalanwalker.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void close() {
        Screens.close();
    }

    /**
     * Without settings access the ringtone goes through the settings screen and the storage
     * request; the notification sound explains the storage request first; the alarm, with both
     * permissions held, goes straight to SetRingtoneService.
     */
    @Test
    public void setsEachSoundThroughItsPermissions() throws Exception {
        // Storage stays mounted for this whole test, so only the permissions decide the path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (Class<? extends Activity> cls : Screens.ALL) {
            Activity screen = Screens.open(cls, null);
            // Write-settings access is refused and storage is denied before the ringtone pick, so
            // both gates are met in turn.
            writeSettings(AppOpsManager.MODE_ERRORED);
            shadowOf(app).denyPermissions(STORAGE);
            // Group 1 on row 0 is the ringtone item.
            screen.onContextItemSelected(ShareTest.contextItem(screen, 0, 1));
            // The first dialog asks for write-settings access, and its positive button opens the
            // settings screen for a result.
            confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
            // Access is allowed before the result returns, so the screen finds it on return and
            // goes on to request storage.
            writeSettings(AppOpsManager.MODE_ALLOWED);
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
            // The ringtone's storage request uses request code 1 and is answered with a grant.
            grant(screen, 1);
            started(screen, cls, RingtoneManager.TYPE_RINGTONE);

            // Storage is denied again, and an explanation is now required, so the notification
            // (group 2) shows the file-save dialog before asking.
            shadowOf(app).denyPermissions(STORAGE);
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            screen.onContextItemSelected(ShareTest.contextItem(screen, 0, 2));
            confirm(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
            grant(screen, 2);
            started(screen, cls, RingtoneManager.TYPE_NOTIFICATION);
            // The explanation flag is reset so the next screen starts without it.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);

            // Both permissions are now held, so the alarm (group 3) starts the service with no
            // dialog.
            screen.onContextItemSelected(ShareTest.contextItem(screen, 0, 3));
            started(screen, cls, RingtoneManager.TYPE_ALARM);
        }
    }

    /**
     * Nothing is set when settings access is declined or still refused after the settings
     * screen, when there is no external storage, or for a live stream; the last two say why.
     */
    @Test
    public void refusesWhatCantBeSet() throws Exception {
        // Storage is granted throughout this test, so only settings access, storage state and live
        // streams can block.
        shadowOf(app).grantPermissions(STORAGE);
        for (Class<? extends Activity> cls : Screens.ALL) {
            Activity screen = Screens.open(cls, null);
            writeSettings(AppOpsManager.MODE_ERRORED);
            screen.onContextItemSelected(ShareTest.contextItem(screen, 0, 3));
            // Declining the write-settings dialog must not open the settings screen.
            confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
            assertNull(shadowOf(screen).getNextStartedActivityForResult());
            screen.onContextItemSelected(ShareTest.contextItem(screen, 0, 3));
            confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
            // Returning from settings with RESULT_CANCELED while access is still refused must
            // start nothing.
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                    Activity.RESULT_CANCELED, null);
            assertNull(nextSetRingtone());

            writeSettings(AppOpsManager.MODE_ALLOWED);
            // With storage unmounted, the alarm pick must show a toast naming the alarm sound
            // instead of starting anything.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            screen.onContextItemSelected(ShareTest.contextItem(screen, 0, 3));
            assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                    screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // The rows are read again on each step, and only titles starting with "Live stream"
            // are tried, so screens without live streams skip this check.
            for (int i = 0; i < Screens.rows(screen).size(); i++) {
                if (Screens.rows(screen).get(i).startsWith("Live stream")) {
                    screen.onContextItemSelected(ShareTest.contextItem(screen, i, 1));
                    assertEquals(screen.getString(R.string.unable_to_set_live_stream,
                            screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
                }
            }
            // Returns null only once no SetRingtoneService start is left among the started
            // services.
            assertNull(nextSetRingtone());
        }
    }

    /**
     * Sets the write-settings app op for this app's uid and package, which decides whether the
     * screen must send the user to the settings screen.
     */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** Checks the latest dialog's question and presses one of its buttons. */
    private static void confirm(int message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(dialog.getContext().getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        // Runs the work that the button click posted to the main looper before the caller checks
        // what it started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen asked for storage with this request code; the user allows it. */
    private void grant(Activity screen, int requestCode) {
        // The storage request shows up as an activity started for a result. Answering it below
        // with the names and results extras delivers the grant the way the framework would.
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(requestCode, ask.requestCode);
        assertEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is granted before the result arrives, so checks made while handling it
        // see storage as held.
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
    }

    /** SetRingtoneService was started for the screen's first track and this kind of sound. */
    private void started(Activity screen, Class<? extends Activity> cls, int type) {
        Intent intent = nextSetRingtone();
        assertNotNull(intent);
        // The item sent must be the screen's first row.
        assertEquals(Screens.rows(screen).get(0), ((AudioItem) intent.getParcelableExtra(P + "AUDIO_ITEM")).title);
        String name = cls.getSimpleName();
        // The folder comes from the class name. For example, Audio493521 with "Audio" dropped by
        // substring(5) gives "Audio493521/playlist_910285_802633_493521".
        assertEquals(name + "/playlist_910285_802633_" + name.substring(5), intent.getStringExtra(P + "AUDIO_FOLDER"));
        // A missing extra reads as 0, which matches none of the three kinds.
        assertEquals(type, intent.getIntExtra(P + "RINGTONE_TYPE", 0));
    }

    /**
     * Takes started services off the queue until one is SetRingtoneService, so AudioService starts
     * are skipped and used up along the way.
     */
    private Intent nextSetRingtone() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
        return intent;
    }
}
