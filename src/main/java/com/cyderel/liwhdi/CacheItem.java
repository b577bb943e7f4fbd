/*
 * Holds one file's cache fields, which start as not cached, status NONE, progress 0 and an empty
 * path.
 */
package com.cyderel.liwhdi;

/**
 * One file's entry in the audio cache.
 */
public class CacheItem {
	public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	boolean cached = false;
	CacheStatus status = CacheStatus.NONE;
	int progress = 0;
	String path = "";

	static CacheItem newEmpty() {
		return new CacheItem();
	}
}
