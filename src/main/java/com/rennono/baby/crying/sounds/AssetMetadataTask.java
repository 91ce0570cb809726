/*
 * Reads the tags of one asset track. doInBackground wraps the descriptor in a TrackMetadata.Source
 * whose setOn points a MediaMetadataRetriever at the asset's byte range. onPostExecute passes
 * whatever TrackMetadata.read returned on to the listener.
 */
package com.rennono.baby.crying.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, executed with the asset's AssetFileDescriptor, which it
 * closes when done. The listener gets null metadata when the file cannot be read.
 */
final class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackMetadataListener listener;

    AssetMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used.
        final AssetFileDescriptor asset = params[0];
        try {
            return TrackMetadata.read(new TrackMetadata.Source() {
                @Override
                public void setOn(MediaMetadataRetriever retriever) {
                    // The asset is a slice of the app's package file: offset and length pick it out.
                    retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            });
        }
        finally {
            // The close is in finally, so the descriptor is released even when read throws.
            try {
                asset.close();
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
