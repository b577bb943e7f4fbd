/*
 * Keeps a map of audio files keyed by source URI and drives separate services that download, save
 * and load that map, then rebroadcasts their results as this service's own broadcasts. Commands
 * arrive as start intents; replies from FileDownloader, AudioCacheSaver and AudioCacheLoader come
 * back through three receivers registered in onCreate and unregistered in onDestroy. The cache
 * field is shared by all of them, and status changes in it are both broadcast and passed to one
 * optional listener. At most one save and one load are tracked at a time, by file name, and a
 * pending file name is loaded once the running save finishes.
 */
package com.cyderel.liwhdi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	private final Handler handler = new Handler();
	/**
	 * Set only when a load completes; onDestroy saves the cache back to this file, so while it is
	 * still empty nothing is saved on destroy.
	 */
	String lastLoadedFileName = "";
	/**
	 * When non-empty at the end of a save, whether saved, cancelled or failed, the saver receiver
	 * loads this file and clears the name; a matching loadCache call or completed load also clears
	 * it.
	 */
	String pendingFileName = "";
	/**
	 * Every AudioCacheStore method delegates to this map; a completed load replaces it and
	 * onDestroy sets it to null, which is why each delegate checks for null.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	/**
	 * A single outside listener that receives each status change after it has been broadcast;
	 * setListener stores it here rather than in the map.
	 */
	private AudioCacheStore.StatusListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private boolean
		saving;
	/**
	 * Name of the file whose save is in progress, or "" when none; it blocks a repeat save of the
	 * same file and filters which saver broadcasts are acted on.
	 */
	private String savingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean
		loading;
	/**
	 * Name of the file whose load is in progress, or "" when none; it plays the same role for
	 * loads and loader broadcasts as savingFileName does for saves.
	 */
	private String loadingFileName;


	@Override
	public void onCreate() {
		// Either case gets a new AudioCacheMap, so after onCreate the field never holds null or
		// the shared EMPTY instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// The map reports status changes here; each one goes out as a STATUS_CHANGE broadcast
		// first and then to the outside listener, if one is set. The same wiring is repeated when
		// a loaded map replaces this one.
		cache.setListener(new StatusListener() {
			@Override
			public final void onStatusChanged(String filename, CacheItem.CacheStatus status) {
				AudioCacheService.this.broadcastStatus(filename, status);

				if (AudioCacheService.this.listener != null) {
					AudioCacheService.this.listener.onStatusChanged(filename, status);
				}
			}
		});

		// The null checks keep each receiver from being registered twice; onDestroy clears these
		// fields after unregistering.
		if (this.downloaderReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter("com.cyderel.liwhdi.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.cyderel.liwhdi.FileDownloader.broadcast.DOWNLOADING");
			fileDownloaderFilter.addAction("com.cyderel.liwhdi.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.cyderel.liwhdi.FileDownloader.broadcast.ERROR");
			// An intent's categories must all appear in the filter, so this matches broadcasts
			// that add CATEGORY_DEFAULT, as every broadcast in this class does.
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.downloaderReceiver = new FileDownloaderReceiver();

			if (this.downloaderReceiver != null) {
				this.registerAppReceiver(this.downloaderReceiver, fileDownloaderFilter);
			}
		}

		if (this.saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.cyderel.liwhdi.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.cyderel.liwhdi.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.cyderel.liwhdi.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.registerAppReceiver(this.saverReceiver, saverFilter);

				// A newly registered saver receiver starts with no save in progress, so the first
				// saveCache call is not rejected as a duplicate.
				this.saving = false;
				this.savingFileName = "";
			}
		}

		if (this.loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.cyderel.liwhdi.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.cyderel.liwhdi.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.cyderel.liwhdi.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.registerAppReceiver(this.loaderReceiver, loaderFilter);

				this.loading = false;
				this.loadingFileName = "";
			}
		}
	}

	/**
	 * From API 33 a flag is required for receivers of non-system broadcasts; RECEIVER_NOT_EXPORTED
	 * keeps other apps from delivering to these receivers. Older releases take the two-argument
	 * form.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action string; actions that match no branch, START and SET_ITEM do
		// nothing beyond keeping the service running.
		final String action = intent.getAction();
		if (action.equals("com.cyderel.liwhdi.AudioCache.action.START")) { // on start
		} else if (action.equals("com.cyderel.liwhdi.AudioCache.action.SAVE_CACHE")) { // cache becomes stale, save it
			final String filePath = intent.getStringExtra("com.cyderel.liwhdi.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default file, so a SAVE_CACHE
			// intent with no extra saves to "com.cyderel.liwhdi_cache.dat"; LOAD_CACHE below uses
			// the same default.
			this.saveCache((filePath == null || filePath.length() == 0) ? "com.cyderel.liwhdi_cache.dat" : filePath);
		} else if (action.equals("com.cyderel.liwhdi.AudioCache.action.LOAD_CACHE")) { // load a different AudioCacheMap from a file
			final String filePath = intent.getStringExtra("com.cyderel.liwhdi.extra.FILENAME");
			this.loadCache((filePath == null || filePath.length() == 0) ? "com.cyderel.liwhdi_cache.dat" : filePath);
		} else if (action.equals("com.cyderel.liwhdi.AudioCache.action.SET_ITEM")) {
			// nothing is done for this action
		} else if (action.equals("com.cyderel.liwhdi.AudioCache.action.DOWNLOAD")) {
			// Check if file with that name already exists before calling FileDownloader
			this.download(intent.getStringExtra("com.cyderel.liwhdi.extra.FROM_URI"), intent.getBooleanExtra("com.cyderel.liwhdi.extra.OVERWRITE", false), intent.getBooleanExtra("com.cyderel.liwhdi.extra.AUTOPLAY", false));
		} else if (action.equals("com.cyderel.liwhdi.AudioCache.action.DELETE")) {
			// Check if file with that name actually exists, and then if so, call FileDeleter
			this.delete(intent.getStringExtra("com.cyderel.liwhdi.extra.FROM_URI"));
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// start intents are still pending.
		return START_NOT_STICKY;
	}

	/**
	 * Saves the currently held cache map to the specified file through
	 * AudioCacheSaver. Does nothing if filePath is null or empty, if no cache
	 * is held, or if that file is already being saved.
	 *
	 * @param filePath file to save the cache to
	 */
	final void saveCache(final String filePath) {
		// The name check drops repeats: calling saveCache("a.dat") twice before the SAVED
		// broadcast for "a.dat" arrives starts the saver only once.
		if (filePath == null || filePath.length() <= 0 || this.cache == null || filePath.equals(this.savingFileName)) {
			return;
		}

		final Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map is passed as a Parcelable extra, so the cache must be an AudioCacheMap here or
		// the cast throws.
		intent.putExtra("com.cyderel.liwhdi.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
		intent.putExtra("com.cyderel.liwhdi.extra.FILENAME", filePath);

		// The state is recorded before the saver starts, so a call that arrives before the reply
		// is already rejected by the check above.
		this.saving = true;
		this.savingFileName = filePath;
		this.startService(intent);
	}

	/**
	 * Loads the cache from the specified file through AudioCacheLoader.
	 * Does nothing if filePath is null or empty, if no cache is held, or if
	 * that file is already being loaded.
	 *
	 * @param filePath file to load the cache from
	 */
	final void loadCache(final String filePath) {
		if (filePath == null || filePath.length() <= 0 || this.cache == null || filePath.equals(this.loadingFileName)) {
			return;
		}

		// Unlike saveCache, no map is sent; the loader answers with a LOADED broadcast that
		// carries the new map, which the loader receiver installs.
		final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		intent.putExtra("com.cyderel.liwhdi.extra.FILENAME", filePath);

		this.loading = true;
		this.loadingFileName = filePath;
		this.startService(intent);

		// this.pendingFileName is the file which should be loaded after the present AudioCacheMap is saved
		if (filePath.equals(pendingFileName)) {
			this.pendingFileName = "";
		}
	}

	/**
	 * Returns true when the file is already on disk or a download was started, and false for a
	 * null cache, an empty URI or no network. An entry that is marked cached but whose file is
	 * missing falls through and is downloaded again.
	 */
	public final boolean download(final String filePath, final boolean overwrite, final boolean autoplay) {
		if (this.cache == null || filePath == null || filePath.length() <= 0) {
			return false;
		}

		if (!overwrite && this.cache.isCached(filePath)) {
			// check if it is actually cached
			final String toPath = this.cache.getPath(filePath);

			if ((new File(toPath)).exists()) {
				// The READY status is set before the broadcast, so the STATUS_CHANGE broadcast
				// from the map listener is sent before ALREADY_IN_CACHE.
				this.cache.setStatus(filePath, CacheItem.CacheStatus.READY);

				Intent intent = new Intent();
				intent.setAction("com.cyderel.liwhdi.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.cyderel.liwhdi.extra.FROM_URI", filePath);
				intent.putExtra("com.cyderel.liwhdi.extra.TO_PATH", toPath);
				intent.putExtra("com.cyderel.liwhdi.extra.AUTOPLAY", autoplay);
				this.sendBroadcast(intent);

				return true;
			}
		}

		// With no network the method returns before any status or path is changed, so the item
		// keeps its old state.
		if (!NetworkChecker.isNetworkAvailable()) {
			return false;
		}

		// Flag it as ready to be downloaded
		this.cache.setStatus(filePath, CacheItem.CacheStatus.QUEUED);

		// Create the directory if it doesn't already exist
		(new File(this.cache.getCacheDirectory())).mkdirs();

		// Create the path and set it for the item
		final String toPath = this.cache.createPath(filePath);
		// The new path is stored in the map first and then read back below for TO_PATH, so the
		// downloader and the map agree on the target file.
		this.cache.setPath(filePath, toPath);

		// create the intent and start the service
		Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
		intent.putExtra("com.cyderel.liwhdi.extra.FROM_URI", filePath);
		intent.putExtra("com.cyderel.liwhdi.extra.TO_PATH", this.cache.getPath(filePath));
		// The request asks for audio content, and the list below names content types the
		// downloader is given to reject, such as an HTML page in place of the audio file.
		intent.putExtra("com.cyderel.liwhdi.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.cyderel.liwhdi.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.cyderel.liwhdi.extra.OVERWRITE", false);
		final ArrayList<String> unacceptableMIMETypes = new ArrayList<String>();
		unacceptableMIMETypes.add("text/html");
		intent.putStringArrayListExtra("com.cyderel.liwhdi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);
		this.startService(intent);

		return true;
	}

	/**
	 * Returns false for a null cache, an empty URI, no network or an entry that is not cached; it
	 * returns true once the entry is handled, even though the file deletion itself finishes later
	 * in the callback.
	 */
	public final boolean delete(final String filePath) {
		if (this.cache == null || filePath == null || filePath.length() <= 0) {
			return false;
		}

		if (!NetworkChecker.isNetworkAvailable()) {
			return false;
		}

		if (!this.cache.isCached(filePath)) {
			return false;
		}

		final String path = this.cache.getPath(filePath);
		// A cached entry with no stored path is left as it is, and the call still counts as
		// handled.
		if (path == null || path.length() <= 0) {
			return true;
		}

		// When the file is already gone, only the map is updated and no DELETED broadcast is sent.
		if (!(new File(path)).exists()) {
			this.cache.setCached(filePath, false);
			this.cache.setStatus(filePath, CacheItem.CacheStatus.READY);
		} else {
			FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
				// On success the entry is marked uncached and READY and DELETED is broadcast with
				// both the URI and the local path; on failure the map is left unchanged and ERROR
				// is broadcast with a localized message that names the path.
				public final void onResult(boolean success) {
					if (success) {
						AudioCacheService.this.cache.setCached(filePath, false);
						AudioCacheService.this.cache.setStatus(filePath, CacheItem.CacheStatus.READY);

						Intent intent = new Intent();
						intent.setAction("com.cyderel.liwhdi.AudioCache.broadcast.DELETED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.cyderel.liwhdi.extra.FROM_URI", filePath);
						intent.putExtra("com.cyderel.liwhdi.extra.TO_PATH", path);
						AudioCacheService.this.sendBroadcast(intent);
					} else {
						String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);

						Intent intent = new Intent();
						intent.setAction("com.cyderel.liwhdi.AudioCache.broadcast.ERROR");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.cyderel.liwhdi.extra.ERROR_MESSAGE", message);
						intent.putExtra("com.cyderel.liwhdi.extra.FILE", filePath);
						AudioCacheService.this.sendBroadcast(intent);
					}
				}
			});

			// The deletion runs through FileDeleter with the path as its argument; the result
			// arrives later through the callback above.
			deleter.execute(path);
		}

		return true;
	}

	@Override
	public final String getCacheDirectory() {
		// These overrides forward to the current map and return neutral values while it is null:
		// an empty string, false, NONE or a new empty CacheItem. Setters then do nothing.
		return this.cache != null ? this.cache.getCacheDirectory() : "";
	}

	@Override
	public final CacheItem getItem(final String filePath) {
		return this.cache != null ? this.cache.getItem(filePath) : CacheItem.newEmpty();
	}

	@Override
	public final boolean contains(final String filePath) {
		return this.cache != null ? this.cache.contains(filePath) : false;
	}

	@Override
	public final boolean isCached(final String filePath) {
		return this.cache != null ? this.cache.isCached(filePath) : false;
	}

	@Override
	public final void setCached(final String filePath, final boolean isCached) {
		if (this.cache != null) {
			this.cache.setCached(filePath, isCached);
		}
	}

	@Override
	public final void setProgress(final String filePath, final int progress) {
		if (this.cache != null) {
			this.cache.setProgress(filePath, progress);
		}
	}

	@Override
	public final CacheItem.CacheStatus getStatus(final String filePath) {
		return this.cache != null ? this.cache.getStatus(filePath) : CacheItem.CacheStatus.NONE;
	}

	@Override
	public final void setStatus(final String filePath, final CacheItem.CacheStatus status) {
		if (this.cache != null) {
			this.cache.setStatus(filePath, status);
		}
	}

	@Override
	public final void setStatusWithProgress(final String filePath, final int progress, final CacheItem.CacheStatus status) {
		if (this.cache != null) {
			this.cache.setStatusWithProgress(filePath, progress, status);
		}
	}

	@Override
	public final void setPath(final String filePath, final String path) {
		if (this.cache != null) {
			this.cache.setPath(filePath, path);
		}
	}

	@Override
	public final String getPath(final String filePath) {
		return this.cache != null ? this.cache.getPath(filePath) : "";
	}

	@Override
	public final String getFileName(final String filePath) {
		return this.cache != null ? this.cache.getFileName(filePath) : "";
	}

	@Override
	public final String createPath(final String filePath) {
		return this.cache != null ? this.cache.createPath(filePath) : "";
	}

	@Override
	public final void setListener(final AudioCacheStore.StatusListener listener) {
		// The map's own listener stays the forwarder installed by the service, which calls this
		// listener after broadcasting.
		this.listener = listener;
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the map is dropped, so none of them can run against a
		// null cache.
		if (this.downloaderReceiver != null) {
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.saverReceiver != null) {
			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving = false;
			this.savingFileName = "";
		}

		if (this.loaderReceiver != null) {
			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingFileName = "";
		}

		// The save state was cleared just above, so the duplicate check does not block this call;
		// an empty lastLoadedFileName makes saveCache return without saving.
		this.saveCache(this.lastLoadedFileName);

		if (this.cache != null) {
			// The forwarder is detached before the map is released, so later changes to that map
			// send no broadcasts from this service.
			this.cache.setListener(null);
		}
		this.cache = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a LocalBinder wrapping this instance and call the AudioCacheStore
		// methods on it directly.
		return new LocalBinder<AudioCacheService>(this);
	}

	// Returning true lets clients rebind to the service later.
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 * Receivers and broadcast handlers
	 *
	 */
	final void broadcastStatus(final String filePath, final CacheItem.CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.cyderel.liwhdi.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status goes out as its enum constant name, so receivers compare strings and status
		// must not be null.
		intent.putExtra("com.cyderel.liwhdi.extra.STATUS", status.name());
		intent.putExtra("com.cyderel.liwhdi.extra.FILE", filePath);
		this.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.cyderel.liwhdi.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.cyderel.liwhdi.extra.FILENAME", filePath);
		this.sendBroadcast(intent);
	}

	/**
	 * No file is named in this error broadcast; FILE is sent as an empty string.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.cyderel.liwhdi.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.cyderel.liwhdi.extra.FILE", "");
		this.sendBroadcast(intent);
	}


	/**
	 * Handles the saver's three results the same way: only the broadcast for savingFileName
	 * counts, the matching AudioCache broadcast is re-sent, the save state is cleared, and then
	 * any pending file is loaded.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.cyderel.liwhdi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String savedFileName = intent.getStringExtra("com.cyderel.liwhdi.extra.FILENAME");

				if (savedFileName != null && savedFileName.equals(AudioCacheService.this.savingFileName)) {
					// in particular, if not saving is currently saving the savedFileName, ignore broadcast
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.cyderel.liwhdi.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.cyderel.liwhdi.extra.FILENAME", savedFileName);
					AudioCacheService.this.sendBroadcast(savedIntent);

					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";

					// The load starts only after savingFileName is cleared, so the next save is no
					// longer blocked by the one that just ended.
					if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			} else if ("com.cyderel.liwhdi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String cancelledFileName = intent.getStringExtra("com.cyderel.liwhdi.extra.FILENAME");

				if (cancelledFileName != null && cancelledFileName.equals(AudioCacheService.this.savingFileName)) {
					// in particular, if not saving is currently saving the savedFileName, ignore broadcast
					AudioCacheService.this.broadcastCancelled(cancelledFileName);

					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";

					if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			} else if ("com.cyderel.liwhdi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String erroredFileName = intent.getStringExtra("com.cyderel.liwhdi.extra.FILENAME");

				if (erroredFileName != null && erroredFileName.equals(AudioCacheService.this.savingFileName)) {
					// in particular, if not saving is currently saving the savedFileName, ignore broadcast
					AudioCacheService.this.broadcastError();

					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";

					if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Installs a loaded map or reports why the load ended, acting only on broadcasts for
	 * loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.cyderel.liwhdi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String loadedFileName = intent.getStringExtra("com.cyderel.liwhdi.extra.FILENAME");

				if (loadedFileName != null && loadedFileName.equals(AudioCacheService.this.loadingFileName)) { // ignore broadcasts for files not currently being loaded
					AudioCacheService.this.lastLoadedFileName = loadedFileName;
					// The whole map is replaced by the one carried in the broadcast, and
					// lastLoadedFileName records where onDestroy will save it later.
					AudioCacheService.this.cache = intent.getParcelableExtra("com.cyderel.liwhdi.extra.AUDIO_CACHE");

					if (loadedFileName.equals(AudioCacheService.this.pendingFileName)) {
						AudioCacheService.this.pendingFileName = "";
					}
					// The new map has no forwarder yet, so it gets the same listener that onCreate
					// gives its map; without this, later status changes would not be broadcast.
					AudioCacheService.this.cache.setListener(new StatusListener() {
						@Override
						public final void onStatusChanged(String filename, CacheItem.CacheStatus status) {
							AudioCacheService.this.broadcastStatus(filename, status);

							if (AudioCacheService.this.listener != null) {
								AudioCacheService.this.listener.onStatusChanged(filename, status);
							}
						}
					});

					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.cyderel.liwhdi.AudioCache.broadcast.LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra("com.cyderel.liwhdi.extra.FILENAME", loadedFileName);
					AudioCacheService.this.sendBroadcast(loadedIntent);
					// The load state is cleared only after LOADED is sent, so a loadCache call for
					// the same file is rejected until this point.
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			} else if ("com.cyderel.liwhdi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filePath = intent.getStringExtra("com.cyderel.liwhdi.extra.FILENAME");
				if (filePath != null && filePath.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.broadcastCancelled(filePath);

					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";

				}
			} else if ("com.cyderel.liwhdi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filePath = intent.getStringExtra("com.cyderel.liwhdi.extra.FILENAME");
				if (filePath != null && filePath.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.broadcastError();

					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";

				}
			}
		}
	}

	/**
	 * Tracks download progress for entries in the current map and reports it as AudioCache
	 * broadcasts, reading the cache field without a null check.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.cyderel.liwhdi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String filePath = intent.getStringExtra("com.cyderel.liwhdi.extra.FROM_URI");

				// URIs that are not in the current map are ignored, for example one queued before
				// a load replaced the map.
				if (filePath == null || filePath.length() <= 0 || !AudioCacheService.this.cache.contains(filePath)) {
					return;
				}
				final String toPath = intent.getStringExtra("com.cyderel.liwhdi.extra.TO_PATH");

				AudioCacheService.this.cache.setStatus(filePath, CacheItem.CacheStatus.DOWNLOADING);

				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.cyderel.liwhdi.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.cyderel.liwhdi.extra.FROM_URI", filePath);
				downloadingIntent.putExtra("com.cyderel.liwhdi.extra.TO_PATH", toPath);
				AudioCacheService.this.sendBroadcast(downloadingIntent);
			}

			// The actions differ, so this separate if and the one above never both match one
			// broadcast.
			if ("com.cyderel.liwhdi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String filePath = intent.getStringExtra("com.cyderel.liwhdi.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0 && AudioCacheService.this.cache.contains(filePath)) {
					final String toPath = intent.getStringExtra("com.cyderel.liwhdi.extra.TO_PATH");

					// The entry is marked cached before the status change, so a listener that sees
					// DOWNLOADED already finds it cached.
					AudioCacheService.this.cache.setCached(filePath, true);
					AudioCacheService.this.cache.setStatus(filePath, CacheItem.CacheStatus.DOWNLOADED);

					boolean autoPlay = intent.getBooleanExtra("com.cyderel.liwhdi.extra.AUTOPLAY", false);

					Intent downloadedIntent = new Intent();
					downloadedIntent.setAction("com.cyderel.liwhdi.AudioCache.broadcast.DOWNLOADED");
					downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadedIntent.putExtra("com.cyderel.liwhdi.extra.FROM_URI", filePath);
					downloadedIntent.putExtra("com.cyderel.liwhdi.extra.TO_PATH", toPath);
					downloadedIntent.putExtra("com.cyderel.liwhdi.extra.AUTOPLAY", autoPlay);
					AudioCacheService.this.sendBroadcast(downloadedIntent);
				}
			} else if ("com.cyderel.liwhdi.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String filePath = intent.getStringExtra("com.cyderel.liwhdi.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0 && AudioCacheService.this.cache.contains(filePath)) {
					AudioCacheService.this.cache.setStatus(filePath, CacheItem.CacheStatus.CANCELLED);
				}
			} else if ("com.cyderel.liwhdi.FileDownloader.broadcast.ERROR".equals(action)) {
				final String filePath = intent.getStringExtra("com.cyderel.liwhdi.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0 && AudioCacheService.this.cache.contains(filePath)) {
					AudioCacheService.this.cache.setStatus(filePath, CacheItem.CacheStatus.ERROR);

					final String errorMessage = intent.getStringExtra("com.cyderel.liwhdi.extra.ERROR_MESSAGE");
					// When the downloader sends a message it is passed on with the URI; otherwise
					// the generic error with an empty FILE is sent.
					if(errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.cyderel.liwhdi.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.cyderel.liwhdi.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.cyderel.liwhdi.extra.FILE", filePath);
						AudioCacheService.this.sendBroadcast(errorIntent);
					} else {
						AudioCacheService.this.broadcastError();
					}
				}
			}
		}
	}

}
