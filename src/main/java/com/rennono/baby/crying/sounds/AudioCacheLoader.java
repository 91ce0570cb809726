/*
 * Loads a saved audio-cache file in the background. Each intent names a file, and a fresh map,
 * sized by AudioCacheService.defaultCacheSize, is filled from it. The map is registered through
 * AudioCacheService.putMap before the reply goes out. The service learns the outcome only from the
 * local broadcast, so it must look the map up by name after LOADED arrives.
 */
package com.rennono.baby.crying.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's private files into a new map, which
 * it registers with AudioCacheService.putMap under that name. It answers with LOADED,
 * FILE_NOT_FOUND or ERROR, each carrying the file name and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

	final static String BROADCAST_ACTION_LOADED = "com.rennono.baby.crying.sounds.AudioCacheLoader.broadcast.LOADED";
	final static String BROADCAST_ACTION_FILE_NOT_FOUND = "com.rennono.baby.crying.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	final static String BROADCAST_ACTION_ERROR = "com.rennono.baby.crying.sounds.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super( "AudioCacheLoader" );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		final String filename = intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
		final Intent reply = new Intent();
		reply.addCategory( Intent.CATEGORY_DEFAULT );
		reply.putExtra( AudioCacheService.EXTRA_FILENAME, filename );
		// The flag is passed through unchanged so the receiver knows what to do with the loaded
		// map; when it is absent it reads as false.
		reply.putExtra( AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra( AudioCacheService.EXTRA_MERGE_AND_DELETE, false ) );
		try {
			// There is no delete listener yet, so records that the size limit drops while loading
			// have their files deleted without any report.
			final AudioCacheMap cache = new AudioCacheMap( AudioCacheService.defaultCacheSize(), null );
			cache.load( getFileStreamPath( filename ) );
			// The service attaches its listeners when it takes the map up on LOADED.
			AudioCacheService.putMap( filename, cache );
			reply.setAction( BROADCAST_ACTION_LOADED );
		} catch ( FileNotFoundException e ) {
			// This is caught ahead of IOException, which it extends, so a missing file is reported
			// apart from an unreadable one.
			reply.setAction( BROADCAST_ACTION_FILE_NOT_FOUND );
		} catch ( IOException e ) {
			reply.setAction( BROADCAST_ACTION_ERROR );
			// The exception message may be null.
			reply.putExtra( AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage() );
		}
		// Exactly one reply is sent for each request, whatever the outcome.
		LocalBroadcastManager.getInstance( this ).sendBroadcast( reply );
	}
}
