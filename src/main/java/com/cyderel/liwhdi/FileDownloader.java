/*
 * Handles each request on the IntentService worker thread. onHandleIntent decides whether to
 * fetch, turns an IOException from fetch into an ERROR broadcast and otherwise sends DOWNLOADED.
 * newBroadcast gives every broadcast the same action prefix, the DEFAULT category and FROM_URI.
 */
package com.cyderel.liwhdi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Broadcasts DOWNLOADING as it starts, then DOWNLOADED,
 * or ERROR with no file left at TO_PATH. With OVERWRITE false a file already at TO_PATH is kept
 * and reported as DOWNLOADED.
 */
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fromUri = intent.getStringExtra("com.cyderel.liwhdi.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.cyderel.liwhdi.extra.TO_PATH");
		final File file = new File(toPath);

		// A fetch happens when OVERWRITE is true or no file exists; otherwise DOWNLOADING is
		// skipped and the existing file is reported.
		if (intent.getBooleanExtra("com.cyderel.liwhdi.extra.OVERWRITE", false) || !file.exists()) {
			final Intent downloadingIntent = this.newBroadcast("DOWNLOADING", fromUri);
			downloadingIntent.putExtra("com.cyderel.liwhdi.extra.TO_PATH", toPath);
			this.sendBroadcast(downloadingIntent);

			try {
				this.fetch(fromUri, file, intent.getStringExtra("com.cyderel.liwhdi.extra.ACCEPT_HEADER"),
					intent.getStringArrayListExtra("com.cyderel.liwhdi.extra.UNACCEPTABLE_MIME_TYPES"));
			} catch (IOException e) {
				// Any partly written file is removed so that TO_PATH holds no broken download, and
				// the return keeps DOWNLOADED from going out.
				file.delete();

				final Intent errorIntent = this.newBroadcast("ERROR", fromUri);
				errorIntent.putExtra("com.cyderel.liwhdi.extra.ERROR_MESSAGE", e.getMessage());
				this.sendBroadcast(errorIntent);
				return;
			}
		}

		final Intent downloadedIntent = this.newBroadcast("DOWNLOADED", fromUri);
		downloadedIntent.putExtra("com.cyderel.liwhdi.extra.TO_PATH", toPath);
		// AUTOPLAY is passed back unchanged, so the requester can tell which downloads should
		// play.
		downloadedIntent.putExtra("com.cyderel.liwhdi.extra.AUTOPLAY", intent.getBooleanExtra("com.cyderel.liwhdi.extra.AUTOPLAY", false));
		this.sendBroadcast(downloadedIntent);
	}

	private Intent newBroadcast(final String name, final String fromUri) {
		final Intent intent = new Intent();
		intent.setAction("com.cyderel.liwhdi.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyderel.liwhdi.extra.FROM_URI", fromUri);
		return intent;
	}

	private void fetch(final String fromUri, final File file, final String accept, final ArrayList<String> unacceptableMIMETypes) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) (new URL(fromUri)).openConnection();
		try {
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}

			final int code = connection.getResponseCode();
			// Any status outside 200 to 299, such as 304 or 404, fails the download with a message
			// like "HTTP 404 for" followed by the URI.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " for " + fromUri);
			}

			// The type's parameters, such as a charset, are left out of the comparison.
			final String type = connection.getContentType();
			// For example, with text/html in the list, a type of "text/html; charset=utf-8"
			// becomes text/html and is refused. A missing type or a missing list skips the check.
			if (type != null && unacceptableMIMETypes != null && unacceptableMIMETypes.contains(type.split(";")[0].trim())) {
				throw new IOException("Unacceptable MIME type " + type + " for " + fromUri);
			}

			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(file);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				// Copies in 8 KB chunks until read returns -1 at the end of the stream.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			} finally {
				// out is closed before in, and disconnect runs in the outer finally even when the
				// checks throw.
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
