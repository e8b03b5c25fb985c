/*
 * Runs once per screen on ScreenTestBase: it opens the screen from the launcher, clicks views and
 * menu items, advances the AppHost, and compares AudioService state with the text and visibility
 * shown. Expected titles come from each screen's resource array, and every track lasts 60 seconds
 * because of the media player shadow set up in the base class.
 */
package com.selvario.kou.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The player jobs of every audio screen: open, play, pause, stop, skip, seek, modes, share,
 * refresh, autoplay and Up.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest extends ScreenTestBase {
    public ScreenTest(String screen) {
        super(screen);
    }

    @Test
    public void opensWithItsTitleTrackListAndControls() {
        open(null);
        // The expected title is the string resource <screen>_activity_title.
        assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName())),
                activity.getTitle().toString());
        // Four rows, one per expanded track; row 3 is the station.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals(title(0), ((TextView) row(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Radio station", ((TextView) row(3).findViewById(android.R.id.text1)).getText().toString());
        // Before any playback the title shows no_track and the play button is visible.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aRowTapPlaysItsTrack() {
        open(null);
        row(1).performClick();
        // 3000 ms of host time lets playback start and the position pass 0:00.
        host.runFor(3000);
        assertTrue(service().isPlaying());
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals(title(1), text(R.id.track_title));
        // The base class makes every track 60000 ms long, shown as 1:00.
        assertEquals("1:00", text(R.id.time_total));
        assertNotEquals("0:00", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPauseResumeAndStop() {
        open(null);
        click(R.id.play);
        assertTrue(service().isPlaying());
        // Play with no track chosen starts at index 0.
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service().isPlaying());
        // Stop is an options menu item, not a button; afterwards play shows again.
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        open(null);
        click(R.id.play);
        click(R.id.next);
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals(title(1), text(R.id.track_title));
        // From index 1, two steps back go to 0 and then wrap to the last index, 3.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(3, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open(null);
        click(R.id.play);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Simulates a user drag (fromUser true) to 30000 ms; after the host runs, the position is
        // at least that and the clock reads 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertTrue(service().getPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeIconAndToastAndAreRemembered() {
        open(null);
        // Shuffle is toggled on, then repeat one track; the repeat icon must then be the
        // repeat-one drawable.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        // These menu items set fixed modes, replacing the toggled ones with sequential and repeat
        // all.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        // a screen opened again takes the remembered modes
        controller.pause().stop().destroy();
        open(null);
        click(R.id.play);
        // Read from the service's playlist after play, so the modes were applied to the playlist
        // that was just loaded.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
    }

    @Test
    public void shareFromTheMenuOrARowSendsTheTrackText() {
        open(null);
        click(R.id.play);
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Menu share sends only the title; row share appends the item's URI after a space.
        assertEquals(activity.getString(R.string.listening_to, title(0)), share.getStringExtra(Intent.EXTRA_TEXT));

        chooseFromRowMenu(1, R.string.audio_context_menu_share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, title(1) + " " + service().getPlaylist().getItemUri(1)),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinner() {
        open(null);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item shows its action view while expansion runs, and collapses once
        // host.run() lets expansion finish.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, list().getAdapter().getItemCount());
        // The status is read from the screen's shared preferences under key STATUS, with an empty
        // string if absent.
        assertEquals(PlaylistStatus.SAVED.name(), activity.getSharedPreferences(
                "com.selvario.kou.exo." + screen + ".PlaylistManager", 0).getString("STATUS", ""));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        Intent extras = new Intent();
        // The extra is merged into the launcher's intent, so the screen starts playing track 2 by
        // itself.
        extras.putExtra("AutoPlayTrack", 2);
        open(extras);
        host.runFor(1000);
        assertTrue(service().isPlaying());
        assertEquals(2, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void upReturnsToTheLauncher() {
        open(null);
        menu(android.R.id.home);
        // Up starts the launcher and finishes the screen.
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
