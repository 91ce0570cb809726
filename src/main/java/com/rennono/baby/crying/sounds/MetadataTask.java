package com.rennono.baby.crying.sounds;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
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
    protected TrackMetadata doInBackground(String... params) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        }
        catch (RuntimeException e) {
            // IllegalArgumentException or RuntimeException when the data cannot be read
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        listener.onMetadata(result);
    }
}
