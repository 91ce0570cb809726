package com.rennono.baby.crying.sounds;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio98622 owner;

    TrackInfoErrorTask(Audio98622 audioActivity) {
        owner = audioActivity;
    }


    // From java.lang.Runnable
    @Override
    public final void run() {
        // Dialog 3 is closed before the error toast appears.
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
