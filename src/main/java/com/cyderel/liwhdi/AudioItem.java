/*
 * Holds a playlist entry's four strings, set once at construction; PlaylistFile writes and reads
 * them in the order file, title, description, track type.
 */
package com.cyderel.liwhdi;

/**
 * One track of a playlist. The track type is "file" for a track played through the audio cache
 * and "stream" for one played straight from its URL.
 */
public class AudioItem {
	public final String file;	// The track's URL.
	public final String title;
	public final String description;
	public final String trackType;

	public AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
