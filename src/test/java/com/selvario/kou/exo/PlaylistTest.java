/*
 * Builds a six-track playlist and checks shuffle order: starting at the current track, advancing
 * with repeat off visits each track once and then stops, and previous() walks back through the
 * same order.
 */
package com.selvario.kou.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Tracks are named track0.mp3 up to track<count-1>.mp3; the same array goes in as the first
     * three arguments, and an empty array as the fourth.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".mp3";
        }
        return new Playlist.PlaylistExpander("Test/playlist", "Test").addTracks(files, files, files, new String[0]).build();
    }

    @Test
    public void shuffleModePlaysEveryTrackOnceFromTheCurrentOneAndPreviousRetracesIt() {
        Playlist playlist = tracks(6);
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // shuffle() runs after setCurrentIndex(3), and the test expects index 3 to stay first in
        // the order.
        playlist.shuffle();

        int[] played = new int[6];
        played[0] = playlist.getCurrentIndex();
        Set<Integer> seen = new HashSet<>();
        seen.add(played[0]);
        for (int i = 1; i < 6; i++) {
            playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
            played[i] = playlist.getCurrentIndex();
            seen.add(played[i]);
        }
        assertEquals(3, played[0]);
        assertEquals(6, seen.size());
        // Five advances have played all six tracks, so with repeat OFF the end of the sixth
        // returns false.
        assertFalse("the end of the last track stops", playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));

        // Steps back from played[4] down to played[0], which must be 3, checking each index on the
        // way.
        for (int i = 4; i >= 0; i--) {
            playlist.previous();
            assertEquals(played[i], playlist.getCurrentIndex());
        }
    }
}
