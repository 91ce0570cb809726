/*
 * Plays a playlist's tracks one at a time. onStartCommand turns control intents into calls to
 * play, pause or stop, or steps the playlist and calls playItem. playItem releases the old
 * MediaPlayer, picks the source (an asset, a cached download from the bound AudioCacheService, or
 * the network URI) and prepares the track asynchronously. After that, onPrepared, onCompletion and
 * onError drive the next state. Every state change goes through setState, which mirrors it into
 * playlist.playerState and broadcasts it. Playlists reloaded by the playlist manager reach the
 * running instance through a static field and a post to the main thread.
 */
package com.rennono.baby.crying.sounds;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Bound and started service that plays the tracks of one playlist with MediaPlayer. Controls arrive
 * as start intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS); the state and the track shown are reported
 * as local broadcasts. The playlist's current index and playerState follow what the service plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing also covers a track that will start as soon as it is ready, while Paused can be
     * entered before preparation ends.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_START = "com.example.baby.crying.sounds.audio.action.START";
    private static final String ACTION_PLAY = "com.example.baby.crying.sounds.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.example.baby.crying.sounds.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.example.baby.crying.sounds.audio.action.STOP";
    private static final String ACTION_NEXT = "com.example.baby.crying.sounds.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.example.baby.crying.sounds.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.example.baby.crying.sounds.extra.TRACK_INDEX";
    private static final String EXTRA_STATE = "com.example.baby.crying.sounds.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.example.baby.crying.sounds.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.example.baby.crying.sounds.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.baby.crying.sounds.extra.ERROR_MESSAGE";

    /**
     * These go out through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.example.baby.crying.sounds.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.example.baby.crying.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.example.baby.crying.sounds.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.example.baby.crying.sounds.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.example.baby.crying.sounds.broadcast.ERROR";

    /**
     * The running service, so the playlist manager can hand it a reloaded playlist. Set in
     * onCreate, cleared in onDestroy.
     */
    private static volatile AudioService runningInstance;

    /**
     * Milliseconds into the next prepared track to start at. It is used once, then set back to 0.
     */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * Set by onPrepared for the current player and cleared by releasePlayer; getDuration,
     * getCurrentPosition and seekTo depend on it.
     */
    private boolean prepared;
    private State state = State.Stopped;
    private Playlist playlist;
    /** The item loaded into the player; it stays after a stop, until another track is played. */
    private AudioItem currentItem;
    /** True when currentItem plays from the network: a remote track without its cached file. */
    private boolean fromNetwork;

    /** The audio cache, bound for the whole life of this service, gives the files of downloaded tracks. */
    private AudioCacheService cacheService;
    /**
     * Until this connection arrives, cacheService is null, and playItem then plays remote tracks
     * from the network.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works because the cache service's binder is a LocalBinder handed over
            // within this process.
            cacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheService = null;
        }
    };

    /**
     * With auto-resume on, a track that was stopped continues from where it stopped when it is
     * played again, instead of starting at startPosition.
     */
    private boolean autoResume;
    /**
     * Where stop left a track: its uri and position in milliseconds. onPrepared uses them when
     * autoResume is on, and a track that plays to its end clears them.
     */
    private String resumeUri;
    private int resumePosition;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningInstance = this;
        // Binding creates the cache service if needed; the connection arrives later, so a track
        // played right after creation may find cacheService still null.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that wraps this service, so clients call the service
        // object directly.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as carrying no action.
        final String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action)) {
            // Only a successful step of the playlist plays anything; otherwise the current track
            // keeps its state.
            if ((playlist != null) && playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
                playItem(playlist.getCurrentIndex());
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.moveToPrevious())
                playItem(playlist.getCurrentIndex());
        }
        // ACTION_START only creates and binds the service.
        // Without a playlist a restarted service has nothing to play, so it is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        state = State.Stopped;
        // The final state is written straight into the playlist instead of going through setState,
        // so no broadcast goes out while the service is destroyed.
        if (playlist != null)
            playlist.playerState = State.Stopped;
        if (runningInstance == this)
            runningInstance = null;
        // Undoes the bind made in onCreate.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * These getters let callers build control intents without access to the private constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only takes the playlist; PLAY starts a track. A new object of the same playlist gets the
     * service's state.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The new copy takes the service's state only when it is the same playlist; otherwise its
        // playerState stays as it came.
        if ((newPlaylist != null) && newPlaylist.isSamePlaylist(playlist))
            newPlaylist.playerState = state;
        playlist = newPlaylist;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True once the player has prepared the current track, until it is stopped or replaced. */
    public boolean isPrepared() {
        return prepared && (player != null);
    }

    public boolean isStreaming() {
        return (currentItem != null) && fromNetwork;
    }

    /** A live stream has no position to seek to or resume from. */
    private boolean isLiveStream() {
        return (currentItem != null) && currentItem.type.isLiveStream();
    }

    /** Milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Milliseconds, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks the prepared track and reports the new position. While a track is still preparing, the
     * position is where it will start.
     */
    public void seekTo(int position) {
        // Once prepared, the track seeks now. While it is still preparing, the position is kept
        // for onPrepared. With no player, the call is ignored.
        if (isPrepared()) {
            // Live streams are neither seeked nor reported.
            if (!isLiveStream()) {
                player.seekTo(position);
                final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, position);
                broadcastManager.sendBroadcast(intent);
            }
        }
        else if (player != null)
            startPosition = position;
    }

    public String getNowPlayingText() {
        return (currentItem != null) ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Falls back to sequential when there is no playlist or no mode set.
        return ((playlist != null) && (playlist.shuffleMode != null)) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist, the setting is dropped.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * An invalid index plays the playlist's current index, or 0. The paused current track resumes;
     * a track that is already preparing is left to finish.
     */
    private void play(int index) {
        if (playlist == null)
            return;
        // Example: index -1 with current index 3 plays track 3; with no valid current index it
        // tries 0, and an empty playlist returns below.
        if (!playlist.isValidIndex(index))
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        if (!playlist.isValidIndex(index))
            return;
        final AudioItem item = playlist.getItem(index);
        // Same track means a player is still held and the normalized URI matches the loaded item;
        // titles are not compared.
        final boolean sameTrack = (player != null) && (currentItem != null) && AudioItem.isSame(item, currentItem);
        // A paused same track resumes in place, and a same-track request while preparing is
        // ignored so the preparation is not restarted. Anything else, including the same track
        // while it plays, restarts through playItem.
        if (sameTrack && (state == State.Paused)) {
            playlist.setCurrentIndex(index);
            // A pause during preparation arrives here with prepared false; going back to Preparing
            // lets onPrepared start the track.
            if (prepared) {
                player.start();
                setState(State.Playing);
            }
            else
                setState(State.Preparing);
        }
        else if (!(sameTrack && (state == State.Preparing)))
            playItem(index);
    }

    private void pause() {
        // When Stopped or already Paused, there is nothing to do.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
        else if (state == State.Preparing) {
            // onPrepared sees Paused and does not start.
            setState(State.Paused);
        }
    }

    private void stop() {
        // The position is remembered only while a track is prepared; a stop during preparation
        // keeps the earlier resume point.
        if (isPrepared() && !isLiveStream()) {
            resumeUri = currentItem.uri;
            resumePosition = player.getCurrentPosition();
        }
        releasePlayer();
        setState(State.Stopped);
        // stopSelf ends the started state; the service keeps running while clients are still
        // bound.
        stopSelf();
    }

    /**
     * Makes index the current track and starts preparing it. A track that cannot be opened ends in
     * the error broadcast and the Stopped state.
     */
    private void playItem(final int index) {
        final AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        // The old player is released first, so two tracks never play at once, and late callbacks
        // from it fail the mp != player checks.
        releasePlayer();
        final AudioItem previousItem = currentItem;
        playlist.setCurrentIndex(index);
        currentItem = item;
        // The track-changed broadcast is skipped when the same URI is played again, for instance
        // after a stop.
        if ((previousItem == null) || !AudioItem.isSame(previousItem, item))
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        setState(State.Preparing);
        final Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Reset before the source is chosen, so isStreaming never reports the previous track.
        fromNetwork = false;
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // Example: folder "sounds" and uri "cry.mp3" open the asset "sounds/cry.mp3"; with
                // an empty folder, "cry.mp3" is opened.
                final String path = ((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
                final AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally {
                    // The descriptor is closed once setDataSource has returned, since the player
                    // does not need it after that.
                    fd.close();
                }
            }
            else {
                // A downloaded track plays from its file in the cache; any other from its URI.
                final String path = ((cacheService != null) && cacheService.isCached(item.uri)) ? cacheService.getFilePath(item.uri) : "";
                // A cached path whose file is gone falls back to the network, so a deleted
                // download still plays.
                fromNetwork = path.isEmpty() || !new File(path).exists();
                player.setDataSource(fromNetwork ? item.uri : path);
            }
            // Preparation is asynchronous; onPrepared or onError follows on this player.
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any failure while setting up ends in the same error path as a failed playback.
            onPlayError(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a released or replaced player are ignored.
        if (mp != player)
            return;
        prepared = true;
        int position = startPosition;
        // startPosition is used up here, so a later track does not inherit it.
        startPosition = 0;
        // Auto-resume overrides startPosition for the track that was stopped: a track stopped at
        // 42000 ms seeks back to 42000 when it is played again.
        if (autoResume && (resumeUri != null) && resumeUri.equals(currentItem.uri))
            position = resumePosition;
        if ((position > 0) && !isLiveStream())
            mp.seekTo(position);
        // A pause that arrived while preparing keeps the track paused.
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        // A track heard to its end starts from the beginning next time.
        if ((currentItem != null) && currentItem.uri.equals(resumeUri))
            resumeUri = null;
        // When the playlist cannot move on, the player is released and the service stops.
        if ((playlist != null) && playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED))
            playItem(playlist.getCurrentIndex());
        else {
            releasePlayer();
            setState(State.Stopped);
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors from an older player are still swallowed, but only the current player leads to
        // the error broadcast.
        if (mp == player)
            onPlayError(currentItem);
        // Handled, so MediaPlayer does not call onCompletion as well.
        return true;
    }

    private void onPlayError(final AudioItem item) {
        releasePlayer();
        setState(State.Stopped);
        // The track is named by its title, or by its uri when the title is empty; an unknown track
        // gives an empty name.
        String name = "";
        if (item != null)
            name = item.title.isEmpty() ? item.uri : item.title;
        final Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_unable_to_play, name));
        broadcastManager.sendBroadcast(intent);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there was no player, so isPrepared and onPrepared start
        // from a clean state.
        prepared = false;
    }

    private void setState(final State newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(final String action) {
        final Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Called by the playlist manager, on its worker thread, with a playlist it loaded. */
    static void onPlaylistLoaded(final Playlist loaded) {
        offerPlaylist(loaded);
    }

    /** Called by the playlist manager, on its worker thread, with a playlist it expanded. */
    static void onPlaylistExpanded(final Playlist expanded) {
        offerPlaylist(expanded);
    }

    /**
     * The service's fields belong to the main thread, so the running service takes the playlist
     * up there.
     */
    private static void offerPlaylist(final Playlist newPlaylist) {
        if (newPlaylist == null)
            return;
        // The post moves the hand-over from the manager's worker thread to the main thread.
        // runningInstance is read only when the post runs, so a service destroyed in the meantime
        // is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                final AudioService service = runningInstance;
                if (service != null)
                    service.takeUpPlaylist(newPlaylist);
            }
        });
    }

    /**
     * Adopts a reloaded copy of the playlist being played: the current index moves to the item with
     * the playing item's URI, and the player state carries over. Another playlist is ignored.
     */
    private void takeUpPlaylist(final Playlist newPlaylist) {
        // Returns when nothing is loaded, when the same object comes back, or when it is a
        // different playlist.
        if ((playlist == null) || (playlist == newPlaylist) || !playlist.isSamePlaylist(newPlaylist))
            return;
        // The loaded item is preferred because it stays after a stop; without one, the old
        // playlist's current item is used.
        final AudioItem item = (currentItem != null) ? currentItem : playlist.getCurrentItem();
        if (item != null) {
            final int count = newPlaylist.getTrackCount();
            for (int i = 0; i < count; ++i) {
                final AudioItem newItem = newPlaylist.getItem(i);
                // URIs must match exactly, with no normalizing; when none matches, the new
                // playlist keeps its own current index.
                if ((newItem != null) && item.uri.equals(newItem.uri)) {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
        }
        // This is a direct assignment with no broadcast, because the player's state itself has not
        // changed.
        newPlaylist.playerState = state;
        playlist = newPlaylist;
    }
}
