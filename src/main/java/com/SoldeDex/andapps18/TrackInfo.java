package com.SoldeDex.andapps18;

import android.media.MediaMetadataRetriever;

/**
 * The artist, album and year tags of one audio file, as a TrackInfoCallback receives them.
 * Absent tags are "".
 */
class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags of the retriever's data source, which must already be set. */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
