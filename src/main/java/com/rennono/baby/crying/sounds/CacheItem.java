/*
 * A plain mutable record. The copy constructor takes a snapshot whose fields (primitives, an enum
 * and a String) change independently of the original.
 */
package com.rennono.baby.crying.sounds;

/**
 * One record of the audio cache, kept by AudioCacheMap under the URI of its source. fileName is
 * relative to the cache directory (AudioCacheService.getCachePath makes it absolute), or "" while
 * no file has been assigned.
 */
public class CacheItem {

	public enum Status {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	/**
	 * Set separately from status; nothing here keeps the two in step.
	 */
	public boolean downloaded;
	public Status status = Status.NONE;
	public String fileName = "";
	public int size;
	public int playbackPosition;

	public CacheItem() {
	}

	CacheItem( final CacheItem other ) {
		downloaded = other.downloaded;
		status = other.status;
		fileName = other.fileName;
		size = other.size;
		playbackPosition = other.playbackPosition;
	}

	/**
	 * A new record with nothing downloaded and status NONE, for a URI that has no record.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
