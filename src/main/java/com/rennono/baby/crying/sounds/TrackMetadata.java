package com.rennono.baby.crying.sounds;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track that the track-info dialog shows. A tag that the file lacks is "".
 */
final class TrackMetadata {
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = (artist != null) ? artist : "";
        this.album = (album != null) ? album : "";
        this.year = (year != null) ? year : "";
    }

    /**
     * Reads the tags of the retriever's data source, which the caller has set.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
