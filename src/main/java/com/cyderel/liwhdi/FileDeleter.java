/*
 * File.delete runs in doInBackground on the first path given, and its boolean reaches the
 * DeleteCallback in onPostExecute.
 */
package com.cyderel.liwhdi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result back on it.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleter(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		// Only paths[0] is used; delete returns false when nothing was deleted, for example when
		// the file is missing.
		return (new File(paths[0])).delete();
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		this.callback.onResult(success);
	}
}
