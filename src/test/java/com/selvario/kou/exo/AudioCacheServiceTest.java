package com.selvario.kou.exo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.selvario.kou.exo.";
    private static final String CHIME = "http://localhost:18765/audio/chime.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private final List<String> errors = new ArrayList<>();
    private Notification progress;
    private StubServer server;
    private AudioCacheService service;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("ERROR")) {
                errors.add(intent.getStringExtra(P + "extra.FILE"));
            } else {
                // AudioCacheService, registered first, has just shown this progress
                progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    public void setUp() throws IOException {
        server = new StubServer(new File("stubs/www"), "audio/tone.mp3");
        server.start();
        // the registry of cache maps is static: each test starts, as a new process, with none
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        host.service(AudioCacheService.class);
        // bound as a screen binds it
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                service.selectFile("audio_cache.dat");
                service.mergeAndDelete("Audio624015_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric also lists the bind as a start, which the system would not deliver
        shadowOf(app).getNextStartedService();
        host.run();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop();
        // the broadcast manager outlives the test: its receivers go
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.onDestroy();
    }

    private void send(String action, String url) {
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
        host.run();
    }

    private File file(String url) {
        return new File(service.getItemPath(url));
    }

    @Test
    public void downloadsATrackShowingItsProgress() throws IOException {
        send("DOWNLOAD", CHIME);
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/audio/chime.mp3").toPath()),
                Files.readAllBytes(file(CHIME).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(CHIME).state);
        assertTrue(service.getCacheItem(CHIME).downloaded);
        assertEquals("chime.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(file(CHIME).length(), progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertTrue("the notification goes with the last download", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysWhenTheDownloadEnds() {
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(new Playlist.PlaylistExpander("Test/playlist_1", "Test").addTracks(new String[]{CHIME},
                new String[]{"Chime"}, new String[]{""}, new String[]{"remote"}).build());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CHIME), new ShadowMediaPlayer.MediaInfo(3000, 100));
        Intent play = new Intent("com.selvario.kou.exo.audio.action.PLAY", null, app, AudioService.class);
        assertTrue(service.startDownload(CHIME, false, true, PendingIntent.getService(app, 1, play, 0)));
        host.runFor(200);
        assertTrue(file(CHIME).exists());
        assertTrue(player.isPlaying());
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() {
        String slow = "http://localhost:18765/slow/audio/chime.mp3";
        service.downloadFile(slow);
        service.cancelDownload(slow);
        host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(slow).state);
        assertFalse(service.isCached(slow));
        assertEquals(0, new File(service.getCachePath()).list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletingADownloadRemovesItsFile() {
        send("DOWNLOAD", CHIME);
        File file = file(CHIME);
        assertTrue(file.exists());
        send("DELETE", CHIME);
        assertFalse(file.exists());
        assertFalse(service.isCached(CHIME));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(CHIME).state);
    }

    @Test
    public void aNewServiceFindsTheDownloadInTheCacheFile() {
        send("DOWNLOAD", CHIME);
        service.onDestroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.selectFile("audio_cache.dat");
        host.run();
        CacheItem item = service.getCacheItem(CHIME);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // a screen looks the file up by the item's file name
        assertTrue(new File(service.getItemPath(item.fileName)).exists());
    }

    @Test
    public void aFailedDownloadReportsAnErrorAndLeavesNoFile() {
        String missing = "http://localhost:18765/audio/missing.mp3";
        send("DOWNLOAD", missing);
        // a web page is not audio
        send("DOWNLOAD", "http://localhost:18765/7.html");
        assertEquals(Arrays.asList("404 Not Found", "Not audio: text/html"), errors);
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);
        assertEquals(0, new File(service.getCachePath()).list().length);
    }

    @Test
    public void aFullCacheDropsItsLeastRecentlyUsedItemAndFile() throws IOException {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(1, new AudioCacheMap.CacheEntryListener() {
            @Override
            public void onFileDeleted(String uri, String path, boolean success) {
                deleted.add(uri);
            }
        });
        File file = new File(map.createItemPath(CHIME));
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        map.setItemPath(CHIME, file.getPath());
        map.setItemDownloaded(CHIME, true);
        map.setItemStatus("http://localhost:18765/audio/tone.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(map.hasItem(CHIME));
        assertFalse(file.exists());
        assertEquals(Arrays.asList(CHIME), deleted);
    }
}
