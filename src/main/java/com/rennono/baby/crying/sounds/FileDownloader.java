/*
 * Downloads one URI to a file path per queued request on the IntentService worker thread, keeping
 * Wi-Fi awake meanwhile and reporting DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED as
 * local broadcasts that carry the request's own extras plus FROM_URI. onHandleIntent records the
 * running request's URI and timestamp in fields, then downloadFile resolves the target file and
 * hands a ProgressListener to DownloadEngine. A CANCEL intent is matched in onStartCommand on the
 * main thread against those fields; on a match it sets the volatile cancelled flags that the
 * worker reads between progress steps, then stops the service.
 */
package com.rennono.baby.crying.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread by onStartCommand or onDestroy and read on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Identify the request now being handled, so a CANCEL can be matched against it; a timestamp
	 * of 0 means the request carried none.
	 */
	private volatile String fromUri;
	private volatile long timestamp;

	/**
	 * Replaced for each download, so a CANCEL flags the listener of the download actually running.
	 */
	ProgressListener progressListener;

	final class ProgressListener implements DownloadEngine.ProgressCallback {

		private String fromUri;
		private Intent intent;
		volatile boolean cancelled;
		private long totalBytes;

		ProgressListener(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final int getChunkSize() {
			// Returns 5% of the total, but never less than 2 MiB: for 100 MiB that is 5 MiB, for
			// 10 MiB it is 2 MiB, and before setTotalBytes (total 0) it is also 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		// Returns true when the download should be aborted
		@Override
        public final boolean onProgress(long progressBytes) {

            if (!cancelled) {

				Intent statIntent = new Intent();

				statIntent.setAction("com.rennono.baby.crying.sounds.FileDownloader.broadcast.PROGRESS");
				statIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Copying the request's extras lets a receiver tell which request a broadcast
				// belongs to.
				if (intent != null) {
					statIntent.putExtras(intent.getExtras());
				}

				statIntent.putExtra("com.rennono.baby.crying.sounds.extra.FROM_URI", fromUri);
				statIntent.putExtra("com.rennono.baby.crying.sounds.extra.PROGRESS_BYTES", progressBytes);
				statIntent.putExtra("com.rennono.baby.crying.sounds.extra.TOTAL_BYTES", totalBytes);

				broadcastManager.sendBroadcast(statIntent);
            }

            return cancelled;
        }
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flagging both the service and the listener makes the next onProgress return true, so a
		// running download aborts when the service is destroyed.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	private void broadcastCancelled(String fromUri, Intent intent) {

		Intent statIntent = new Intent();

		statIntent.setAction("com.rennono.baby.crying.sounds.FileDownloader.broadcast.CANCELLED");
		statIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (intent != null) {
			statIntent.putExtras(intent.getExtras());
		}

		statIntent.putExtra("com.rennono.baby.crying.sounds.extra.FROM_URI", fromUri);

		broadcastManager.sendBroadcast(statIntent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent intent) {

		Intent statIntent = new Intent();

		statIntent.setAction("com.rennono.baby.crying.sounds.FileDownloader.broadcast.ERROR");
		statIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (intent != null) {
			statIntent.putExtras(intent.getExtras());
		}

		statIntent.putExtra("com.rennono.baby.crying.sounds.extra.FROM_URI", fromUri);
		statIntent.putExtra("com.rennono.baby.crying.sounds.extra.ERROR_MESSAGE", errorMessage);

		broadcastManager.sendBroadcast(statIntent);
	}

	/**
	 * Returns null when fromUri or toPath is null or an IOException occurs, and throws
	 * IllegalArgumentException when toPath is a directory and no file name can be guessed from the
	 * URI.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

		File file = null;

		if (fromUri != null && toPath != null) {

			file = new File(toPath);
			if (file.isDirectory()) {
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName != null) {
					file = new File(file, fileName);
				}
				else {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}

			// With overwrite false and the file already present, nothing is downloaded and the
			// existing file is returned, so the caller still reports DOWNLOADED.
			if (overwrite || !file.exists()) {

				WifiManager.WifiLock wifiLock = null;

				try {
					wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
					if (wifiLock != null) {
						// Not reference-counted, so the single release in finally frees the lock
						// however often it was acquired.
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						}
						catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}

					String toFilePath = file.getAbsolutePath();

					Intent statusIntent = new Intent();

					statusIntent.setAction("com.rennono.baby.crying.sounds.FileDownloader.broadcast.DOWNLOADING");
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

					if (intent != null) {
						statusIntent.putExtras(intent.getExtras());
					}

					statusIntent.putExtra("com.rennono.baby.crying.sounds.extra.FROM_URI", fromUri);
					statusIntent.putExtra("com.rennono.baby.crying.sounds.extra.TO_PATH", toFilePath);

					broadcastManager.sendBroadcast(statusIntent);

					progressListener = new ProgressListener(fromUri, new Intent(intent));

					DownloadEngine.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
				}
				catch (IOException e) {
					e.printStackTrace();
					broadcastError(fromUri, e.getMessage(), intent);
					// A failed download yields no file
					file = null;
				}
				finally {
					if (wifiLock != null && wifiLock.isHeld()) {
						wifiLock.release();
					}
				}
			}
		}

		return file;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A CANCEL was handled in onStartCommand; queued behind the downloads, it is no request.
		if ("com.rennono.baby.crying.sounds.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}

		fromUri = intent.getStringExtra("com.rennono.baby.crying.sounds.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.rennono.baby.crying.sounds.extra.TIMESTAMP", 0);

		String toPath = intent.getStringExtra("com.rennono.baby.crying.sounds.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.rennono.baby.crying.sounds.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.rennono.baby.crying.sounds.extra.UNACCEPTABLE_MIME_TYPES");
		// A missing OVERWRITE extra counts as true.
		boolean overwrite = intent.getBooleanExtra("com.rennono.baby.crying.sounds.extra.OVERWRITE", true);

		if (fromUri != null && toPath != null) {

			File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

			// Checked before the file, so a cancelled run reports only CANCELLED even when
			// downloadFile returned a file.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			}
			else if (file != null) {

				String toFilePath = file.getAbsolutePath();

				Intent statIntent = new Intent();

				statIntent.setAction("com.rennono.baby.crying.sounds.FileDownloader.broadcast.DOWNLOADED");
				statIntent.addCategory(Intent.CATEGORY_DEFAULT);

				if (intent != null) {
					statIntent.putExtras(intent.getExtras());
				}

				statIntent.putExtra("com.rennono.baby.crying.sounds.extra.FROM_URI", fromUri);
				statIntent.putExtra("com.rennono.baby.crying.sounds.extra.TO_PATH", toFilePath);

				broadcastManager.sendBroadcast(statIntent);
			}
		}
		else {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			if (action != null && action.equals("com.rennono.baby.crying.sounds.FileDownloader.action.CANCEL")) {

				String intentUri = intent.getStringExtra("com.rennono.baby.crying.sounds.extra.FROM_URI");
				long intentTimestamp = intent.getLongExtra("com.rennono.baby.crying.sounds.extra.TIMESTAMP", 0);

				// Passes when either side has no timestamp, or the CANCEL is not older than the
				// request: with a running timestamp of 1000, a CANCEL stamped 900 is ignored and
				// one stamped 1000 cancels.
				boolean timestampOk = intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp;

				// A CANCEL without FROM_URI cancels whatever is running; an empty FROM_URI never
				// matches.
				if (intentUri == null || (intentUri.length() > 0 && intentUri.equals(fromUri) && timestampOk)) {

					cancelled = true;

					if (progressListener != null) {
						progressListener.cancelled = true;
					}

					// The worker reports CANCELLED once the running download has stopped.
					stopSelf();
				}
			}
		}

		// CANCEL intents are passed on too, so they also reach the queue, where onHandleIntent
		// returns at once.
		return super.onStartCommand(intent, flags, startId);
	}
}
