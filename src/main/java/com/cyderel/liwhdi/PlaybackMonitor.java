/*
 * Wraps one MediaPlayer. play stores the source and prepares asynchronously, onPrepared starts
 * playback and reports the source, and setup or player errors go to onStatusMessage with code -1.
 * One monitor plays one source; Audio264970 makes a new one for each play.
 */
package com.cyderel.liwhdi;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one source with a MediaPlayer. The start of playback goes to the listener as a
 * PlaybackEvent, a player error as a status message with code -1.
 */
final class PlaybackMonitor implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    interface PlaybackListener {
        void onPlaybackEvent(PlaybackEvent event);

        void onStatusMessage(String message, int code);
    }

    private final PlaybackListener listener;
    private final MediaPlayer player = new MediaPlayer();
    private String source;

    PlaybackMonitor(PlaybackListener listener) {
        this.listener = listener;
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
    }

    void play(String source) {
        this.source = source;
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException e) {
            // Only IOException is caught here; the listener gets code -1 and no playback event
            // follows.
            listener.onStatusMessage("Unable to play " + source + ": " + e.getMessage(), -1);
        }
    }

    void release() {
        // The player cannot be used after this, so a new monitor is needed to play again.
        player.release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        listener.onPlaybackEvent(new PlaybackEvent(source));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        listener.onStatusMessage("Playback error " + what + " (" + extra + ") on " + source, -1);
        // Returning true marks the error as handled, so the player's completion listener is not
        // called.
        return true;
    }
}
