/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the whole file into a
 * byte array, unmarshalls the bytes into a Parcel and rebuilds the map with AudioCacheMap.CREATOR.
 * The result intent starts as LOADED, and on failure only its action changes.
 */
package com.cyderel.liwhdi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the app's private file FILENAME, then broadcasts LOADED with it in
 * AUDIO_CACHE, or ERROR (a missing file too), each with that FILENAME.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.cyderel.liwhdi.extra.FILENAME");

		final Intent result = new Intent();
		result.setAction("com.cyderel.liwhdi.AudioCacheLoader.broadcast.LOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.cyderel.liwhdi.extra.FILENAME", fileName);

		final Parcel parcel = Parcel.obtain();
		try {
			final DataInputStream in = new DataInputStream(this.openFileInput(fileName));
			// The buffer is the file's length, so readFully takes the whole file; if fewer bytes
			// can be read it throws EOFException and the broadcast becomes ERROR.
			final byte[] data = new byte[(int) this.getFileStreamPath(fileName).length()];
			try {
				in.readFully(data);
			} finally {
				in.close();
			}
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the position at the end; rewinding lets createFromParcel read from
			// the first int.
			parcel.setDataPosition(0);
			result.putExtra("com.cyderel.liwhdi.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
		} catch (IOException e) {
			result.setAction("com.cyderel.liwhdi.AudioCacheLoader.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		this.sendBroadcast(result);
	}
}
