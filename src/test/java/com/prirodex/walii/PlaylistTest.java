/*
 * Plain JUnit checks of Playlist navigation: next with a COMPLETED or MANUAL reason and previous
 * under each repeat mode, then shuffle order. playlist(n) builds n asset tracks, using "0.mp3",
 * "1.mp3" and so on as file, title and description alike.
 */
package com.prirodex.walii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class PlaylistTest {

    private static Playlist playlist(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = i + ".mp3";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("A/list", "list").addTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = playlist(3);
        list.setCurrentIndex(2);
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK a completion stays on track 2, while a manual next still moves on and
        // wraps from 2 to 0, and previous wraps from 0 back to 2.
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(2);
        // Under OFF, completing the last track returns false and sets the index to -1; on an empty
        // list next also returns false.
        assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, list.getCurrentIndex());
        assertFalse(playlist(0).next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleStartsWithTheCurrentTrackAndPlaysEachOnce() {
        Playlist list = playlist(6);
        list.setCurrentIndex(3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle is made after index 3 is set, so 3 comes first; six completions under
        // ALL_TRACKS visit every track once and end back on 3.
        list.shuffle();
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Set<Integer> played = new HashSet<Integer>();
        for (int i = 0; i < 6; i++) {
            played.add(list.getCurrentIndex());
            list.next(Playlist.AdvanceReason.COMPLETED);
        }
        assertEquals(6, played.size());
        assertEquals(3, list.getCurrentIndex());
        list.previous();
        // A previous followed by a manual next returns to the same track, 3.
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, list.getCurrentIndex());
        // The shuffled order starts with 3 while a fresh list starts with 0, so the two orders can
        // never be equal.
        assertFalse(list.hasSameOrder(playlist(6)));
    }
}
