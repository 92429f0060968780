/*
 * Runs every test once per screen name. Each run builds that screen's PlaylistManager service
 * directly and hands it EXPAND and LOAD intents on the test thread. Results are read from three
 * places: the recorded local broadcasts, the JSON file in the app's files dir, and the STATUS
 * string in the manager's own shared preferences. setUp registers the recorder before any intent
 * is sent. expandIntent must be called before each EXPAND, because the skeleton playlist reaches
 * the manager only through its static setter. The feed server is stopped in @AfterClass.
 */
package com.SoldeDex.andapps18;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Each screen's playlist manager, driven with the intents its screen sends, against the feed
 * server stand-in (stubs/feedserver/server.py, started here from the project directory).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys carry no screen name, unlike the action and broadcast names built in prefix, so
     * every manager reads the same extras.
     */
    private static final String EXTRA = "com.SoldeDex.andapps18.PlaylistManager.extra.";

    /**
     * name = "{0}" labels each run with its screen name, so a failure shows which manager it came
     * from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String s : new String[] {"Podcast2123", "Podcast2124", "Podcast2125", "Podcast2126", "Podcast2127",
                "Podcast2128", "Podcast2129", "Podcast_1585200176_f42cb59d1a", "Podcast_1585200335_c5c849a701",
                "Podcast_1585200415_c60c27114d"}) {
            screens.add(new Object[] {s});
        }
        return screens;
    }

    private final String screen;
    private final String prefix;
    private final String file;
    private Application app;
    private IntentService manager;
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        // Actions and broadcasts are namespaced per screen; for Podcast2123, EXPAND becomes
        // com.SoldeDex.andapps18.Podcast2123.PlaylistManager.action.EXPAND.
        this.prefix = "com.SoldeDex.andapps18." + screen + ".PlaylistManager.";
        // One file per screen, such as Podcast2123_playlist.json, so runs for different screens
        // never read each other's saves.
        this.file = screen + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The class is found by name as screen + "_PlaylistManager". create() runs only onCreate.
        // EXPAND and LOAD reach the manager solely through handle(), which calls onHandleIntent
        // synchronously.
        manager = (IntentService) Robolectric.buildService(Class.forName("com.SoldeDex.andapps18." + screen
                + "_PlaylistManager").asSubclass(IntentService.class)).create().get();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts of this screen are recorded; received() reduces each action
        // to its last segment for comparison.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // Host.record adds the default category to the filter and appends each matching local
        // broadcast to broadcasts in delivery order.
        Host.record(filter, broadcasts);
    }

    @Test
    public void expandBuildsThePlaylistFromTheFeedAndSavesIt() throws Exception {
        Host.feedServer(true);
        handle(expandIntent());

        // With SAVE_AFTER_EXPANDING true, expansion is reported first and the save second, in that
        // order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        // accessor(0) is the manager's static getter, so the playlist is read from the manager's
        // static state rather than from a broadcast.
        Playlist playlist = (Playlist) accessor(0).invoke(null);
        assertEquals(screen + "/podcast_playlist_0", playlist.id);
        assertEquals(5, playlist.size()); // two feed episodes, the asset, the remote file, the live stream
        AudioItem episode = playlist.getItem(0);
        assertEquals("http://localhost:8018/" + screen + "/episode1.mp3", episode.uri);
        assertTrue(episode.isRemote() && !episode.isLiveStream() && episode.duration > 0);
        assertTrue(episode.date.length() > 0 && episode.author.length() > 0);
        assertTrue(playlist.getItem(2).isAsset());
        assertTrue(playlist.getItem(4).isLiveStream());
        // A successful save leaves both the file on disk and STATUS SAVED in the manager's
        // preferences.
        assertTrue(new File(app.getFilesDir(), file).exists());
        assertEquals("SAVED", status());
    }

    @Test
    public void loadReadsTheSavedPlaylistBackWhileFreshAndNotWhenStale() throws Exception {
        Host.feedServer(true);
        handle(expandIntent());
        broadcasts.clear();
        // Clearing the static playlist through the setter means the getter can only return what
        // the next LOAD reads from the file.
        accessor(1).invoke(null, (Object) null);

        // A maximum age of one day, 86 400 000 ms, keeps the file just saved fresh.
        handle(loadIntent(24 * 60 * 60 * 1000L));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received());
        Playlist loaded = (Playlist) accessor(0).invoke(null);
        assertEquals(5, loaded.size());
        assertTrue(loaded.getItem(4).isLiveStream());

        // Sleeping 5 ms makes the file older than the 1 ms limit of the next LOAD, so that LOAD
        // must report it STALE.
        Thread.sleep(5);
        handle(loadIntent(1L));
        // broadcasts was cleared only before the first LOAD, so the list holds both LOAD results
        // in order, and index 1 is the stale one.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED"), received());
        assertEquals("STALE", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aMissingFileIsNotFound() {
        // No expand ran in this test, so LOAD finds no file under this screen's name.
        handle(loadIntent(24 * 60 * 60 * 1000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), received());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anUnreadableFileIsALoadError() throws Exception {
        // A file that is not valid JSON must fail LOAD with ERROR_LOADING, both in the broadcast's
        // STATUS extra and in the stored STATUS.
        Files.write(new File(app.getFilesDir(), file).toPath(), "{not json".getBytes());
        handle(loadIntent(24 * 60 * 60 * 1000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), received());
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", status());
    }

    @Test
    public void anUnreachableFeedIsAnExpandError() throws Exception {
        // With nothing listening on port 8018 the feed fetch fails, so the manager broadcasts
        // ERROR with ERROR_EXPANDING and must write no file.
        Host.feedServer(false);
        handle(expandIntent());
        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertFalse(new File(app.getFilesDir(), file).exists());
    }

    @Test
    public void cancelStopsTheExpansion() throws Exception {
        Host.feedServer(true);
        // CANCEL is sent through onStartCommand, the platform's entry point, before EXPAND runs.
        // The expansion that follows must then end with CANCELLED_EXPANDING and leave no saved
        // file.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        handle(expandIntent());
        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", status());
        assertFalse(new File(app.getFilesDir(), file).exists());
    }

    /** The intent the screen sends after handing the manager its skeleton playlist. */
    private Intent expandIntent() throws Exception {
        // Only the id is set on the skeleton; the track data comes from the array resources whose
        // ids the intent carries.
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        skeleton.id = screen + "/podcast_playlist_0";
        // The intent carries no playlist, so the skeleton must be installed through the static
        // setter before EXPAND is handled.
        accessor(1).invoke(null, skeleton.build());
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array("track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("track_types"))
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(long maxAge) {
        // maxAge is in milliseconds: the tests pass a day to accept a fresh file, or 1 to force
        // STALE.
        return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private int array(String suffix) {
        // Arrays are looked up by name, such as Podcast2123_track_files; getIdentifier returns 0
        // when no such resource exists.
        return app.getResources().getIdentifier(screen + "_" + suffix, "array", app.getPackageName());
    }

    private void handle(Intent intent) {
        try {
            // onHandleIntent is protected, so reflection calls it directly on the test thread.
            // Idling the main looper afterwards delivers the broadcasts LocalBroadcastManager
            // queued there before the assertions read them.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(manager, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent i : broadcasts) {
            // Keeps the text after the last dot, so ...broadcast.PLAYLIST_SAVED becomes
            // PLAYLIST_SAVED.
            names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private String status() {
        // The preferences file is named per screen, and mode 0 is MODE_PRIVATE; the result is null
        // when no STATUS has been stored.
        return app.getSharedPreferences("com.SoldeDex.andapps18." + screen + ".PlaylistManager", 0).getString("STATUS", null);
    }

    /** The manager's static playlist getter (0 parameters) or setter (1); each manager names them its own way. */
    private Method accessor(int parameters) {
        // The first static method whose signature matches is returned. Each manager is therefore
        // expected to declare exactly one static Playlist getter and one static setter taking a
        // Playlist.
        for (Method m : manager.getClass().getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == parameters
                    && (parameters == 0 ? m.getReturnType() == Playlist.class : m.getParameterTypes()[0] == Playlist.class)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no static playlist accessor in " + manager.getClass());
    }

    @AfterClass
    public static void stopFeedServer() throws Exception {
        // Host.feedServer(false) stops the server only if this JVM started it; a server that was
        // already running is left alone.
        Host.feedServer(false);
    }
}
