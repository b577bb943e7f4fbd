/*
 * Turns the map into bytes with writeToParcel and Parcel.marshall, then writes them with
 * MODE_PRIVATE, replacing any earlier file; AudioCacheLoader reads the same bytes back. Runs on
 * the IntentService worker thread.
 */
package com.cyderel.liwhdi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to the app's private file FILENAME, then broadcasts
 * SAVED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.cyderel.liwhdi.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.cyderel.liwhdi.extra.AUDIO_CACHE");

		final Intent result = new Intent();
		result.setAction("com.cyderel.liwhdi.AudioCacheSaver.broadcast.SAVED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.cyderel.liwhdi.extra.FILENAME", fileName);

		final Parcel parcel = Parcel.obtain();
		try {
			cache.writeToParcel(parcel, 0);
			final FileOutputStream out = this.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(parcel.marshall());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Only the action changes on failure; FILENAME stays, so receivers know which save
			// failed.
			result.setAction("com.cyderel.liwhdi.AudioCacheSaver.broadcast.ERROR");
		} finally {
			// The Parcel goes back to its pool on every path.
			parcel.recycle();
		}
		this.sendBroadcast(result);
	}
}
