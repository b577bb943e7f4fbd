/*
 * Shows a playlist in a ListView and plays the tapped track, working through started services and
 * broadcasts. onCreate registers the receiver, then asks the audio cache to load and the playlist
 * manager to load the playlist file. LOADED or EXPANDED refills the list, while NOT_LOADED makes
 * expandPlaylist build the playlist from resource arrays. A file track is sent to the cache, and
 * the cache's broadcast with AUTOPLAY calls play with the local path; a stream plays its URL. When
 * a PlaybackMonitor reports that playback has started, showTrackInfo fills the trackInfo fields
 * and shows dialog 2 through the managed-dialog callbacks.
 */
package com.cyderel.liwhdi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The audio screen: the playlist's titles in a list. A tap plays the track, a file track through
 * the audio cache and a stream straight from its URL; when playback starts the track info dialog
 * (2) shows, with dialog 3 up while the info is read.
 */
public class Audio264970 extends Activity {
    /**
     * The private file name the playlist manager loads from in onCreate and saves to after
     * expanding.
     */
    static final String PLAYLIST_FILE = "com.cyderel.liwhdi_playlist.dat";
    /**
     * A trackType equal to this plays item.file directly; any other value, including null, goes
     * through the audio cache.
     */
    static final String TRACK_TYPE_STREAM = "stream";

    /**
     * Holds the latest status message the playback listener received with code -3 or -1.
     */
    String lastStatusHtml = "";
    /**
     * These fields are read by onPrepareDialog each time dialog 2 shows, and are set by
     * TrackInfoCallback or ShowStreamInfo just before showDialog(2).
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    boolean showingTrackInfo = false;

    /**
     * Kept in the same order as the adapter's titles, so a list position indexes straight into
     * this list.
     */
    private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    private ArrayAdapter<String> adapter;
    private View refreshSpin;
    /**
     * The one live player: play replaces it and onDestroy releases it.
     */
    private PlaybackMonitor monitor;

    /**
     * Runs on the main thread for the actions registered in onCreate. The cache's broadcasts are
     * told apart by their AUTOPLAY extra, not by action, so one without AUTOPLAY true is ignored.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio264970_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist exists, so one is built from resources; the manager's EXPANDED
                // broadcast later refills the list.
                expandPlaylist();
            } else if (Audio264970_PlaylistManager.ACTION_PLAYLIST_LOADED.equals(action)
                    || Audio264970_PlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action)) {
                refreshAdapter();
                stopRefreshSpin();
            } else if (intent.getBooleanExtra("com.cyderel.liwhdi.extra.AUTOPLAY", false)) {
                // The cache's DOWNLOADED or ALREADY_IN_CACHE: play the track from its cached file.
                String uri = intent.getStringExtra("com.cyderel.liwhdi.extra.FROM_URI");
                // The first item whose file equals FROM_URI plays from TO_PATH. When no item
                // matches, or FROM_URI is null, nothing plays.
                for (AudioItem item : items) {
                    if (item.file.equals(uri)) {
                        play(item, intent.getStringExtra("com.cyderel.liwhdi.extra.TO_PATH"));
                        break;
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        refreshSpin = findViewById(R.id.refresh_spin);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.playlist);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes items because refreshAdapter fills both lists in the same
                // order.
                AudioItem item = items.get(position);
                if (TRACK_TYPE_STREAM.equals(item.trackType)) {
                    play(item, item.file);
                } else {
                    // The cache fetches or finds the file and broadcasts back with AUTOPLAY; the
                    // receiver turns that into play with the cached path.
                    startService(new Intent(Audio264970.this, AudioCacheService.class)
                            .setAction("com.cyderel.liwhdi.AudioCache.action.DOWNLOAD")
                            .putExtra("com.cyderel.liwhdi.extra.FROM_URI", item.file)
                            .putExtra("com.cyderel.liwhdi.extra.AUTOPLAY", true));
                }
            }
        });

        IntentFilter filter = new IntentFilter(Audio264970_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audio264970_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio264970_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addAction("com.cyderel.liwhdi.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.cyderel.liwhdi.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From API 33 the flag form is used, and NOT_EXPORTED lets only this app's broadcasts
        // reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        // Both services are started after the receiver is registered, so their reply broadcasts
        // cannot arrive before it listens.
        startService(new Intent(this, AudioCacheService.class)
                .setAction("com.cyderel.liwhdi.AudioCache.action.LOAD_CACHE"));
        startService(new Intent(this, Audio264970_PlaylistManager.class)
                .setAction(Audio264970_PlaylistManager.ACTION_LOAD)
                .putExtra(Audio264970_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
    }

    @Override
    protected void onStop() {
        // Asks the cache to save each time the screen stops.
        startService(new Intent(this, AudioCacheService.class)
                .setAction("com.cyderel.liwhdi.AudioCache.action.SAVE_CACHE"));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate; releasing the player stops any playback when
        // the screen goes.
        unregisterReceiver(receiver);
        if (monitor != null) {
            monitor.release();
        }
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // With managed dialogs this runs once per id until removeDialog, while onPrepareDialog
        // runs before every show; removeDialog(3) therefore makes the next showDialog(3) build a
        // new progress dialog.
        if (id == 2) {
            // Built with an empty title and message, which onPrepareDialog replaces for each
            // track; the OK button only dismisses.
            return new AlertDialog.Builder(this).setTitle("").setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 2) {
            // Fills the track_info format string with its arguments in this order: artist, album,
            // year, description.
            dialog.setTitle(trackInfoTitle);
            ((AlertDialog) dialog).setMessage(getString(R.string.track_info,
                    trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoDescription));
        }
    }

    private void play(AudioItem item, String source) {
        // The previous player is released first, so only one track plays at a time.
        if (monitor != null) {
            monitor.release();
        }
        monitor = new PlaybackMonitor(new TrackPlaybackListener(this, item));
        monitor.play(source);
    }

    /**
     * Called by the listener when playback starts. Dialog 3 shows first and is removed by
     * whichever of ShowStreamInfo, TrackInfoCallback or ShowTrackInfoError runs.
     */
    void showTrackInfo(final AudioItem item, PlaybackEvent event) {
        showDialog(3);
        if (TRACK_TYPE_STREAM.equals(item.trackType)) {
            // A stream has no file to read, so the dialog is filled at once without track info.
            new ShowStreamInfo(this, item).run();
            return;
        }
        // The read runs off the main thread, and onPostExecute runs back on it, where dialogs and
        // fields can be touched. event.source is the cached path that was passed to play.
        new AsyncTask<String, Void, TrackInfo>() {
            private boolean failed = false;

            @Override
            protected TrackInfo doInBackground(String... paths) {
                try {
                    return TrackInfo.read(paths[0]);
                } catch (Exception e) {
                    // Any exception, not only an IOException, counts as a failure; onPostExecute
                    // checks the flag.
                    failed = true;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(TrackInfo info) {
                if (failed) {
                    new ShowTrackInfoError(Audio264970.this).run();
                } else {
                    new TrackInfoCallback(Audio264970.this, item).onTrackInfo(info);
                }
            }
        }.execute(event.source);
    }

    void stopRefreshSpin() {
        refreshSpin.setVisibility(View.GONE);
    }

    /**
     * Expands the playlist from the resource arrays and saves it, seeding a base playlist first
     * when none is current.
     */
    void expandPlaylist() {
        // A base playlist is set only when the manager has none, so a loaded playlist stays
        // current.
        if (Audio264970_PlaylistManager.getCurrentPlaylist() == null) {
            Audio264970_PlaylistManager.setCurrentPlaylist(new Playlist("audio264970", getString(R.string.app_name)));
        }
        // With SAVE_AFTER_EXPANDING true the result goes to PLAYLIST_FILE, the file that onCreate
        // loads next time; the manager's EXPANDED broadcast then refills the list.
        startService(new Intent(this, Audio264970_PlaylistManager.class)
                .setAction(Audio264970_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio264970_PlaylistManager.EXTRA_FILES_RESOURCE_ID, R.array.playlist_files)
                .putExtra(Audio264970_PlaylistManager.EXTRA_TITLES_RESOURCE_ID, R.array.playlist_titles)
                .putExtra(Audio264970_PlaylistManager.EXTRA_DESCRIPTIONS_RESOURCE_ID, R.array.playlist_descriptions)
                .putExtra(Audio264970_PlaylistManager.EXTRA_TRACK_TYPES_RESOURCE_ID, R.array.playlist_track_types)
                .putExtra(Audio264970_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audio264970_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    /**
     * Shows the current playlist's titles.
     */
    void refreshAdapter() {
        // Both lists are cleared and refilled together; with no current playlist the list stays
        // empty.
        items.clear();
        adapter.clear();
        Playlist playlist = Audio264970_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            items.addAll(playlist.items);
            for (AudioItem item : items) {
                adapter.add(item.title);
            }
        }
    }

    /**
     * Playback listener bound to one AudioItem; playback events are forwarded to showTrackInfo with
     * that item.
     */
    static final class TrackPlaybackListener implements PlaybackMonitor.PlaybackListener {
        final Audio264970 activity;
        final AudioItem item;

        TrackPlaybackListener(Audio264970 audio, AudioItem item) {
            activity = audio;
            this.item = item;
        }

        @Override
        public final void onPlaybackEvent(PlaybackEvent event) {
            // Reached only when playback has started, because PlaybackMonitor sends events only
            // from onPrepared.
            activity.showTrackInfo(item, event);
        }

        @Override
        public final void onStatusMessage(String message, int code) {
            switch (code) {
                default:
                    break;
                // Only codes -3 and -1 keep the message in lastStatusHtml; all other codes drop it.
                case -3:
                case -1:
                    activity.lastStatusHtml = message;
                    break;
            }
        }
    }

    /**
     * Fills dialog 2 from the read track info and from the item's own title and description.
     */
    static final class TrackInfoCallback implements DialogCallback {
        final Audio264970 activity;
        final AudioItem item;

        TrackInfoCallback(Audio264970 audio, AudioItem item) {
            activity = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // A null info blanks artist, album and year so the previous track's values do not show.
            // All fields are set before refreshAdapter and showDialog(2) so the dialog reads the new
            // values.
            activity.removeDialog(3);
            activity.stopRefreshSpin();
            activity.trackInfoTitle = item.title;

            if (info != null) {
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }

            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // This runs each time track info shows and sends another EXPAND to the manager.
            activity.expandPlaylist();
            activity.showingTrackInfo = true;
            activity.refreshAdapter();
            activity.showDialog(2);
        }

    }

    /**
     * Fills dialog 2 for a stream without reading any info.
     */
    static final class ShowStreamInfo implements Runnable {
        final Audio264970 activity;
        final AudioItem item;

        ShowStreamInfo(Audio264970 audio, AudioItem item) {
            activity = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Runs without track info, setting the same fields as the info callback but leaving
            // artist, album and year blank. Here refreshAdapter runs before the fields are set.
            activity.removeDialog(3);
            activity.stopRefreshSpin();
            activity.refreshAdapter();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.expandPlaylist();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Handles a failed info read by removing dialog 3 and showing a toast.
     */
    static final class ShowTrackInfoError implements Runnable {
        final Audio264970 activity;

        ShowTrackInfoError(Audio264970 audio) {
            activity = audio;
        }

        @Override
        public final void run() {
            // Track fields and showingTrackInfo are left unchanged; only the toast is shown.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
