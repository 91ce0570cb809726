/*
 * Reads the stream mode stored under KEY_STREAM_MODE in the default shared preferences.
 */
package com.rennono.baby.crying.sounds;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    static final String KEY_STREAM_MODE = "stream_mode";

    private PodcastPreferences() {
    }

    /**
     * The user's stream mode from the default preferences; STREAM until one is chosen.
     */
    static StreamMode getStreamMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_STREAM_MODE, StreamMode.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string names no StreamMode
        // constant.
        return StreamMode.valueOf(mode);
    }
}
