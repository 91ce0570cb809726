/*
 * Records live in an access-ordered LinkedHashMap capped at maxEntries. Any setter that creates a
 * record through obtain may push out the eldest one, which removeEldestEntry parks in evicted
 * while the lock is held. deleteEvicted then removes those files and calls deleteListener after
 * the lock is released. Status changes reach statusCallback the same way, outside the lock. save
 * and load turn the records into and out of a JSON file, and mergeFrom copies another map's
 * records in.
 */
package com.rennono.baby.crying.sounds;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of the audio cache, keyed by the URI of each source. It holds at most maxEntries
 * records: one more drops the record used least recently and deletes its file, which is reported
 * through deleteListener. The service, its receivers, the cache services and the activity's sync
 * task all use the same map, so every method locks it; the listeners are called outside the lock.
 *
 * The cache file is JSON in the app's private files:
 * {"version":1,"items":[{"uri":…,"fileName":…,"downloaded":…,"status":…,"size":…,"position":…},…]}
 * with the least recently used record first.
 */
public class AudioCacheMap {

	/**
	 * A map of size 0, which keeps no records: setters leave it empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap( 0, null );

	/**
	 * Called for each record the size limit dropped, with its URI, the absolute path of its file
	 * and whether the delete worked; it is called only when that file existed.
	 */
	public interface DeleteListener {
		void onDeleted( String fromUri, String filename, boolean success );
	}

	/**
	 * Both listeners are read outside the lock and may be attached after construction, so they are
	 * volatile.
	 */
	volatile Callback statusCallback;
	volatile DeleteListener deleteListener;

	/**
	 * Written into every saved file as "version"; load does not read it.
	 */
	private static final int FILE_VERSION = 1;

	private final int maxEntries;
	private final LinkedHashMap<String, CacheItem> items;
	// Records dropped by the size limit, whose files are deleted once the lock is let go.
	private final List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();

	public AudioCacheMap( final int maxEntries, final DeleteListener deleteListener ) {
		this.maxEntries = maxEntries;
		this.deleteListener = deleteListener;
		// Access order, so the eldest entry is the one used least recently.
		items = new LinkedHashMap<String, CacheItem>( 16, 0.75f, true ) {
			@Override
			protected boolean removeEldestEntry( final Map.Entry<String, CacheItem> eldest ) {
				// put calls this after inserting, so size is already one over the limit: with
				// maxEntries 3, the fourth put sees size 4 and drops the least recently used
				// record. A SimpleEntry copy keeps the key and record after the map removes its
				// own entry.
				if ( size() > AudioCacheMap.this.maxEntries ) {
					evicted.add( new AbstractMap.SimpleEntry<>( eldest ) );
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * The record for the URI, created when there is none. Null for a null or empty URI, and in a map
	 * of size 0. The caller holds the lock.
	 */
	private CacheItem obtain( final String fromUri ) {
		// Refusing here keeps EMPTY, and any map of size 0, free of records, and keeps blank keys
		// out of the file.
		if ( ( fromUri == null ) || ( fromUri.length() == 0 ) || ( maxEntries <= 0 ) ) return null;
		// In access order, get moves an existing record to the most recently used end, so every
		// setter counts as a use.
		CacheItem item = items.get( fromUri );
		if ( item == null ) {
			item = new CacheItem();
			// This put may evict another record into evicted; every caller runs deleteEvicted once
			// it has let go of the lock.
			items.put( fromUri, item );
		}
		return item;
	}

	/**
	 * Deletes the files of the records that the size limit dropped and reports each one.
	 */
	private void deleteEvicted() {
		final List<Map.Entry<String, CacheItem>> dropped;
		synchronized ( this ) {
			// Copying and clearing the list under the lock lets the file deletes and listener
			// calls run unlocked, and a second caller finds nothing left to delete twice.
			if ( evicted.isEmpty() ) return;
			dropped = new ArrayList<>( evicted );
			evicted.clear();
		}
		for ( Map.Entry<String, CacheItem> entry : dropped ) {
			final String fileName = entry.getValue().fileName;
			if ( ( fileName != null ) && ( fileName.length() > 0 ) ) {
				// resolve turns a relative stored name into a path in the cache directory.
				final File file = new File( resolve( fileName ) );
				// A file that is already gone is skipped without any listener call.
				if ( file.exists() ) {
					final boolean success = file.delete();
					final DeleteListener listener = deleteListener;
					if ( listener != null ) listener.onDeleted( entry.getKey(), file.getAbsolutePath(), success );
				}
			}
		}
	}

	private void notifyStatus( final String fromUri, final CacheItem.Status status ) {
		// The field is read once into a local, so it cannot turn null between the check and the
		// call.
		final Callback callback = statusCallback;
		if ( callback != null ) callback.onStatusChanged( fromUri, status );
	}

	public final void setSize( final String fromUri, final int numBytes ) {
		synchronized ( this ) {
			final CacheItem item = obtain( fromUri );
			if ( item != null ) item.size = numBytes;
		}
		// This runs even when nothing was created; it returns at once when evicted is empty.
		deleteEvicted();
	}

	public final void setStatusAndSize( final String fromUri, final int numBytes, final CacheItem.Status status ) {
		boolean changed = false;
		synchronized ( this ) {
			final CacheItem item = obtain( fromUri );
			if ( item != null ) {
				item.size = numBytes;
				// The status is compared before it is overwritten, so setting the same status
				// twice notifies only once.
				changed = ( item.status != status );
				item.status = status;
			}
		}
		deleteEvicted();
		// The callback runs after the lock is released, so it does not hold this map's lock.
		if ( changed ) notifyStatus( fromUri, status );
	}

	/**
	 * statusCallback hears of it only when the status really changes.
	 */
	public final void setStatus( final String fromUri, final CacheItem.Status status ) {
		boolean changed = false;
		synchronized ( this ) {
			final CacheItem item = obtain( fromUri );
			if ( item != null ) {
				changed = ( item.status != status );
				item.status = status;
			}
		}
		deleteEvicted();
		if ( changed ) notifyStatus( fromUri, status );
	}

	/**
	 * NONE when the URI has no record.
	 */
	public final synchronized CacheItem.Status getStatus( final String fromUri ) {
		// Readers do not go through obtain, so they never create a record, but in access order a
		// hit still counts as a use.
		final CacheItem item = ( fromUri != null ) ? items.get( fromUri ) : null;
		return ( item != null ) ? item.status : CacheItem.Status.NONE;
	}

	public final void setCached( final String fromUri, final boolean cached ) {
		synchronized ( this ) {
			final CacheItem item = obtain( fromUri );
			if ( item != null ) item.downloaded = cached;
		}
		deleteEvicted();
	}

	public final synchronized boolean isCached( final String fromUri ) {
		final CacheItem item = ( fromUri != null ) ? items.get( fromUri ) : null;
		return ( item != null ) && item.downloaded;
	}

	public final void setPlaybackPosition( final String fromUri, final int position ) {
		synchronized ( this ) {
			final CacheItem item = obtain( fromUri );
			if ( item != null ) item.playbackPosition = position;
		}
		deleteEvicted();
	}

	/**
	 * The absolute path of the record's file, or "" when it has none.
	 */
	public final synchronized String getFilePath( final String fromUri ) {
		final CacheItem item = ( fromUri != null ) ? items.get( fromUri ) : null;
		// A record with an empty name counts as having no file.
		if ( ( item == null ) || ( item.fileName.length() == 0 ) ) return "";
		return resolve( item.fileName );
	}

	/**
	 * The record's file name as stored, relative to the cache directory, or "" when it has none.
	 */
	public final synchronized String getRelativePath( final String fromUri ) {
		final CacheItem item = ( fromUri != null ) ? items.get( fromUri ) : null;
		return ( item != null ) ? item.fileName : "";
	}

	/**
	 * A copy of the record, so a reader on another thread sees it whole; CacheItem.empty() when
	 * the URI has no record.
	 */
	public final synchronized CacheItem getItem( final String fromUri ) {
		final CacheItem item = ( fromUri != null ) ? items.get( fromUri ) : null;
		return ( item != null ) ? new CacheItem( item ) : CacheItem.empty();
	}

	public final synchronized boolean hasEntry( final String fromUri ) {
		return ( fromUri != null ) && items.containsKey( fromUri );
	}

	/**
	 * The folder for downloaded audio: audio_cache in the app's own folder on shared storage, which
	 * the app may use without a storage permission. It is not created here.
	 */
	public final String getDirectory() {
		// The path is built from the shared storage root and a fixed package folder, not from a
		// Context.
		return new File( Environment.getExternalStorageDirectory(),
				"Android/data/com.rennono.baby.crying.sounds/files/audio_cache" ).getAbsolutePath();
	}

	/**
	 * A path in the cache directory named after the URI's file name. When another record already
	 * uses that name, a number is added before the extension: "a.mp3" becomes "a-1.mp3".
	 */
	public final synchronized String createPath( final String fromUri ) {
		// Example: for a URI ending in cry.mp3, guessFileName gives "cry.mp3"; if other records
		// hold "cry.mp3" and "cry-1.mp3", the loop tries cry-1.mp3, then cry-2.mp3, and returns
		// <directory>/cry-2.mp3.
		String name = URLUtil.guessFileName( fromUri, null, null );
		final int dot = name.lastIndexOf( '.' );
		// The test is dot > 0, not >= 0, so a name such as ".ogg" is treated as all base, and its
		// number goes at the end.
		final String base = ( dot > 0 ) ? name.substring( 0, dot ) : name;
		final String extension = ( dot > 0 ) ? name.substring( dot ) : "";
		// Names are compared with the stored fileName, which setPath makes relative for files
		// inside the cache directory; the URI's own record never counts as a clash.
		for ( int n = 1; isNameTaken( name, fromUri ); ++n ) {
			name = base + "-" + n + extension;
		}
		return new File( getDirectory(), name ).getAbsolutePath();
	}

	/**
	 * Scans every record in turn; the caller holds the lock.
	 */
	private boolean isNameTaken( final String name, final String fromUri ) {
		for ( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
			if ( name.equals( entry.getValue().fileName ) && ! entry.getKey().equals( fromUri ) ) return true;
		}
		return false;
	}

	/**
	 * Stores the path relative to the cache directory when it lies inside it, otherwise as given.
	 */
	public final void setPath( final String fromUri, final String path ) {
		synchronized ( this ) {
			final CacheItem item = obtain( fromUri );
			if ( item != null ) {
				String fileName = ( path != null ) ? path : "";
				final String directory = getDirectory() + File.separator;
				// Example: with the directory /x/audio_cache, "/x/audio_cache/a.mp3" is stored as
				// "a.mp3", while "/y/a.mp3" stays as given. The added separator keeps
				// "/x/audio_cache2/a.mp3" from matching.
				if ( fileName.startsWith( directory ) ) fileName = fileName.substring( directory.length() );
				item.fileName = fileName;
			}
		}
		deleteEvicted();
	}

	private String resolve( final String fileName ) {
		File file = new File( fileName );
		// Relative names are taken against the cache directory; absolute ones are used as they
		// are.
		if ( ! file.isAbsolute() ) file = new File( getDirectory(), fileName );
		return file.getAbsolutePath();
	}

	/**
	 * Copies every record of other into this map, replacing records for the same URI: other holds
	 * the newer entries. The listeners of neither map are told.
	 */
	public final void mergeFrom( final AudioCacheMap other ) {
		if ( ( other == null ) || ( other == this ) ) return;
		// Records are copied under the other map's lock and put under this one's, and the two
		// locks are never held together.
		final Map<String, CacheItem> records = new LinkedHashMap<>();
		synchronized ( other ) {
			for ( Map.Entry<String, CacheItem> entry : other.items.entrySet() ) {
				// The records are copied, so later changes in the other map do not reach this one.
				records.put( entry.getKey(), new CacheItem( entry.getValue() ) );
			}
		}
		synchronized ( this ) {
			// Without this check, a map of size 0 would take each record and evict it at once, and
			// deleteEvicted would then delete the other map's files. putAll keeps the other map's
			// order, so with more records than maxEntries only the last ones stay.
			if ( maxEntries > 0 ) items.putAll( records );
		}
		deleteEvicted();
	}

	/**
	 * Writes the records to file through a temporary file beside it, so a reader never sees half a
	 * cache file. A download that was running is written as QUEUED: after a restart nothing runs
	 * it, and the activity queues QUEUED records again.
	 */
	final void save( final File file ) throws IOException {
		final String text;
		try {
			// The JSON text is built under the lock, but the file is written after the lock is
			// released, so other threads do not wait on disk I/O.
			synchronized ( this ) {
				final JSONArray array = new JSONArray();
				// Iterating does not change the access order, so the file lists the least recently
				// used record first.
				for ( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
					final CacheItem item = entry.getValue();
					final CacheItem.Status status = ( item.status == CacheItem.Status.DOWNLOADING ) ? CacheItem.Status.QUEUED : item.status;
					final JSONObject record = new JSONObject();
					record.put( "uri", entry.getKey() );
					record.put( "fileName", item.fileName );
					record.put( "downloaded", item.downloaded );
					record.put( "status", status.name() );
					record.put( "size", item.size );
					record.put( "position", item.playbackPosition );
					array.put( record );
				}
				final JSONObject root = new JSONObject();
				root.put( "version", FILE_VERSION );
				root.put( "items", array );
				text = root.toString();
			}
		} catch ( JSONException e ) {
			throw new IOException( e.getMessage(), e );
		}
		// The temporary file sits in the same directory as the target, so the rename below stays
		// within one file system.
		final File temp = File.createTempFile( file.getName(), ".tmp", file.getParentFile() );
		boolean saved = false;
		try {
			final OutputStream out = new FileOutputStream( temp );
			try {
				out.write( text.getBytes( "UTF-8" ) );
			} finally {
				out.close();
			}
			// A failed rename becomes an IOException, and the finally below then removes the
			// temporary file.
			if ( ! temp.renameTo( file ) ) throw new IOException( "Unable to write " + file.getAbsolutePath() );
			saved = true;
		} finally {
			// Any failure before the rename, including the write itself, removes the temporary
			// file so none pile up beside the cache file.
			if ( ! saved ) temp.delete();
		}
	}

	/**
	 * Adds the records that save wrote to file, in their order. FileNotFoundException when there
	 * is no such file; an unreadable file gives an IOException. An unknown status reads as NONE.
	 */
	final void load( final File file ) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// FileNotFoundException from this constructor goes to the caller unchanged: the loader
		// reports FILE_NOT_FOUND and the updater starts an empty map.
		final InputStream in = new FileInputStream( file );
		try {
			final byte[] buffer = new byte[ 8192 ];
			int count;
			while ( ( count = in.read( buffer ) ) != -1 ) bytes.write( buffer, 0, count );
		} finally {
			in.close();
		}
		try {
			final JSONArray array = new JSONObject( bytes.toString( "UTF-8" ) ).getJSONArray( "items" );
			synchronized ( this ) {
				// Records are added in file order through obtain, so the last one read becomes the
				// most recently used. A file longer than maxEntries keeps only its last maxEntries
				// records, and the rest go through evicted. Records already in the map for other
				// URIs stay, and a parse error part way through leaves the records read so far in
				// place.
				for ( int i = 0; i < array.length(); ++i ) {
					final JSONObject record = array.getJSONObject( i );
					// A blank uri gives null, and that record is skipped.
					final CacheItem item = obtain( record.getString( "uri" ) );
					if ( item == null ) continue;
					item.fileName = record.optString( "fileName", "" );
					item.downloaded = record.optBoolean( "downloaded", false );
					try {
						item.status = CacheItem.Status.valueOf( record.optString( "status", "NONE" ) );
					} catch ( IllegalArgumentException e ) {
						item.status = CacheItem.Status.NONE;
					}
					item.size = record.optInt( "size", 0 );
					item.playbackPosition = record.optInt( "position", 0 );
				}
			}
		} catch ( JSONException e ) {
			throw new IOException( "Unreadable cache file " + file.getName() + ": " + e.getMessage(), e );
		}
		// Files of records dropped while loading are deleted here, after the lock is released.
		deleteEvicted();
	}
}
