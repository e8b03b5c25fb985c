/*
 * Tests AudioCacheService against a local StubServer. Each test binds the service as a screen
 * does, then sends it intents or calls it directly and lets AppHost deliver the intents and run
 * loopers and tasks until idle. It then asserts the item's cache state, the files in the cache
 * directory and whether the service left the foreground. Error broadcasts are recorded for the
 * assertions, and the last test drives AudioCacheMap on its own.
 */
package com.selvario.kou.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's actions and extras.
     */
    private static final String P = "com.selvario.kou.exo.";
    private static final String CHIME = "http://localhost:18765/audio/chime.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private final List<String> errors = new ArrayList<>();
    private StubServer server;
    private AudioCacheService service;

    /**
     * Records the FILE extra of each ERROR broadcast; the web page test expects it to carry the
     * error message.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            errors.add(intent.getStringExtra(P + "extra.FILE"));
        }
    };

    @Before
    public void setUp() throws IOException {
        server = new StubServer(new File("stubs/www"), "audio/tone.mp3");
        server.start();
        // Registers the bind action with the host first, so Robolectric connects the bindService
        // below to the host's single service instance and the host skips that intent when it
        // delivers started services.
        host.bind(AudioCacheService.class, P + "AudioCache.action.START");
        // bound as a screen binds it
        app.bindService(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder holds a reference to the service. selectFile and mergeAndDelete run
                // here on connection, before any test step.
                service = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                service.selectFile("audio_cache.dat");
                service.mergeAndDelete("Audio624015_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection is delivered on the main looper, so service is only set after this run.
        host.run();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the setup run, so only errors from the test steps are recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop();
        service.onDestroy();
    }

    /**
     * host.run delivers the started intent to the service and runs loopers and background tasks
     * until nothing is left.
     */
    private void send(String action, String url) {
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
        host.run();
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws InterruptedException {
        String slow = "http://localhost:18765/slow/audio/chime.mp3";
        // the downloader's worker runs as the system runs it, and the cancel comes while the file comes in
        FileDownloader downloader = host.service(FileDownloader.class);
        // AppHost pauses an IntentService's looper when it creates it. Unpausing lets the
        // downloader's worker run on its own, so the test can act while the file is still coming
        // in.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).unPause();
        service.downloadFile(slow);
        // The start intent is delivered by hand, so the test goes on while the worker downloads.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        File part = new File(service.getItemPath(slow) + ".part");
        // Polls every 50 ms, up to 100 times (about 5 s), until the .part file has bytes, which
        // shows that the transfer has begun.
        for (int wait = 0; wait < 100 && part.length() == 0; wait++) {
            Thread.sleep(50);
        }
        assertTrue(part.length() > 0);
        service.cancelDownload(slow);
        host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(slow).state);
        assertFalse(service.isCached(slow));
        assertEquals(0, new File(service.getCachePath()).list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadOfACachedItemLeavesTheForeground() {
        send("DOWNLOAD", CHIME);
        assertTrue(service.isCached(CHIME));
        // startDownload is expected to return true for an item that is already cached, and the
        // service must not stay in the foreground.
        assertTrue(service.startDownload(CHIME, false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aWebPageIsNotTakenForAudio() {
        String page = "http://localhost:18765/7.html";
        // The page is served as text/html, so an error is expected instead of a cached file.
        send("DOWNLOAD", page);
        assertEquals(Arrays.asList("Not audio: text/html"), errors);
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
        assertEquals(0, new File(service.getCachePath()).list().length);
    }

    @Test
    public void aFullCacheDropsItsLeastRecentlyUsedItemAndFile() throws IOException {
        final List<String> deleted = new ArrayList<>();
        // With 1 as the map's first argument, queuing a second uri must remove the downloaded
        // CHIME entry, delete its file and report CHIME to the listener exactly once.
        AudioCacheMap map = new AudioCacheMap(1, new AudioCacheMap.CacheEntryListener() {
            @Override
            public void onFileDeleted(String uri, String path, boolean success) {
                deleted.add(uri);
            }
        });
        File file = new File(map.createItemPath(CHIME));
        // The file must exist on disk for the test to see that the removal deletes it.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        map.setItemPath(CHIME, file.getPath());
        map.setItemDownloaded(CHIME, true);
        map.setItemStatus("http://localhost:18765/audio/tone.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(map.hasItem(CHIME));
        assertFalse(file.exists());
        assertEquals(Arrays.asList(CHIME), deleted);
    }
}
