/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in a private SharedPreferences file, so the static isBusyLoading, isSaving
 * and isExpanding queries can read progress from any context. The last loaded or expanded playlist
 * sits in a static field shared through getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE
 * work on that field, so a playlist must be loaded or set first. A CANCEL intent is acted on in
 * onStartCommand on the main thread, so it takes effect at once instead of waiting in the queue
 * behind the running request.
 */
package com.rennono.baby.crying.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio98622_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file holding the persisted status under the key "STATUS".
     */
    private static final String PREF_FILE = "com.example.baby.crying.sounds.Audio98622.PlaylistManager";

    private static final String LOAD = "com.example.baby.crying.sounds.Audio98622.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.example.baby.crying.sounds.Audio98622.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.example.baby.crying.sounds.Audio98622.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.example.baby.crying.sounds.Audio98622.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent back to listeners; ERROR and PLAYLIST_NOT_LOADED carry the
     * current status name under the STATUS extra.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.baby.crying.sounds.Audio98622.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.example.baby.crying.sounds.Audio98622.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.baby.crying.sounds.Audio98622.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.baby.crying.sounds.Audio98622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.baby.crying.sounds.Audio98622.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys; they lack the Audio98622 segment, so they do not start with the getPrefix()
     * prefix that the action names use.
     */
    private static final String FILENAME = "com.example.baby.crying.sounds.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE = "com.example.baby.crying.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS = "com.example.baby.crying.sounds.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.example.baby.crying.sounds.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID = "com.example.baby.crying.sounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.example.baby.crying.sounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.example.baby.crying.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.example.baby.crying.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.example.baby.crying.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used when a LOAD intent has no MAX_AGE extra; intents from createLoadIntent always carry 0,
     * which turns the age check off.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every service instance and by the static accessors called from
     * other components.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read them on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.Expander expander;
    private volatile Playlist.Serializer loader;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds a LOAD intent with max age 0, so the saved file is accepted however old it is.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(LOAD, null, packageContext, Audio98622_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE, 0L);
        return intent;
    }


    /**
     * Loads synchronously and returns the playlist, or null when the file is missing, failed,
     * cancelled or too old; every outcome except cancellation is recorded through setStatus here.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.Serializer();
        if (loader != null) {
            try {
                long loadStart = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here; onHandleIntent detects it afterwards and
                // records CANCELLED_LOADING.
                if (!(loader.isCancelled() || (loader.state == Playlist.Serializer.State.FAILED))) {
                    // Age runs from the file's stored timestamp to the start of loading; a
                    // negative age (a timestamp after the start) counts as stale unless maxAge is
                    // 0 or less. Example: maxAge of one day and a file stamped 25 hours earlier
                    // gives STALE.
                    long fileAge = loadStart - loader.timestamp;
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before the LOADED broadcast
                        // that onHandleIntent sends later.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.state == Playlist.Serializer.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioExc) {
                ioExc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Reads the persisted status so callers without a service instance can check progress; UNKNOWN
     * is returned when nothing was stored, and valueOf throws if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }


    public static String getPrefix() {
        return "com.example.baby.crying.sounds.Audio98622.PlaylistManager.";
    }


    /**
     * Sets the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }


    public Audio98622_PlaylistManager() {
        super("Audio98622_PlaylistManager");
    }


    /**
     * Sets SAVING, writes through a new serializer and ends in SAVED or ERROR_SAVING, each
     * followed by a broadcast; a null playlist or a null or empty filename fails at once with
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.Serializer(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ioExc) {
                ioExc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Each status change is written with commit, which is synchronous, so a getStatus call from
     * another component sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences statusPrefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor prefEditor = statusPrefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(name, value.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Reads this.status, so the failure state must be set with setStatus before the call, as each
     * call site here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy loading, and isSaving also returns true for it, since an expand may
     * be followed by a save.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
          status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
          status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers use this manager, so they depend on onCreate having run; the
        // service lifecycle calls it before any intent arrives.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On teardown an unfinished load is marked cancelled; while the status is SAVING the
        // serializer is left unmarked.
        if (this.status != PlaylistStatus.SAVING &&
          this.loader != null &&
          (this.loader.state == Playlist.Serializer.State.PENDING || this.loader.state == Playlist.Serializer.State.RUNNING)) {
            this.loader.state = Playlist.Serializer.State.CANCELLED;
        }
        if (this.expander != null &&
          (this.expander.state == Playlist.Expander.State.PENDING || this.expander.state == Playlist.Expander.State.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD.equals(action)) {
                // LOADING is stored before the filename is checked so busy queries report it at
                // once; a null or empty filename turns it straight into ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A missing MAX_AGE extra falls back to one day.
                Playlist playlist = loadPlaylist(filename, intent.getLongExtra(MAX_AGE, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS));
                // Cancellation wins over a result: a loaded playlist is not broadcast or made
                // current, although AudioService already received it inside loadPlaylist.
                if (this.cancelled ||
                  (this.loader != null &&
                    this.loader.isCancelled()) ||
                  (this.expander != null &&
                    this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // The not-loaded broadcast carries the status loadPlaylist set: NOT_FOUND,
                    // STALE or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // The new playlist takes the current one's id, name, description, artwork,
                // category and author, plus tracks from four string-array resources named in the
                // intent.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    // A missing resource id extra defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for id 0.
                    int audioFilesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int audioTitlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int audioDescriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int audioTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(FILENAME);
                    // Saving after the expand needs both a non-empty filename and the
                    // SAVE_AFTER_EXPANDING flag.
                    boolean saveAfter = (playlistFilename != null) && (!"".equals(playlistFilename)) && (intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
                    // A CANCEL that arrived before this point stops the expand before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.Expander(basePlaylist.id, basePlaylist.name);
                            if (this.expander != null) {
                                String[] audioFiles = res.getStringArray(audioFilesResId);
                                String[] audioTitles = res.getStringArray(audioTitlesResId);
                                String[] audioDescriptions = res.getStringArray(audioDescriptionsResId);
                                String[] audioTypes = res.getStringArray(audioTypesResId);
                                this.expander.description = basePlaylist.description;
                                this.expander.artwork = basePlaylist.artwork;
                                this.expander.category = basePlaylist.category;
                                this.expander.author = basePlaylist.author;
                                playlist = this.expander.addTracks(audioFiles, audioTitles, audioDescriptions, audioTypes).build();
                            }
                        }
                    }
                    // The expander's cancel flag is checked before the result, so a cancel during
                    // track adding discards any playlist that was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Order: status EXPANDED, AudioService notified, broadcast (which also
                        // makes the playlist current), then the optional save, which moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);

                        if (saveAfter) {
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if none was loaded or set, savePlaylist
                // records ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents other than CANCEL go straight to IntentService, which queues them for
        // onHandleIntent.
        if (intent == null || !CANCEL.equals(intent.getAction())) {
            return super.onStartCommand(intent, flags, startId);
        }
        // The flag is not reset on this instance, so a later LOAD or EXPAND handled by it is
        // reported as cancelled once it reaches its cancel check.
        this.cancelled = true;
        if (this.loader != null) {
            this.loader.state = Playlist.Serializer.State.CANCELLED;
        }
        if (this.expander != null) {
            this.expander.cancel();
        }
        stopSelf();
        // The CANCEL intent is still passed on to IntentService, which queues it, and
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Makes the expanded playlist current before broadcasting its id, so receivers can fetch it
     * with getCurrentPlaylist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * As with expansion, the playlist becomes current before the broadcast with its filename and
     * id goes out.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(FILENAME, filename);
            broadcast.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS, this.status.name());
        broadcast.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}
