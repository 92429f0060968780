/*
 * Holds an unmodifiable track list with a mutable current index and play modes, plus two helpers
 * that produce it. PlaylistExpander collects parallel resource entries; its build() turns each
 * entry into an AudioItem or, for a feed, fetches the RSS document and adds one item per
 * enclosure, while cancel() from another thread disconnects the live connection. PlaylistLoader
 * round-trips a playlist through a JSON file in private storage: save() writes every field and
 * item, open() reads the file and its time, and read() rebuilds the Playlist. Both helpers keep a
 * volatile state with synchronized transitions, so a cancel between steps is never overwritten by
 * a later state.
 */
package com.SoldeDex.andapps18;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index and the play modes. Built by PlaylistExpander (from the
 * screen's resource arrays, expanding podcast feeds) or read back by PlaylistLoader; built on a
 * worker thread and read on the main thread, so the items never change after build.
 */
public class Playlist {

    /**
     * next() and previous() only distinguish ALL_TRACKS; they treat ONE_TRACK like OFF.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistType { MANUAL }

    public enum AdvanceMode { MANUAL }

    /** "&lt;Screen&gt;/podcast_playlist_&lt;n&gt;". */
    public String id;
    public String title;
    public PlaylistType type = PlaylistType.MANUAL;
    /**
     * Volatile so a change made on one thread is seen by next() on another.
     */
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state for this list, kept by the screens; never null. */
    public volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** Asset sub-folder prefixed to asset URIs ("audio" + "ep1.mp3" gives "audio/ep1.mp3"). */
    public String folder;
    /** Fully qualified episode activity class; null when an expansion did not copy it. */
    public String activityClassName;
    /** The screen's class name (the id before '/'), matched with getName().contains(...). */
    public String classNameFragment;
    /** Channel metadata (from the feed when not set). */
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String category;
    public String language;

    /**
     * Fixed at construction; only currentIndex moves.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track.
     */
    private volatile int currentIndex = -1;
    private final Random random = new Random();

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        // Copies the caller's list, so later changes to it do not reach the playlist, and the
        // wrapper rejects any change.
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
        // "Podcast2123/podcast_playlist_1" gives "Podcast2123"; an id without '/' gives the whole
        // id, and a null id gives "".
        this.classNameFragment = id == null ? "" : id.split("/", 2)[0];
        if (!this.items.isEmpty()) {
            // A non-empty playlist starts on its first track; an empty one stays at -1.
            this.currentIndex = 0;
        }
    }

    /** Called before comparing playlists; there is nothing to prepare. */
    public static void ensureInitialized() {
    }

    /**
     * True when an entry of the arrays is a feed, which only a manager's EXPAND turns into tracks.
     * Reads only the resources, so it may run on the main thread.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        for (int i = 0; i < files.length; i++) {
            // The types array may be shorter than the files array; a missing type is passed as
            // null, leaving parse to use the file name.
            if (AudioItem.TrackType.parse(i < types.length ? types[i] : null, files[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null when index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when the playlist has no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Values outside -1..size()-1 are ignored. */
    public void setCurrentIndex(int index) {
        // -1 is accepted so a caller can clear the current track.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, compared with AudioItem.areSame rather than equals.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // An exact string match on the URI; the first match wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track: a random other track when shuffling, else the following one; past
     * the end it wraps only when repeating all tracks.
     */
    public void next(AdvanceMode mode) {
        int size = items.size();
        if (size == 0) {
            return;
        }
        int index;
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // The draw skips the current track, e.g. with size 5 and current 2, nextInt(4) gives
            // 0..3 and values of 2 or more shift up, yielding 0, 1, 3 or 4. With no current track,
            // any index is possible. Shuffle ignores repeatMode.
            index = random.nextInt(currentIndex < 0 ? size : size - 1);
            if (currentIndex >= 0 && index >= currentIndex) {
                index++;
            }
        } else if (currentIndex + 1 < size) {
            index = currentIndex + 1;
        } else {
            // Without ALL_TRACKS, the last track stays current, so a caller sees no change at the
            // end.
            index = repeatMode == RepeatMode.ALL_TRACKS ? 0 : size - 1;
        }
        currentIndex = index;
    }

    /** Moves to the track before; before the first it wraps only when repeating all tracks. */
    public void previous() {
        int size = items.size();
        if (size == 0) {
            return;
        }
        if (currentIndex > 0) {
            currentIndex = currentIndex - 1;
        } else {
            // Also reached from -1, which moves to 0 or, with ALL_TRACKS, to the last track.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? size - 1 : 0;
        }
    }

    /** Same playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even this same object.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    /**
     * Builds a playlist from the four parallel resource arrays (files, titles, descriptions,
     * track types). A feed entry is fetched over HTTP and parsed as RSS 2.0 (iTunes tags where
     * present) into one remote track per &lt;item&gt; with an enclosure. cancel() may be called
     * from another thread while build() runs.
     */
    public static class PlaylistExpander {
        /**
         * PENDING moves to RUNNING, then FINISHED; CANCELLED can be set at any time and is final.
         */
        private static final int PENDING = 0, RUNNING = 1, FINISHED = 2, CANCELLED = 3;
        /**
         * Milliseconds, for connecting and for each read of a feed.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String title;
        public PlaylistType type = PlaylistType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;
        public String folder;
        public String author;
        public String description;
        public String imageUrl;
        public String link;
        public String category;
        public String language;

        /**
         * Each entry is {file, title, description, type}.
         */
        private final List<String[]> entries = new ArrayList<String[]>();
        private volatile int state = PENDING;
        /**
         * Volatile so cancel() on another thread sees the connection currently in use.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the entries of the resource arrays (the UI-thread form). */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /** Adds parallel entries; a missing title, description or type counts as empty. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // With three files and two titles, the third entry gets the title "".
                entries.add(new String[]{files[i], at(titles, i), at(descriptions, i), at(types, i)});
            }
            return this;
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : "";
        }

        /** The playlist, or null when a feed could not be read or the build was cancelled. */
        public Playlist build() {
            // The check-and-set is atomic with cancel(), so a cancel before the start makes
            // build() return null, and RUNNING can never replace CANCELLED.
            synchronized (this) {
                if (state == CANCELLED) {
                    return null;
                }
                state = RUNNING;
            }
            List<AudioItem> items = new ArrayList<AudioItem>();
            try {
                for (String[] entry : entries) {
                    // Checked between entries; inside a feed, parseRss checks once per parser
                    // event.
                    if (isCancelled()) {
                        return null;
                    }
                    AudioItem.TrackType trackType = AudioItem.TrackType.parse(entry[3], entry[0]);
                    if (trackType == AudioItem.TrackType.FEED) {
                        // A feed's tracks are inserted at the feed entry's position, in feed
                        // order.
                        readFeed(entry[0], items);
                    } else {
                        items.add(new AudioItem(entry[0], entry[1], entry[2], trackType));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                finish();
                return null;
            }
            // A cancel during the last entry, where parseRss just returns early, is caught here,
            // so a partial list is never returned.
            if (!finish()) {
                return null;
            }
            // Runs after readFeed, so channel fields it filled because they were null are copied
            // too.
            Playlist playlist = new Playlist(id, title, items);
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = detailActivityClassName;
            playlist.folder = folder;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            playlist.language = language;
            return playlist;
        }

        /** Ends a run; false when it was cancelled meanwhile. */
        private synchronized boolean finish() {
            if (state == CANCELLED) {
                return false;
            }
            state = FINISHED;
            return true;
        }

        public synchronized void cancel() {
            state = CANCELLED;
            // A local copy, because readFeed may clear the field at the same time; disconnecting
            // makes a blocked read throw.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == CANCELLED;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        /** Not started yet. */
        public boolean isPending() {
            return state == PENDING;
        }

        private void readFeed(String feedUrl, List<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            c.setConnectTimeout(TIMEOUT_MILLIS);
            c.setReadTimeout(TIMEOUT_MILLIS);
            c.setInstanceFollowRedirects(true);
            // Published before the blocking calls so that cancel() can disconnect them.
            connection = c;
            try {
                // Any status other than 200 aborts the build through build()'s catch.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = c.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // With namespaces off, prefixed tags arrive by their full names, e.g.
                    // "itunes:duration".
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser take it from the XML declaration.
                    parser.setInput(in, null);
                    parseRss(parser, items);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so cancel() does not reach a connection that is
                // already finished.
                connection = null;
                c.disconnect();
            }
        }

        /** Tag names keep their prefix ("itunes:duration"); channel fields fill unset metadata. */
        private void parseRss(XmlPullParser parser, List<AudioItem> items) throws IOException, XmlPullParserException {
            // item is non-null only between <item> and </item>; image is true inside the channel's
            // <image>, so that its title and link do not fill the channel's fields.
            AudioItem item = null;
            boolean image = false;
            String enclosure = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (isCancelled()) {
                    return;
                }
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(parser.getName())) {
                        // An item without an enclosure URL is dropped.
                        if (item != null && enclosure != null) {
                            item.uri = enclosure;
                            items.add(item);
                        }
                        item = null;
                    } else if ("image".equals(parser.getName())) {
                        image = false;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("item".equals(name)) {
                    // The URI stays empty until </item>, where the enclosure supplies it.
                    item = new AudioItem("", "", "", AudioItem.TrackType.REMOTE_FILE);
                    enclosure = null;
                } else if ("image".equals(name)) {
                    image = true;
                } else if (item != null) {
                    if ("enclosure".equals(name)) {
                        // The last enclosure in the item wins; one without a url attribute gives
                        // null.
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        item.title = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        item.description = parser.nextText().trim();
                    } else if ("pubDate".equals(name)) {
                        item.date = parser.nextText().trim();
                    } else if ("itunes:duration".equals(name)) {
                        item.duration = parseDuration(parser.nextText());
                    } else if ("author".equals(name) || ("itunes:author".equals(name) && item.author.length() == 0)) {
                        item.author = parser.nextText().trim();
                    }
                } else if ("title".equals(name) && !image && title == null) {
                    title = parser.nextText().trim();
                } else if ("description".equals(name) && description == null) {
                    description = parser.nextText().trim();
                } else if ("link".equals(name) && !image && link == null) {
                    link = parser.nextText().trim();
                } else if ("url".equals(name) && image && imageUrl == null) {
                    imageUrl = parser.nextText().trim();
                } else if ("itunes:image".equals(name) && imageUrl == null) {
                    // Taken from the href attribute; if that is absent, imageUrl stays null and a
                    // later tag may fill it.
                    imageUrl = parser.getAttributeValue(null, "href");
                } else if ("itunes:author".equals(name) && author == null) {
                    author = parser.nextText().trim();
                } else if ("language".equals(name) && language == null) {
                    language = parser.nextText().trim();
                } else if ("category".equals(name) && category == null) {
                    category = parser.nextText().trim();
                } else if ("itunes:category".equals(name) && category == null) {
                    // The category name is the text attribute of <itunes:category>, not its
                    // content.
                    category = parser.getAttributeValue(null, "text");
                }
            }
        }

        /** "1:02:03", "02:03" or "123" to seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    // "1:02:03" gives ((0*60+1)*60+2)*60+3 = 3723 and "02:03" gives 123. An empty
                    // string splits to [""], whose parse throws, so it gives 0.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist to, and reads one from, a JSON file in the app's private files. open()
     * reads the file and its save time; read() makes the playlist. Setting state to CANCELLED from
     * another thread stops the work at its next step.
     */
    public static class PlaylistLoader {
        public enum PlaylistStoreState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile because another thread may set CANCELLED directly.
         */
        public volatile PlaylistStoreState state = PlaylistStoreState.IDLE;
        /** Save time of the opened file, epoch milliseconds. */
        public long timestamp;

        /**
         * Null with the no-argument constructor; only save() reads it.
         */
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException, unreadable JSON sets isFailed(). */
        public void open(Context context, String fileName) throws IOException {
            // Does nothing once cancelled.
            if (!begin(PlaylistStoreState.LOADING)) {
                return;
            }
            InputStream in = context.openFileInput(fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // A cancel mid-read returns with json still null, so read() then returns null.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // Without a saved timestamp, the file's modification time is used.
                timestamp = json.has("timestamp") ? json.getLong("timestamp")
                        : new File(context.getFilesDir(), fileName).lastModified();
                // end() never overwrites CANCELLED.
                end(PlaylistStoreState.LOADED);
            } catch (JSONException e) {
                e.printStackTrace();
                end(PlaylistStoreState.FAILED);
            }
        }

        /** The playlist of the opened file; null when nothing was opened or the load was cancelled. */
        public Playlist read(Context context) throws IOException {
            if (json == null || isCancelled()) {
                return null;
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // A missing string field reads as "", but trackType is required; an unknown
                    // name throws IllegalArgumentException, which is rethrown as IOException.
                    AudioItem item = new AudioItem(o.optString("uri"), o.optString("title"),
                            o.optString("description"), AudioItem.TrackType.valueOf(o.getString("trackType")));
                    item.artist = o.optString("artist");
                    item.album = o.optString("album");
                    item.author = o.optString("author");
                    item.date = o.optString("date");
                    // A missing duration reads as 0.
                    item.duration = o.optInt("duration");
                    items.add(item);
                }
                Playlist p = new Playlist(string("id"), string("title"), items);
                p.type = PlaylistType.valueOf(json.getString("type"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.activityClassName = string("activityClassName");
                p.folder = string("folder");
                p.author = string("author");
                p.description = string("description");
                p.imageUrl = string("imageUrl");
                p.link = string("link");
                p.category = string("category");
                p.language = string("language");
                // Goes through setCurrentIndex, so a saved index out of range for the items is
                // ignored. A missing key leaves the constructor's 0 (or -1 when empty).
                p.setCurrentIndex(json.optInt("currentIndex", p.getCurrentIndex()));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Unreadable playlist file", e);
            }
        }

        private String string(String key) {
            // isNull is true both for a missing key and for JSON null, so either gives null.
            return json.isNull(key) ? null : json.optString(key, null);
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            if (!begin(PlaylistStoreState.SAVING)) {
                return;
            }
            byte[] data;
            try {
                JSONObject o = new JSONObject();
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("type", playlist.type.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                // JSONObject.put with a null value adds no key, so null fields are absent from the
                // file and string() reads them back as null.
                o.put("activityClassName", playlist.activityClassName);
                o.put("folder", playlist.folder);
                o.put("author", playlist.author);
                o.put("description", playlist.description);
                o.put("imageUrl", playlist.imageUrl);
                o.put("link", playlist.link);
                o.put("category", playlist.category);
                o.put("language", playlist.language);
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("uri", item.uri);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("artist", item.artist);
                    i.put("album", item.album);
                    i.put("author", item.author);
                    i.put("date", item.date);
                    i.put("duration", item.duration);
                    i.put("trackType", item.trackType.name());
                    array.put(i);
                }
                o.put("items", array);
                // Serialised fully in memory before the file is opened, so a JSON error leaves the
                // existing file as it was.
                data = o.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                end(PlaylistStoreState.FAILED);
                throw new IOException("Playlist not writable as JSON", e);
            }
            // A cancel during serialisation skips the write and leaves the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            // MODE_PRIVATE replaces any earlier contents of the file.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            end(PlaylistStoreState.SAVED);
        }

        /**
         * Synchronized with end() so that a CANCELLED set between the check and the write is never
         * replaced.
         */
        private synchronized boolean begin(PlaylistStoreState next) {
            if (state == PlaylistStoreState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private synchronized void end(PlaylistStoreState next) {
            if (state != PlaylistStoreState.CANCELLED) {
                state = next;
            }
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        /** The file was there but held no readable playlist. */
        public boolean isFailed() {
            return state == PlaylistStoreState.FAILED;
        }

        public boolean isLoading() {
            return state == PlaylistStoreState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistStoreState.SAVING;
        }
    }
}
