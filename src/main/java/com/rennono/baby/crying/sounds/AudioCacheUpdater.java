/*
 * Marks a finished download in a cache file that may not be the one loaded as current.
 * onHandleIntent uses the map registered under that name when there is one, or else loads the file
 * into a fresh map. It then sets the path, the downloaded flag and the DOWNLOADED status, and
 * saves the file. Like the saver, it enters the foreground with the shared notification on every
 * start. The reply echoes the request's extras, so the receiver gets back everything the request
 * carried.
 */
package com.rennono.baby.crying.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * EXTRA_KEY as downloaded to EXTRA_PATH in the cache named by EXTRA_AUDIO_CACHE_FILENAME and
 * writes that file. A map registered under the name is updated too, so a later save of it keeps
 * the record. The SAVED or ERROR answer carries all the request's extras (KEY, PATH, the autoplay
 * flag and PendingIntent).
 */
public class AudioCacheUpdater extends IntentService {

	final static String ACTION_SET_DOWNLOADED = "com.rennono.baby.crying.sounds.AudioCacheUpdater.action.SET_DOWNLOADED";
	final static String BROADCAST_ACTION_SAVED = "com.rennono.baby.crying.sounds.AudioCacheUpdater.broadcast.SAVED";
	final static String BROADCAST_ACTION_ERROR = "com.rennono.baby.crying.sounds.AudioCacheUpdater.broadcast.ERROR";

	public AudioCacheUpdater() {
		super( "AudioCacheUpdater" );
	}

	/**
	 * Started with startForegroundService, so each start enters the foreground at once.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		startForeground( R.id.audio_download_notification, AudioCacheSaver.buildNotification( this ) );
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		// Any other action is ignored and gets no reply.
		if ( ! ACTION_SET_DOWNLOADED.equals( intent.getAction() ) ) return;
		final String filename = intent.getStringExtra( AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME );
		final String key = intent.getStringExtra( AudioCacheService.EXTRA_KEY );
		final String path = intent.getStringExtra( AudioCacheService.EXTRA_PATH );
		final Intent reply = new Intent();
		reply.addCategory( Intent.CATEGORY_DEFAULT );
		// Every extra of the request, including EXTRA_AUDIO_CACHE_FILENAME, is copied into the
		// reply.
		reply.putExtras( intent.getExtras() );
		try {
			final File file = getFileStreamPath( filename );
			AudioCacheMap cache = AudioCacheService.getMap( filename );
			if ( cache == null ) {
				// A fresh map has no listeners, so neither evictions nor the status change below
				// are reported to anyone.
				cache = new AudioCacheMap( AudioCacheService.defaultCacheSize(), null );
				try {
					cache.load( file );
				} catch ( FileNotFoundException e ) {
					// no such cache file yet: it starts with this record
				}
			}
			// setPath creates the record when it is missing, and setCached and setStatus then
			// update it. All three go through obtain, so a blank key leaves the map untouched, and
			// the save below writes it back unchanged.
			cache.setPath( key, path );
			cache.setCached( key, true );
			cache.setStatus( key, CacheItem.Status.DOWNLOADED );
			// The file is written even when the map was registered, so the record reaches disk
			// without waiting for another save.
			cache.save( file );
			reply.setAction( BROADCAST_ACTION_SAVED );
		} catch ( IOException e ) {
			reply.setAction( BROADCAST_ACTION_ERROR );
			reply.putExtra( AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage() );
		}
		LocalBroadcastManager.getInstance( this ).sendBroadcast( reply );
	}
}
