/*
 * Checks Playlist's navigation on a three-track asset playlist built by playlist(): next, previous
 * and a track's end under each repeat mode and in shuffle order. It also checks index bounds and
 * an AudioItem's Parcel round trip. Each test builds its own playlist, so the tests share no
 * state. Robolectric supplies the Context the Builder takes and the Parcel implementation.
 */
package com.rennono.baby.crying.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The rules that next, previous and a track's end follow, and the playlist's bounds.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The same names serve as files and titles, and descriptions are null. A new playlist has no
     * current track, as the bounds test shows.
     */
    private static Playlist playlist(Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.name = "Audio98622/playlist_0";
        builder.repeatMode = repeatMode;
        String[] files = {"a.wav", "b.wav", "c.wav"};
        return builder.setTracks(files, files, null, new String[] {"asset", "asset", "asset"}).build();
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat() {
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        // A MANUAL next from no current track lands on index 0 and reports success.
        assertTrue(off.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.moveToPrevious());
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // With OFF, a track ending at the last index returns false and leaves the index at 2.
        assertFalse(off.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, off.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next goes from 2 to 0, and previous goes from 0 back to 2.
        assertTrue(all.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.moveToPrevious());
        assertEquals(2, all.getCurrentIndex());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only when a track completes. A MANUAL next advances from 1 to 2 and
        // fails past the end, as with OFF.
        assertTrue(one.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.moveToNext(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist shuffled = playlist(Playlist.RepeatMode.ALL_TRACKS);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order lists indices in play order. Starting from 2, next gives 0 and then 1, and a
        // completed track wraps to 2 under ALL_TRACKS. Previous from 2 wraps back to 1.
        shuffled.shuffleOrder = Arrays.asList(2, 0, 1);
        shuffled.setCurrentIndex(2);
        assertTrue(shuffled.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, shuffled.getCurrentIndex());
        assertTrue(shuffled.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, shuffled.getCurrentIndex());
        assertTrue(shuffled.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, shuffled.getCurrentIndex());
        assertTrue(shuffled.moveToPrevious());
        assertEquals(1, shuffled.getCurrentIndex());

        shuffled.shuffle();
        // shuffle() must yield a permutation: once sorted, the order is exactly 0, 1, 2.
        Integer[] order = shuffled.shuffleOrder.toArray(new Integer[0]);
        Arrays.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(order));
    }

    @Test
    public void indicesOutsideTheTracksGiveNoItem() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        assertFalse(playlist.isValidIndex(-1));
        assertFalse(playlist.isValidIndex(3));
        assertNull(playlist.getItem(3));
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getCurrentItem());
        // An out-of-range index resets the current index to -1 rather than keeping or clamping it.
        playlist.setCurrentIndex(7);
        assertEquals(-1, playlist.getCurrentIndex());
        // -1 never counts as the current index, even while getCurrentIndex() returns -1.
        assertFalse(playlist.isCurrentIndex(-1));
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/live/", "Radio", "Live", AudioItem.Type.parse("stream"));
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertNotSame(item, copy);
        // Equality compares the fields, since the copy is a separate object.
        assertEquals(item, copy);
        assertTrue(copy.type.isLiveStream());
        assertFalse(copy.isCacheable());
        // The test expects isSame to match despite a different title, description and type,
        // leading whitespace, an upper-case scheme and a missing trailing slash.
        assertTrue(AudioItem.isSame(copy, new AudioItem(" HTTP://127.0.0.1/live", "", "", AudioItem.Type.REMOTE)));
    }
}
