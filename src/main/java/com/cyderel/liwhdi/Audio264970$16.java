package com.cyderel.liwhdi;

/**
 * Playback listener bound to one AudioItem; playback events are forwarded to showTrackInfo with
 * that item.
 */
final class Audio264970$16 implements PlaybackMonitor.PlaybackListener {
    final Audio264970 this$0;
    final AudioItem val$a;

    Audio264970$16(Audio264970 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onPlaybackEvent(PlaybackEvent event) {
        this$0.showTrackInfo(val$a, event);
    }

    @Override
    public final void onStatusMessage(String message, int code) {
        switch (code) {
            default:
                break;
            // Only codes -3 and -1 keep the message in lastStatusHtml; all other codes drop it.
            case -3:
            case -1:
                this$0.lastStatusHtml = message;
                break;
        }
    }
}
