/*
 * Sends Audio264970_PlaylistManager its action intents through the Host and checks the last
 * broadcast, its status extra, the static current playlist and the status persisted in shared
 * prefs. EXPAND fills the current playlist's items from four resource arrays and can then save it.
 * LOAD reads a saved file and judges it fresh or stale by EXTRA_MAX_AGE. SAVE needs a file name,
 * and CANCEL makes later loads and expands end cancelled.
 */
package com.cyderel.liwhdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Creating a Host makes async tasks run in line for every test in the class.
	 */
	private final Host host = new Host();

	@Before
	public void setUp() {
		// The current playlist is static; clearing it keeps tests from seeing one another's
		// playlist.
		Audio264970_PlaylistManager.setCurrentPlaylist(null);
	}

	private Intent intent(String action) {
		return new Intent(app, Audio264970_PlaylistManager.class).setAction(action);
	}

	private Intent expand() {
		// The four arrays supply files, titles, descriptions and track types by index, and the
		// result is saved to list.dat after expanding.
		return intent(Audio264970_PlaylistManager.ACTION_EXPAND)
			.putExtra(Audio264970_PlaylistManager.EXTRA_FILES_RESOURCE_ID, R.array.playlist_files)
			.putExtra(Audio264970_PlaylistManager.EXTRA_TITLES_RESOURCE_ID, R.array.playlist_titles)
			.putExtra(Audio264970_PlaylistManager.EXTRA_DESCRIPTIONS_RESOURCE_ID, R.array.playlist_descriptions)
			.putExtra(Audio264970_PlaylistManager.EXTRA_TRACK_TYPES_RESOURCE_ID, R.array.playlist_track_types)
			.putExtra(Audio264970_PlaylistManager.EXTRA_FILENAME, "list.dat")
			.putExtra(Audio264970_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	private Intent load(String fname) {
		return intent(Audio264970_PlaylistManager.ACTION_LOAD).putExtra(Audio264970_PlaylistManager.EXTRA_FILENAME, fname);
	}

	/** Starts the intents, lets the manager run them, and returns the last broadcast. */
	private Intent run(Intent... intents) throws Exception {
		for (Intent intent : intents) {
			app.startService(intent);
		}
		host.run();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the last broadcast is returned, and tests that need earlier ones read the full
		// list; a run that sends nothing throws IndexOutOfBoundsException here.
		return sent.get(sent.size() - 1);
	}

	private static String status(Intent broadcast) {
		return broadcast.getStringExtra(Audio264970_PlaylistManager.EXTRA_STATUS);
	}

	private void expandBase() throws Exception {
		Playlist base = new Playlist("base", "Base");
		// Metadata set on the base must survive expansion, saving and loading; the load test reads
		// it back.
		base.metadata.put("genre", "tones");
		Audio264970_PlaylistManager.setCurrentPlaylist(base);
		run(expand());
	}

	@Test
	public void expandBuildsTheResourcePlaylistAndSavesIt() throws Exception {
		expandBase();

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Expansion keeps the base's id and name and fills its items from resources; EXPANDED is
		// broadcast first, then SAVED.
		assertEquals(Audio264970_PlaylistManager.ACTION_PLAYLIST_EXPANDED, sent.get(0).getAction());
		assertEquals("base", sent.get(0).getStringExtra(Audio264970_PlaylistManager.EXTRA_PLAYLIST_ID));
		assertEquals(Audio264970_PlaylistManager.ACTION_PLAYLIST_SAVED, sent.get(1).getAction());
		Playlist pl = Audio264970_PlaylistManager.getCurrentPlaylist();
		assertEquals("Base", pl.name);
		assertEquals(app.getResources().getStringArray(R.array.playlist_files).length, pl.items.size());
		assertEquals("Noon", pl.items.get(1).title);
		assertEquals(PlaylistStatus.SAVED, Audio264970_PlaylistManager.getStatus(app));
	}

	@Test
	public void loadGivesTheSavedPlaylistWhileFresh() throws Exception {
		expandBase();
		// Clearing the in-memory playlist makes the load actually read list.dat.
		Audio264970_PlaylistManager.setCurrentPlaylist(null);

		assertEquals(Audio264970_PlaylistManager.ACTION_PLAYLIST_LOADED, run(load("list.dat")).getAction());
		assertEquals(PlaylistStatus.FRESH, Audio264970_PlaylistManager.getStatus(app));
		Playlist pl = Audio264970_PlaylistManager.getCurrentPlaylist();
		assertEquals("base", pl.id);
		assertEquals("tones", pl.metadata.get("genre"));
		// Index 3 is the stream entry and index 2 a local server URL, taken from the resource
		// arrays.
		assertEquals("stream", pl.items.get(3).trackType);
		assertEquals("http://localhost:8000/evening.wav", pl.items.get(2).file);

		// Sleeping 5 ms makes the file older than the 1 ms maximum age passed next, so that load
		// is judged STALE.
		Thread.sleep(5);
		Intent stale = run(load("list.dat").putExtra(Audio264970_PlaylistManager.EXTRA_MAX_AGE, 1L));
		assertEquals(Audio264970_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, stale.getAction());
		assertEquals("STALE", status(stale));
	}

	@Test
	public void loadReportsAMissingFileOrName() throws Exception {
		// A name with no file gives NOT_FOUND, while a missing name is an ERROR carrying
		// ERROR_LOADING.
		assertEquals("NOT_FOUND", status(run(load("none.dat"))));

		Intent error = run(intent(Audio264970_PlaylistManager.ACTION_LOAD));
		assertEquals(Audio264970_PlaylistManager.ACTION_ERROR, error.getAction());
		assertEquals("ERROR_LOADING", status(error));
	}

	@Test
	public void expandWithoutABasePlaylistIsAnError() throws Exception {
		// With the current playlist null there is no base to expand into, so EXPAND fails.
		Intent error = run(expand());
		assertEquals(Audio264970_PlaylistManager.ACTION_ERROR, error.getAction());
		assertEquals("ERROR_EXPANDING", status(error));
	}

	@Test
	public void saveWritesTheCurrentPlaylistOnlyWithAName() throws Exception {
		Audio264970_PlaylistManager.setCurrentPlaylist(new Playlist("base", "Base"));
		Intent saved = run(intent(Audio264970_PlaylistManager.ACTION_SAVE).putExtra(Audio264970_PlaylistManager.EXTRA_FILENAME, "b.dat"));
		assertEquals(Audio264970_PlaylistManager.ACTION_PLAYLIST_SAVED, saved.getAction());
		assertTrue(app.getFileStreamPath("b.dat").exists());

		// Without EXTRA_FILENAME the save fails with ERROR_SAVING.
		assertEquals("ERROR_SAVING", status(run(intent(Audio264970_PlaylistManager.ACTION_SAVE))));
	}

	@Test
	public void cancelStopsLaterLoadsAndExpands() throws Exception {
		Audio264970_PlaylistManager.setCurrentPlaylist(new Playlist("base", "Base"));
		// A CANCEL started before a LOAD in the same run makes that load end cancelled.
		assertEquals("CANCELLED_LOADING", status(run(intent(Audio264970_PlaylistManager.ACTION_CANCEL), load("list.dat"))));
		// The cancel is still in effect for the next run's EXPAND.
		assertEquals("CANCELLED_EXPANDING", status(run(expand())));
	}

	@Test
	public void statusHelpersReadThePersistedStatus() {
		// The manager reads its status from the STATUS key by enum name, so writing the key here
		// sets what the helpers see.
		app.getSharedPreferences(Audio264970_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
			.edit().putString("STATUS", "EXPANDING").commit();
		assertTrue(Audio264970_PlaylistManager.isExpanding(app));
		assertTrue(Audio264970_PlaylistManager.isLoadingOrExpanding(app));
		assertTrue(Audio264970_PlaylistManager.isSavingOrExpanding(app));

		app.getSharedPreferences(Audio264970_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
			.edit().putString("STATUS", "LOADING").commit();
		// LOADING counts as loading, but neither as expanding nor as saving.
		assertFalse(Audio264970_PlaylistManager.isExpanding(app));
		assertTrue(Audio264970_PlaylistManager.isLoadingOrExpanding(app));
		assertFalse(Audio264970_PlaylistManager.isSavingOrExpanding(app));
	}
}
