/*
 * Holds a playlist in memory, with two helpers that produce one. PlaylistExpander builds items
 * from parallel arrays. PlaylistFile reads and writes the binary form through Data streams: a long
 * timestamp, the id and name, each of the four maps as an int count followed by key and value
 * pairs, then an int item count and four UTF strings per item. Both helpers keep a volatile state
 * that another thread may set to CANCELLED, which stops them at the next item.
 */
package com.cyderel.liwhdi;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A playlist: its id and name, four maps of strings and its AudioItems in play order.
 */
public class Playlist {
	public final String id;
	public final String name;
	public Map<String, String> properties = new HashMap<String, String>();
	public Map<String, String> metadata = new HashMap<String, String>();
	public Map<String, String> options = new HashMap<String, String>();
	public Map<String, String> extras = new HashMap<String, String>();
	public final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

	// A base playlist, with no items yet.
	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	// The playlist that a PlaylistFile has loaded.
	public Playlist(PlaylistFile file, Context context) {
		// The four maps are shared with file.playlist, not copied; the items go into this
		// playlist's own list, but the AudioItem objects are shared.
		this(file.playlist.id, file.playlist.name);
		properties = file.playlist.properties;
		metadata = file.playlist.metadata;
		options = file.playlist.options;
		extras = file.playlist.extras;
		items.addAll(file.playlist.items);
	}

	/**
	 * Builds a playlist from parallel arrays of files, titles, descriptions and track types.
	 * cancel() may be called from another thread; expand() stops at the next item.
	 */
	public static class PlaylistExpander {
		public enum ExpanderState { PENDING, RUNNING, CANCELLED, DONE }

		public volatile ExpanderState state = ExpanderState.PENDING;
		public Map<String, String> properties = new HashMap<String, String>();
		public Map<String, String> metadata = new HashMap<String, String>();
		public Map<String, String> options = new HashMap<String, String>();
		public Map<String, String> extras = new HashMap<String, String>();
		private final Playlist playlist;

		public PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		// One AudioItem for each file, with the title, description and track type at its index.
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Only a PENDING expander starts, so a second call after DONE, or any call after
			// cancel, adds no items.
			if (state == ExpanderState.PENDING) {
				state = ExpanderState.RUNNING;
			}
			// files sets the count; a shorter titles, descriptions or trackTypes array throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length && state == ExpanderState.RUNNING; i++) {
				playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			// A cancel during the loop leaves the state CANCELLED and keeps the items added so
			// far.
			if (state == ExpanderState.RUNNING) {
				state = ExpanderState.DONE;
			}
			return this;
		}

		public Playlist build() {
			// The expander's maps are attached by reference, and every call returns the same
			// Playlist.
			playlist.properties = properties;
			playlist.metadata = metadata;
			playlist.options = options;
			playlist.extras = extras;
			return playlist;
		}

		public void cancel() { state = ExpanderState.CANCELLED; }

		public boolean isCancelled() { return state == ExpanderState.CANCELLED; }
	}

	/**
	 * A playlist in the app's private files: the time it was written, id, name, the four maps and
	 * the items. The state may be set to CANCELLED from another thread; load() then stops at the
	 * next item.
	 */
	public static class PlaylistFile {
		public enum FileState { LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

		public volatile FileState state;
		public long timestamp = 0;	// When the file was written, in milliseconds since the epoch.
		Playlist playlist;

		public PlaylistFile() { }

		public PlaylistFile(Playlist playlist) { this.playlist = playlist; }

		// Throws FileNotFoundException when there is no such file.
		public void load(Context context, String fname) throws IOException {
			// openFileInput throws before the try block, so a missing file leaves the state at
			// LOADING, not ERROR.
			state = FileState.LOADING;
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fname)));
			try {
				timestamp = in.readLong();
				// Arguments are evaluated left to right, so the id is read before the name,
				// matching the order write uses.
				Playlist pl = new Playlist(in.readUTF(), in.readUTF());
				pl.properties = readMap(in);
				pl.metadata = readMap(in);
				pl.options = readMap(in);
				pl.extras = readMap(in);
				// A cancel stops the reading; the remaining bytes stay unread, and the stream is
				// still closed.
				for (int n = in.readInt(); n > 0 && !isCancelled(); n--) {
					pl.items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				// Set even after a cancel, so playlist then holds the items read so far.
				playlist = pl;
				if (state == FileState.LOADING) {
					state = FileState.LOADED;
				}
			} catch (IOException e) {
				// playlist keeps its earlier value, because pl is assigned only after every read
				// succeeds; a file cut short, for example, throws EOFException and lands here.
				state = FileState.ERROR;
				throw e;
			} finally {
				in.close();
			}
		}

		public void write(DataOutputStream out) throws IOException {
			// The timestamp is taken when writing; write neither flushes nor closes out and leaves
			// the state unchanged.
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
			out.writeUTF(playlist.id);
			out.writeUTF(playlist.name);
			writeMap(out, playlist.properties);
			writeMap(out, playlist.metadata);
			writeMap(out, playlist.options);
			writeMap(out, playlist.extras);
			// The count comes first so that load knows how many items to read; writeUTF throws
			// UTFDataFormatException for any string longer than 65535 encoded bytes.
			out.writeInt(playlist.items.size());
			for (AudioItem item : playlist.items) {
				out.writeUTF(item.file);
				out.writeUTF(item.title);
				out.writeUTF(item.description);
				out.writeUTF(item.trackType);
			}
		}

		public boolean isCancelled() { return state == FileState.CANCELLED; }

		private static Map<String, String> readMap(DataInputStream in) throws IOException {
			Map<String, String> map = new HashMap<String, String>();
			// Reads a count and then that many pairs; a count of 0 or less gives an empty map, and
			// a repeated key keeps its last value.
			for (int n = in.readInt(); n > 0; n--) {
				map.put(in.readUTF(), in.readUTF());
			}
			return map;
		}

		private static void writeMap(DataOutputStream out, Map<String, String> map) throws IOException {
			out.writeInt(map.size());
			for (Map.Entry<String, String> entry : map.entrySet()) {
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue());
			}
		}
	}
}
