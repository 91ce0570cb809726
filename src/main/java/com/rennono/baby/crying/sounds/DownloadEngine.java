/*
 * Checks the status code and content type before writing anything, then copies the body to the
 * part file in 8192-byte reads, reporting progress through a callback that can abort. The complete
 * flag is set only after the rename succeeds. On every other exit (an exception, an abort or a
 * short body) the final block therefore deletes the part file.
 */
package com.rennono.baby.crying.sounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL with an HTTP GET into a file. The body goes to a ".part" file beside the target,
 * which is renamed to the target only when the whole body has arrived, so a failed or aborted
 * download leaves no file behind.
 */
final class DownloadEngine {

	interface ProgressCallback {
		// Bytes between two onProgress calls
		int getChunkSize();

		// The length the server gives, or 0 when it gives none
		void setTotalBytes(long totalBytes);

		// Returns true to abort the download
		boolean onProgress(long progressBytes);
	}

	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	private DownloadEngine() {
	}

	/**
	 * Throws IOException for a failed connection, a status outside 2xx, a Content-Type listed in
	 * unacceptableMimeTypes (compared without its parameters, ignoring case) or a body shorter
	 * than its length. onProgress is called after every chunk and after the last, shorter one;
	 * when it returns true the download stops and returns without a file.
	 */
	static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback progressCallback) throws IOException {

		// For a target "a.mp3" the body goes to "a.mp3.part"; FileOutputStream replaces any part
		// file left there.
		File partFile = new File(file.getPath() + ".part");
		boolean complete = false;

		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();

		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			if (acceptHeader != null && acceptHeader.length() > 0) {
				connection.setRequestProperty("Accept", acceptHeader);
			}

			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);
			}

			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				String mimeType = contentType;
				// Parameters are cut off, so "text/html; charset=UTF-8" is compared as
				// "text/html".
				int semicolon = mimeType.indexOf(';');
				if (semicolon >= 0) {
					mimeType = mimeType.substring(0, semicolon);
				}
				mimeType = mimeType.trim();
				for (String refused : unacceptableMimeTypes) {
					if (mimeType.equalsIgnoreCase(refused)) {
						throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
					}
				}
			}

			// getContentLength returns -1 for an unknown length, which becomes 0 here and so turns
			// off the short-body check below.
			long totalBytes = Math.max(connection.getContentLength(), 0);
			progressCallback.setTotalBytes(totalBytes);

			long progressBytes = 0;
			long reportedBytes = 0;

			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(partFile);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						progressBytes += count;
						// With a chunk size of 65536 and full 8192-byte reads, onProgress runs
						// after every eighth read, at 65536, 131072 and so on.
						if (progressBytes - reportedBytes >= progressCallback.getChunkSize()) {
							reportedBytes = progressBytes;
							if (progressCallback.onProgress(progressBytes)) {
								// The return passes through both stream finally blocks and then
								// the outer one, which deletes the part file because complete is
								// still false.
								return;
							}
						}
					}
				}
				finally {
					out.close();
				}
			}
			finally {
				in.close();
			}

			// Only a known length is checked; a body longer than it is accepted.
			if (totalBytes > 0 && progressBytes < totalBytes) {
				throw new IOException("Download of " + fromUri + " ended after " + progressBytes + " of " + totalBytes + " bytes");
			}

			// Reports the bytes after the last reported chunk. With full reads and 65536-byte
			// chunks, a 70000-byte body gets calls at 65536 and 70000; one of exactly 65536 gets
			// no second call.
			if (progressBytes > reportedBytes && progressCallback.onProgress(progressBytes)) {
				return;
			}

			// renameTo reports failure by returning false rather than throwing.
			if (!partFile.renameTo(file)) {
				throw new IOException("Unable to save " + file.getAbsolutePath());
			}
			complete = true;
		}
		finally {
			// Runs on every exit, so the connection is released even when a check above throws.
			connection.disconnect();
			if (!complete) {
				partFile.delete();
			}
		}
	}
}
