package com.SoldeDex.andapps18;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an entry of the screen's resource arrays or an episode of a podcast
 * feed. Items travel in intents and bundles, so they are compared by value, never by identity.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The key is the string used in R.array.&lt;Screen&gt;_track_types;
     * JSON files store name().
     */
    public enum TrackType {
        FEED("feed"),
        REMOTE_FILE("remote"),
        ASSET("asset"),
        LOCAL_FILE("local"),
        LIVE_STREAM("live");

        private final String key;

        TrackType(String key) {
            this.key = key;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Parses a track-type string (case-insensitive). An empty or unknown string is inferred
         * from the file: http(s) is a remote file, an absolute path or file: URI a local file,
         * anything else a bundled asset.
         */
        public static TrackType parse(String type, String file) {
            if (type != null) {
                for (TrackType t : values()) {
                    if (t.key.equalsIgnoreCase(type.trim()) || t.name().equalsIgnoreCase(type.trim())) {
                        return t;
                    }
                }
            }
            String f = file == null ? "" : file.toLowerCase();
            if (f.startsWith("http://") || f.startsWith("https://")) {
                return REMOTE_FILE;
            }
            if (f.startsWith("/") || f.startsWith("file:")) {
                return LOCAL_FILE;
            }
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String author;
    /** Publication date as stored (an RSS pubDate string); parsed only for display. */
    public String date;
    /** Length in seconds; 0 when unknown. */
    public int duration;
    public TrackType trackType;

    public AudioItem() {
        this("", "", "", TrackType.ASSET);
    }

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri == null ? "" : uri;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.artist = "";
        this.album = "";
        this.author = "";
        this.date = "";
        this.trackType = trackType == null ? TrackType.ASSET : trackType;
    }

    /** A non-null item that matches no real item. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** A network location (http/https); live streams included. */
    public boolean isRemote() {
        return trackType == TrackType.REMOTE_FILE || trackType == TrackType.LIVE_STREAM
                || trackType == TrackType.FEED;
    }

    public boolean isLiveStream() {
        return trackType.isLiveStream();
    }

    /** A file on the device's file system. */
    public boolean isLocalFile() {
        return trackType == TrackType.LOCAL_FILE;
    }

    /** A file bundled in the app's assets (under the playlist's folder). */
    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Neither local, an asset nor remote: nothing this app plays itself. */
    public boolean isExternalResource() {
        return !isRemote() && !isLocalFile() && !isAsset();
    }

    /** Same track: same uri, title and type. False for null and for empty(). */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri.length() > 0 && uri.equals(other.uri)
                && title.equals(other.title) && trackType == other.trackType;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(author);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.author = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
