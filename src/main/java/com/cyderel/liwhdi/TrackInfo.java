/*
 * Reads a local media file's tags with Android's MediaMetadataRetriever and wraps them in an
 * immutable value whose fields are never null.
 */
package com.cyderel.liwhdi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A file's artist, album and year tags; a missing tag is blank.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    private TrackInfo(String artist, String album, String year) {
        // Null tags become empty strings, so callers can concatenate the fields without null
        // checks.
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /**
     * Returns null when the file has none of the three tags.
     */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A file with only some of the tags still yields an object with the others blank; null
            // comes back only when all three are missing.
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(artist, album, year);
        } finally {
            // The retriever is released even when setDataSource or an extraction throws.
            retriever.release();
        }
    }
}
