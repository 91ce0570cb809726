/*
 * Keeps a registry of AudioCacheMap instances keyed by cache file name, one of which is the
 * current cache, and drives downloads, deletes, loads and saves of those caches through other
 * services. Work goes out as intents to FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater, and their results come back as local broadcasts to four inner receivers,
 * which update item status, the pending-download set and the active-download count, then
 * re-broadcast this service's own actions. Status changes stamp lastChangeTime, while lastSaveTime
 * advances only when a matching save completes, and that gap decides whether saveIfChanged writes.
 * When the last active download ends, the service saves if changed and leaves the foreground.
 */
package com.rennono.baby.crying.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener {

	/**
	 * Size argument passed to every AudioCacheMap this service creates, and returned unchanged by
	 * defaultCacheSize().
	 */
	private static final int defaultCacheSize = 1024;

    /**
     * Name of the cache in use. Downloads are tagged with it, so FileDownloaderReceiver can tell
     * results for the current cache from results for another one. It stays empty until selectCache
     * runs.
     */
    String currentFilename = "";
	/**
	 * Name of a load held back until the running save ends. The saver receiver starts it and then
	 * clears it, and startLoad clears it when it starts that same name itself.
	 */
	private String pendingLoadFilename = "";

    /**
     * Optional second receiver of status changes, called after the STATUS_CHANGE broadcast. While
     * null, only the broadcast goes out.
     */
    private Callback statusListener;

	/**
	 * Set in onCreate. Every broadcast helper and statusCallback uses it, so none of them may run
	 * before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and nulled in
     * onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Static, so every instance of the service and the loader and saver see the same name-to-map
	 * table. It is created lazily by putMap. ConcurrentHashMap rejects null keys and values, which
	 * is why putMap removes the entry instead of storing a null map.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Times in milliseconds. The cache counts as changed while lastChangeTime is greater than
	 * lastSaveTime, and saveStartTime is the value lastSaveTime takes when the running save
	 * succeeds.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	private long saveStartTime;

	/**
	 * Names of the save and the load in flight, or empty when idle. They stop the same name from
	 * being started twice, and incoming broadcasts for any other name are ignored.
	 */
	private String savingFilename;
	private String loadingFilename;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised by showForeground for each download started and lowered for each one that ends, never
	 * below zero. Reaching zero saves the cache if it changed and drops the foreground
	 * notification.
	 */
	private int activeDownloads;
	/**
	 * URIs handed to the downloader and not yet finished. The receivers reset the set to null
	 * whenever they empty it, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Returns null for a null or empty name, and before any putMap has created the table.
	 */
	public static AudioCacheMap getMap( String filename ) {
		AudioCacheMap m = null;
		if ( ( filename != null) && ( filename.length() > 0 ) && ( cacheMaps != null ) ) {
			m = cacheMaps.get( filename );
		}
		return m;
	}

	/**
	 * A null or empty name is ignored, and a null map removes the name. For example, putMap("a",
	 * null) unregisters "a".
	 */
	public static void putMap( String filename, AudioCacheMap cacheMap ) {
		if ( ( filename != null ) && ( filename.length() > 0 ) ) {
			if ( cacheMaps == null ) cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
			if ( cacheMaps != null ) {
				if ( cacheMap != null ) cacheMaps.put( filename, cacheMap );
				else cacheMaps.remove( filename );
			}
		}
	}

	/**
	 * Lets classes outside this one create maps with the same size argument as the service.
	 */
	static int defaultCacheSize() {
		return defaultCacheSize;
	}

	/**
	 * Name of the private preferences file and the key prefix for not-found flags. The flag for
	 * cache "a" is stored under "notfound_a".
	 */
	final private static String audioCacheNotFoundMarkerPrefs = "AudioCacheService";
	final private static String audioCacheNotFoundKeyPrefix = "notfound_";

	/**
	 * The filename must not be null because length() is called on it first. An empty name gives
	 * false without reading preferences.
	 */
	static boolean isMarkedNotFound( final Context context, final String filename ) {
		boolean res = false;
		if ( filename.length() > 0 ) {
			SharedPreferences prefs = context.getSharedPreferences( audioCacheNotFoundMarkerPrefs, Context.MODE_PRIVATE );
			if ( prefs != null ) {
				res = prefs.getBoolean( audioCacheNotFoundKeyPrefix + filename , false );
			}
		}
		return res;
	}

	/**
	 * True when a map is registered under the name, or when the file is marked not found: a file
	 * merged and deleted before, or never there, has nothing left to load.
	 */
	static boolean isCacheLoaded( final AudioCacheService service, final String filename ) {
		return ( getMap( filename ) != null ) || isMarkedNotFound( service, filename );
	}

	/**
	 * Sets the flag that makes isCacheLoaded report the name as done. apply() writes in the
	 * background, but later reads through the same SharedPreferences object already see the new
	 * value.
	 */
	private static void markNotFound( final Context context, final String filename ) {
		if ( ( filename != null ) && ( filename.length() > 0 ) ) {
			SharedPreferences prefs = context.getSharedPreferences( audioCacheNotFoundMarkerPrefs, Context.MODE_PRIVATE );
			if ( prefs != null ) {
				SharedPreferences.Editor edit = prefs.edit();
				if ( edit != null ) {
					edit.putBoolean( audioCacheNotFoundKeyPrefix + filename , true );
					edit.apply();
				}
			}
		}
	}

	/**
	 * Writes the current map under currentFilename only when something changed since the last
	 * completed save. startSaver ignores an empty name and a save of the same name that is already
	 * running.
	 */
	private void saveIfChanged() {
		if ( hasChangedSinceSave() ) {
			startSaver( currentFilename, cache );
		}
	}

	/**
	 * Example: a change at 5000 and a completed save that started at 4000 gives true. If the save
	 * had started at 6000 instead, lastSaveTime becomes 6000 and the result is false.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The builder is created once and reused, so each progress update changes the same builder
	 * before it is built again. Ongoing, low-key and alert-once means repeated notify calls update
	 * the entry quietly.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if ( notificationBuilder == null ) {
			notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), NOTIFICATION_CHANNEL_AUDIO_CACHE )
					.setContentTitle( getString( R.string.status_downloading ) )
					.setCategory( Notification.CATEGORY_SERVICE )
					.setSmallIcon( android.R.drawable.stat_sys_download )
					.setTicker( "" )
					.setOnlyAlertOnce( true )
					.setOngoing( true )
					.setShowWhen( false )
			;
		}
		return notificationBuilder;
	}

	/**
	 * Counts one more active download, then posts or re-posts the foreground notification under
	 * the same id used for the progress updates.
	 */
	private void showForeground( final Notification notification ) {
		++activeDownloads;
        startForeground( R.id.audio_download_notification, notification );
	}

	/**
	 * The set is created on first use. Adding a URI that is already there leaves a single entry.
	 */
	private void markPending( final String fromUri ) {
		if ( pendingDownloads == null ) pendingDownloads = new android.support.v4.util.ArraySet<String>();
		pendingDownloads.add( fromUri );
	}

	/**
	 * False for a null URI or while no set exists. download() uses it to return early instead of
	 * starting a second download.
	 */
	final boolean isPending( final String fromUri ) {
		return ( pendingDownloads != null ) && ( fromUri != null ) && ( pendingDownloads.contains( fromUri ) );
	}


	/**
	 * Sent to all registered receivers after an audio file has been downloaded
	 * into the cache. The fromUri of the file is sent through the {@link #EXTRA_FROM_URI} extra, and the
	 * local path on the device where the file was saved is sent through the
	 * {@link #EXTRA_TO_PATH} extra.
	 */
	final static String BROADCAST_ACTION_DOWNLOADED = "com.rennono.baby.crying.sounds.AudioCache.broadcast.DOWNLOADED";

	/**
	 * Sent when the downloader reports that a transfer has started, with the source URI and the
	 * target path.
	 */
	final static String BROADCAST_ACTION_DOWNLOADING = "com.rennono.baby.crying.sounds.AudioCache.broadcast.DOWNLOADING";


	/**
	 * The source URI and the local path are sent with this action as a broadcast to all
	 * registered receivers when a cached audio file has been deleted.
	 */
	final static String BROADCAST_ACTION_DELETED = "com.rennono.baby.crying.sounds.AudioCache.broadcast.DELETED";


	/**
	 * The filename for the cache that is being loaded is sent with this action
	 * as a broadcast to all registered receivers after the persistent cache
	 * has finished loading into a new AudioCacheMap instance that is ready to
	 * use.
	 */
	final static String BROADCAST_ACTION_LOADED = "com.rennono.baby.crying.sounds.AudioCache.broadcast.LOADED";


	/**
	 * The filename of the cache that is being saved is sent with this action
	 * as a broadcast to all registered receivers.
	 */
	final static String BROADCAST_ACTION_SAVED = "com.rennono.baby.crying.sounds.AudioCache.broadcast.SAVED";


	/**
	 * Sent to all registered receivers when loading or saving the cache fails,
	 * or when downloading or deleting an audio file fails, optionally together
	 * with an error message.
	 */
	final static String BROADCAST_ACTION_ERROR = "com.rennono.baby.crying.sounds.AudioCache.broadcast.ERROR";


	/**
	 * The filename is sent with this action as a broadcast to all registered
	 * receivers when loading or saving the cache has been cancelled.
	 */
	final static String BROADCAST_ACTION_CANCELLED = "com.rennono.baby.crying.sounds.AudioCache.broadcast.CANCELLED";


	/**
	 * Carries the status enum name in EXTRA_STATUS and the source URI in EXTRA_FILE, not in
	 * EXTRA_FROM_URI.
	 */
	final static String BROADCAST_ACTION_STATUS_CHANGE = "com.rennono.baby.crying.sounds.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Sent when a download is requested for an item whose file is already on disk, with its URI
	 * and path.
	 */
	final static String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.rennono.baby.crying.sounds.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * Commands accepted by onStartCommand. Any other action is ignored there.
	 */
	final static String ACTION_START = "com.rennono.baby.crying.sounds.AudioCache.action.START";
	final static String ACTION_SAVE_CACHE = "com.rennono.baby.crying.sounds.AudioCache.action.SAVE_CACHE";
	final static String ACTION_LOAD_CACHE = "com.rennono.baby.crying.sounds.AudioCache.action.LOAD_CACHE";
	final static String ACTION_SET_ITEM = "com.rennono.baby.crying.sounds.AudioCache.action.SET_ITEM";
	final static String ACTION_DOWNLOAD = "com.rennono.baby.crying.sounds.AudioCache.action.DOWNLOAD";
	final static String ACTION_DELETE = "com.rennono.baby.crying.sounds.AudioCache.action.DELETE";

	/**
	 * Extra keys shared with the downloader, loader, saver and updater. EXTRA_KEY and EXTRA_PATH
	 * carry the URI and path in the updater's intents and broadcasts.
	 */
	final static String EXTRA_FROM_URI = "com.rennono.baby.crying.sounds.extra.FROM_URI";
	final static String EXTRA_TO_PATH = "com.rennono.baby.crying.sounds.extra.TO_PATH";
	final static String EXTRA_FILENAME = "com.rennono.baby.crying.sounds.extra.FILENAME";
	final static String EXTRA_FILE = "com.rennono.baby.crying.sounds.extra.FILE";
	final static String EXTRA_STATUS = "com.rennono.baby.crying.sounds.extra.STATUS";
	final static String EXTRA_ERROR_MESSAGE = "com.rennono.baby.crying.sounds.extra.ERROR_MESSAGE";
	final static String EXTRA_ONLY_IF_CHANGED = "com.rennono.baby.crying.sounds.extra.ONLY_IF_CHANGED";
	final static String EXTRA_OVERWRITE = "com.rennono.baby.crying.sounds.extra.OVERWRITE";
	final static String EXTRA_AUTOPLAY = "com.rennono.baby.crying.sounds.extra.AUTOPLAY";
	final static String EXTRA_AUTOPLAY_INTENT = "com.rennono.baby.crying.sounds.extra.AUTOPLAY_INTENT";
	final static String EXTRA_ACCEPT_HEADER = "com.rennono.baby.crying.sounds.extra.ACCEPT_HEADER";
	final static String EXTRA_AUDIO_CACHE_FILENAME = "com.rennono.baby.crying.sounds.extra.AUDIO_CACHE_FILENAME";
	final static String EXTRA_TIMESTAMP = "com.rennono.baby.crying.sounds.extra.TIMESTAMP";
	final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.rennono.baby.crying.sounds.extra.UNACCEPTABLE_MIME_TYPES";
	final static String EXTRA_KEY = "com.rennono.baby.crying.sounds.extra.KEY";
	final static String EXTRA_PATH = "com.rennono.baby.crying.sounds.extra.PATH";
	final static String EXTRA_PROGRESS_BYTES = "com.rennono.baby.crying.sounds.extra.PROGRESS_BYTES";
	final static String EXTRA_TOTAL_BYTES = "com.rennono.baby.crying.sounds.extra.TOTAL_BYTES";
	final static String EXTRA_MERGE_AND_DELETE = "com.rennono.baby.crying.sounds.extra.MERGE_AND_DELETE";

	/**
	 * Channel id used by the notification builder. onCreate creates the channel on Android O and
	 * later.
	 */
	final static String NOTIFICATION_CHANNEL_AUDIO_CACHE = "audio_cache";

    /**
     * Given to every map this service owns. A successful delete turns into a DELETED broadcast,
     * and a failed one into an ERROR broadcast that carries a message naming the file.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(final String fromUri, final String filename, final boolean success) {
			if ( success ) {
				broadcastDeleted( fromUri, filename );
			} else {
				broadcastErrorMessage( fromUri, getString( R.string.unable_to_delete_file, filename ) );
			}
		}
	};

	/**
	 * The current map. Its initializer runs before onCreate, which attaches statusCallback to it.
	 * onDestroy sets it to null, so the public methods check for null before use.
	 */
	AudioCacheMap cache = new AudioCacheMap( defaultCacheSize, deleteListener );

    /**
     * Attached to each map that becomes current. Each status change stamps the change time, so the
     * next saveIfChanged writes it, then broadcasts the change and finally tells statusListener.
     */
    private Callback statusCallback = new Callback() {
		@Override
		public void onStatusChanged( final String fromUri, final CacheItem.Status status ) {
			lastChangeTime = System.currentTimeMillis();
			Intent broadcast = new Intent();
			broadcast.setAction( BROADCAST_ACTION_STATUS_CHANGE );
			broadcast.addCategory( Intent.CATEGORY_DEFAULT );
			broadcast.putExtra( AudioCacheService.EXTRA_STATUS, status.name() );
			broadcast.putExtra( AudioCacheService.EXTRA_FILE, fromUri );
			broadcastManager.sendBroadcast( broadcast );
			if ( statusListener != null ) {
				statusListener.onStatusChanged( fromUri, status );
			}
		}
	};

    /**
     * These setters only forward to the current map and do nothing once it is null. Only
     * setPlaybackPosition stamps the change time itself. The others count as changes only if the
     * map reports them through statusCallback.
     */
    public final void setItemSize( final String fromUri, final int numBytes ) {
		if ( cache != null ) {
			cache.setSize( fromUri, numBytes );
		}
	}

	public final void setItemStatusAndSize( final String fromUri, final int numBytes, final CacheItem.Status status ) {
		if ( cache != null ) {
			cache.setStatusAndSize( fromUri, numBytes, status );
		}
	}

	public final void setItemStatus( final String fromUri, final CacheItem.Status status ) {
		if ( cache != null ) {
			cache.setStatus( fromUri, status );
		}
	}

	public final void setItemCached( final String fromUri, final boolean cached ) {
		if ( cache != null ) {
			cache.setCached( fromUri, cached );
		}
	}

	/**
	 * A new position is no status change, so the change time is stamped here for saveIfChanged
	 * to write it.
	 */
	public final void setPlaybackPosition( final String fromUri, final int position ) {
		if ( cache != null ) {
			cache.setPlaybackPosition( fromUri, position );
			lastChangeTime = System.currentTimeMillis();
		}
	}

	/**
	 * All of these helpers send in-process broadcasts with CATEGORY_DEFAULT, which matches the
	 * category the receivers in this file filter on.
	 */
	final void broadcastDownloaded( final String fromUri, final String toPath ) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ACTION_DOWNLOADED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FROM_URI, fromUri );
		intent.putExtra( EXTRA_TO_PATH, toPath );
		broadcastManager.sendBroadcast( intent );
	}

	final void broadcastDeleted( final String fromUri, final String toPath ) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ACTION_DELETED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FROM_URI, fromUri );
		intent.putExtra( EXTRA_TO_PATH, toPath );
		broadcastManager.sendBroadcast( intent );
	}

	final void broadcastLoaded( final String filename ) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ACTION_LOADED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( intent );
	}

	final void broadcastCancelled( final String filename ) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ACTION_CANCELLED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Carries an empty EXTRA_FILE and no message, so a listener cannot tell which item or cache
	 * failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ACTION_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILE, "" );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Unlike broadcastError, this names the source URI and attaches a readable message.
	 */
	final void broadcastErrorMessage( final String fromUri, final String message ) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ACTION_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_ERROR_MESSAGE, message );
		intent.putExtra( EXTRA_FILE, fromUri );
		broadcastManager.sendBroadcast( intent );
	}

	final void broadcastDownloading( final String fromUri, final String toPath ) {
		Intent broadcast = new Intent();
		broadcast.setAction( AudioCacheService.BROADCAST_ACTION_DOWNLOADING );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( AudioCacheService.EXTRA_FROM_URI, fromUri );
		broadcast.putExtra( AudioCacheService.EXTRA_TO_PATH, toPath );
		broadcastManager.sendBroadcast( broadcast );
	}

	private void broadcastAlreadyInCache( final String fromUri, final String toPath ) {
		Intent broadcast = new Intent();
		broadcast.setAction( AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( AudioCacheService.EXTRA_FROM_URI, fromUri );
		broadcast.putExtra( AudioCacheService.EXTRA_TO_PATH, toPath );
		broadcastManager.sendBroadcast( broadcast );
	}

	/**
	 * If no map is registered under the name, a fresh empty map is registered and a load is
	 * started. Once that load succeeds for the current name, the loader receiver calls here again
	 * with loadingNow true. If a map is registered, this service's listeners are attached to it,
	 * and while loading the current map's entries are merged into it before it replaces the
	 * current map. currentFilename is set in both cases.
	 */
	final void selectCache( final String filename, final boolean loadingNow ) {
		AudioCacheMap newCache = getMap( filename );
		if ( newCache == null ) {
			cache = new AudioCacheMap( defaultCacheSize, deleteListener );
			cache.statusCallback = statusCallback;
			putMap( filename, cache );
			startLoad( filename );
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusCallback = statusCallback;
			// The merge happens only on the loading path and only between two different maps, so
			// reselecting the current map never merges it into itself.
			if ( loadingNow && cache != null && newCache != cache ) {
				newCache.mergeFrom( cache );
			}
			cache = newCache;
		}
		currentFilename = filename;
	}

	/**
	 * Starts a save of the map registered under the name and detaches this service's listeners
	 * from it. The map stays registered, since the saver fetches it by name; the service goes on
	 * with the cache that the next selectCache picks.
	 */
	final void releaseCache( final String filename ) {
		final AudioCacheMap released = getMap( filename );
		if ( released != null ) {
			startSaver( filename, released );
			// After release, changes in that map no longer stamp this service's change time or
			// reach its broadcasts.
			released.statusCallback = null;
			released.deleteListener = null;
		}
	}

	/**
	 * startSaver registers the current map under this name, so saving under a different name
	 * points that name at the current map.
	 */
	final void save( final String filename ) {
		startSaver( filename, cache );
	}

	/**
	 * Registers the map under the name for AudioCacheSaver, which needs a Context to write the
	 * file: releaseCache, or the next save of that name, starts it.
	 */
	static void saveCache( final String filename, final AudioCacheMap cache ) {
		if ( cache != null ) putMap( filename, cache );
	}

	/**
	 * The map is registered under the name before the saver starts, because the saver looks it up
	 * by name. A second name started while a save runs replaces savingFilename, and the earlier
	 * save's result broadcast no longer matches. startForegroundService obliges the started
	 * service to call startForeground soon on Android O and later.
	 */
	private void startSaver( final String filename, final AudioCacheMap audioCache ) {
		if ( ( filename != null ) && ( filename.length() > 0 ) ) {
			if ( ( audioCache != null ) && ! filename.equals( savingFilename ) ) {
				Intent intent = new Intent( this, AudioCacheSaver.class );
				putMap( filename, audioCache );
				intent.putExtra( EXTRA_FILENAME, filename );
				savingFilename = filename;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService( this, intent );
			}
		}
	}

	/**
	 * The loader is started as a plain service. A second request for the name already loading is
	 * dropped until that load reports back.
	 */
	final void startLoad( final String filename ) {
		if ( ( filename != null ) && ( filename.length() > 0 ) ) {
			if ( ! filename.equals( loadingFilename ) ) {
				Intent intent = new Intent( this, AudioCacheLoader.class );
				intent.putExtra( EXTRA_FILENAME, filename );
				loadingFilename = filename;
				startService( intent );
				if ( filename.equals( pendingLoadFilename ) ) pendingLoadFilename = "";
			}
		}
	}

	/**
	 * The order matters here. broadcastManager must exist before any receiver registers with it,
	 * and on O and later the channel must exist before a notification on it is posted.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
        notificationManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
		    final NotificationChannel channel = new NotificationChannel( NOTIFICATION_CHANNEL_AUDIO_CACHE,
                    getString( R.string.audio_manager_notification_channel ),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            channel.setShowBadge( false );
            channel.enableLights( false );
            channel.enableVibration( false );
            notificationManager.createNotificationChannel( channel  );
        }
		// A missing map, or the shared EMPTY one, is replaced with a fresh map, so this service
		// never attaches its callback to the shared instance.
		if ( ( cache == null ) || ( cache == AudioCacheMap.EMPTY ) ) {
			cache = new AudioCacheMap( defaultCacheSize, deleteListener );
		}
		cache.statusCallback = this.statusCallback;
        if ( downloaderReceiver == null ) {
            // These action strings must match exactly what the downloader sends, or its results
            // never reach this service.
            IntentFilter filter = new IntentFilter( "com.rennono.baby.crying.sounds.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.rennono.baby.crying.sounds.FileDownloader.broadcast.DOWNLOADING" );
            filter.addAction( "com.rennono.baby.crying.sounds.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "com.rennono.baby.crying.sounds.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "com.rennono.baby.crying.sounds.FileDownloader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
			downloaderReceiver = new FileDownloaderReceiver();
			if ( downloaderReceiver != null )
				broadcastManager.registerReceiver( downloaderReceiver, filter );
        }
		if ( saverReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.rennono.baby.crying.sounds.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "com.rennono.baby.crying.sounds.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.rennono.baby.crying.sounds.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver != null ) {
				broadcastManager.registerReceiver( saverReceiver, filter );
				savingFilename = "";
			}
		}
		if ( loaderReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.rennono.baby.crying.sounds.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "com.rennono.baby.crying.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			filter.addAction( "com.rennono.baby.crying.sounds.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "com.rennono.baby.crying.sounds.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( loaderReceiver != null ) {
				broadcastManager.registerReceiver( loaderReceiver, filter );
				loadingFilename = "";
			}
		}
		if ( updaterReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.rennono.baby.crying.sounds.AudioCacheUpdater.broadcast.SAVED" );
			filter.addAction( "com.rennono.baby.crying.sounds.AudioCacheUpdater.broadcast.CANCELLED" );
			filter.addAction( "com.rennono.baby.crying.sounds.AudioCacheUpdater.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if ( updaterReceiver != null )
				broadcastManager.registerReceiver( updaterReceiver, filter );

		}
	}

	/**
	 * Starts a download that does not overwrite or autoplay, with no autoplay intent.
	 */
	public final boolean downloadItem( final String fromUri ) {
        return download( fromUri, false, false, null );
    }

	/**
	 * Returns false, without touching the item, when NetworkChecker reports no network or the item
	 * is not cached. For a cached item it returns true, even when its path is empty and nothing is
	 * done.
	 */
	public final boolean deleteItem( final String fromUri ) {
		if ( ( cache != null ) && ( fromUri != null ) && ( fromUri.length() > 0 ) ) {
			if ( NetworkChecker.isAvailable() ) {
				if ( cache.isCached( fromUri ) ) {
					final String filename = cache.getFilePath( fromUri );
					if ( ( filename != null ) && ( filename.length() > 0 ) ) {
						// An existing file is deleted off the calling thread, and the item is
						// reset only when the callback reports success. If the file is already
						// gone, the item is reset at once and no DELETED broadcast is sent.
						if ( new File( filename ).exists() ) {
							new FileDeleteTask(
									new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleteFinished( final boolean success ) {
											if ( success ) {
												cache.setCached( fromUri, false );
												cache.setStatus( fromUri, CacheItem.Status.READY );
												broadcastDeleted( fromUri, filename );
											} else {
												broadcastErrorMessage( fromUri, getString( R.string.unable_to_delete_file, filename ) );
											}
										}
									} ).execute( filename );
						} else {
							cache.setCached( fromUri, false );
							cache.setStatus( fromUri, CacheItem.Status.READY );
						}

					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * These getters forward to the current map and fall back to an empty item, false or "" once it
	 * is null.
	 */
	public final CacheItem getItem( final String fromUri ) {
		if ( cache != null ) return cache.getItem( fromUri );
		else return CacheItem.empty();
	}

	public final boolean hasEntry( final String fromUri ) {
		if ( cache != null ) return cache.hasEntry( fromUri );
		else return false;
	}

	public final boolean isCached( final String fromUri ) {
		if ( cache != null ) return cache.isCached( fromUri );
		else return false;
	}

	public final String getFilePath( final String fromUri ) {
		if ( cache != null ) return cache.getFilePath( fromUri );
		else return "";
	}

	public final String getRelativePath( final String fromUri ) {
		if ( cache != null ) return cache.getRelativePath( fromUri );
		else return "";
	}

	/**
	 * Returns true when work was started, the URI is already pending, or a cached file is found on
	 * disk. It returns false for an empty URI, a missing cache or no network.
	 */
	public final boolean download( final String fromUri, final boolean redownload, final boolean forceNow, final PendingIntent autoplayIntent ) {
		if ( isPending( fromUri ) ) return true;
        if ( ( cache != null ) && ( fromUri != null ) && ( fromUri.length() > 0 ) ) {
            // A cached item whose file no longer exists falls through to a fresh download, just as
            // redownload does.
            if ( ! redownload && cache.isCached( fromUri ) ) {
                final String toPath = cache.getFilePath( fromUri );
                if ( new File( toPath ).exists() ) {
                    cache.setStatus( fromUri, CacheItem.Status.READY );
                    broadcastAlreadyInCache( fromUri, toPath );
                    return true;
                }
            }
            if ( NetworkChecker.isAvailable() ) {
				cache.setStatus( fromUri, CacheItem.Status.QUEUED );
                final String dirPath = cache.getDirectory();
                new File( dirPath ).mkdirs();
                // The path is stored on the item before the intent is built, so EXTRA_TO_PATH
                // reads back the same path the map now holds.
                String path =  cache.createPath( fromUri );
				cache.setPath( fromUri, path );
                Intent intent = new Intent( this, FileDownloader.class );
                intent.putExtra( EXTRA_FROM_URI, fromUri );
				intent.putExtra( EXTRA_TO_PATH, cache.getFilePath( fromUri ) );
                intent.putExtra( EXTRA_ACCEPT_HEADER, "audio/*" );
                intent.putExtra( EXTRA_AUTOPLAY, forceNow );
                // Tags the download with the current cache name. If the current cache changes
                // before the download finishes, the receiver hands the result to AudioCacheUpdater
                // for the tagged cache.
                intent.putExtra( EXTRA_AUDIO_CACHE_FILENAME, currentFilename );
				intent.putExtra( EXTRA_TIMESTAMP, System.currentTimeMillis() );
				if ( autoplayIntent != null ) {
					intent.putExtra( EXTRA_AUTOPLAY_INTENT, autoplayIntent );
				}
                intent.putExtra( EXTRA_OVERWRITE, false );
                final ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add( "text/html" );
                intent.putStringArrayListExtra( EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable );
                // Only a download that starts counts as active: the end of the download lowers the
                // count again.
                showForeground( getNotificationBuilder().setContentText( "" ).build() );
                startService( intent );
				// Marked only after the downloader has been started, so a second request for the
				// same URI now returns early at the top.
				markPending( fromUri );
                return true;
            }
        }
        return false;
    }

    @Override
	public IBinder onBind( Intent intent ) {
		return new LocalBinder<>( this );
	}

    /**
     * Returning true asks Android to call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind( Intent intent ) {
        return true;
    }

	/**
	 * Returns "" while no map is current.
	 */
	public final String getCacheDirectory() {
		String res = "";
		if ( cache != null ) res = cache.getDirectory();
		return res;
	}

	/**
	 * A record's file name is relative to the cache directory; an absolute one is kept as it is.
	 */
	public final String getCachePath( final String fileName ) {
		File file = new File( fileName );
		if ( ! file.isAbsolute() ) file = new File( getCacheDirectory(), fileName );
		return file.getAbsolutePath();
	}

	/**
	 * Handles results from AudioCacheUpdater, which records downloads in a cache other than the
	 * current one. It is started from FileDownloaderReceiver, and EXTRA_KEY holds the source URI.
	 * SAVED always re-broadcasts DOWNLOADED, while CANCELLED and ERROR send nothing. Only keys
	 * still pending lower the active count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.rennono.baby.crying.sounds.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {
				String key = intent.getStringExtra( EXTRA_KEY );
				if ( ( key != null ) && ( key.length() > 0 ) ) {
					String filePath = intent.getStringExtra( EXTRA_PATH );
					if ( intent.getBooleanExtra( EXTRA_AUTOPLAY, false ) ) {
						// A cancelled PendingIntent means the autoplay target is gone, so the
						// exception is dropped and the download still counts as done.
						final PendingIntent autoplayIntent = intent.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );
						if ( autoplayIntent != null ) {
							try {
								autoplayIntent.send();
							} catch ( PendingIntent.CanceledException e ) {}
						}
					}
					if ( isPending( key ) ) {
						if ( pendingDownloads != null ) {
							pendingDownloads.remove( key );
							if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
						}
						broadcastDownloaded( key, filePath );
						// Example: two downloads started give a count of 2. The first end takes it
						// to 1 and does nothing, and the second takes it to 0, which saves and
						// stops the foreground. The clamp keeps an extra end from leaving the
						// count negative.
						if ( --activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					} else {
						broadcastDownloaded( key, filePath );
					}
				}
			} else if ( "com.rennono.baby.crying.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {
				String key = intent.getStringExtra( EXTRA_KEY );
				if ( ( key != null ) && ( key.length() > 0 ) ) {
					if ( isPending( key ) ) {
						if ( pendingDownloads != null ) {
							pendingDownloads.remove( key );
							if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
						}
						if ( --activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			} else if ( "com.rennono.baby.crying.sounds.AudioCacheUpdater.broadcast.ERROR".equals( action ) ) {
				String key = intent.getStringExtra( EXTRA_KEY );
				if ( ( key != null ) && ( key.length() > 0 ) ) {
					if ( isPending( key ) ) {
						if ( pendingDownloads != null ) {
							pendingDownloads.remove( key );
							if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
						}
						if ( --activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. A plain LOADED is acted on only for the current name. A
	 * merge-and-delete LOADED folds another cache into the current one and retires that cache's
	 * file and registry entry. FILE_NOT_FOUND and ERROR report only the load this service is
	 * waiting for.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.rennono.baby.crying.sounds.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				if ( ( filename != null ) && ( filename.length() > 0 ) ) {
					if ( intent.getBooleanExtra( EXTRA_MERGE_AND_DELETE, false ) ) {
						boolean mergeAndDelete = false;
						// Merging only takes place for a name other than the current one whose map
						// the registry holds. Otherwise nothing is broadcast.
						if ( ( filename != null ) && ( filename.length() > 0 ) && ( !filename.equals( currentFilename ) ) ) {
							AudioCacheMap newCache = getMap( filename );
							if ( newCache != null ) {
								newCache.deleteListener = deleteListener;
								newCache.statusCallback = statusCallback;
								if ( ( newCache != cache ) && ( cache != null ) ) {
									newCache.mergeFrom( cache );
								}
								// The loaded map becomes current and is registered under
								// currentFilename, so the merged entries are saved under the
								// current name.
								cache = newCache;
								putMap( currentFilename, cache );
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete runs off the calling thread, and its
								// result is not used.
								File deleteFile = getFileStreamPath( filename );
								final String deletePath = deleteFile.getAbsolutePath();
								if ( deleteFile.exists() ) {
									new FileDeleteTask(
											new FileDeleteTask.DeleteCallback() {
												@Override
												public void onDeleteFinished( boolean success ) {
													// the merged cache file is simply discarded
												}
											} ).execute( deletePath );
								}
								// Once marked and unregistered, the old name counts as loaded in
								// isCacheLoaded and is not merged a second time.
								markNotFound( AudioCacheService.this, filename );
								if ( ( filename != null ) && ( filename.length() > 0 ) ) {
									if ( cacheMaps != null ) {
										cacheMaps.remove( filename );
									}
								}
								mergeAndDelete = true;
							}
						}
						if ( mergeAndDelete ) {
							// Stamping the change time makes the next saveIfChanged write the
							// merged entries.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded( filename );
						}
					} else {
						// Loads of any other name, which may come from an earlier request, are
						// ignored.
						if ( filename.equals( currentFilename ) ) {
							selectCache( filename, true );
							if ( filename.equals( pendingLoadFilename ) ) pendingLoadFilename = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded( filename );
							loadingFilename = "";
						}
					}
				}
			} else if ( "com.rennono.baby.crying.sounds.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				if ( ( filename != null ) && ( filename.equals( loadingFilename ) ) ) {
					broadcastCancelled( filename );
					loadingFilename = "";
				}
			} else if ( "com.rennono.baby.crying.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// A missing file for a merge-and-delete load is recorded as not found so it is not
				// tried again. A missing file for the awaited load is reported as a plain error.
				if ( intent.getBooleanExtra( EXTRA_MERGE_AND_DELETE, false ) ) {
					markNotFound( AudioCacheService.this, filename );
				} else {
					if ( ( filename != null ) && ( filename.equals( loadingFilename ) ) ) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ( "com.rennono.baby.crying.sounds.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Merge-and-delete failures are dropped silently, and the current cache is left as
				// it is.
				if ( ! intent.getBooleanExtra( EXTRA_MERGE_AND_DELETE, false ) ) {
					if ( ( filename != null ) && ( filename.equals( loadingFilename ) ) ) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles saver results, but only for the save named in savingFilename. Each of the three
	 * outcomes clears savingFilename and then starts a deferred load, if one was queued.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.rennono.baby.crying.sounds.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				if ( ( filename != null ) && ( filename.equals( savingFilename ) ) ) {
					// This is the only place lastSaveTime advances, which ends the changed state
					// seen by hasChangedSinceSave. It takes the time the save started, so a change
					// made while the save ran still counts as unsaved.
					lastSaveTime = saveStartTime;
					Intent broadcast = new Intent();
					broadcast.setAction( BROADCAST_ACTION_SAVED );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					broadcast.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( broadcast );
					savingFilename = "";
					// Clearing savingFilename first lets a later save of the same name start. The
					// deferred load starts only after this save's result has arrived.
					if ( ( pendingLoadFilename != null ) && ( pendingLoadFilename.length() > 0 ) ) {
						startLoad( pendingLoadFilename );
						pendingLoadFilename = "";
					}
				}
			} else if ( "com.rennono.baby.crying.sounds.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				if ( ( filename != null ) && ( filename.equals( savingFilename ) ) ) {
					broadcastCancelled( filename );
					savingFilename = "";
					if ( ( pendingLoadFilename != null ) && ( pendingLoadFilename.length() > 0 ) ) {
						startLoad( pendingLoadFilename );
						pendingLoadFilename = "";
					}
				}
			} else if ( "com.rennono.baby.crying.sounds.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				if ( ( filename != null ) && ( filename.equals( savingFilename ) ) ) {
					broadcastError();
					savingFilename = "";
					if ( ( pendingLoadFilename != null ) && ( pendingLoadFilename.length() > 0 ) ) {
						startLoad( pendingLoadFilename );
						pendingLoadFilename = "";
					}
				}
			}
		}
    }

    /**
     * Handles downloader broadcasts. Each one acts on the current map when it is tagged with the
     * current cache name or that map already has the URI. Results for other caches are handed on
     * to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
			String cacheFile = intent.getStringExtra( EXTRA_AUDIO_CACHE_FILENAME );
			// A missing tag counts as not current.
			boolean isCurrentCache = ( cacheFile != null ) && ( cacheFile.equals( currentFilename ) );
			if ( "com.rennono.baby.crying.sounds.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {
				String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
				if ( ( fromUri != null ) && ( fromUri.length() > 0 ) ) {
					if ( isCurrentCache || cache.hasEntry( fromUri ) ) {
						String toPath = intent.getStringExtra( AudioCacheService.EXTRA_TO_PATH );
						cache.setStatus( fromUri, CacheItem.Status.DOWNLOADING );
						// Also marks downloads that started by other routes, so a download() call
						// for the same URI returns early while it runs.
						markPending( fromUri );
						broadcastDownloading( fromUri, toPath );
					}
				}
			}
            if ( "com.rennono.baby.crying.sounds.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
                String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) ) {
					if ( isCurrentCache || cache.hasEntry( fromUri ) ) {
						// since successful, add this fromUri and cached file to the audio cache
						String toPath = intent.getStringExtra( EXTRA_TO_PATH );
						cache.setCached( fromUri, true );
						cache.setStatus( fromUri, CacheItem.Status.DOWNLOADED );
						if ( intent.getBooleanExtra( EXTRA_AUTOPLAY, false ) ) {
							final PendingIntent autoplayIntent = intent.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );
							if ( autoplayIntent != null ) {
								try {
									autoplayIntent.send();
								} catch ( PendingIntent.CanceledException e ) {}
							}
						}
						// The pending mark is read before it is removed, because it decides
						// whether this end lowers the active count.
						boolean active = isCurrentCache || isPending( fromUri );
						if ( pendingDownloads != null ) {
							pendingDownloads.remove( fromUri );
							if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
						}
						broadcastDownloaded( fromUri, toPath );
						if ( active ) {
							if ( --activeDownloads <= 0 ) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground( true );
							}
						}
					}
					// For a tagged cache other than the current one, the updater writes the result
					// into that cache's file, carrying the downloader's extras plus the key and
					// path. Because the pending mark was removed above, the updater's SAVED for
					// this key does not lower the count a second time.
					if ( ! isCurrentCache ) {
						final String toPath = intent.getStringExtra( EXTRA_TO_PATH );
						if ( ( cacheFile != null ) && ( cacheFile.length() > 0 ) &&
								( fromUri != null ) && ( fromUri.length() > 0 ) &&
								( toPath != null ) && ( toPath.length() > 0 )
								) {
							Intent updateIntent = new Intent( "com.rennono.baby.crying.sounds.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class
							);
							if ( intent != null ) updateIntent.putExtras( intent.getExtras() );
							updateIntent.putExtra( EXTRA_AUDIO_CACHE_FILENAME, cacheFile );
							updateIntent.putExtra( EXTRA_KEY, fromUri );
							updateIntent.putExtra( EXTRA_PATH, toPath );
							ContextCompat.startForegroundService( AudioCacheService.this, updateIntent );
						}
					}
                }
            } else if ( "com.rennono.baby.crying.sounds.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
				String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
				if ( ( fromUri != null ) && ( fromUri.length() > 0 ) ) {
					if ( isCurrentCache || cache.hasEntry( fromUri ) ) {
						long progress = intent.getLongExtra( EXTRA_PROGRESS_BYTES, 0 );
						long total = intent.getLongExtra( EXTRA_TOTAL_BYTES, 0 );
						String path = intent.getStringExtra( EXTRA_TO_PATH );
						// Example: the path "/x/cache/a.mp3" gives "a.mp3". A backslash is tried
						// only when no slash is found, and a path with neither is shown whole.
						String filename = "";
						if ( path != null ) {
							filename = path;
							int index = filename.lastIndexOf( '/' );
							if ( index < 0 ) index = filename.lastIndexOf( '\\' );
							if ( index >= 0 ) {
								filename = filename.substring( index + 1 );
							}
						}
						final Notification notification = getNotificationBuilder()
								.setContentText( filename )
								.setProgress( (int)total, (int)progress, false )
								.build();
						// Uses the foreground notification's id, so progress replaces that
						// notification in place instead of adding a second one.
						notificationManager.notify( R.id.audio_download_notification, notification );
					}
				}
            } else if ( "com.rennono.baby.crying.sounds.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
                String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
				if ( ( fromUri != null ) && ( fromUri.length() > 0 ) ) {
					if ( isCurrentCache || cache.hasEntry( fromUri ) ) {
						// Like ERROR below, an end that was neither tagged current nor pending
						// changes the status only and leaves the active count alone.
						cache.setStatus( fromUri, CacheItem.Status.CANCELLED );
						if ( isCurrentCache || isPending( fromUri ) ) {
							if ( pendingDownloads != null ) {
								pendingDownloads.remove( fromUri );
								if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
							}
							if ( --activeDownloads <= 0 ) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground( true );
							}
						}
					}
				}
            } else if ( "com.rennono.baby.crying.sounds.FileDownloader.broadcast.ERROR".equals( action ) ) {
                String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
				if ( ( fromUri != null ) && ( fromUri.length() > 0 ) ) {
					if ( isCurrentCache || cache.hasEntry( fromUri ) ) {
						cache.setStatus( fromUri, CacheItem.Status.ERROR );
						final String message = intent.getStringExtra( EXTRA_ERROR_MESSAGE );
						if ( ( message != null ) && ( message.length() > 0 ) ) {
							Intent broadcast = new Intent();
							broadcast.setAction( BROADCAST_ACTION_ERROR );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							broadcast.putExtra( EXTRA_ERROR_MESSAGE, message );
							broadcast.putExtra( EXTRA_FILE, fromUri );
							broadcastManager.sendBroadcast( broadcast );
						} else {
							broadcastError();
						}
						if ( isCurrentCache || isPending( fromUri ) ) {
							if ( pendingDownloads != null ) {
								pendingDownloads.remove( fromUri );
								if ( pendingDownloads.isEmpty() ) pendingDownloads = null;
							}
							if ( --activeDownloads <= 0 ) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground( true );
							}
						}
					}
				}
            }
        }
    }

	@Override
	public void onTaskRemoved( Intent rootIntent ) {
		super.onTaskRemoved( rootIntent );
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * ACTION_START only creates or keeps the service running. Every other command works on the
	 * current cache.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		String command = intent.getAction();
		if ( command.equals( ACTION_START ) ) {
			// nothing to do, starting the service is enough
		} else if ( command.equals( ACTION_SAVE_CACHE ) ) {
			String filename = intent.getStringExtra( EXTRA_FILENAME );
			// A save without a name falls back to currentFilename. If that is also empty,
			// startSaver ignores the request.
			if ( ( filename == null ) || ( filename.length() == 0 ) ) {
				if ( ( currentFilename != null ) && ( currentFilename.length() > 0 ) ) {
					filename = currentFilename;
				}
			}
			// ONLY_IF_CHANGED skips the save when nothing changed since the last completed save.
			// Without it, the save runs regardless.
			if ( intent.getBooleanExtra( EXTRA_ONLY_IF_CHANGED, false ) ) {
				if ( hasChangedSinceSave() ) {
					save( filename );
				}
			} else {
				save( filename );
			}
		} else if ( command.equals( ACTION_LOAD_CACHE ) ) {
			String filename = intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
			if ( ( filename == null ) || ( filename.length() == 0 ) ) {
				if ( ( currentFilename != null ) && ( currentFilename.length() > 0 ) ) {
					filename = currentFilename;
				}
			}
			startLoad( filename );
		} else if ( command.equals( ACTION_SET_ITEM ) ) {
			// items are set by the cache updater, nothing to do here
		} else if ( command.equals( ACTION_DOWNLOAD ) ) {
			String fromUri = intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI );
			// EXTRA_OVERWRITE maps to redownload, and EXTRA_AUTOPLAY maps to forceNow.
			boolean redownload = intent.getBooleanExtra( AudioCacheService.EXTRA_OVERWRITE, false );
			boolean forceNow = intent.getBooleanExtra( AudioCacheService.EXTRA_AUTOPLAY, false );
			PendingIntent autoplayIntent = intent.getParcelableExtra( AudioCacheService.EXTRA_AUTOPLAY_INTENT );
			download( fromUri, redownload, forceNow, autoplayIntent );
		} else if ( command.equals( ACTION_DELETE ) ) {
			String fromUri = intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI );
			if ( ( fromUri != null ) && ( fromUri.length() > 0 ) ) {
				deleteItem( fromUri );
			}
		}
		// START_NOT_STICKY means that if the process is killed, the system does not restart the
		// service until a new start request arrives.
		return START_NOT_STICKY;
	}

	/**
	 * The receivers are removed first, so no broadcast reaches the cache while it is being torn
	 * down.
	 */
	@Override
	public void onDestroy() {
	    if ( downloaderReceiver != null ) {
			broadcastManager.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}
		if ( saverReceiver != null ) {
			broadcastManager.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			// Clearing savingFilename here means the final saveIfChanged below is not skipped as a
			// duplicate of a save still in flight.
			savingFilename = "";
		}
		if ( loaderReceiver != null ) {
			broadcastManager.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFilename = "";
		}
		if ( updaterReceiver != null ) {
			broadcastManager.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}
		// This has to run before the cache is set to null. startSaver registers the map under
		// currentFilename, and the saver then finds it by that name after this service has gone.
		saveIfChanged();
		if ( cache != null ) {
			cache.statusCallback = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

}
