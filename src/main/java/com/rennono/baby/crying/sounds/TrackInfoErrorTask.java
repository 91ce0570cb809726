package com.rennono.baby.crying.sounds;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio98622 owner;

    TrackInfoErrorTask(Audio98622 audioActivity) {
        owner = audioActivity;
    }


    @Override
    public final void run() {
        // The progress dialog is closed before the error toast appears.
        owner.removeDialog(Audio98622.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
