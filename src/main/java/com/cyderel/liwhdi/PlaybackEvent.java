/*
 * Built by PlaybackMonitor.onPrepared with the source that was given to play.
 */
package com.cyderel.liwhdi;

/**
 * Sent when playback starts: the source played, a local path or a stream's URL.
 */
final class PlaybackEvent {
    final String source;

    PlaybackEvent(String source) {
        this.source = source;
    }
}
