/*
 * Exercises AudioCacheService end to end by sending it action intents through the Host. Each test
 * checks files on disk, the request count on loopback servers, the service's cache map and the
 * broadcasts it sends. The tests cover downloads, deletes, saving and loading the cache map, a
 * pending load that runs after a save, and the bound store's listener. Host.run follows each
 * start, so the assertions see the state after the service and its broadcasts are done.
 */
package com.cyderel.liwhdi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * A RIFF header followed by three bytes, so a downloaded file can be compared byte for byte.
	 */
	private static final byte[] AUDIO = {'R', 'I', 'F', 'F', 1, 2, 3};
	/**
	 * Every server in a test shares this counter, so it counts all the requests the service made.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private final List<HttpServer> servers = new ArrayList<>();
	private Host host;
	private AudioCacheService service;

	@Before
	public void setUp() {
		this.host = new Host();
		// The Host creates the instance that later started intents are delivered to, so this
		// reference sees their effects.
		this.service = this.host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		for (HttpServer server : this.servers) {
			server.stop(0);
		}
	}

	private String serve(int status, String type, String path) throws Exception {
		HttpServer server = Host.serve(status, type, AUDIO, this.hits);
		this.servers.add(server);
		return Host.url(server, path);
	}

	private void start(String action, String extra, String value) throws Exception {
		// Action and extra names are built from the given suffixes. AUTOPLAY is always set to true
		// so tests can check that it passes through to broadcasts.
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class)
			.setAction("com.cyderel.liwhdi.AudioCache.action." + action)
			.putExtra("com.cyderel.liwhdi.extra." + extra, value)
			.putExtra("com.cyderel.liwhdi.extra.AUTOPLAY", true));
		this.host.run();
	}

	/** The names after "broadcast." of the broadcasts sent so far, in order. */
	private List<String> broadcasts() {
		List<String> names = new ArrayList<>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// The greedy pattern strips everything up to the last "broadcast.", so
			// "com.cyderel.liwhdi.AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
			names.add(intent.getAction().replaceFirst(".*broadcast\\.", ""));
		}
		return names;
	}

	private Intent lastBroadcast() {
		List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return intents.get(intents.size() - 1);
	}

	/**
	 * Each later match overwrites the earlier one, so the last is kept; the result is null when no
	 * broadcast of that name was sent.
	 */
	private Intent lastBroadcastOf(String name) {
		Intent found = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (intent.getAction().endsWith("broadcast." + name)) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void downloadFetchesOnceThenReportsAlreadyInCache() throws Exception {
		String uri = serve(200, "audio/wav", "/tone.wav");
		start("DOWNLOAD", "FROM_URI", uri);

		String path = this.service.getPath(uri);
		// The file is named after the URI's last path segment and lives inside the cache
		// directory.
		assertEquals(new File(this.service.getCacheDirectory(), "tone.wav").getPath(), path);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(this.service.isCached(uri));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, this.service.getStatus(uri));
		// DOWNLOADING must be sent before the final DOWNLOADED; the list also serves as the
		// failure message.
		assertTrue(broadcasts().toString(), broadcasts().indexOf("DOWNLOADING") < broadcasts().lastIndexOf("DOWNLOADED"));
		assertTrue(lastBroadcast().getBooleanExtra("com.cyderel.liwhdi.extra.AUTOPLAY", false));

		start("DOWNLOAD", "FROM_URI", uri);
		assertEquals(path, lastBroadcastOf("ALREADY_IN_CACHE").getStringExtra("com.cyderel.liwhdi.extra.TO_PATH"));
		// The second download is answered from the cache, so the server still saw only one
		// request.
		assertEquals(1, this.hits.get());

		// A cached entry whose file is gone is fetched again.
		new File(path).delete();
		start("DOWNLOAD", "FROM_URI", uri);
		// The count rising to 2 shows that a map entry alone does not skip the fetch.
		assertEquals(2, this.hits.get());
		assertTrue(new File(path).exists());
	}

	@Test
	public void downloadKeepsAFileAlreadyAtItsPath() throws Exception {
		String uri = serve(200, "audio/wav", "/kept.wav");
		File file = new File(this.service.createPath(uri));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {7});

		start("DOWNLOAD", "FROM_URI", uri);
		// A file already at the path counts as cached without any request, and its contents are
		// kept instead of being replaced by the served bytes.
		assertEquals(0, this.hits.get());
		assertTrue(this.service.isCached(uri));
		assertArrayEquals(new byte[] {7}, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void downloadOfHtmlOrHttpErrorEndsInError() throws Exception {
		// One server answers 200 with an HTML type and the other answers 404; both must fail the
		// same way.
		for (String uri : new String[] {serve(200, "text/html; charset=utf-8", "/page.wav"), serve(404, "audio/wav", "/gone.wav")}) {
			start("DOWNLOAD", "FROM_URI", uri);
			assertEquals(CacheItem.CacheStatus.ERROR, this.service.getStatus(uri));
			assertFalse(this.service.isCached(uri));
			// No file is left at the would-be path after a failed download.
			assertFalse(new File(this.service.getPath(uri)).exists());
			assertEquals("com.cyderel.liwhdi.AudioCache.broadcast.ERROR", lastBroadcast().getAction());
		}

		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		// An empty URI is ignored entirely, with not even an ERROR broadcast; clearing the earlier
		// intents makes that absence visible.
		start("DOWNLOAD", "FROM_URI", "");
		assertTrue(broadcasts().isEmpty());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String uri = serve(200, "audio/wav", "/tone.wav");
		start("DOWNLOAD", "FROM_URI", uri);
		String path = this.service.getPath(uri);

		start("DELETE", "FROM_URI", uri);
		assertFalse(new File(path).exists());
		assertFalse(this.service.isCached(uri));
		assertEquals(path, lastBroadcastOf("DELETED").getStringExtra("com.cyderel.liwhdi.extra.TO_PATH"));
	}

	@Test
	public void savedCacheLoadsIntoAFreshService() throws Exception {
		String uri = serve(200, "audio/wav", "/tone.wav");
		start("DOWNLOAD", "FROM_URI", uri);
		String path = this.service.getPath(uri);
		start("SAVE_CACHE", "FILENAME", "cache.dat");
		assertEquals("cache.dat", lastBroadcastOf("SAVED").getStringExtra("com.cyderel.liwhdi.extra.FILENAME"));

		// A new Host creates a separate service instance whose map starts empty.
		this.host = new Host();
		AudioCacheService fresh = this.host.service(AudioCacheService.class);
		assertFalse(fresh.contains(uri));
		// start goes through the new Host, so LOAD_CACHE reaches the fresh instance.
		start("LOAD_CACHE", "FILENAME", "cache.dat");
		assertEquals("cache.dat", lastBroadcastOf("LOADED").getStringExtra("com.cyderel.liwhdi.extra.FILENAME"));
		assertTrue(fresh.isCached(uri));
		assertEquals(path, fresh.getPath(uri));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, fresh.getStatus(uri));

		// The loaded map reports its status changes too.
		fresh.setStatus(uri, CacheItem.CacheStatus.READY);
		// Status changes made after loading are still broadcast, with the status name as a string
		// extra.
		assertEquals("READY", lastBroadcast().getStringExtra("com.cyderel.liwhdi.extra.STATUS"));
	}

	@Test
	public void loadWaitingInPendingFileNameRunsAfterTheSave() throws Exception {
		// Setting pendingFileName before SAVE_CACHE makes the service load that file once the save
		// is done.
		this.service.pendingFileName = "cache.dat";
		start("SAVE_CACHE", "FILENAME", "cache.dat");
		assertTrue(broadcasts().toString(), broadcasts().indexOf("SAVED") < broadcasts().indexOf("LOADED"));
		// The pending name is reset to empty once used, and the loaded name is recorded.
		assertEquals("", this.service.pendingFileName);
		assertEquals("cache.dat", this.service.lastLoadedFileName);
	}

	@Test
	public void loadOfAMissingFileEndsInError() throws Exception {
		start("LOAD_CACHE", "FILENAME", "missing.dat");
		assertEquals("com.cyderel.liwhdi.AudioCache.broadcast.ERROR", lastBroadcast().getAction());
		// A failed load leaves lastLoadedFileName empty.
		assertEquals("", this.service.lastLoadedFileName);
	}

	@Test
	public void boundStoreBroadcastsAndForwardsStatusChanges() {
		@SuppressWarnings("unchecked")
		LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) this.service.onBind(new Intent());
		AudioCacheStore store = binder.getService();
		assertSame(this.service, store);

		List<String> heard = new ArrayList<>();
		store.setListener((file, status) -> heard.add(file + " " + status));
		// This one call sets the progress and the status, calls the listener once and broadcasts
		// STATUS_CHANGE for the file.
		store.setStatusWithProgress("http://host/a.wav", 50, CacheItem.CacheStatus.DOWNLOADING);

		assertEquals("[http://host/a.wav DOWNLOADING]", heard.toString());
		assertEquals(50, store.getItem("http://host/a.wav").progress);
		Intent change = lastBroadcast();
		assertEquals("com.cyderel.liwhdi.AudioCache.broadcast.STATUS_CHANGE", change.getAction());
		assertEquals("http://host/a.wav", change.getStringExtra("com.cyderel.liwhdi.extra.FILE"));
	}
}
