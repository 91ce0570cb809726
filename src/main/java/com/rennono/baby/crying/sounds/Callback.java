/*
 * Status changes arrive with the source URI that keys the record.
 */
package com.rennono.baby.crying.sounds;

/**
 * Told by AudioCacheMap whenever the status of a record changes.
 */
public interface Callback {
	void onStatusChanged( String fromUri, CacheItem.Status status );
}
