/*
 * Declares the cache store that AudioCacheMap implements: for each URI a cached flag, status,
 * progress and local path, plus the cache folder and path building. Status changes go out through
 * the single listener set with setListener.
 */
package com.cyderel.liwhdi;

/**
 * The audio cache's store: a map from each file's URI to its CacheItem.
 */
public interface AudioCacheStore {
	/**
	 * Told of every status set in the store.
	 */
	interface StatusListener {
		/**
		 * AudioCacheMap calls this after every setStatus, with the new status already stored.
		 */
		void onStatusChanged(String filePath, CacheItem.CacheStatus status);
	}

	String getCacheDirectory();

	CacheItem getItem(String filePath);

	boolean contains(String filePath);

	boolean isCached(String filePath);

	void setCached(String filePath, boolean isCached);

	void setProgress(String filePath, int progress);

	CacheItem.CacheStatus getStatus(String filePath);

	void setStatus(String filePath, CacheItem.CacheStatus status);

	void setStatusWithProgress(String filePath, int progress, CacheItem.CacheStatus status);

	void setPath(String filePath, String path);

	String getPath(String filePath);

	String getFileName(String filePath);

	String createPath(String filePath);

	void setListener(StatusListener listener);
}
