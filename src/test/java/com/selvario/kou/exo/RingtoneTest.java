/*
 * Sets up a device with mounted shared storage and a write-settings app op the test can switch. It
 * opens each audio screen and picks the ringtone, notification or alarm entry from a row's context
 * menu. It checks that the chosen default points to a media-store file under the matching public
 * folder. It also checks that missing rights lead first to the write-settings screen and then to a
 * storage permission request. Finally, a live stream is refused, and a device without telephony
 * gets no ringtone entry.
 */
package com.selvario.kou.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Setting a track as ringtone, notification or alarm sound from every audio screen's row menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest extends ScreenTestBase {
    public RingtoneTest(String screen) {
        super(screen);
    }

    // a device with mounted shared storage, which may or may not let the app write the settings
    private void device(boolean canWriteSettings) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Uses the external storage directory as the public directory root, so the ringtone,
        // notification and alarm folders resolve beneath it.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        canWriteSettings(canWriteSettings);
    }

    private void canWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS op for this app's uid and package; false stores MODE_ERRORED.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Reads the DATA column of the first row the content resolver returns for uri, which is the
     * copied file's path; try-with-resources closes the cursor.
     */
    private String pathOf(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void eachItemSetsThatTypesDefaultToTheCopiedTrack() {
        device(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(null);
        // The three arrays are parallel: index i pairs a menu label with its RingtoneManager type
        // and expected folder, for example i = 2 is alarm, TYPE_ALARM, DIRECTORY_ALARMS.
        int[] labels = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < 3; i++) {
            chooseFromRowMenu(0, labels[i]);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]);
            assertNotNull(sound);
            // The folder must appear as a whole path segment between slashes.
            assertTrue(pathOf(sound).contains("/" + folders[i] + "/"));
        }
    }

    @Test
    public void missingPermissionsAreAskedForFirst() {
        // The write-settings op is denied and no storage permission is granted, so both requests
        // are expected, in that order.
        device(false);
        open(null);
        chooseFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the prompt should start the system write-settings screen for a result.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The op is allowed before the result is delivered, so the activity sees the grant and
        // moves on to the storage permission.
        canWriteSettings(true);
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Delivers a grant for request code 3; the alarm default found afterwards shows the
        // activity finished the choice it was holding.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamIsRefusedAndTheRingtoneNeedsTelephony() {
        device(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(null);
        // Row 2 is a live source, so the toast names the notification sound type and no default is
        // written.
        chooseFromRowMenu(2, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

        // With no phone type, the ringtone entry is left out of the row menu, so rowMenuItem gives
        // null.
        shadowOf((TelephonyManager) activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(rowMenuItem(0, R.string.audio_context_menu_ringtone));
    }
}
