package com.cyderel.liwhdi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService: intents run one at a time on a single worker thread. Results go out as
 * broadcasts, and every status change is persisted so getStatus works while the service is
 * stopped.
 */
public class Audio264970_PlaylistManager extends IntentService {

	/* ------------------
	 * Types and settings
	 * ------------------
	 */

	public static final String SHARED_PREFS_NAME =
        "com.cyderel.liwhdi.Audio264970.PlaylistManager";

	public static final String ACTION_LOAD =
        "com.cyderel.liwhdi.Audio264970.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND =
        "com.cyderel.liwhdi.Audio264970.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE =
        "com.cyderel.liwhdi.Audio264970.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL =
        "com.cyderel.liwhdi.Audio264970.PlaylistManager.action.CANCEL";


	/* Intent extras.	These are extra items included in the Intent that invokes the PlaylistManager.
	 */
	public static final String EXTRA_STATUS =
        "com.cyderel.liwhdi.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILES_RESOURCE_ID =
        "com.cyderel.liwhdi.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RESOURCE_ID =
        "com.cyderel.liwhdi.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
        "com.cyderel.liwhdi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
        "com.cyderel.liwhdi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_FILENAME =
        "com.cyderel.liwhdi.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_PLAYLIST_ID =
        "com.cyderel.liwhdi.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.cyderel.liwhdi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_MAX_AGE =
        "com.cyderel.liwhdi.PlaylistManager.extra.MAX_AGE_MILLISECS";



	/* These are actions broadcast using the sendBroadcast() method.
	 */

	public static final String ACTION_PLAYLIST_LOADED =
        "com.cyderel.liwhdi.Audio264970.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.cyderel.liwhdi.Audio264970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_EXPANDED =
        "com.cyderel.liwhdi.Audio264970.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_PLAYLIST_SAVED =
        "com.cyderel.liwhdi.Audio264970.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ACTION_ERROR =
        "com.cyderel.liwhdi.Audio264970.PlaylistManager.broadcast.ERROR";


	/* Service state.	The current playlist is kept in a static field so that it outlives the service.
	 */

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistFile loader = null;
	private static Playlist currentPlaylist = null;

	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }


	/* ------------------
	 * Intent Service class
       methods.
	 * ------------------
	 */

	public Audio264970_PlaylistManager() {
		super("Audio264970_PlaylistManager");	// Name the worker thread.
	}

	@Override
	public void onCreate() { super.onCreate(); }

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Do not interrupt the saving of a playlist.
			// We risk corrupting/destroying a playlist if we interrupt it in mid-write.

			if (loader != null) {
				// Only a load or save in progress is flagged; a finished loader keeps its state.
				if (loader.state == Playlist.PlaylistFile.FileState.LOADING ||
					loader.state == Playlist.PlaylistFile.FileState.SAVING)
				{
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			// The expander is cancelled whatever the status is.
			if (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
				expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, on the main thread, because onHandleIntent would only reach it
		// after the intents queued before it. Once set, cancelled stays true for this service
		// instance.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist pl = null;	// This is the playlist we will be creating.
		String playlist_id = null;
		String fname = null;

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				/* Load a playlist, but do not expand it.
				   If we pass ACTION_EXPAND after a playlist has been loaded,
				   the playlist will then be expanded.
				 */
				setStatus(PlaylistStatus.LOADING);	// Set status to "loading".

				// The file name is used for the cached local file where
				// the playlist will be loaded from.	If the extra is null or empty,
				// set the status to ERROR_LOADING and broadcast the error to registered clients.

				String cache_filename = intent.getStringExtra(EXTRA_FILENAME);
				// The maximum age defaults to one day when the extra is absent.
				long max_filestamp_age = intent.getLongExtra(EXTRA_MAX_AGE,DateUtils.DAY_IN_MILLIS);

				if (cache_filename != null && !"".equals(cache_filename)) {

					// We will be loading the playlist in this method by simply calling the loadPlaylist()
					// method.	This will return a Playlist object instance that we can work with.
                    pl = loadPlaylist(cache_filename, max_filestamp_age);

					// Cancellation is checked before the result, so a playlist loaded just before
					// the cancel is discarded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancelled loading of playlist.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(cache_filename, null);
					} else if (pl != null) {
						// Loaded the playlist OK.
                        if (pl != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast so receivers calling
                            // getCurrentPlaylist see it. Status stays FRESH, as set by
                            // loadPlaylist.
                            setCurrentPlaylist(pl);
                            i.putExtra(EXTRA_FILENAME, cache_filename);
                            sendBroadcast(i);
                        }
					} else {
						// There was an error while trying to load the playlist.
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, cache_filename);
                        sendBroadcast(i);
					}
				} else {
					// The file name is null or empty.	The caller probably forgot to include the playlist file name
					// as an extra in the Intent.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(cache_filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				/* Expand a playlist.	The loaded playlist is expanded with the
				   file, title, description and track type arrays from the resources.
				 */

				setStatus(PlaylistStatus.EXPANDING);	// Set status to "expanding".

				// The object currentPlaylist contains
				// the most recently loaded playlist. It is
				// being retained as this PlaylistManager
				// class's static field while this
				// Service is not running.

				Playlist base = currentPlaylist;

				if (base == null) {
					// Since no playlist was previously loaded, we cannot work with the expander.
					// We will now bail out with an error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlist_id = base.id;

					int file_list_res_id =
                        intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);

					int title_list_res_id =
                        intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);

					int desc_list_res_id =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);

					int track_type_list_res_id =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);

					fname = intent.getStringExtra(EXTRA_FILENAME);

					boolean save_after_expanding = false;

					// A missing extra gives null, which passes this test; savePlaylist then
					// reports ERROR_SAVING.
					if (!"".equals(fname)) {
						save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						// The service has been cancelled.
						// This handler will just bail out.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
					} else if (base != null) {
						// The playlist was previously loaded and
						// is ready to be expanded.	Let's initialize the expander at this point.
						// The base member contains the contents of the previously loaded playlist.
						// 'base' will be used to seed the expanded playlist passed into the
						// expander.

						Resources resources = getResources();

						if (resources != null) {
							// Set up the PlaylistExpander instance. (see Playlist.java)
							expander = new Playlist.PlaylistExpander(base.id,base.name);

							if (expander != null) {
								// Insert our concrete values into the expander.

								String[] filelist = resources.getStringArray(file_list_res_id);
								String[] titlelist = resources.getStringArray(title_list_res_id);
								String[] desclist = resources.getStringArray(desc_list_res_id);
								String[] ttypelist = resources.getStringArray(track_type_list_res_id);

								// The expander takes base's properties, metadata, options and
								// extras before expand, so the built playlist carries them.
								expander.properties = base.properties;
								expander.metadata = base.metadata;
								expander.options = base.options;
								expander.extras = base.extras;

								// Create the finished, expanded playlist.

								pl = expander.expand(filelist, titlelist, desclist, ttypelist).build();
							}
						}
					}

					// Checked before pl, so an expansion cancelled midway reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						// The expanding of the playlist has been cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (pl != null) {
						// The expander produced a playlist.
						setStatus(PlaylistStatus.EXPANDED);

						// It is very important that a broadcast be sent with the expanded Playlist.
						// We will be passing back the id of our expanded playlist instead of the Playlist itself.
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only the id is broadcast, so the playlist must be stored first for
                        // receivers to fetch it.
                        setCurrentPlaylist(pl);
                        i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        sendBroadcast(i);

						// Now that a new playlist has been broadcasted out from ourselves,
						// Let's save it if that is what we were asked to do.

						if (save_after_expanding) {
							// The save comes after the EXPANDED broadcast and sends its own SAVED
							// or ERROR broadcast.
							savePlaylist(pl, fname);
						}
					} else if (!cancelled) {
						// There was an error while trying to expand the playlist.
						// The error method broadcastError() will pass back the id of the
                        // base playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save our current playlist to the file system.
				// The playlist data that this handler saves will consist of the playlist object that exists
				// as a static field within this class.
				// The file name to which this handler will save the playlist is given by the EXTRA.

				setStatus(PlaylistStatus.SAVING);
				fname = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or file name ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), fname);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/* The service-related code is done.
	 * The following are utility methods.
	 */

	private Playlist loadPlaylist(String fname,long max_age) {
		// Returns a playlist only when the file loads and passes the age test; otherwise it
		// returns null.
		Playlist pl = null;

		// Set up the PlaylistFile instance and put our stuff into it.
		// For info on the PlaylistFile class, check out the
		// com.cyderel.liwhdi.Playlist.PlaylistFile class.

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Call the loader.	The loaded data is kept in the loader
				// and is turned into a Playlist afterwards.

				long time_now = System.currentTimeMillis();

				// time_now is read before loading, so the time spent loading does not count toward
				// the age.
				loader.load(this, fname);
				if (loader.isCancelled() || loader.state == Playlist.PlaylistFile.FileState.ERROR) {
					// The playlist was unable to be loaded.
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Check age of playlist against specified maximum age.
					// Zero or negative maximum age means no maximum age limit.

					long age = (time_now - loader.timestamp);
					// A timestamp in the future (negative age) also counts as stale. With the
					// one-day default (86,400,000 ms), a 25-hour-old file is stale.
					if (max_age > 0 && (age < 0 || age > max_age)) {
						// This playlist is stale of age.
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist was loaded successfully.
						// and passes all age tests. Now it is ready for the "picking".
                        pl = new Playlist(loader,this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void savePlaylist(Playlist pl,String fname) {
		// No file is opened when the playlist or the name is missing.
		if (pl == null || fname == null || "".equals(fname)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname,null);
		} else {
			// Set up a PlaylistFile instance from the playlist and write it
			// to the app's private file storage.

			setStatus(PlaylistStatus.SAVING);
			// Stored in loader so onStartCommand and onDestroy see the save in progress; onDestroy
			// leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistFile(pl);
			Playlist.PlaylistFile saver = loader;

			try {
				if (saver != null) {
					saver.state = Playlist.PlaylistFile.FileState.SAVING;
					DataOutputStream out = null;
					try {
						// MODE_PRIVATE replaces any existing file of that name.
						out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fname, Context.MODE_PRIVATE)));
						saver.write(out);
						saver.state = Playlist.PlaylistFile.FileState.SAVED;
					} catch (IOException e) {
						saver.state = Playlist.PlaylistFile.FileState.ERROR;
						throw e;
					} finally {
						// The stream is closed even after a write error; an IOException from flush
						// or close reaches the outer catch as ERROR_SAVING.
						if (out != null) {
							try {
								out.flush();
							} finally {
								out.close();
							}
						}
					}

					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, fname);
					sendBroadcast(i);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fname,null);
			}
		}
	}

	// Save our status to the module's static shared prefs.
	// Let's do this so we can query the status while the service is not running.

	private void setStatus(PlaylistStatus stat) {
		// The field is set first so broadcastError, which reads status, reports the new value.
		// commit() writes synchronously, so getStatus from elsewhere sees it at once.
		status = stat;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS",stat.name());
				ed.commit();
			}
		}
	}

	// Here is a static method to retrieve the last set status of this service.
	// Note that it retrieves the same status that the update method stored into the related shared prefs.
	// This works even if the service itself is not running.
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String sval = prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name is no longer a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(sval);
			}
		}
		return status;
	}

	/**
	 * These read the persisted status, so a service stopped mid-run keeps reporting LOADING or
	 * EXPANDING until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus stat = getStatus(cw);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus stat = getStatus(cw);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}

	private void broadcastError(String filename,String playlist_id) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included; the file name and playlist id only when non-null.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(i);
	}
}
