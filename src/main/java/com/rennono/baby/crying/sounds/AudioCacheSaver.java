/*
 * Saves a registered cache map in the background. AudioCacheService starts this service in the
 * foreground with a file name. onStartCommand puts up the notification before the IntentService
 * queues the intent, and onHandleIntent then looks the map up by that name and calls
 * AudioCacheMap.save. A SAVED or ERROR reply tells the service whether the file was written.
 */
package com.rennono.baby.crying.sounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under EXTRA_FILENAME to that file in the
 * app's private files, and answers with a SAVED or ERROR broadcast that carries the file name.
 */
public class AudioCacheSaver extends IntentService {

	final static String BROADCAST_ACTION_SAVED = "com.rennono.baby.crying.sounds.AudioCacheSaver.broadcast.SAVED";
	final static String BROADCAST_ACTION_ERROR = "com.rennono.baby.crying.sounds.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super( "AudioCacheSaver" );
	}

	/**
	 * The notification that the saver and the updater show while they run in the foreground. It
	 * shares the id of the download notification, whose channel AudioCacheService creates.
	 */
	static Notification buildNotification( final Context context ) {
		// Because this shares the download notification's id, the saving notice and the download
		// notice replace each other instead of stacking; alert-once keeps repeated saves quiet.
		return new NotificationCompat.Builder( context, AudioCacheService.NOTIFICATION_CHANNEL_AUDIO_CACHE )
				.setContentTitle( context.getString( R.string.status_saving_cache ) )
				.setCategory( Notification.CATEGORY_SERVICE )
				.setSmallIcon( android.R.drawable.stat_sys_download )
				.setOnlyAlertOnce( true )
				.setOngoing( true )
				.setShowWhen( false )
				.build();
	}

	/**
	 * AudioCacheService starts this with startForegroundService, so each start enters the
	 * foreground at once, as Android O and later require.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Runs on every start, before super hands the intent to the worker thread.
		startForeground( R.id.audio_download_notification, buildNotification( this ) );
		// super queues the intent; the IntentService stops itself once its queue is empty, and
		// that also ends the foreground state.
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		final String filename = intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
		final Intent reply = new Intent();
		reply.addCategory( Intent.CATEGORY_DEFAULT );
		reply.putExtra( AudioCacheService.EXTRA_FILENAME, filename );
		// getMap only looks the map up; the saver never creates one.
		final AudioCacheMap cache = AudioCacheService.getMap( filename );
		if ( cache != null ) {
			try {
				// getFileStreamPath gives a file in the app's private files directory and requires
				// a plain name with no path separators.
				cache.save( getFileStreamPath( filename ) );
				reply.setAction( BROADCAST_ACTION_SAVED );
			} catch ( IOException e ) {
				reply.setAction( BROADCAST_ACTION_ERROR );
				reply.putExtra( AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage() );
			}
		} else {
			// nothing is registered under the name, so there is nothing to write
			reply.setAction( BROADCAST_ACTION_ERROR );
		}
		// Every request gets one reply; an ERROR without a message means no map was registered
		// under the name.
		LocalBroadcastManager.getInstance( this ).sendBroadcast( reply );
	}
}
