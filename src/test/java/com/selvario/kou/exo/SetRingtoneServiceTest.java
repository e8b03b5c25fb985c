package com.selvario.kou.exo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    @Test
    public void assetTrackBecomesEachTypesDefault() throws Exception {
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.selvario.kou.exo.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // one shared storage, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        byte[] chime = Files.readAllBytes(new File("src/main/assets/audio/chime.mp3").toPath());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            Intent intent = new Intent(app, SetRingtoneService.class);
            intent.putExtra("com.selvario.kou.exo.SetRingtoneService.AUDIO_ITEM",
                    new AudioItem("chime.mp3", "Chime", "", AudioItem.Source.ASSET));
            intent.putExtra("com.selvario.kou.exo.SetRingtoneService.AUDIO_FOLDER", "audio");
            intent.putExtra("com.selvario.kou.exo.SetRingtoneService.RINGTONE_TYPE", types[i]);
            app.startService(intent);
            host.run();

            // the default is the media store entry of a copy in the type's folder
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            cursor.moveToFirst();
            File copy = new File(cursor.getString(0));
            cursor.close();
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), copy.getParentFile());
            assertArrayEquals(chime, Files.readAllBytes(copy.toPath()));
        }
        assertEquals(List.of("com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET",
                "com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET",
                "com.selvario.kou.exo.SetRingtoneService.RINGTONE_SET"), broadcasts);
    }
}
