/*
 * Runs an audio playlist screen: it builds or loads a Playlist, lists its tracks in a
 * RecyclerView, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloaded copies of tracks. Loading, expanding and saving the playlist are sent as
 * intents to Audio98622_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver; that receiver adopts the new playlist, syncs it with the service and
 * redraws the list. Playback changes flow back the same way through AudioServiceReceiver, which
 * updates the seek bar, time labels, title and play/pause buttons only while the service holds
 * this playlist. Shuffle and repeat modes live in shared preferences and are copied into both the
 * local playlist and the service's playlist. onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters, so most UI updates expect to run between
 * those two calls.
 */
package com.rennono.baby.crying.sounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio98622 extends AndromoActivity implements View.OnClickListener, AudioTrackAdapter.OnItemClickListener, AudioTrackAdapter.OnCreateItemContextMenuListener {
    /**
     * Position of this class in the activity_000_classes array, found by name in onCreate. It
     * stays -1 when no entry matches and is then passed as is to ActivityTitles.getTitle when
     * share text falls back to the activity title.
     */
    int activityIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track index that are waiting on
     * a permission answer. Each permission path resets both to -1 once it is granted, declined or
     * cancelled, and onActivityResult resumes only when neither is -1.
     */
    private int pendingPermissionGroup = -1, pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamMode streamType = StreamMode.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and comparisons with the no_track string decide whether updateSeekBar and
     * the Stopped state may overwrite the title.
     */
    private String statusText;
    /**
     * Created lazily by showToast and then reused, so each shuffle or repeat message updates the
     * same toast object.
     */
    private Toast toast = null;
    /**
     * Set in cacheConnection.onServiceConnected and cleared on disconnect and in onStop; onStart
     * binds the cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * Tint colours for the player controls. applyTheme sets primaryColor from the swatch or the
     * toolbar theme, and accentColor from primaryColor; the shuffle and repeat indicators use
     * primary for an active mode and accent otherwise.
     */
    private int primaryColor = -536870913, accentColor = -536870913;
    /**
     * Visibility that the blinker runnable applies next to the current-time label; flipped on
     * every tick.
     */
    private boolean blinkVisible = false;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call whose connection callback may not have come yet. Together with
     * serviceBound it stops onStart and playTrack from binding a second time and tells onStop
     * whether there is a binding to release.
     */
    private boolean bindRequested = false;
    /**
     * Last swatch colour passed to onToolbarSwatchReady, applied as the background of the music
     * controls.
     */
    private int swatchColor;
    /**
     * Feature switches: the first three gate the set-as-sound context items, shareEnabled the
     * per-track share item, and shareActionEnabled the share action in the options menu.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareActionEnabled = true;

    /**
     * Shared across instances; isParentReachable asks it whether the material theme is active.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private static boolean ready = true;
    /**
     * Created while the activity is constructed, so posted work runs on that thread's looper;
     * showTrackInfo and the metadata error paths post through it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Lowercases the activity type and appends a suffix, giving audio_event.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * List of tracks; its adapter is an AudioTrackAdapter created in refreshPlaylistAdapter, and
     * many paths call notifyDataSetChanged on it after state changes.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by saveScroll and restoreScroll to remember the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Both receivers are registered in onStart only when null and unregistered and nulled in
     * onStop, which keeps registrations one per start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Tints the shuffle button: accent colour for SEQUENTIAL and for any other mode, primary
     * colour for SHUFFLE. The SHUFFLE case keeps whatever drawable the button already has and only
     * changes the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the saved shuffle mode name, defaulting to SEQUENTIAL when nothing was saved.
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name,
     * so only names written by setShuffleMode should be stored under this key. Returns null only
     * when getPrefs does.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String playlistMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        return shuffleMode;
    }

    /**
     * The saved preference wins. The local playlist, then the service, then SEQUENTIAL are
     * consulted only when loadShufflePref gives null, which happens only if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to the local playlist and to the playlist the service is playing,
     * retints the indicator, stores the choice, and shows the message if one is given. Switching
     * to SHUFFLE reshuffles the local playlist first so its new order can be copied below.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist playingPlaylist = null;
        if (audioService != null)
            playingPlaylist = audioService.getPlaylist();
        // The service's playlist may be a different object from the local one; it gets the mode
        // even when it is another playlist entirely.
        if (playingPlaylist != null) {
            boolean indicesRestored = false;
            playingPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuses the local shuffle order when its length matches the playing list (or the
                // playing list is empty), so both lists step through the same order. Example:
                // local order of 5 and playing list of 5 items gives a copy; 5 against 7 items
                // skips the copy and the playing list reshuffles itself.
                if ((playlist != null) && (playlist.shuffleOrder != null) && ((playingPlaylist.items == null) || (playingPlaylist.items.size() == 0) || playlist.shuffleOrder.size() == playingPlaylist.items.size())) {
                    // A new ArrayList, so later reshuffling of one playlist does not change the
                    // other's order.
                    playingPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    indicesRestored = true;
                }
                if (!indicesRestored)
                    playingPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so the next getShuffleMode call already reads the new mode.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu paths pass null and so change the mode silently; only the indicator button passes a
        // message.
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Tints the repeat button: accent colour with the plain icon for OFF and unknown modes,
     * primary colour with the repeat-one icon for ONE_TRACK, and primary colour with the plain
     * icon for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(Audio98622.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the saved repeat mode name, defaulting to OFF; valueOf throws IllegalArgumentException
     * for a stored string that is not a RepeatMode name. Returns null only when getPrefs does.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * Same order as getShuffleMode: the preference first, then the local playlist, the service,
     * and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The service receives the mode through its own setRepeatMode rather than by editing its
     * playlist as setShuffleMode does; the local playlist, indicator and stored preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Ignores null or empty messages; the single toast has its text replaced and is shown again.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent starts, since the intent carries only the file name; the same file name is used by
     * loadPlaylist, expandPlaylist and the load PendingIntent in the cache context action.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.example.baby.crying.sounds.Audio98622.PlaylistManager.action.SAVE", null, this, Audio98622_PlaylistManager.class);
        msgIntent.putExtra("com.example.baby.crying.sounds.PlaylistManager.extra.FILENAME", "Audio98622_playlist.json");
        Audio98622_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        final SharedPreferences prefs = getSharedPreferences("com.example.baby.crying.sounds.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Scrolls to the row stored by saveScroll, or to row 0 when none was stored.
     */
    private void restoreScroll() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, falling back to 0 when no row is fully visible
     * (NO_POSITION), together with the local playlist's player state and current track. Nothing is
     * stored while the layout manager is null.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savedIndex == RecyclerView.NO_POSITION)
                savedIndex = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savedIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 there is no runtime check, so writing system settings is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(Audio98622.this);
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false,
     * which hides the ringtone context item and makes setAsSound refuse ringtones.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Starts the manager's EXPAND action: it receives a playlist built here without tracks,
     * carrying the current modes, owner class and the same name as the playlist built in onCreate,
     * plus the resource ids of the track files, titles, descriptions and types, and is asked to
     * save the result. The answer arrives as PLAYLIST_EXPANDED or ERROR, both of which hide the
     * refresh spinner started here.
     */
    private void expandPlaylist() {
        final Intent msgIntent = new Intent("com.example.baby.crying.sounds.Audio98622.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio98622_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio98622/playlist_0";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager reads this object back, so it must be set before startService.
        Audio98622_PlaylistManager.setCurrentPlaylist(builder.build());
        msgIntent.putExtra("com.example.baby.crying.sounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio98622_track_files);
        msgIntent.putExtra("com.example.baby.crying.sounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio98622_track_titles);
        msgIntent.putExtra("com.example.baby.crying.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio98622_track_descriptions);
        msgIntent.putExtra("com.example.baby.crying.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio98622_track_types);
        msgIntent.putExtra("com.example.baby.crying.sounds.PlaylistManager.extra.FILENAME", "Audio98622_playlist.json");
        msgIntent.putExtra("com.example.baby.crying.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        // Shows the spinner now, or defers it through startProgressWhenReady when the options menu
        // does not exist yet.
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON file, passing the allowed age in MAX_AGE_MILLISECS.
     * PLAYLIST_LOADED adopts the result; PLAYLIST_NOT_LOADED makes the receiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist(final long maxOldnessMilliseconds) {
        final Intent msgIntent = new Intent("com.example.baby.crying.sounds.Audio98622.PlaylistManager.action.LOAD", null, this, Audio98622_PlaylistManager.class);
        msgIntent.putExtra("com.example.baby.crying.sounds.PlaylistManager.extra.FILENAME", "Audio98622_playlist.json");
        msgIntent.putExtra("com.example.baby.crying.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxOldnessMilliseconds);
        startService(msgIntent);
    }

    /**
     * Puts the current playlist into the list: the first call creates the adapter with this
     * activity as click and context-menu listener, later calls swap the playlist into the existing
     * adapter. The saved scroll row is restored afterwards, then any pending auto-play is started.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            final AudioTrackAdapter adapter = new AudioTrackAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        }
        else {
            final AudioTrackAdapter adapter = (AudioTrackAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScroll();
        if ((playlist != null) && (audioService != null)) {
            // An explicit AutoPlayTrack from the launching intent takes priority over
            // autoPlayPending. Either one plays only when the service is stopped, or paused on
            // another playlist, so a paused track of this playlist is left alone; both flags are
            // cleared afterwards even if nothing played.
            if (autoPlayTrack >= 0) {
                final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!playingThisPlaylist)))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!playingThisPlaylist)))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative indices are ignored; otherwise the row starts playing through playTrack.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0)
            return;
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Stops the blinker and forces the time label visible, so it does not stay hidden if blinking
     * stopped on an invisible tick.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Schedules the first blink tick after the blinker's interval; the running flag keeps a second
     * call from posting another copy of the runnable.
     */
    private void startBlinking() {
        if (blinker != null) {
            final Blinker currentBlinker = blinker;
            if (!currentBlinker.running) {
                currentBlinker.handler.postDelayed(currentBlinker.runnable, currentBlinker.interval);
                currentBlinker.running = true;
            }
        }
    }

    /**
     * Each tick shows or hides the current-time label and flips blinkVisible; it is started while
     * the service is paused on this playlist and stopped on play, prepare or stop.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looks the seek bar up again on each call because onStop nulls progressBar. When the service
     * holds this playlist it enables the bar and, once prepared, copies duration, position and
     * times from the service, scheduling progressUpdater a second later while playing. Otherwise
     * it disables the bar, zeroes both times, shows no_track, stops blinking and redraws the list.
     */
    private void updateSeekBar() {
        progressBar = findViewById(R.id.seekbar);
        if (progressBar != null) {
            final boolean playingThisPlaylist = isPlayingThisPlaylist();
            if ((audioService != null) && playingThisPlaylist)
            {
                progressBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when it is unset or still shows
                    // no_track; playTrack and onStop null titleView, which also forces this
                    // refresh after a new track or a restart.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getCurrentPosition();
                    String posText = "0:00";
                    // A position of -1 means the service has none yet, shown as 0:00 with the bar
                    // at 0.
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        posText = TimeFormatter.formatTime(pos);
                    } else
                        progressBar.setProgress(0);
                    setCurrentTime(posText);
                    int totalTime = audioService.getDuration();
                    // The same -1 rule applies to the duration shown in the total-time label.
                    setTotalTime((totalTime != -1) ? TimeFormatter.formatTime(totalTime) : "0:00");

                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    progressBar.setProgress(0);
                // Installed on every call and replacing the previous listener. Only user drags
                // act: they seek the service while it still holds this playlist and update the
                // time label in either case.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int seconds, boolean fromTouch) {
                        // Programmatic setProgress calls from the updater and receivers report
                        // fromTouch false, so they never feed back into seekTo.
                        if (fromTouch && (audioService != null)) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(seconds);
                            setCurrentTime(TimeFormatter.formatTime(seconds));
                        }
                    }
                    @Override public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // Buttons follow the service's playing flag, filtered again by
                // isPlayingThisPlaylist inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so they no longer show a playing track of this playlist.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Polls the service once a second while it plays and stops rescheduling itself as soon as
     * isPlaying is false. It does nothing once onStop has nulled progressBar or when no service is
     * connected.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null) && (progressBar != null)) {
                final int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    progressBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                }
                else {
                    // ProgressBar clamps a progress of -1 to its minimum, so the bar shows 0
                    // alongside the 0:00 label.
                    progressBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Marks the index current in the local playlist, then, only when the adapter has an item at
     * that index and the service is connected, gives the service this playlist, resets its start
     * position to 0 with auto-resume off, and starts its play action with TRACK_INDEX.
     * recyclerView must already exist.
     */
    private void playTrack(final int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        final Intent msgIntent;
        AudioTrackAdapter adapter = (AudioTrackAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            msgIntent = new Intent(audioService.getPlayAction(), null, Audio98622.this, audioService.getClass());
            msgIntent.putExtra("com.example.baby.crying.sounds.extra.TRACK_INDEX", index);
            startService(msgIntent);
            // Forces updateSeekBar to look the title view up again and take the new track's text
            // from the service.
            titleView = null;
            // Binds with the same play intent when not bound; the connection callback then
            // refreshes the seek bar, otherwise it is refreshed right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(msgIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist; in
     * every other case the play button shows. Both buttons are found lazily when still null.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the service is connected and its playlist is the local one according to
     * isSamePlaylist; most reactions to service broadcasts are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * file at the path the cache service gives for that name. Called from CacheSyncTask's
     * background thread.
     */
    private boolean cachedFileExists(final String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Contents of the track-info dialog, kept in fields so onPrepareDialog can fill the view and
     * onSaveInstanceState can carry them across recreation. showingTrackInfo is true from
     * showTrackInfo until the dialog's OK or cancel.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    boolean showingTrackInfo;

    /**
     * Track whose details the progress dialog is fetching. onContextItemSelected sets it before
     * showing that dialog, and it is cleared when showTrackInfo runs, the fetch is cancelled, or
     * opening the asset fails.
     */
    AudioItem pendingItem;
    /**
     * Background fetch behind the progress dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataLoadTask loadTask;
    /**
     * URL compared by isDifferentFromLast: a live stream whose URL equals it skips the network
     * fetch and shows empty stream details. Saved and restored across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * Final step of a details request: posts to the handler, which removes the progress dialog,
     * fills the dialog fields from the item and the stream info, and opens the info dialog.
     * Callers may run on other threads since all UI work is posted.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String infoText;
                    String infoTitle;
                    String infoTrackTitle = item.title;
                    // Both null and the empty() instance mean no stream details: the title is the
                    // track title alone and the stream section stays empty, so onPrepareDialog
                    // hides it.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        final String newLine = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line. Example: track
                        // Radio with song Tune becomes Radio, an empty line, then Tune.
                        infoTitle = (info.getSongTitle().length() > 0) ? infoTrackTitle + newLine + newLine + info.getSongTitle() : infoTrackTitle;
                        // Online or offline comes from a non-zero status, followed by one line
                        // each for current and unique listeners, peak, maximum and bitrate.
                        infoText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        infoTitle = infoTrackTitle;
                        infoText = "";
                    }
                    trackInfoTitle = infoTitle;
                    trackInfoShoutcast = infoText;
                    // These sections are cleared so onPrepareDialog hides their rows; only title,
                    // stream details and description can show on this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog opens scrolled to the top for new content.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * A null URL never counts as different, so callers take the path that skips the fetch.
     */
    private boolean isDifferentFromLast(final String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    void clearTrackInfo() {
        trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * New track info starts at the top of the dialog.
     */
    void repositionTrackInfo() {
        trackInfoScrollY = 0;
    }

    void showTrackInfoPopup() {
        showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Used on API 23 and later when writing system settings is not yet allowed, which cannot be
     * asked for with a runtime permission dialog. After the user confirms, the system screen for
     * managing write-settings access for this package opens; onActivityResult then resumes with
     * requestWritePermission if access was given. Group and index are remembered for that return.
     */
    private void requestSettingsPermission(final int group, final int index) {
        pendingPermissionGroup = group;
        pendingPermissionItem = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_PERMISSION);
                        break;
                    // The negative button and any other button clear the pending request.
                    case DialogInterface.BUTTON_NEGATIVE: default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Second stage before setting a sound: storage write permission. If granted, the sound is
     * applied at once by group and the pending state is cleared; if not, Android is asked, with a
     * confirm dialog first when it says a rationale should be shown. The group number doubles as
     * the request code, so onRequestPermissionsResult knows which sound type to set.
     */
    private void requestWritePermission(final int group, final int index) {
        pendingPermissionGroup = group;
        pendingPermissionItem = index;
        String[] requiredPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio98622.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio98622.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog (message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] requiredPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // pendingPermissionGroup still holds the group set above, so the
                                // request code matches the direct request path.
                                ActivityCompat.requestPermissions(Audio98622.this, requiredPermissions, pendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(Audio98622.this, requiredPermissions, group);
        }
        else {
            // Groups map 1 to ringtone, 2 to notification and 3 to alarm, the same mapping used in
            // onRequestPermissionsResult and onCreateItemContextMenu.
            switch (group) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Only a fully mounted read-write state counts here, while CacheSyncTask also accepts
     * read-only storage because it only checks that files exist.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Turns a RingtoneManager type into its display label for error toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String soundTypeLabel(final int soundType) {
        String typeLabel = "";
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException ("Invalid type: " + soundType);
        }
        return typeLabel;
    }

    /**
     * Builds share text from an item: the title followed by whichever of album, artist and genre
     * are non-empty in parentheses, plus the URI when the item has a share URL. Example: title
     * Lullaby with artist Choir and no album or genre gives Lullaby (Choir). Without a title only
     * the URI is used, and a null item leaves the text empty before it is wrapped in the
     * listening_to string.
     */
    private String describeTrack(final AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            boolean hasArtist, hasAlbum, hasGenre;
            String album, artist, genre;
            if ((title != null) && (title.length() > 0)) {
                album = item.album;
                artist = item.artist;
                genre = item.genre;
                hasAlbum = (album != null) && (album.length() > 0);
                hasArtist = (artist != null) && (artist.length() > 0);
                hasGenre = (genre != null) && (genre.length() > 0);
                // Album comes first, then artist, then genre, each separated by a comma and space.
                if (hasAlbum || hasArtist || hasGenre) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasGenre)
                            title += ", " + genre;
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasGenre)
                            title += ", " + genre;
                    }
                    else
                        title += genre;
                    title += ")";
                }
                if (item.hasShareUrl())
                    title += (title.length() > 0) ? (" " + item.uri) : item.uri;
                listeningTo = title;
            }
            else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                    listeningTo = item.uri;
            }
        }
        return getString (R.string.listening_to, listeningTo);
    }

    /**
     * Checks before starting SetRingtoneService: storage mounted, a playlist present, a valid
     * index, not a live stream, and for ringtones a device with telephony. Each failure shows a
     * long toast and stops. The service receives the item, the playlist folder and the
     * RingtoneManager type; its broadcasts reach SetRingtoneReceiver.
     */
    private void setAsSound(final int index, final int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.example.baby.crying.sounds.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.example.baby.crying.sounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.example.baby.crying.sounds.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(serviceIntent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the label lazily; unlike titleView and progressBar it is not reset in onStop.
     */
    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Nulled in onStop and found again by updateSeekBar; other users check it for null first.
     */
    private SeekBar progressBar;

    /**
     * Found lazily by the setters; titleView is nulled by playTrack and onStop to force a fresh
     * title.
     */
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;

    /**
     * Playlist shown in the list. PlaylistManagerReceiver replaces it with loaded or expanded
     * playlists, and onServiceConnected replaces it with the service's instance when both are the
     * same playlist, so the two then share one object.
     */
    private Playlist playlist;

    /**
     * Records the text in statusText before touching the view, so the saved state and later
     * no_track comparisons see it even without a title view.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(status);
    }

    /**
     * A highlight of -1 means no swatch colour: primary then becomes the contrast colour of the
     * toolbar theme's primary when a toolbar theme attribute exists, and keeps its old value
     * otherwise. Accent starts equal to primary and becomes the theme's secondary colour against
     * it when a toolbar theme exists. Controls and texts take primary; only shuffle and repeat
     * take accent.
     */
    private void applyTheme(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getContrastColor(ThemeUtils.getThemePrimaryColor(this, toolbarTheme));
                primaryColor = swatchColor;
            }
        }
        else
            primaryColor = swatchColor;
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final int themeColor = ThemeUtils.getThemePrimaryColor(this, toolbarTheme);
            accentColor = ThemeUtils.getSecondaryColor(themeColor, primaryColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Intent intent;
        // Local flag covering both an open info dialog and a fetch that was under way; the field
        // keeps only the saved dialog state.
        boolean showingTrackInfo = false;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio98622_activity_title);

        // Inflates the shared music controls into the stub before any control is looked up, so the
        // click listeners below can find them.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // recyclerView is used without null checks in many places, so the layout must contain the
        // recycler view.
        recyclerView = findViewById(R.id.recycler);

        // Row content changes do not resize the list itself, letting RecyclerView skip relayout of
        // its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Matches the full class name against package name plus a dot plus each array entry; with
        // package com.example.app, entry Audio98622 matches only a class named
        // com.example.app.Audio98622.
        if (activityIndex == -1) {
            final String[] menuClasses = getResources().getStringArray(R.array.activity_000_classes);
            final String thisClassName = getClass().getName();
            final String packageName = getPackageName() + ".";
            for (int i = 0; i < menuClasses.length; ++i) {
                final String menuClassName = packageName + menuClasses[i];
                if (thisClassName.equals(menuClassName)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // Restores the dialog fields, title text and refresh-action flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means the fetch dialog was up; the local flag turns true so the
            // playlist load below accepts no cached file age.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title immediately instead of waiting for the service.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            // Index to start playing once the playlist and service are ready, or -1 when the
            // launching intent has none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, while a
        // fixed one is built straight from the resource arrays and shown at once. While it is
        // busy, a fresh start only recomputes the expandable flags and the spinner appears if
        // expansion is under way; the manager's broadcast then delivers the playlist.
        if (!Audio98622_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Allow a saved file up to one day old. Pass 0 while a track-info dialog is being
                // restored.
                loadPlaylist((!this.showingTrackInfo && !showingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio98622/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;
                final Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio98622_track_files), resources.getStringArray(R.array.Audio98622_track_titles), resources.getStringArray(R.array.Audio98622_track_descriptions), resources.getStringArray(R.array.Audio98622_track_types));
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;

                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // Modes come from preferences through getShuffleMode and getRepeatMode, the same
                // sources used for expanded playlists.
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);

            if (Audio98622_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Initial theming before any swatch colour arrives; onToolbarSwatchReady runs applyTheme
        // again later.
        applyTheme(-1);
    }

    /**
     * Cancels a running details fetch and drops the pending item and the service reference before
     * the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Handled here only by a toast that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll row first so restoreScroll can bring it back when the expanded
            // playlist reaches the adapter.
            case R.id.refresh:
                saveScroll();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat items count as handled only with a playlist; otherwise they pass to the
            // superclass without changing anything.
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Prefers the service's now-playing text, unless it is the no_track text, plus the
            // playing item's share URL. Without a prepared service it describes the local current
            // item, and when the text is still empty it shares the activity title.
            case R.id.share:
                String message = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track))))
                        message = getString(R.string.listening_to, trackName);
                    final AudioItem playingItem = audioService.getCurrentItem();
                    if ((playingItem != null) && playingItem.hasShareUrl()) {
                      if (message.length() > 0)
                          message += " ";
                      message += playingItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    message = describeTrack(playlist.getCurrentItem());
                if (message.length() == 0)
                    message = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                final Intent shareMessage = new Intent(Intent.ACTION_SEND);
                shareMessage.setType("text/plain");
                shareMessage.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareMessage);
                handled = true;
                break;

            // Shuffle items change the mode but leave handled false, so the item is also passed to
            // the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getStopAction(), null, Audio98622.this, audioService.getClass());
                    startService(msgIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the scroll row each time the activity leaves the foreground, and resets the flag set
     * by onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        retainedInstance = false;
    }

    /**
     * Runs on every showDialog call. For the info dialog it fills each section from the fields and
     * hides the heading, divider and text of any empty section. For the progress dialog it starts
     * the fetch: live streams get stream details unless their URL equals lastBadHtml, bundled
     * assets are read through an asset file descriptor, and other items by URL.
     */
    @Override
    protected void onPrepareDialog(final int dialogID, final Dialog dialog) {
        super.onPrepareDialog(dialogID, dialog);
        switch (dialogID) {
            case DIALOG_TRACK_INFO:
                // Skipped when the dialog is shown without showingTrackInfo or before
                // onCreateDialog inflated the view.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the new text has
                                // been laid out; scrolling earlier could be clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                // Without a pending item, for example after the task finished, an error task is
                // posted instead of fetching.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String url = item.uri;
                        final boolean different = isDifferentFromLast(url);
                        // A URL equal to lastBadHtml goes straight to showTrackInfo with empty
                        // details.
                        if (!different)
                            showTrackInfo (item, ShoutcastInfo.empty());
                        else {
                            pendingItem = item;
                            TrackInfoListener callback = new TrackInfoListener(this, item);
                            // The listener is expected to call back into showTrackInfo with the
                            // result, which also clears loadTask and pendingItem.
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                            loadTask = shoutcastTask;
                            shoutcastTask.execute(url);
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            loadTask = assetTask;
                            try {
                                String path = item.uri;
                                // Assets live under the playlist folder when one is set; folder
                                // audio and uri a.mp3 open audio/a.mp3.
                                if ((playlist.folder != null) && !"".equals(playlist.folder))
                                    path = playlist.folder + "/" + path;
                                assetTask.execute(getAssets().openFd(path));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoTask(this, item));
                                }
                            }
                        }
                        else {
                            MetadataTask metadataTask = new MetadataTask(callback);
                            loadTask = metadataTask;
                            final String url = item.uri;
                            metadataTask.execute(url);
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
                break;
        }
    }

    /**
     * The activity caches each managed dialog by id until removeDialog, so this runs once per id
     * while onPrepareDialog runs on every show. The info view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogID) {
        Dialog dialog;
        switch (dialogID) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so a closed dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio98622.this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, clears its state and removes the dialog so the next
                // request recreates it; when no task is running nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                dialog = super.onCreateDialog(dialogID);
                break;
        }
        return dialog;
    }

    /**
     * Request codes are the context groups passed by requestWritePermission; on a grant the
     * remembered track gets its sound type. The pending group and item are cleared in every case,
     * including unknown codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Shows share as an always-visible action when enabled and removes it otherwise. The refresh
     * item stays only for expandable playlists; if a spinner was requested before the menu
     * existed, it starts now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; repeat modes other than ONE_TRACK and ALL_TRACKS check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedID);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id carries the track index and the group id the action. Group 6 opens track
     * details, 1 to 3 set sounds after permission checks, 4 shares, 11 and 12 download to the
     * cache with and without playing, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops,
     * 18 rewinds and 19 deletes the cached copy. Id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1)
            return super.onContextItemSelected(menuItem);

        int groupID = menuItem.getGroupId();
        // Setting pendingItem before showDialog lets onPrepareDialog start the fetch for this
        // track.
        if (groupID == 6) {
            if (playlist != null) {
                final AudioItem item = playlist.getItem(index);
                if (item != null) {
                    pendingItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // Only starting playback records an analytics event
        boolean logEvent = false;
        Intent msgIntent;
        switch (groupID) {
            case 1:
                // Setting a sound needs write-settings access first on API 23 and later, then
                // storage permission; the settings path continues to requestWritePermission from
                // onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestWritePermission(1, index);
                    else
                        requestSettingsPermission(1, index);
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestWritePermission(2, index);
                    else
                        requestSettingsPermission(2, index);
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestWritePermission(3, index);
                    else
                        requestSettingsPermission(3, index);
                }
                break;

            case 4:
                // Shares one track's description, falling back to the activity title when the text
                // is empty; errors for a missing playlist or item are toasted instead.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String shareMessage = describeTrack(item);
                            if (shareMessage.length() == 0)
                                shareMessage = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Downloads the track and plays it afterwards. A PendingIntent is built that starts
            // AudioService with this index, playlist id, manager prefix and title, plus a nested
            // PendingIntent that reloads the saved playlist file. It goes to the bound cache
            // service, or with a DOWNLOAD intent marked AUTOPLAY when the cache service is not
            // bound.
            case 11:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        // Separate request codes from RequestCodes.next keep each PendingIntent
                        // distinct, since with flags 0 a matching existing PendingIntent would be
                        // returned with its earlier extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.example.baby.crying.sounds.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.example.baby.crying.sounds.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.example.baby.crying.sounds.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.example.baby.crying.sounds.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.example.baby.crying.sounds.extra.PLAYLIST_MANAGER_PREFIX", Audio98622_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.example.baby.crying.sounds.extra.TITLE", title);
                        final Intent loadIntent = Audio98622_PlaylistManager.createLoadIntent(this, "Audio98622_playlist.json");
                        playIntent.putExtra("com.example.baby.crying.sounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            if (cacheService != null)
                                cacheService.download(item.uri, false, true, pendingPlayIntent);
                            else {
                                msgIntent = new Intent("com.rennono.baby.crying.sounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.rennono.baby.crying.sounds.extra.FROM_URI", item.uri);
                                msgIntent.putExtra("com.rennono.baby.crying.sounds.extra.AUTOPLAY", true);
                                msgIntent.putExtra("com.rennono.baby.crying.sounds.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(msgIntent);
                            }
                            logEvent = true;
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Queues a download only, through the bound cache service or a DOWNLOAD intent with
            // AUTOPLAY false; live streams and non-cacheable items are skipped.
            case 12:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            msgIntent = new Intent("com.rennono.baby.crying.sounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.rennono.baby.crying.sounds.extra.FROM_URI", item.uri);
                            msgIntent.putExtra("com.rennono.baby.crying.sounds.extra.AUTOPLAY", false);
                            startService(msgIntent);
                        }
                        else
                            cacheService.downloadItem(item.uri);
                    }
                }
                break;

            // Cancels only a download that is queued or running, by sending FileDownloader the
            // URL, a timestamp and the current cache file name; needs the bound cache service.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        final AudioCacheService service = cacheService;
                        final String url = item.uri;
                        if ((service.cache != null) && (url != null) && (url.length() > 0)) {
                            final CacheItem.Status status = service.cache.getStatus(url);
                            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                                final Intent cancelIntent = new Intent("com.rennono.baby.crying.sounds.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.rennono.baby.crying.sounds.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.rennono.baby.crying.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.rennono.baby.crying.sounds.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                logEvent = true;
                break;

            // Pause and stop act only when the service holds this playlist and the index is its
            // current track, so they cannot affect another playlist's playback.
            case 16:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
                break;

            // Rewinds to the start: the current track of the service's playlist is sought to 0,
            // and the cache service's stored position for the item becomes 0 either way. The list
            // is redrawn only when something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached copy through the bound cache service or a DELETE intent when it
            // is not bound.
            case 19:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService == null) {
                            msgIntent = new Intent("com.rennono.baby.crying.sounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.rennono.baby.crying.sounds.extra.FROM_URI", item.uri);
                            startService(msgIntent);
                        }
                        else
                            cacheService.deleteItem(item.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Only paths that start playback set logEvent.
        if (logEvent) {
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * startProgressWhenReady records a spinner request made while refreshItem was null;
     * needRefreshAction decides whether the menu keeps the refresh item. Both are saved across
     * recreation.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * Play the first track once the playlist is ready; cleared in onCreate and after any auto-play
     * attempt.
     */
    private boolean autoPlayPending;
    private MenuItem refreshItem;

    /**
     * Removes the spinner and drops any deferred request, so a later menu creation does not start
     * it again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * With the menu item known the spinner starts at once; otherwise the request waits for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * The scroll offset is read from the dialog only while it is open; otherwise no offset is
     * written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * On connect it takes the service from the binder's reference, refreshes the seek bar and
     * starts blinking if paused on this playlist. An empty service then receives the local
     * playlist; a service holding the same playlist replaces the local one, so both share one
     * object and the adapter is repointed; a different playlist is left alone. Pending auto-play
     * runs here without the stopped or paused checks that refreshPlaylistAdapter makes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((LocalBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused))
                startBlinking();
            if (playlist != null && audioService != null) {
                final Playlist playingPlaylist = audioService.getPlaylist();
                boolean serviceHasPlaylist = (playingPlaylist != null) && (playingPlaylist.getTrackCount() != 0);
                if (!serviceHasPlaylist)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(playingPlaylist)) {
                    playlist = playingPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    AudioTrackAdapter adapter = (AudioTrackAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playingPlaylist);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or outside
     * touch goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener cancelListener){
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio98622.this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }


    /**
     * Returning from the system settings screen rechecks access: when granted the remembered
     * request continues to the storage permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingPermissionGroup != -1) && (pendingPermissionItem != -1))
                    requestWritePermission(pendingPermissionGroup, pendingPermissionItem);
            }
            else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Coming back from the stopped state: if the manager last expanded, expansion runs again; if
     * it last saved, as onStop does, the saved file is reloaded when up to a day old. Other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Audio98622_PlaylistManager.getStatus(Audio98622.this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Rereads the stream mode, binds the audio service unless a binding exists or is pending,
     * binds the cache service, and registers the three receivers for their actions. updateSeekBar
     * then shows the present state; onServiceConnected refreshes it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamMode(Audio98622.this);
        final Intent serviceIntent;
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if needed.
            serviceIntent = new Intent("com.example.baby.crying.sounds.audio.action.START", null, Audio98622.this, AudioService.class);
            serviceIntent.putExtra("com.example.baby.crying.sounds.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.example.baby.crying.sounds.broadcast.STATE_CHANGED");
            filter.addAction("com.example.baby.crying.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.baby.crying.sounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.baby.crying.sounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.baby.crying.sounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.example.baby.crying.sounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.baby.crying.sounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.example.baby.crying.sounds.Audio98622.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.baby.crying.sounds.Audio98622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.baby.crying.sounds.Audio98622.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.baby.crying.sounds.Audio98622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.baby.crying.sounds.Audio98622.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are written to their file on each stop unless a save is already
        // under way, which is what lets onRestart reload them.
        if (playlistExpandable && (!Audio98622_PlaylistManager.isSaving(this)))
            savePlaylist();

        // Stops the cache reconciliation so it does not keep working for a stopped activity.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A requested binding is released too when its callback has not come yet or the
        // service has disconnected.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // onStart always leaves the cache bound or its binding requested.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forces both views to be looked up again after the next start, which also refreshes the
        // title from the service.
        titleView = null;

        progressBar = null;

        hideRefreshAction();
    }

    /**
     * Adds entries for a valid row, with the action as group id and the row position as item id,
     * which onContextItemSelected reads back. The details entry needs an item at that row, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
                contextMenu.setHeaderTitle(playlistItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);

            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    private AudioCacheService cacheService;

    private boolean playlistExpandable;
    private AudioService audioService;

    /**
     * Registered in onStart for the set-sound service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.baby.crying.sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.baby.crying.sounds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Index to auto-play from the launching intent, or -1; cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED both adopt getCurrentPlaylist(),
     * reapply the saved modes, sync with the service and redraw; LOADED also saves and refreshes
     * the seek bar, while EXPANDED stops the spinner. NOT_LOADED falls back to expanding from
     * resources, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.baby.crying.sounds.Audio98622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old local playlist before it is replaced: true when the
                // service has no playlist or holds the same one, in which case the service is
                // pointed at the new instance below.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio98622_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Saved modes override whatever the loaded file held, so preference changes
                    // survive reloads.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs after the field is replaced, so it compares the service's
                    // playlist with the new one.
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Written back at once so the file holds the reapplied modes.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused))
                        startBlinking();
                }
            }
            else if ("com.example.baby.crying.sounds.Audio98622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.example.baby.crying.sounds.Audio98622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio98622_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.example.baby.crying.sounds.Audio98622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.example.baby.crying.sounds.Audio98622.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.example.baby.crying.sounds.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // IllegalArgumentException for any other string.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and nulled in onStop, like the other receivers.
     */
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is connected and holds this playlist.
     * STATE_CHANGED sets buttons, blinking, times and title by state and redraws rows;
     * POSITION_CHANGED moves the bar and time; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR
     * shows the message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.example.baby.crying.sounds.broadcast.STATE_CHANGED".equals(action)) {
                String stateDesc = intent.getStringExtra("com.example.baby.crying.sounds.extra.STATE");
                intent.getIntExtra("com.example.baby.crying.sounds.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant; valueOf throws
                // otherwise.
                final AudioService.State state = AudioService.State.valueOf(stateDesc);
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // The pause button already shows while preparing, and the position is
                        // reset for the new track.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // While paused the time label blinks and the play button returns.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        if (progressBar == null)
                            progressBar = findViewById(R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows no_track.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.example.baby.crying.sounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.example.baby.crying.sounds.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            }
            else if ("com.example.baby.crying.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.example.baby.crying.sounds.extra.NOW_PLAYING_TEXT");
                if ((trackTitle != null) && (trackTitle.length() != 0)) {
                    // A non-empty text that arrives while the service is stopped is replaced by an
                    // empty title unless the title currently shows no_track; an empty or missing
                    // text shows no_track.
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        trackTitle = "";
                }
                else
                    trackTitle = getString(R.string.no_track);
                setTrackTitle(trackTitle);
            }
            else if ("com.example.baby.crying.sounds.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.example.baby.crying.sounds.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.example.baby.crying.sounds.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Lines up the service with a freshly adopted playlist. When the service's playlist differs
     * field by field from the activity's field, already set to newPlaylist by the receiver, and is
     * the same playlist by isSamePlaylist, the service's current track is located in the new list
     * and made current; when it is another playlist, the method returns without changing the
     * service. Otherwise the service state is copied in and the service receives the new playlist
     * with start position 0.
     */
    private void syncPlaylist(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkIntegrity();

                boolean playlistsAreEqual = true;
                // The same object needs no field comparison; a null local playlist counts as
                // different.
                if (playlist != audioPlaylist) {
                    if (playlist != null) {
                        final Playlist oldPlaylist = playlist;
                        if (!ObjectUtils.equal(audioPlaylist.name, oldPlaylist.name))
                            playlistsAreEqual = false;
                        else if (!ObjectUtils.equal(audioPlaylist.id, oldPlaylist.id))
                            playlistsAreEqual = false;
                        else if (!ObjectUtils.equal(audioPlaylist.title, oldPlaylist.title))
                            playlistsAreEqual = false;
                        else if (!ObjectUtils.equal(audioPlaylist.folder, oldPlaylist.folder))
                            playlistsAreEqual = false;
                        else if (!ObjectUtils.equal(audioPlaylist.shuffleMode, oldPlaylist.shuffleMode))
                            playlistsAreEqual = false;
                        else if (!ObjectUtils.equal(audioPlaylist.updateMode, oldPlaylist.updateMode))
                            playlistsAreEqual = false;
                        else if (!ObjectUtils.equal(audioPlaylist.repeatMode, oldPlaylist.repeatMode))
                            playlistsAreEqual = false;
                        else if (!ObjectUtils.equal(audioPlaylist.sourceType, oldPlaylist.sourceType))
                            playlistsAreEqual = false;
                        else if (!ObjectUtils.equal(audioPlaylist.items, oldPlaylist.items))
                            playlistsAreEqual = false;
                        else if (!ObjectUtils.equal(audioPlaylist.shuffleOrder, oldPlaylist.shuffleOrder))
                            playlistsAreEqual = false;
                    }
                    else
                        playlistsAreEqual = false;
                }

                if (!playlistsAreEqual) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // An index whose item in the service playlist matches the service's current
                    // item is carried over as is. Otherwise the new list is searched, first with
                    // equals and then by case-insensitive URI; a match at position 4 makes 4
                    // current.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.isSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem serviceItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (serviceItem != null) {
                            if (newPlaylist.items != null) {
                                final int size = newPlaylist.items.size();
                                for (int i = 0; i < size; ++i) {
                                    if (serviceItem.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1) {
                                final String serviceURL = serviceItem.uri;
                                if ((newPlaylist.items != null) && (serviceURL != null)) {
                                    final int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; ++i) {
                                        if (serviceURL.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // -1 or an out-of-range index leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Makes the cache service use audio_cache.dat: selected directly when nothing is selected, and
     * after saving and releasing any other selected cache otherwise. The older per-activity cache
     * file is then handed to AudioCacheLoader to merge and delete unless it is loaded or current,
     * and CacheSyncTask starts to reconcile entries with the files on storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
            cacheBound = true;
            final AudioCacheService selectedService = cacheService;
            final String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                if (selectedService.cache != null) {
                    if (!filename.equals(selectedService.currentFilename)) {
                        if ((selectedService.currentFilename == null) || (selectedService.currentFilename.length() <= 0))
                            selectedService.selectCache(filename, true);
                        else {
                            AudioCacheService.saveCache(selectedService.currentFilename, selectedService.cache);
                            selectedService.releaseCache(selectedService.currentFilename);
                            selectedService.selectCache(filename, false);
                        }
                    }
                }
                else
                    selectedService.selectCache(filename, false);
            }
            final AudioCacheService mergeService = cacheService;
            final String previousCacheName = "Audio98622_cache.dat";
            if ((previousCacheName.length() > 0) && !AudioCacheService.isCacheLoaded(mergeService, previousCacheName) && !previousCacheName.equals(mergeService.currentFilename)) {
                final Intent mergeIntent = new Intent(mergeService, AudioCacheLoader.class);
                mergeIntent.putExtra("com.rennono.baby.crying.sounds.extra.FILENAME", previousCacheName);
                mergeIntent.putExtra("com.rennono.baby.crying.sounds.extra.MERGE_AND_DELETE", true);
                mergeService.startService(mergeIntent);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio98622.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheService keeps its reference after a disconnect; only the flag and the load
            // listener are reset.
            cacheLoadTask = null;
        }
    };

    private CacheStatusListener cacheLoadTask;

    /**
     * Reconciles the cache entry of each playlist track, off the UI thread, with the files on
     * storage and with what the service is playing, and returns true when any entry changed so
     * onPostExecute redraws the list. owner must be set before execute, and the loop stops early
     * when the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio98622 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object params[]) {
            boolean listViewNeedsRefresh = false;
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                final String storageState = Environment.getExternalStorageState();
                // Read-only storage is accepted because only file existence is checked.
                boolean mediaIsMounted = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean allowNetwork = NetworkChecker.isAvailable();
                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist an empty item stands in for its
                    // track, and isServiceItem is never acted on because playingThisPlaylist is
                    // false.
                    final AudioItem serviceItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = owner.playlist.getTrackCount();
                    boolean isServiceItem;
                    for (int i = 0; (i < trackCount) && (!isCancelled()); ++i) {
                        final AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String playlistURL = playlistItem.uri;
                            isServiceItem = false;
                            if ((serviceItem != null) && (playlistItem.uri != null) && (serviceItem.uri != null)) {
                                // URIs are normalised and compared ignoring case, so spelling
                                // differences in one URL still identify the playing track.
                                String playlistURI = AudioItem.normalizeUri(playlistItem.uri);
                                String serviceURI = AudioItem.normalizeUri(serviceItem.uri);
                                isServiceItem = playlistURI.equalsIgnoreCase(serviceURI);
                            }

                            if (owner.cacheService.hasEntry(playlistURL)) {
                                CacheItem cacheItem = owner.cacheService.getItem(playlistURL);
                                // Entries marked downloaded whose file is gone lose the flag;
                                // entries with DOWNLOADED status are marked cached when the file
                                // exists and reset to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = mediaIsMounted && owner.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        owner.cacheService.setItemCached(playlistURL, false);
                                        listViewNeedsRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = mediaIsMounted && owner.cachedFileExists(cacheItem.fileName);
                                    if (fileExists)
                                        owner.cacheService.setItemCached(playlistURL, true);
                                    else
                                        owner.cacheService.setItemStatus(playlistURL, CacheItem.Status.NONE);
                                    listViewNeedsRefresh = true;
                                }
                                final CacheItem.Status status = cacheItem.status;
                                // Queued downloads resume only with a network, for cacheable
                                // tracks that are not live streams.
                                if (allowNetwork && (status == CacheItem.Status.QUEUED)) {
                                    if (playlistItem.isCacheable() && (!playlistItem.type.isLiveStream()))
                                        owner.cacheService.downloadItem(playlistItem.uri);
                                } else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
                                    if (!playingThisPlaylist || !isServiceItem) {
                                        owner.cacheService.setItemStatus(playlistURL, CacheItem.Status.STOPPED);
                                        listViewNeedsRefresh = true;
                                    }
                                }
                            }
                            // The current track mirrors the service as STREAMING, PLAYING or
                            // PAUSED; any other service state skips to the next track without
                            // requesting a redraw.
                            if (playingThisPlaylist && isServiceItem) {
                                if (owner.audioService.isPlaying())
                                    if (owner.audioService.isStreaming())
                                        owner.cacheService.setItemStatus(playlistURL, CacheItem.Status.STREAMING);
                                    else
                                        owner.cacheService.setItemStatus(playlistURL, CacheItem.Status.PLAYING);
                                else if (owner.audioService.isPaused())
                                    owner.cacheService.setItemStatus(playlistURL, CacheItem.Status.PAUSED);
                                else
                                    continue;
                                listViewNeedsRefresh = true;
                            }
                        }
                    }
                } else {
                    final int trackCount = owner.playlist.getTrackCount();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); ++i) {
                        final AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            final String url = playlistItem.uri;
                            if (owner.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = mediaIsMounted && owner.cachedFileExists(cacheItem.fileName);
                                    if (fileExists)
                                        continue;
                                    owner.cacheService.setItemCached(url, false);
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = mediaIsMounted && owner.cachedFileExists(cacheItem.fileName);
                                    if (fileExists)
                                        owner.cacheService.setItemCached(url, true);
                                    else
                                        owner.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                                else
                                    continue;
                                listViewNeedsRefresh = true;
                            }
                        }
                    }
                }
            }
            return listViewNeedsRefresh;
        }

        @Override
        protected final void onPostExecute(final Object obj) {
            Boolean listViewNeedsRefresh = (Boolean)obj;
            // A cancelled task does not touch the list, even when entries changed.
            if (!isCancelled() && listViewNeedsRefresh && (owner.recyclerView != null)) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the player control buttons: play gives the service this playlist and starts the
     * local current index (0 without a playlist), while pause and stop send the service's actions.
     * Previous and next move playback in the service when it holds this playlist; otherwise they
     * only move the local current index and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View v) {
        Intent msgIntent;
        final int viewID = (v != null) ? v.getId() : 0;
        if (v == null)
            return;
        else if (viewID == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                msgIntent = new Intent(audioService.getPlayAction(), null, Audio98622.this, audioService.getClass());
                msgIntent.putExtra("com.example.baby.crying.sounds.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                msgIntent.putExtra("com.example.baby.crying.sounds.extra.PLAYER_TYPE", 0);
                startService(msgIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewID == R.id.pause) {
            if (audioService != null) {
                msgIntent = new Intent(audioService.getPauseAction(), null, Audio98622.this, audioService.getClass());
                startService(msgIntent);
            }
        }
        else if (viewID == R.id.stop) {
            if (audioService != null) {
                msgIntent = new Intent(audioService.getStopAction(), null, Audio98622.this, audioService.getClass());
                startService(msgIntent);
            }
        }

        else if (viewID == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                msgIntent = new Intent(audioService.getPreviousAction(), null, Audio98622.this, audioService.getClass());
                startService(msgIntent);
            }
            else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else if (viewID == R.id.next) {
            if (isPlayingThisPlaylist()) {
                msgIntent = new Intent(audioService.getNextAction(), null, Audio98622.this, audioService.getClass());
                startService(msgIntent);
            }
            else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else if (viewID == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            switch (shuffleMode) {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        }

        else if (viewID == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch other than -1 colours the music controls' background; the highlight then retints
     * the controls, and -1 there makes applyTheme fall back to the toolbar theme's contrast
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, int highlight) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.swatchColor);
        }
        applyTheme(highlight);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio98622_activity_title);
    }

    /**
     * The parent can be reached only when the material theme is active.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Same array that onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Loads the ad again into the same layout used in onCreate once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog; the two
     * must stay distinct.
     */
    public final static int DIALOG_GETTING_TRACK_INFO = 3;
    public final static int DIALOG_TRACK_INFO = 2;
    /**
     * Request code for the write-settings screen opened by requestSettingsPermission and checked
     * in onActivityResult.
     */
    private final static int REQUEST_CODE_WRITE_PERMISSION = 50;
}
