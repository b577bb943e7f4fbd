/*
 * Audio264970's TrackInfoCallback implements this to fill dialog 2.
 */
package com.cyderel.liwhdi;

/**
 * Takes the track info read for the track info dialog; null when the file has none.
 */
interface DialogCallback {
    void onTrackInfo(TrackInfo info);
}
