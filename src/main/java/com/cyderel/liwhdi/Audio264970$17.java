package com.cyderel.liwhdi;

final class Audio264970$17 implements DialogCallback {
    final Audio264970 this$0;
    final AudioItem val$a;

    Audio264970$17(Audio264970 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // A null info blanks artist, album and year so the previous track's values do not show.
        // All fields are set before refreshAdapter and showDialog(2) so the dialog reads the new
        // values.
        this$0.removeDialog(3);
        this$0.stopRefreshSpin();
        this$0.trackInfoTitle = val$a.title;

        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.expandPlaylist();
        this$0.showingTrackInfo = true;
        this$0.refreshAdapter();
        this$0.showDialog(2);
    }

}
