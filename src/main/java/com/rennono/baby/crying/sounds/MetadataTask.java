/*
 * doInBackground hands TrackMetadata.read a source that points the retriever at the URL;
 * onPostExecute then passes the result to the listener on the main thread.
 */
package com.rennono.baby.crying.sounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track, executed with its URL. The listener gets null metadata when
 * the URL cannot be read.
 */
final class MetadataTask extends MetadataLoadTask<String, TrackMetadata> {
    private final TrackMetadataListener listener;

    MetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(final String... params) {
        return TrackMetadata.read(new TrackMetadata.Source() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                // The header map is empty, so the request carries no extra headers; params[0] is
                // the only argument used.
                retriever.setDataSource(params[0], new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        listener.onMetadata(result);
    }
}
