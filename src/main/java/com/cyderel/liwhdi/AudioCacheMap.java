/*
 * Implements AudioCacheStore over a HashMap keyed by file URI. Setters go through item(), which
 * creates and stores an empty CacheItem on first use. Getters go through getItem(), which returns
 * a fresh empty item for an unknown URI without storing it, so reads never grow the map.
 * writeToParcel and CREATOR share one layout: an entry count, then for each entry the URI, cached
 * as 1 or 0, the status name, the progress and the path.
 */
package com.cyderel.liwhdi;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's store as a map from each file's URI to its CacheItem. Items are made when
 * first set. The map goes to AudioCacheSaver and comes back from AudioCacheLoader as a
 * Parcelable; the listener is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private AudioCacheStore.StatusListener listener;

	private CacheItem item(final String filePath) {
		CacheItem item = this.items.get(filePath);
		if (item == null) {
			item = CacheItem.newEmpty();
			this.items.put(filePath, item);
		}
		return item;
	}

	/**
	 * A folder under external storage, so that it needs no Context.
	 */
	@Override
	public final String getCacheDirectory() {
		return (new File(Environment.getExternalStorageDirectory(), "com.cyderel.liwhdi/cache")).getPath();
	}

	@Override
	public final CacheItem getItem(final String filePath) {
		// For an unknown URI the new empty item is not stored, so changes made to it are lost;
		// only the setters keep values.
		return this.contains(filePath) ? this.items.get(filePath) : CacheItem.newEmpty();
	}

	@Override
	public final boolean contains(final String filePath) {
		return this.items.containsKey(filePath);
	}

	@Override
	public final boolean isCached(final String filePath) {
		// False for an unknown URI, from the empty item's default.
		return this.getItem(filePath).cached;
	}

	@Override
	public final void setCached(final String filePath, final boolean isCached) {
		this.item(filePath).cached = isCached;
	}

	@Override
	public final void setProgress(final String filePath, final int progress) {
		this.item(filePath).progress = progress;
	}

	@Override
	public final CacheItem.CacheStatus getStatus(final String filePath) {
		return this.getItem(filePath).status;
	}

	@Override
	public final void setStatus(final String filePath, final CacheItem.CacheStatus status) {
		// The status is stored before the listener is called, so the listener reads the new value.
		this.item(filePath).status = status;

		if (this.listener != null) {
			this.listener.onStatusChanged(filePath, status);
		}
	}

	@Override
	public final void setStatusWithProgress(final String filePath, final int progress, final CacheItem.CacheStatus status) {
		// Progress is stored first, so a listener told of the status already sees the new
		// progress.
		this.setProgress(filePath, progress);
		this.setStatus(filePath, status);
	}

	@Override
	public final void setPath(final String filePath, final String path) {
		this.item(filePath).path = path;
	}

	@Override
	public final String getPath(final String filePath) {
		return this.getItem(filePath).path;
	}

	/**
	 * The URI's last path segment.
	 */
	@Override
	public final String getFileName(final String filePath) {
		final String name = Uri.parse(filePath).getLastPathSegment();
		// getLastPathSegment gives null when the URI has no path segments; an empty name is
		// returned then, and createPath yields the cache folder itself.
		return name != null ? name : "";
	}

	@Override
	public final String createPath(final String filePath) {
		return (new File(this.getCacheDirectory(), this.getFileName(filePath))).getPath();
	}

	@Override
	public final void setListener(final AudioCacheStore.StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeInt(this.items.size());
		for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeInt(item.cached ? 1 : 0);
			out.writeString(item.status.name());
			out.writeInt(item.progress);
			out.writeString(item.path);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel in) {
			final AudioCacheMap map = new AudioCacheMap();
			// Entries are read in the order writeToParcel writes them; a count of 0 or less gives
			// an empty map.
			for (int i = in.readInt(); i > 0; i--) {
				final CacheItem item = map.item(in.readString());
				item.cached = in.readInt() == 1;
				// valueOf throws IllegalArgumentException for a status name the enum does not
				// have.
				item.status = CacheItem.CacheStatus.valueOf(in.readString());
				item.progress = in.readInt();
				item.path = in.readString();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
