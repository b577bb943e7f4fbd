/*
 * Drives the Audio264970 activity under Robolectric, with a loopback server for the test song and
 * shadow media info for both the song and a stream URL. The tests cover the startup playlist
 * sequence, the track info dialog shown after a row is tapped, and how player errors are kept in
 * lastStatusHtml. Host.run follows each action, so the started services and the broadcasts finish
 * before the assertions.
 */
package com.cyderel.liwhdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio264970Test {
    /**
     * Playback of this URL comes from the shadow media info registered in setUp, not from the
     * network.
     */
    private static final String STREAM = "http://127.0.0.1:1/live";
    private final Host host = new Host();
    private HttpServer server;
    private String song;
    private String songPath;

    @Before
    public void setUp() throws IOException {
        // The current playlist is static, so it is cleared to keep one test's playlist from
        // leaking into the next.
        Audio264970_PlaylistManager.setCurrentPlaylist(null);
        // Four RIFF header bytes are enough of a body; the hit counter is not checked here.
        server = Host.serve(200, "audio/wav", new byte[] {'R', 'I', 'F', 'F'}, new AtomicInteger());
        song = Host.url(server, "/song.wav");
        // The cache path the song will be downloaded to is derived up front, so shadow info can be
        // keyed to it before the file exists.
        songPath = new AudioCacheMap().createPath(song);
        // The shadow player needs media info for each data source it is given; here both get a
        // 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(songPath), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Audio264970 open() throws Exception {
        ActivityController<Audio264970> controller = Robolectric.buildActivity(Audio264970.class).setup();
        host.run();
        return controller.get();
    }

    private static ListView list(Audio264970 activity) {
        return (ListView) activity.findViewById(R.id.playlist);
    }

    /** Opens the screen on a playlist of the test's song and the stream, and taps a row. */
    private Audio264970 tap(int row) throws Exception {
        Audio264970 activity = open();
        Playlist playlist = new Playlist("test", "Test");
        playlist.items.add(new AudioItem(song, "Song", "A test song", "file"));
        playlist.items.add(new AudioItem(STREAM, "Live", "A test stream", "stream"));
        Audio264970_PlaylistManager.setCurrentPlaylist(playlist);
        // The adapter is refreshed so the rows show the playlist just set, not the one loaded at
        // start.
        activity.refreshAdapter();
        list(activity).performItemClick(null, row, row);
        // The tap starts the download and playback; running the host completes them, so the dialog
        // is up before it is read.
        host.run();
        return activity;
    }

    private static String trackInfoShown() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void opensWithTheResourcePlaylistThenTheSavedOne() throws Exception {
        ActivityController<Audio264970> first = Robolectric.buildActivity(Audio264970.class).setup();
        host.run();
        ListView rows = list(first.get());
        // The first start has no saved playlist, so the rows come from resources: four of them,
        // with Morning first.
        assertEquals(4, rows.getAdapter().getCount());
        assertEquals("Morning", rows.getAdapter().getItem(0));
        assertEquals(View.GONE, first.get().findViewById(R.id.refresh_spin).getVisibility());
        // Expanding from resources ends by saving, which leaves the status at SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio264970_PlaylistManager.getStatus(first.get()));
        first.pause().stop().destroy();

        // Clearing the in-memory playlist makes the second open read the saved file, which reports
        // FRESH.
        Audio264970_PlaylistManager.setCurrentPlaylist(null);
        Audio264970 next = open();
        assertEquals(PlaylistStatus.FRESH, Audio264970_PlaylistManager.getStatus(next));
        assertEquals("Radio", list(next).getAdapter().getItem(3));
        assertEquals(View.GONE, next.findViewById(R.id.refresh_spin).getVisibility());
    }

    @Test
    public void tappingAFileTrackDownloadsPlaysAndShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(songPath, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(songPath, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(songPath, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio264970 activity = tap(0);

        assertEquals("Song", activity.trackInfoTitle);
        // The dialog text lists artist, album and year, then a blank line, then the item's
        // description.
        assertEquals("Artist: An Artist\nAlbum: An Album\nYear: 1999\n\nA test song", trackInfoShown());
    }

    @Test
    public void trackInfoIsBlankWithoutTagsAndAToastWhenUnreadable() throws Exception {
        tap(0);
        // With no tags registered, the dialog shows blank values rather than an error.
        assertEquals("Artist: \nAlbum: \nYear: \n\nA test song", trackInfoShown());

        // An exception from the retriever for the song's path makes its info unreadable, and a
        // toast reports it.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(songPath), new IllegalArgumentException("unreadable"));
        tap(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingTheStreamPlaysItsUrlWithoutTags() throws Exception {
        Audio264970 activity = tap(1);
        assertEquals("Live", activity.trackInfoTitle);
        assertEquals("Artist: \nAlbum: \nYear: \n\nA test stream", trackInfoShown());
    }

    @Test
    public void onlyAPlayerErrorIsKeptInLastStatusHtml() throws Exception {
        // The player fails to open the stream with this IOException, and its message must reach
        // lastStatusHtml.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("refused"));
        Audio264970 activity = tap(1);
        assertTrue(activity.lastStatusHtml, activity.lastStatusHtml.contains("refused"));

        // A later ordinary status message must not overwrite the stored error.
        new Audio264970.TrackPlaybackListener(activity, null).onStatusMessage("playing", 0);
        assertTrue(activity.lastStatusHtml.contains("refused"));
    }
}
