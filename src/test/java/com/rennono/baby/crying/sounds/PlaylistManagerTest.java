/*
 * Drives the playlist manager service with LOAD, EXPAND, SAVE and CANCEL intents through Host, and
 * checks the local broadcasts it sends back. Each test gets a fresh Host in @Before, which resets
 * process-wide state. A receiver is then registered on the new broadcast manager and records every
 * playlist broadcast in arrival order. sent() reduces those to "ACTION STATUS" strings for the
 * assertions. The tests cover what reaches the open screen, the NOT_FOUND, STALE and ERROR_LOADING
 * outcomes of a load, a save that reloads with its modes and position, and CANCEL stopping work
 * queued behind it.
 */
package com.rennono.baby.crying.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * LOAD, EXPAND, SAVE and CANCEL through the real playlist manager, as the screen and the app send them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX plus "action." or "broadcast." and a word. EXTRA is a separate key prefix
     * without the Audio98622 segment.
     */
    private static final String PREFIX = "com.example.baby.crying.sounds.Audio98622.PlaylistManager.";
    private static final String EXTRA = "com.example.baby.crying.sounds.PlaylistManager.extra.";
    /**
     * Kept in the app's private files, the directory getFileStreamPath reads.
     */
    private static final String FILE = "Audio98622_playlist.json";

    private Host host;
    /**
     * Appended on the main looper as broadcasts arrive, so tests can index it by order of sending.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // Host is built first because it resets LocalBroadcastManager's instance. A receiver
        // registered before that would sit on the old instance and never be called.
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        // An intent matches only if the filter holds every category the intent carries, so this
        // lets broadcasts with the DEFAULT category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The broadcasts so far, each as its action's last word and its status: "PLAYLIST_NOT_LOADED NOT_FOUND".
     */
    private List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (Intent broadcast : broadcasts)
            sent.add((broadcast.getAction().substring((PREFIX + "broadcast.").length()) + " " + broadcast.getStringExtra(EXTRA + "STATUS")).replace(" null", ""));
        return sent;
    }

    private Intent intent(String action) {
        // The explicit component is what Host.start() reads to find the service class.
        return new Intent(PREFIX + "action." + action, null, host.app, Audio98622_PlaylistManager.class);
    }

    /**
     * Two tracks, a file and a stream, so a test can check that item 1 arrives at the screen as a
     * live stream.
     */
    private static Playlist remotePlaylist(Context context) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = "Audio98622/playlist_0";
        builder.ownerClassName = Audio98622.class.getName();
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.setTracks(new String[] {"http://127.0.0.1/a.mp3", "http://127.0.0.1/live"}, new String[] {"Remote", "Radio"}, new String[] {"", ""}, new String[] {"file", "stream"}).build();
    }

    /**
     * The current playlist has a name and owner but no tracks. EXPAND fills it from the four
     * resource arrays and saves it only if saveAfter is true.
     */
    private Intent expandIntent(boolean saveAfter) {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Audio98622/playlist_0";
        builder.ownerClassName = Audio98622.class.getName();
        Audio98622_PlaylistManager.setCurrentPlaylist(builder.build());
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio98622_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio98622_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio98622_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio98622_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", saveAfter);
    }

    @Test
    public void loadOfASavedFileReachesTheOpenScreen() throws Exception {
        // The screen is open before the load, so the loaded list must reach its adapter.
        Audio98622 activity = host.<Audio98622>launch().get();
        // Written straight through the serializer with a fresh timestamp, so the load does not
        // treat it as stale.
        new Playlist.Serializer(remotePlaylist(host.app)).save(host.app, FILE);

        host.deliver(Audio98622_PlaylistManager.createLoadIntent(host.app, FILE));
        host.settle();

        assertTrue(sent().contains("PLAYLIST_LOADED"));
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Radio", ((AudioTrackAdapter) list.getAdapter()).getItem(1).title);
        assertTrue(((AudioTrackAdapter) list.getAdapter()).getItem(1).type.isLiveStream());
    }

    @Test
    public void aMissingFileIsNotFoundAndTheScreenExpandsInstead_anOldOneIsStale_aBrokenOneIsAnError() throws Exception {
        host.launch();
        host.deliver(Audio98622_PlaylistManager.createLoadIntent(host.app, FILE));
        // Only the main looper is idled, not settle(), so the EXPAND the screen starts on
        // NOT_FOUND stays queued and can be read below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), sent());
        assertEquals(PREFIX + "action.EXPAND", shadowOf(host.app).getNextStartedService().getAction());

        new Playlist.Serializer(remotePlaylist(host.app)).save(host.app, FILE);
        File file = host.app.getFileStreamPath(FILE);
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The timestamp is set one day and one minute back, which the test expects to count as
        // STALE.
        long dayAgo = System.currentTimeMillis() - 86400000L - 60000L;
        // replaceFirst rewrites only the first "timestamp" number in the saved JSON.
        Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + dayAgo).getBytes(StandardCharsets.UTF_8));
        host.deliver(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        host.settle();
        // Index 1, because the NOT_FOUND from the first load is still at index 0.
        assertEquals("PLAYLIST_NOT_LOADED STALE", sent().get(1));

        Files.write(file.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        // Cleared so that the next load's status lands at index 0.
        broadcasts.clear();
        host.deliver(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", sent().get(0));
        // The busy flag is expected to be released on the failed path too.
        assertFalse(Audio98622_PlaylistManager.isBusyLoading(host.app));
    }

    @Test
    public void expandBuildsFromTheArraysAndSavesAFileThatLoadsBack() {
        // saveAfter is true, so the expansion broadcasts EXPANDED and then SAVED, in that order.
        host.deliver(expandIntent(true));
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
        Playlist expanded = Audio98622_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.getTrackCount());
        assertEquals("Audio98622", expanded.folder);
        // Repeat, shuffle, order and index are changed after the first save, so only the second
        // SAVE can have written them. The reload then checks each of them.
        expanded.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.shuffle();
        expanded.setCurrentIndex(2);

        host.deliver(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        host.settle();
        assertEquals("PLAYLIST_SAVED", sent().get(2));

        // Cleared so the playlist read after the load can only have come from the file.
        Audio98622_PlaylistManager.setCurrentPlaylist(null);
        host.deliver(Audio98622_PlaylistManager.createLoadIntent(host.app, FILE));
        host.settle();
        assertEquals("PLAYLIST_LOADED", sent().get(3));
        Playlist loaded = Audio98622_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void saveWithoutANameFails_cancelStopsALoadAndAnExpansion() throws Exception {
        // There is a playlist to save but no FILENAME extra, and the test expects ERROR with
        // ERROR_SAVING.
        Audio98622_PlaylistManager.setCurrentPlaylist(remotePlaylist(host.app));
        host.deliver(intent("SAVE"));
        host.settle();
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), sent());

        // A CANCEL that comes before the work has run stops it all the same.
        new Playlist.Serializer(remotePlaylist(host.app)).save(host.app, FILE);
        Intent[] works = {Audio98622_PlaylistManager.createLoadIntent(host.app, FILE), expandIntent(false)};
        String[] statuses = {"CANCELLED_LOADING", "CANCELLED_EXPANDING"};
        for (int i = 0; i < works.length; ++i) {
            // CANCEL is queued first, and service() hands both intents to the same instance, so
            // CANCEL sits ahead of the work on one worker queue.
            Service manager = host.start(intent("CANCEL"));
            host.start(works[i]);
            // The worker runs CANCEL and then the work, in queue order.
            shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
            // If the manager stopped itself it is destroyed here, so the next round starts with a
            // fresh instance.
            host.finish(manager);
            host.settle();
            assertTrue(sent().contains("ERROR " + statuses[i]));
            // sent() has been building up across the rounds and the SAVE case, so no PLAYLIST_
            // broadcast may have appeared at any point.
            assertFalse(sent().toString().contains("PLAYLIST_"));
        }
    }
}
