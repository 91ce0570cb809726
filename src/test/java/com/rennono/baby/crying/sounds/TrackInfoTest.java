/*
 * Tests the info dialog that a group-6 context item opens for a track. Before each test a local
 * HttpServer is started on a free port; it answers /7.html with the page field, and any other path
 * gets the server's 404. Tracks are either the app's own assets or a playlist that loadPlaylist
 * saves and loads, pointing at that server. Metadata is planted in ShadowMediaMetadataRetriever
 * under the data-source string the app will use. info asks for a track, and idle runs the main
 * looper so task results and dialog changes land before the latest dialog's views are read.
 */
package com.rennono.baby.crying.sounds;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The track-info entry (group 6) of Audio98622's context menu, for asset, remote and live tracks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class, instrumentedPackages = "com.rennono.baby.crying.sounds.managed_dialogs")
public class TrackInfoTest {
    private Host host;
    private ActivityController<Audio98622> controller;
    private Audio98622 activity;
    /**
     * page is volatile because the test thread writes it while the server's handler thread reads
     * it.
     */
    private HttpServer server;
    /** The status page the server answers; null answers 404. */
    private volatile String page;
    private String base;

    @Before
    public void launch() throws Exception {
        host = new Host();
        controller = host.launch();
        activity = controller.get();
        // Port 0 lets the system pick a free port, and base is built from the port it chose; a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = (page != null) ? page.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 sends no body. This happens for the 404 when page is null, and also
            // for a 200 when page is the empty string.
            exchange.sendResponseHeaders((page != null) ? 200 : 404, (body.length > 0) ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, and every test starts its own server on a new
        // port.
        server.stop(0);
    }

    private void info(int index) {
        // The item id carries the track's position, and group 6 selects the info entry.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private static void idle() {
        // Runs every task queued on the main looper, including posted AsyncTask results, so the
        // result dialog replaces the progress dialog before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static boolean shown(int... ids) {
        // True only if every id is VISIBLE; GONE and INVISIBLE both count as hidden. Callers
        // therefore OR separate calls to show that several rows are all hidden.
        boolean all = true;
        for (int id : ids)
            all &= ShadowDialog.getLatestDialog().findViewById(id).getVisibility() == View.VISIBLE;
        return all;
    }

    /** A missing asset, a remote file and a live stream reach the screen through the manager's LOAD. */
    private void loadPlaylist() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.name = "Audio98622/playlist_0";
        builder.ownerClassName = Audio98622.class.getName();
        builder.setTracks(new String[] {"missing.wav", base + "/a.mp3", base + "/stream"}, new String[] {"Lost", "Far", "Radio"},
                new String[] {"Not there", "A remote file", "On air"}, new String[] {"asset", "remote", "live"});
        new Playlist.Serializer(builder.build()).save(activity, "Audio98622_playlist.json");
        // The load intent goes to the manager service, and settle lets the tracks reach the list
        // before info asks for one. Index 0 is the missing asset, 1 the remote file and 2 the
        // stream.
        activity.startService(Audio98622_PlaylistManager.createLoadIntent(activity, "Audio98622_playlist.json"));
        host.settle();
    }

    @Test
    public void assetTrackShowsItsTagsAndHidesEmptyRows() throws Exception {
        // Turns a descriptor data source into the key "asset@" plus its offset, so tags added
        // under the asset's start offset match when the app opens the asset by descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = activity.getAssets().openFd("Audio98622/newborn_cry.wav");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + asset.getStartOffset(), METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + asset.getStartOffset(), METADATA_KEY_ALBUM, "Cries");
        asset.close();
        info(0);
        // Until the looper idles, the latest dialog is the progress dialog; the result dialog
        // appears only afterwards.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        idle();
        assertEquals("Newborn crying", text(R.id.title_text));
        assertEquals("Ann", text(R.id.artist_text));
        assertEquals("Cries", text(R.id.album_text));
        assertEquals("A newborn's first cries", text(R.id.description_text));
        assertTrue(shown(R.id.artist_heading, R.id.artist_line, R.id.album_heading, R.id.description_text));
        assertFalse(shown(R.id.year_heading) || shown(R.id.year_line) || shown(R.id.year_text) || shown(R.id.shoutcast_text));
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        // missing.wav cannot be opened, so only the playlist's title and description are shown.
        loadPlaylist();
        info(0);
        idle();
        assertEquals("Lost", text(R.id.title_text));
        assertEquals("Not there", text(R.id.description_text));
        assertFalse(shown(R.id.artist_text) || shown(R.id.album_text) || shown(R.id.year_text) || shown(R.id.shoutcast_text));
    }

    @Test
    public void remoteTrackShowsTheTagsOfItsUrl() throws Exception {
        loadPlaylist();
        // Remote tracks are looked up by their full URL, so the tag must be added under base +
        // "/a.mp3".
        ShadowMediaMetadataRetriever.addMetadata(base + "/a.mp3", METADATA_KEY_YEAR, "2001");
        info(1);
        idle();
        assertEquals("Far", text(R.id.title_text));
        assertEquals("2001", text(R.id.year_text));
        assertFalse(shown(R.id.artist_text) || shown(R.id.album_text));
    }

    @Test
    public void liveStreamShowsServerStatusOrBasicInfoForABadPage() throws Exception {
        loadPlaylist();
        // The expected text maps the fields: 5 listeners now, 1 for online, peak 9, maximum 100, 7
        // unique, 128 kbps. Everything after the sixth comma is the song title, with its comma
        // kept and &amp; decoded to &.
        page = "<html><body>5,1,9,100,7,128,Lullaby, part 2 &amp; 3</body></html>";
        info(2);
        idle();
        String nl = System.lineSeparator();
        assertEquals("Radio" + nl + nl + "Lullaby, part 2 & 3", text(R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + nl + "5 listeners now (7 unique)" + nl
                + "Peak: 9 listeners" + nl + "Maximum: 100 listeners" + nl + "Bitrate: 128 kbps", text(R.id.shoutcast_text));
        assertEquals("On air", text(R.id.description_text));

        // Three fields are too few. The raw page, tags included, is kept in lastBadHtml, and the
        // dialog falls back to the plain title with the status row hidden.
        page = "<html><body>5,1,9</body></html>";
        info(2);
        idle();
        assertEquals(page, activity.lastBadHtml);
        assertEquals("Radio", text(R.id.title_text));
        assertFalse(shown(R.id.shoutcast_text));
    }

    @Test
    public void statusPageRules() throws Exception {
        List<Object> got = new ArrayList<>();
        // Records onResponse as its code and then its html, and onTrackInfo as the info, so the
        // position in got shows which callbacks ran and in what order.
        ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
            public void onTrackInfo(ShoutcastInfo info) {
                got.add(info);
            }

            public void onResponse(String html, int code) {
                got.add(code);
                got.add(html);
            }
        };
        // A blank body gives -1, a 404 (page null) gives -2 and a non-numeric field gives -3. Each
        // case reports its html, which is "" for the 404, and then the empty info.
        String[][] cases = {{"<html><body> </body></html>", "-1"}, {null, "-2"}, {"5,1,9,x,7,128,Song", "-3"}};
        for (String[] c : cases) {
            got.clear();
            page = c[0];
            new ShoutcastInfoTask(listener).execute(base + "/stream");
            idle();
            assertEquals(Integer.valueOf(c[1]), got.get(0));
            assertEquals((page != null) ? page : "", got.get(1));
            // == demands the very instance that empty() returns, not merely an equal one.
            assertTrue(got.get(2) == ShoutcastInfo.empty());
        }
        got.clear();
        page = "0,0,0,0,0,0,";
        // The ftp URL fails with -2, filling got[0..2], and the good page then adds only its info
        // at got[3], because a page that parses calls only onTrackInfo. Six zero fields with an
        // empty title parse to status 0 and title "".
        new ShoutcastInfoTask(listener).execute("ftp://127.0.0.1/stream");
        new ShoutcastInfoTask(listener).execute(base + "/stream");
        idle();
        assertEquals(-2, got.get(0));
        assertEquals("", ((ShoutcastInfo) got.get(3)).getSongTitle());
        assertEquals(0, ((ShoutcastInfo) got.get(3)).status);
    }

    @Test
    public void cancellingStopsTheTaskAndShownInfoSurvivesRecreation() throws Exception {
        loadPlaylist();
        List<Runnable> held = new ArrayList<>();
        // Holding the background work in held keeps the task from finishing before the cancel, so
        // only the cancellation path can run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        info(1);
        MetadataLoadTask task = activity.loadTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        idle();
        // The work runs only after the cancel, and the task must still end cancelled, clear
        // loadTask and open no new dialog.
        held.forEach(Runnable::run);
        idle();
        assertTrue(task.isCancelled());
        assertNull(activity.loadTask);
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);

        // From here background work runs at once on the calling thread, so the info dialog is
        // ready before recreation.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaMetadataRetriever.addMetadata(base + "/a.mp3", METADATA_KEY_YEAR, "2001");
        info(1);
        idle();
        controller.recreate();
        host.settle();
        // After recreation the latest dialog is showing again with the remote track's title, year
        // and description.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Far", text(R.id.title_text));
        assertEquals("2001", text(R.id.year_text));
        assertEquals("A remote file", text(R.id.description_text));
    }
}
