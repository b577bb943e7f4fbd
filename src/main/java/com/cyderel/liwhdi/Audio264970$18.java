package com.cyderel.liwhdi;

final class Audio264970$18 implements Runnable {
    final Audio264970 this$0;
    final AudioItem val$a;

    Audio264970$18(Audio264970 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void run() {
        // Runs without track info, setting the same fields as the info callback but leaving
        // artist, album and year blank. Here refreshAdapter runs before the fields are set.
        this$0.removeDialog(3);
        this$0.stopRefreshSpin();
        this$0.refreshAdapter();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.expandPlaylist();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
