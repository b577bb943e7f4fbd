package com.cyderel.liwhdi;

import android.widget.Toast;

final class Audio264970$19 implements Runnable {
    final Audio264970 this$0;

    Audio264970$19(Audio264970 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        // Track fields and showingTrackInfo are left unchanged; only the toast is shown.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
