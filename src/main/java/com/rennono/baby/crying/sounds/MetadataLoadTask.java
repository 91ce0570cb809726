package com.rennono.baby.crying.sounds;

import android.os.AsyncTask;

/**
 * A background read of a track's info for the track-info dialog; Audio98622 keeps the running one
 * so that cancelling the progress dialog can cancel it. A cancelled task reports nothing to its
 * listener: AsyncTask then calls onCancelled instead of onPostExecute.
 */
abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
