/*
 * Holds a track's artist, album and year. read creates a MediaMetadataRetriever, lets the Source
 * attach the track's data, pulls the three tags and always releases the retriever. A failure while
 * attaching or reading gives null rather than an exception, so callers must check for null.
 */
package com.rennono.baby.crying.sounds;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track that the track-info dialog shows. A tag that the file lacks is "".
 */
final class TrackMetadata {
    final String artist;
    final String album;
    final String year;

    /**
     * Sets a track's data on a retriever.
     */
    interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    TrackMetadata(String artist, String album, String year) {
        // A missing tag comes back as null and is stored as an empty string, so callers can show
        // every field without null checks.
        this.artist = (artist != null) ? artist : "";
        this.album = (album != null) ? album : "";
        this.year = (year != null) ? year : "";
    }

    /**
     * Reads the tags of the source's track; null when the data cannot be read.
     */
    static TrackMetadata read(Source source) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The Source decides how the data is attached, so read does not depend on where the
            // track lives.
            source.setOn(retriever);
            return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        }
        catch (RuntimeException e) {
            // IllegalArgumentException or RuntimeException when the data cannot be read
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                // Runs on both the success path and the failure path. An IOException from release
                // is only logged, so it never replaces the result already chosen.
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
