/*
 * Robolectric tests that drive playback through the real Audio98622 screen and AudioService, with
 * shadowed MediaPlayers whose duration, preparation delay and scheduled errors each test sets.
 * Every action is followed by host.settle, and play moves the main looper's clock forward so track
 * ends, preparation and errors happen when a test asks for them. State broadcasts are collected in
 * states. assertCurrent checks together the service's index and state, the shown title, the pause
 * and play buttons, and which list row is activated.
 */
package com.rennono.baby.crying.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Playback from Audio98622's list and controls through the real AudioService. Every track lasts 1:05.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Host host;
    private ActivityController<Audio98622> screen;
    private Audio98622 activity;
    private AudioService service;
    /**
     * Each STATE extra, in broadcast order. The receiver is registered after launch, so only
     * states from the test's own actions appear.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        // Default for every test: a 65000 ms duration and no preparation delay. A test may replace
        // it before its first tap.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(65000, 0));
        host = new Host();
        screen = host.launch();
        activity = screen.get();
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter("com.example.baby.crying.sounds.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.example.baby.crying.sounds.extra.STATE"));
            }
        }, filter);
    }

    @Test
    public void tappingATrackPlaysIt() {
        tap(1);
        // One tap gives exactly Preparing and then Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertCurrent(1, "Hungry baby");
        // The seek bar's maximum is the duration in milliseconds.
        assertEquals(65000, seekBar().getMax());
        play(3500);
        // 3500 ms of play shows 0:03, because the clock text drops partial seconds.
        assertEquals("0:03", text(R.id.time_current));
        assertEquals("1:05", text(R.id.time_total));
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() {
        tap(0);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play));
        play(500);
        // 500 ms into the pause, the current-time label is hidden, and resuming shows it again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(shown(R.id.time_current));
        click(R.id.next);
        assertCurrent(1, "Hungry baby");
        click(R.id.prev);
        assertCurrent(0, "Newborn crying");
        SeekBar bar = seekBar();
        // The seek is simulated through the seek bar's listener with fromUser true, to 30000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.settle();
        // The position is compared in whole seconds, 30000 / 1000 = 30, so small clock drift after
        // the seek does not matter.
        assertEquals(30, service.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shown(R.id.play));
        // Stop resets the shown position to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void pauseWhilePreparingKeepsTheTrackPaused() {
        // Preparing takes a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(65000, 1000));
        tap(2);
        // The pause comes inside the one-second preparation. After 2000 ms the states end at
        // Paused with no Playing, so the pause survives the end of preparation.
        click(R.id.pause);
        play(2000);
        assertEquals(Arrays.asList("Preparing", "Paused"), states);
        click(R.id.play);
        assertCurrent(2, "Tired baby");
    }

    @Test
    public void trackEndFollowsShuffleOrderAndStopsAfterTheLast() {
        tap(0);
        // Shuffle is turned on first, so that the random order it makes can then be replaced.
        click(R.id.indicator_shuffle);
        // A known play order in place of the random one.
        service.getPlaylist().shuffleOrder = Arrays.asList(2, 0, 3, 1);
        // From track 0, the order 2, 0, 3, 1 gives track 3 next and then track 1. Track 1 is last
        // in the order, so its end stops playback.
        play(65000);
        assertCurrent(3, "Baby whimpering");
        play(65000);
        assertCurrent(1, "Hungry baby");
        play(65000);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void repeatOneReplaysTheTrackAndRepeatAllWraps() {
        click(R.id.indicator_repeat); // ONE_TRACK
        tap(3);
        play(65000);
        // With repeat one, the track's end prepares the same track again, which gives a second
        // Preparing and Playing pair.
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states);
        assertCurrent(3, "Baby whimpering");
        click(R.id.indicator_repeat); // ALL_TRACKS
        // With repeat all, the end of track 3, the last row, wraps to row 0.
        play(65000);
        assertCurrent(0, "Newborn crying");
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheError() {
        // Track 1's file is missing from the assets.
        ((AudioTrackAdapter) list().getAdapter()).getItem(1).uri = "missing.wav";
        tap(1);
        assertEquals(activity.getString(R.string.audio_error_unable_to_play, "Hungry baby"), text(R.id.track_title));
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shown(R.id.play));

        // A player that fails while playing is reported the same way and does not move on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(65000, 0);
            // An unknown error is set for 1000 ms into playback, inside the 5000 ms that play then
            // runs.
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        tap(2);
        play(5000);
        assertEquals(activity.getString(R.string.audio_error_unable_to_play, "Tired baby"), text(R.id.track_title));
        assertEquals(AudioService.State.Stopped, service.getState());
        // The index stays at 2, so the error does not move on to the next track.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void restartedScreenBindsAgainAndShowsThePlayingTrack() {
        tap(2);
        // While the screen is stopped, 70000 ms pass: track 2 ends at 65000, and track 3 has then
        // played 5000 ms, which is shown as 0:05 after the restart.
        screen.pause().stop();
        play(70000);
        screen.restart().resume();
        host.settle();
        // The screen's audio and cache connections, beside the player's own to the cache; track 2
        // ended while the screen was stopped.
        assertEquals(3, shadowOf(host.app).getBoundServiceConnections().size());
        assertCurrent(3, "Baby whimpering");
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void aReloadedPlaylistIsTakenUpAtThePlayingTrack() throws Exception {
        tap(1);
        // Saves the service's playlist to a file and loads it back to get a separate copy.
        Playlist.Serializer file = new Playlist.Serializer(service.getPlaylist());
        file.save(activity, "p.json");
        file.load(activity, "p.json");
        Playlist copy = new Playlist(file, activity);
        // The manager reloads a copy whose tracks come in reverse order.
        Collections.reverse(copy.items);
        new Playlist.Serializer(copy).save(activity, "p.json");
        // The load intent is delivered to the manager, as a reload would be.
        host.deliver(Audio98622_PlaylistManager.createLoadIntent(activity, "p.json"));
        host.settle();
        // After the reversal, Hungry baby moves from row 1 to row 2 and stays current, and at its
        // end row 3, Newborn crying, plays.
        assertCurrent(2, "Hungry baby");
        play(65000);
        assertCurrent(3, "Newborn crying");
    }

    @Test
    public void aPlaylistExpandedAfterTheScreenLeftIsTakenUpAtThePlayingTrack() {
        tap(1);
        // The screen asks for a fresh playlist and is left before the manager has built it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        screen.pause().stop();
        host.settle();
        // The service holds the manager's current playlist object, still at index 1, and moves to
        // index 2 at the track's end even though the screen is gone.
        assertSame(Audio98622_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        play(65000);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    private void tap(int position) {
        row(position).performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /** Lets playback run for ms milliseconds. */
    private void play(long ms) {
        // Moves the main looper's clock forward, which runs the playback events due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    /** The track plays, the panel shows it and only its row is marked. */
    private void assertCurrent(int position, String title) {
        assertEquals(position, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // All four rows are checked, so a row left activated by mistake also fails the test.
        for (int i = 0; i < 4; ++i)
            assertEquals(i == position, row(i).isActivated());
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    /** Scrolls the list to the row and lays it out, as the next frame does. */
    private View row(int position) {
        RecyclerView list = list();
        // scrollToPosition only asks for a scroll. The measure and layout that follow create the
        // row's view holder, without which findViewHolderForAdapterPosition would return null.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
