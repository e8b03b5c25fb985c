/*
 * Drives AudioService through intents and direct calls while recording its local broadcasts.
 * Robolectric's media player shadow gives each track a length and a preparation delay, and each
 * intent is followed by 200 ms of simulated time so that preparation ends before the assertions.
 * The end of a track is reached by advancing the main looper by the track's length.
 */
package com.selvario.kou.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String FIRST = "http://localhost:18765/audio/chime.mp3";
    private static final String SECOND = "http://localhost:18765/audio/tone.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo sets a 3000 ms duration and a 100 ms preparation delay; the second track lasts
        // 5000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), new ShadowMediaPlayer.MediaInfo(3000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECOND), new ShadowMediaPlayer.MediaInfo(5000, 100));
        // One filter covers all five broadcast actions, so broadcasts keeps them in the order they
        // arrive.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.selvario.kou.exo.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Created through the host so that intents started at AudioService reach this same
        // instance.
        service = host.service(AudioService.class);
    }

    /**
     * Builds a playlist of FIRST then SECOND, titled Chime and Tone; the id is what a play
     * intent's PLAYLIST_ID is compared with.
     */
    private static Playlist twoTracks(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Two tracks");
        return expander.addTracks(new String[]{FIRST, SECOND}, new String[]{"Chime", "Tone"},
                new String[]{"", ""}, new String[]{"remote", "remote"}).build();
    }

    /**
     * A negative trackIndex leaves TRACK_INDEX out, and runFor(200) covers the 100 ms preparation
     * delay.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", trackIndex);
        }
        app.startService(intent);
        host.runFor(200);
    }

    /**
     * The STATE extras of the STATE_CHANGED broadcasts, oldest first.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra("com.selvario.kou.exo.extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsPausesSkipsAndSeeksByIntentAndBinder() {
        service.setPlaylist(twoTracks("Audio624015/playlist_1"));
        send(service.getPlayAction(), 0);
        // Playing track 0 must report Preparing and then, after the 100 ms delay, Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        // the now-playing notification opens the playing screen
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("com.selvario.kou.exo.Audio624015", tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        assertTrue(service.isPlaying());
        assertEquals("Chime", service.getTrackTitle());
        assertEquals(3000, service.getDuration());
        // The second recorded broadcast is expected to carry the track title as the now-playing
        // text.
        assertEquals("Chime", broadcasts.get(1).getStringExtra("com.selvario.kou.exo.extra.NOW_PLAYING_TEXT"));

        service.seekTo(1500);
        host.run();
        // The check is at least 1500 rather than exactly 1500, since the player keeps moving
        // during the run.
        assertTrue(service.getPosition() >= 1500);
        Intent position = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.selvario.kou.exo.broadcast.POSITION_CHANGED", position.getAction());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // Play after pause must resume from the paused position, not from 0.
        assertTrue("resumed where it paused", service.getPosition() >= 1500);

        send(service.getNextAction(), -1);
        assertEquals(SECOND, service.getCurrentItem().url);
        assertEquals("Tone", service.getTrackTitle());
        send(service.getPrevAction(), -1);
        assertEquals(FIRST, service.getCurrentItem().url);

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        service.setPlaylist(twoTracks("Test/playlist_1"));

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 0);
        // send already ran 200 ms, so 3000 more get past the 100 ms preparation and the 3000 ms
        // track; with OFF the service moves to the second track.
        host.runFor(3000);
        assertEquals(SECOND, service.getCurrentItem().url);
        // Another 5000 ms end the last track; with OFF nothing follows, so playback stops.
        host.runFor(5000);
        assertTrue("stops after the last track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starts at index 1, whose 5000 ms end must wrap to the first track under ALL_TRACKS.
        send(service.getPlayAction(), 1);
        host.runFor(5000);
        assertEquals(FIRST, service.getCurrentItem().url);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 3000 ms end FIRST again, and ONE_TRACK must replay it instead of moving to SECOND.
        host.runFor(3000);
        assertEquals(FIRST, service.getCurrentItem().url);
        assertFalse(service.isStopped());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItAndThenPlays() throws IOException {
        Playlist saved = twoTracks("Audio624015/playlist_1071550_841869_624015");
        // Written to a file, so the service can only get this playlist by running the load intent.
        new Playlist.PlaylistLoader(saved).write(app, "Audio624015_playlist.json");

        Intent play = new Intent("com.selvario.kou.exo.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.selvario.kou.exo.extra.TRACK_INDEX", 1);
        play.putExtra("com.selvario.kou.exo.extra.PLAYLIST_ID", saved.id);
        play.putExtra("com.selvario.kou.exo.extra.PLAYLIST_MANAGER_PREFIX", Audio624015_PlaylistManager.getKeyPrefix());
        // The service holds no playlist yet, so it must start this load intent before it can play
        // index 1 of the saved playlist.
        play.putExtra("com.selvario.kou.exo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio624015_PlaylistManager.createLoadIntent(app, "Audio624015_playlist.json"), 0));
        assertNull(service.getPlaylist());
        app.startService(play);
        // runFor lets the load run, the playlist arrive and preparation of SECOND finish.
        host.runFor(200);

        assertTrue(service.getPlaylist().isSameAs(saved));
        assertEquals(SECOND, service.getCurrentItem().url);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        // The shadow throws this IOException when the second track is set as the data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SECOND), new IOException("no such file"));
        service.setPlaylist(twoTracks("Test/playlist_1"));
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        // The error is expected to be the last broadcast, with the exception's message in
        // ERROR_MESSAGE.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.selvario.kou.exo.broadcast.ERROR", error.getAction());
        assertTrue(error.getStringExtra("com.selvario.kou.exo.extra.ERROR_MESSAGE").contains("no such file"));
    }
}
