/*
 * Runs once for each screen name the parameterized runner supplies and downloads the track in list
 * row 1 through that row's menu from the stub server. The tests check the file at the cache
 * service's item path, the row's state text and which menu entries appear. A failing server, a
 * cancel, a delete and process restarts are also covered.
 */
package com.selvario.kou.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Downloading a track for offline play from every audio screen's row menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DownloadTest extends ScreenTestBase {
    public DownloadTest(String screen) {
        super(screen);
    }

    /**
     * The host keeps one instance per service class, so this is the same cache service the screen
     * uses.
     */
    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private String remoteUrl() {
        // Row 1 holds the remote track, and its url is the key for every cache check.
        return ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(1)).url;
    }

    private File download() {
        return new File(cache().getItemPath(remoteUrl()));
    }

    private String rowState() {
        return ((TextView) row(1).findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void aDownloadPutsTheFileOnDiskWithItsProgressAndRowState() throws Exception {
        open(null);
        final Notification[] progress = new Notification[1];
        IntentFilter filter = new IntentFilter("com.selvario.kou.exo.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the cache service's own receiver, so at each progress broadcast the
        // notification already shows that progress; the last one stored is checked below.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // the cache service, registered first, has just shown this progress
                progress[0] = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
            }
        }, filter);
        chooseFromRowMenu(1, R.string.audio_context_menu_download);
        File file = download();
        assertTrue(file.exists());
        // The stub serves files from stubs/www, so the url's last path segment names the file
        // whose size the download must match.
        String served = remoteUrl().substring(remoteUrl().lastIndexOf('/') + 1);
        assertEquals(new File("stubs/www/audio/" + served).length(), file.length());
        // The last progress notification's maximum must equal the file's size.
        assertEquals(file.length(), progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(activity.getString(R.string.cache_state_downloaded, "A sound file on the server"), rowState());
        assertNotNull(rowMenuItem(1, R.string.audio_context_menu_delete_download));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        open(null);
        chooseFromRowMenu(1, R.string.audio_context_menu_download_and_play);
        // 1000 ms on the main looper give the player time to prepare and start the downloaded
        // file.
        host.runFor(1000);
        assertTrue(download().exists());
        assertTrue(service().isPlaying());
        assertEquals(remoteUrl(), service().getCurrentItem().url);
    }

    @Test
    public void aQueuedDownloadCanBeCancelled() {
        open(null);
        // onContextItemSelected is called twice with no host run in between, so the cancel arrives
        // while the download is only queued.
        activity.onContextItemSelected(rowMenuItem(1, R.string.audio_context_menu_download));
        activity.onContextItemSelected(rowMenuItem(1, R.string.audio_context_menu_cancel_download));
        host.run();
        assertFalse(cache().isCached(remoteUrl()));
        assertFalse(download().exists());
        assertEquals("A sound file on the server", rowState());
    }

    @Test
    public void aDownloadCanBeDeleted() {
        open(null);
        chooseFromRowMenu(1, R.string.audio_context_menu_download);
        File file = download();
        chooseFromRowMenu(1, R.string.audio_context_menu_delete_download);
        assertFalse(file.exists());
        assertEquals("A sound file on the server", rowState());
        assertNull(rowMenuItem(1, R.string.audio_context_menu_delete_download));
    }

    @Test
    public void theCacheFileKeepsTheDownloadAcrossRestarts() {
        open(null);
        chooseFromRowMenu(1, R.string.audio_context_menu_download);
        // the second restart saves the cache that the first one loaded
        for (int restart = 0; restart < 2; restart++) {
            // The screen is closed before each restart, as restartProcess expects.
            controller.pause().stop().destroy();
            host.restartProcess();
            open(null);
        }
        assertTrue(cache().isCached(remoteUrl()));
        assertEquals(activity.getString(R.string.cache_state_downloaded, "A sound file on the server"), rowState());
    }

    @Test
    public void aDownloadTheServerDoesNotHaveFails() throws Exception {
        open(null);
        server.stop();
        // A new server over an empty temporary directory has no file to serve, so the download
        // must fail.
        server = new StubServer(Files.createTempDirectory("empty").toFile(), "audio/tone.mp3");
        server.start();
        chooseFromRowMenu(1, R.string.audio_context_menu_download);
        assertEquals(CacheItem.CacheState.ERROR, cache().getCacheItem(remoteUrl()).state);
        assertFalse(download().exists());
    }
}
