/*
 * Tests, run once for each screen name the parameterized runner supplies, that choosing track info
 * from a row's menu fills the info dialog. Each test opens the screen, picks a row, and reads text
 * views from the most recently shown dialog. Row 2 is the live stream, whose status comes from the
 * stub server; rows 0 and 1 are an asset and a remote file, whose tags come from the shadowed
 * metadata retriever.
 */
package com.selvario.kou.exo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * The row menu's track info on every audio screen: the stream status of a live track, the tags
 * of an asset and of a remote file, and what a failed lookup shows.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest extends ScreenTestBase {
    /**
     * Expected dialog texts are built with the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");

    public TrackInfoTest(String screen) {
        super(screen);
    }

    /**
     * Reads from whichever dialog was shown last, so it must be called after the dialog for the
     * chosen row is up.
     */
    private String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void showTrackInfo(int position) {
        chooseFromRowMenu(position, R.string.audio_context_menu_track_info);
    }

    @Test
    public void aLiveTrackShowsTheStreamStatus() {
        open(null);
        showTrackInfo(2);
        // The title, a blank line, then the stream's file name, which is the last field of the
        // stub server's status line.
        assertEquals("Live radio" + NL + NL + "tone.mp3", info(R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + NL
                + activity.getString(R.string.metadata_current_listeners, 0, 0) + NL
                + activity.getString(R.string.metadata_peak_listeners, 0) + NL
                + activity.getString(R.string.metadata_max_listeners, StubServer.MAX_LISTENERS) + NL
                + activity.getString(R.string.metadata_bitrate, StubServer.BITRATE), info(R.id.shoutcast_text));
        assertEquals("A live stream", info(R.id.description_text));
    }

    @Test
    public void anAssetShowsItsTags() {
        // Maps every asset descriptor to the key "asset", so the metadata added under that key is
        // what the retriever finds for row 0.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Exo Sounds");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open(null);
        showTrackInfo(0);
        assertEquals(title(0), info(R.id.title_text));
        assertEquals("Exo Sounds", info(R.id.artist_text));
        assertEquals("2024", info(R.id.year_text));
        assertEquals("a file has no stream status", "", info(R.id.shoutcast_text));
        assertEquals("A short sound kept with the app", info(R.id.description_text));
    }

    // Audio624012 and Audio624060 show a file's title tag; the asset above has none, so the playlist's title
    @Test
    public void aRemoteFileShowsItsTags() {
        open(null);
        // Builds the same data source key from row 1's url with empty headers. This must come
        // after open, because the adapter is only filled then.
        DataSource remote = DataSource.toDataSource(((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(1)).url, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Downloads");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        showTrackInfo(1);
        boolean showsTitleTag = screen.equals("Audio624012") || screen.equals("Audio624060");
        assertEquals(showsTitleTag ? "Tagged title" : title(1), info(R.id.title_text));
        assertEquals("Downloads", info(R.id.album_text));
        assertEquals("a file has no stream status", "", info(R.id.shoutcast_text));
    }

    @Test
    public void aFailedLookupShowsTitleAndDescriptionAndIsNotRepeated() {
        open(null);
        // With the server stopped, the status lookup for row 2 fails.
        server.stop();
        showTrackInfo(2);
        assertEquals("Live radio", info(R.id.title_text));
        assertEquals("", info(R.id.shoutcast_text));
        assertEquals("A live stream", info(R.id.description_text));

        // The second request must start no new task for the url that already failed.
        int tasks = host.tasksStarted;
        showTrackInfo(2);
        assertEquals("the url that failed is not fetched again", tasks, host.tasksStarted);
    }

    @Test
    public void cancellingTheProgressDialogDropsALateResult() {
        open(null);
        // Tasks are held so the lookup is still pending when the progress dialog is cancelled.
        // After the looper idles and 500 ms run, the latest dialog must still be the progress
        // dialog, so no info dialog was opened for the late result.
        host.holdTasks();
        activity.onContextItemSelected(rowMenuItem(2, R.string.audio_context_menu_track_info));
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        host.runFor(500);
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }
}
