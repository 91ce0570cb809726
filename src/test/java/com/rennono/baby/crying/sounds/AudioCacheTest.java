/*
 * Robolectric tests that run the real screen, cache service and downloader against a local
 * HttpServer whose request path picks the answer: a 404, an HTML content type, a body held back
 * until released, or plain audio bytes. Every cache and downloader broadcast is recorded in heard,
 * and the helpers filter it by action and extra. Each test except the last must call launch first,
 * because launch sets activity and cache and writes the four-track playlist that the context
 * entries act on by row position.
 */
package com.rennono.baby.crying.sounds;

import static com.rennono.baby.crying.sounds.AudioCacheService.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio cache and the file downloader, driven by Audio98622's context entries (11 download
 * and play, 12 download, 13 cancel, 19 delete) on a playlist of remote tracks, and by
 * AudioCacheService's own actions; the tracks come from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * 3 MiB of zero bytes. The tests expect exactly two progress broadcasts for it, each carrying
     * SIZE as the total.
     */
    private static final int SIZE = 3 << 20; // more than one 2 MiB progress chunk
    /**
     * held opens once the server starts answering held.mp3, and release lets that answer go on, so
     * a test can act while a download is under way.
     */
    private final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * Counts every request, so a test can show that a second download of a cached track sends
     * none.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Accept header of the latest request. It is volatile because the server thread writes it and
     * the test thread reads it.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;
    private Host host;
    private ActivityController<Audio98622> controller;
    private Audio98622 activity;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 takes any free port, so base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host();
        // One filter holds the downloader's progress action and all of the cache service's
        // actions, so heard keeps them in one order of arrival.
        IntentFilter filter = new IntentFilter("com.rennono.baby.crying.sounds.FileDownloader.broadcast.PROGRESS");
        for (String action : asList(BROADCAST_ACTION_DOWNLOADED, BROADCAST_ACTION_DELETED, BROADCAST_ACTION_LOADED, BROADCAST_ACTION_SAVED,
                BROADCAST_ACTION_ERROR, BROADCAST_ACTION_STATUS_CHANGE, BROADCAST_ACTION_ALREADY_IN_CACHE))
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application's LocalBroadcastManager, so broadcasts from both services
        // land in heard.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        // Frees a handler still blocked on held.mp3 before the server stops, so no handler waits
        // out its 20 seconds after the test.
        release.countDown();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        hits.incrementAndGet();
        // Recorded on every request; the download test checks it afterwards.
        accept = exchange.getRequestHeaders().getFirst("Accept");
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/missing.mp3")) {
            // A 404 with length -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Signals held, then waits up to 20 seconds for release before any headers are sent, so
        // the client stays blocked in the request.
        if (path.equals("/held.mp3")) {
            held.countDown();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Only page.mp3 is labelled as HTML, and the tests expect the downloader to refuse it with
        // an error. Every other path is audio/mpeg.
        exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
        // The length is declared exactly, and the tests expect the progress total to equal SIZE.
        exchange.sendResponseHeaders(200, SIZE);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(new byte[SIZE]);
        }
    }

    /**
     * Starts the app and has its playlist manager load a playlist of four remote tracks.
     */
    private void launch() throws Exception {
        controller = host.launch();
        activity = controller.get();
        cache = host.service(AudioCacheService.class);
        // Builds the playlist the manager loads. Its name and owner class tie it to Audio98622,
        // and the order of names fixes the rows used by select: 0 a.mp3, 1 missing.mp3, 2
        // page.mp3, 3 held.mp3.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Audio98622/playlist_0";
        builder.ownerClassName = Audio98622.class.getName();
        String[] names = {"a.mp3", "missing.mp3", "page.mp3", "held.mp3"}, urls = new String[4];
        for (int i = 0; i < 4; ++i)
            urls[i] = base + names[i];
        new Playlist.Serializer(builder.setTracks(urls, names, null, null).build()).save(host.app, "Audio98622_playlist.json");
        // Loading goes through the manager's own intent, the same way the app does it, and settle
        // follows so the list is in place before rows are selected.
        host.app.startService(Audio98622_PlaylistManager.createLoadIntent(host.app, "Audio98622_playlist.json"));
        host.settle();
    }

    private void select(int group, int position) {
        // The menu item's id is the row position and its group id is the context action, and
        // onContextItemSelected receives both.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private void send(String action, String filename) {
        // Sends an action straight to AudioCacheService. A null filename puts a null extra, and
        // the save and load test then sees the default audio_cache.dat in the broadcasts.
        host.app.startService(new Intent(action, null, host.app, AudioCacheService.class).putExtra(EXTRA_FILENAME, filename));
        host.settle();
    }

    /**
     * Gathers one extra from every broadcast of the given action, in arrival order. String.valueOf
     * turns numbers into comparable text and a missing extra into "null".
     */
    private List<String> heard(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : heard)
            if (intent.getAction().equals(action))
                values.add(String.valueOf(intent.getExtras().get(extra)));
        return values;
    }

    /**
     * The statuses one track passed through, in order, taken only from status-change broadcasts
     * whose file extra matches uri.
     */
    private List<String> statuses(String uri) {
        List<String> values = new ArrayList<>();
        for (Intent intent : heard)
            if (intent.getAction().equals(BROADCAST_ACTION_STATUS_CHANGE) && uri.equals(intent.getStringExtra(EXTRA_FILE)))
                values.add(intent.getStringExtra(EXTRA_STATUS));
        return values;
    }

    private AudioCacheMap read(String filename) throws IOException {
        // A fresh map of capacity 8 with no delete listener reads the saved file, so the test sees
        // what was written and not the service's in-memory records.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.load(host.app.getFileStreamPath(filename));
        return map;
    }

    @Test
    public void theScreenBindingAgainBringsTheRecordsInLineWithTheFiles() throws Exception {
        launch();
        String gone = base + "a.mp3", there = base + "missing.mp3";
        cache.setItemCached(gone, true);
        cache.cache.setPath(gone, cache.cache.createPath(gone));
        cache.cache.setPath(there, cache.cache.createPath(there));
        // Both the cache directory and the empty file must be created, or the setup itself fails.
        assertTrue(new File(cache.getCacheDirectory()).mkdirs() && new File(cache.getFilePath(there)).createNewFile());
        cache.setItemStatus(there, CacheItem.Status.DOWNLOADED);

        resync();
        assertFalse(cache.isCached(gone));
        assertTrue(cache.isCached(there));
    }

    @Test
    public void downloadThenPlayFetchesRecordsAndPlaysAndASecondDownloadFindsItCached() throws Exception {
        // Every source reports a 60000 ms duration and no preparation delay, so playback starts
        // without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        launch();
        String url = base + "a.mp3";
        // Context action 11 on row 0 downloads a.mp3 and then plays it.
        select(11, 0);
        host.settle();
        // The downloader asks only for audio content.
        assertEquals("audio/*", accept);
        // Only the first three statuses are compared, because playback adds more statuses
        // afterwards.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url).subList(0, 3));
        // The 3 MiB body gives exactly two progress broadcasts.
        assertEquals(2, heard("com.rennono.baby.crying.sounds.FileDownloader.broadcast.PROGRESS", EXTRA_PROGRESS_BYTES).size());
        assertEquals(asList("" + SIZE, "" + SIZE), heard("com.rennono.baby.crying.sounds.FileDownloader.broadcast.PROGRESS", EXTRA_TOTAL_BYTES));
        assertEquals(asList(cache.getFilePath(url)), heard(BROADCAST_ACTION_DOWNLOADED, EXTRA_TO_PATH));
        assertEquals(SIZE, new File(cache.getFilePath(url)).length());
        AudioService player = host.service(AudioService.class);
        assertEquals(url, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());

        // Action 12 on the same row is answered from the cache: an already-in-cache broadcast, and
        // the server still counts one request.
        select(12, 0);
        host.settle();
        assertEquals(asList(url), heard(BROADCAST_ACTION_ALREADY_IN_CACHE, EXTRA_FROM_URI));
        assertEquals(1, hits.get());
        // Nothing is downloading, so the service is not left in the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // With the server gone, a tap plays the downloaded file; a track not downloaded plays its URL.
        server.stop(0);
        activity.onItemClick(0);
        host.settle();
        // With the server stopped, the player's source is the cached file path.
        assertEquals(DataSource.toDataSource(cache.getFilePath(url)), dataSource(player));
        // The status is read after a resync, which binds the cache again and brings its records in
        // line.
        resync();
        assertEquals(CacheItem.Status.PLAYING, cache.getItem(url).status);
        String streamed = base + "missing.mp3";
        activity.onItemClick(1);
        host.settle();
        // The track never downloaded is handed to the player by its URL.
        assertEquals(DataSource.toDataSource(streamed), dataSource(player));
        resync();
        assertEquals(CacheItem.Status.STREAMING, cache.getItem(streamed).status);
    }

    /**
     * Reads AudioService's private MediaPlayer field named player by reflection and asks its
     * shadow which source it was given. Renaming that field breaks this helper.
     */
    private static DataSource dataSource(AudioService player) {
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "player");
        return shadowOf(mediaPlayer).getDataSource();
    }

    /** The screen is stopped and started again; binding the cache brings its records in line. */
    private void resync() {
        // Stopping, then restarting and resuming the screen, drops its service connections and
        // binds them again.
        controller.stop();
        controller.restart().resume();
        host.settle();
    }

    @Test
    public void httpErrorAndRefusedTypeGiveErrorAndCancelStopsTheRunningDownload() throws Exception {
        launch();
        // Action 12 downloads without playing, here for row 1, the 404 track, and row 2, the HTML
        // track.
        select(12, 1);
        select(12, 2);
        host.settle();
        assertEquals("ERROR", cache.getItem(base + "missing.mp3").status.name());
        assertEquals("ERROR", cache.getItem(base + "page.mp3").status.name());
        // The refused HTML download leaves no file at the track's cache path.
        assertFalse(new File(cache.getFilePath(base + "page.mp3")).exists());
        // Each error names its track and carries the downloader's message.
        List<String> files = heard(BROADCAST_ACTION_ERROR, EXTRA_FILE), messages = heard(BROADCAST_ACTION_ERROR, EXTRA_ERROR_MESSAGE);
        // Only the last two errors are compared, so errors sent earlier do not affect the test.
        assertEquals(asList(base + "missing.mp3", base + "page.mp3"), files.subList(files.size() - 2, files.size()));
        // The entry at size - 2 is the 404 track's message, the older of the two.
        assertTrue(messages.get(messages.size() - 2).startsWith("HTTP 404"));

        String url = base + "held.mp3";
        select(12, 3);
        // The downloader service is taken from the queue of started services and run by hand, and
        // the test then waits until the server is blocked inside its answer to held.mp3.
        Service downloader = host.start(shadowOf(host.app).getNextStartedService());
        assertTrue(held.await(20, TimeUnit.SECONDS));
        // Action 13 cancels held.mp3 while its response is held. The cancel intent is run next,
        // then release lets the body arrive and finish completes the downloader.
        select(13, 3);
        host.start(shadowOf(host.app).getNextStartedService());
        release.countDown();
        host.finish(downloader);
        host.settle();
        assertTrue(statuses(url).contains("CANCELLED"));
        assertFalse(statuses(url).contains("DOWNLOADED"));
        assertFalse(new File(cache.getFilePath(url)).exists());
        // Neither the final file nor the .part file may remain after the cancel.
        assertFalse(new File(cache.getFilePath(url) + ".part").exists());
    }

    @Test
    public void aCancelForADownloadThatWaitsBehindTheRunningOneIsNoDownloadRequest() throws Exception {
        launch();
        // held.mp3 starts and blocks in the server. a.mp3 is then requested behind it, and its
        // cancel is run before either download finishes.
        select(12, 3);
        Service downloader = host.start(shadowOf(host.app).getNextStartedService());
        assertTrue(held.await(20, TimeUnit.SECONDS));
        select(12, 0);
        host.start(shadowOf(host.app).getNextStartedService());
        select(13, 0);
        host.start(shadowOf(host.app).getNextStartedService());
        release.countDown();
        host.finish(downloader);
        host.settle();
        // The test expects both tracks to end DOWNLOADED after the cancel aimed at the waiting
        // a.mp3.
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(base + "a.mp3").status);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(base + "held.mp3").status);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        launch();
        String url = base + "a.mp3";
        select(12, 0);
        host.settle();
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());
        // Action 19 removes the cached file and its record, and a deleted broadcast carries the
        // source URI.
        select(19, 0);
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertEquals(asList(url), heard(BROADCAST_ACTION_DELETED, EXTRA_FROM_URI));
    }

    @Test
    public void savedCacheLoadsBackAndAMissingFileIsAnError() throws Exception {
        launch();
        String url = base + "a.mp3";
        select(12, 0);
        host.settle();
        // A playback position of 1500 ms is stored so the test can show that saving and loading
        // keep it.
        cache.setPlaybackPosition(url, 1500);
        send(ACTION_SAVE_CACHE, null);
        // As after a restart: nothing of the records is left in memory.
        AudioCacheService.putMap("audio_cache.dat", null);
        // A new empty map replaces the service's own, so every record read back has to come from
        // the file.
        cache.cache = new AudioCacheMap(8, null);
        // A null filename loads the default file, audio_cache.dat.
        send(ACTION_LOAD_CACHE, null);
        CacheItem item = cache.getItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals("a.mp3", item.fileName);
        assertEquals(1500, item.playbackPosition);
        assertTrue(heard(BROADCAST_ACTION_SAVED, EXTRA_FILENAME).contains("audio_cache.dat"));
        assertEquals(asList("audio_cache.dat"), heard(BROADCAST_ACTION_LOADED, EXTRA_FILENAME));

        int errors = heard(BROADCAST_ACTION_ERROR, EXTRA_FILE).size();
        // Loading a file that does not exist gives exactly one more error broadcast.
        send(ACTION_LOAD_CACHE, "none.dat");
        assertEquals(errors + 1, heard(BROADCAST_ACTION_ERROR, EXTRA_FILE).size());
    }

    @Test
    public void theActivitysOldCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        String url = "http://127.0.0.1/old.mp3";
        // An old per-screen cache file holding one cached record is written before launch.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setCached(url, true);
        File oldFile = host.app.getFileStreamPath("Audio98622_cache.dat");
        old.save(oldFile);
        launch();
        // Launching merges the old record into the current cache, deletes the old file and marks
        // that file as loaded.
        assertTrue(cache.isCached(url));
        assertFalse(oldFile.exists());
        assertTrue(AudioCacheService.isCacheLoaded(cache, "Audio98622_cache.dat"));
        assertTrue(heard(BROADCAST_ACTION_LOADED, EXTRA_FILENAME).contains("Audio98622_cache.dat"));
        send(ACTION_SAVE_CACHE, null);
        // Saving then writes the merged record into audio_cache.dat.
        assertTrue(read("audio_cache.dat").isCached(url));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        launch();
        String url = base + "a.mp3";
        // Requests the download of a.mp3 without letting it run yet.
        select(12, 0);
        // Another screen opens its own cache file before the download runs, as cacheConnection
        // switches files.
        AudioCacheService.saveCache(cache.currentFilename, cache.cache);
        // The current file is saved and released, and other.dat becomes the service's cache, which
        // has no entry for a.mp3.
        cache.releaseCache(cache.currentFilename);
        cache.selectCache("other.dat", false);
        host.settle();
        // The finished download is recorded in audio_cache.dat, the file that was current when the
        // download was requested, and not in the open other.dat.
        AudioCacheMap recorded = read("audio_cache.dat");
        assertTrue(recorded.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.getStatus(url));
        assertFalse(cache.hasEntry(url));
        assertEquals(asList(url), heard(BROADCAST_ACTION_DOWNLOADED, EXTRA_FROM_URI));
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedRecordWithItsFileAndNumbersClashingNames() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener records each dropped record's URI and whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        String a = "http://127.0.0.1/a.mp3", b = "http://127.0.0.1/b/a.mp3";
        map.setPath(a, map.createPath(a));
        // b ends in the same file name as a, so its relative path gets a -1 before the extension.
        map.setPath(b, map.createPath(b));
        assertEquals("a-1.mp3", map.getRelativePath(b));
        new File(map.getDirectory()).mkdirs();
        File fileA = new File(map.getFilePath(a)), fileB = new File(map.getFilePath(b));
        assertTrue(fileA.createNewFile() && fileB.createNewFile());
        map.isCached(a); // a is used again, so b is the least recently used
        // A third entry goes over the capacity of two and drops b, the least recently used, and
        // its file is deleted with success true.
        map.setStatus("http://127.0.0.1/c.mp3", CacheItem.Status.QUEUED);
        assertEquals(asList(b + " true"), deleted);
        assertFalse(fileB.exists());
        assertTrue(fileA.exists() && map.hasEntry(a));
    }
}
