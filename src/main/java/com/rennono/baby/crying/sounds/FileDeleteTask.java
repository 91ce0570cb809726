/*
 * doInBackground tries every path even after a failure and returns whether all succeeded;
 * onPostExecute hands that result to the callback on the main thread.
 */
package com.rennono.baby.crying.sounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and tells the callback on the main
 * thread whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleteFinished( boolean success );
	}

	private final DeleteCallback callback;

	public FileDeleteTask( final DeleteCallback callback ) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground( final String... paths ) {
		// Starts true, so an empty path list reports success.
		boolean success = true;
		for ( String path : paths ) {
			// A path that does not exist also counts as a failure, since File.delete then returns
			// false.
			if ( ! new File( path ).delete() ) success = false;
		}
		return success;
	}

	@Override
	protected void onPostExecute( final Boolean success ) {
		callback.onDeleteFinished( success );
	}
}
