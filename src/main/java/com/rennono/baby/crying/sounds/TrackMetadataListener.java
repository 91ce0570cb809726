/*
 * Single-method callback, so a lambda can receive the TrackMetadata or null.
 */
package com.rennono.baby.crying.sounds;

/**
 * Called on the main thread with a track's tags, or with null when they could not be read.
 */
interface TrackMetadataListener {
    void onMetadata(TrackMetadata result);
}
