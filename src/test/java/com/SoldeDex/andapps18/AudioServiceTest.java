/*
 * Each test records the player's state, position, track, now-playing and error broadcasts, and
 * binds through the host. The media-player shadow is set so that any source prepares as 60000 ms
 * of audio, and each source requested is noted. Intents go through startService followed by a host
 * pump, so each assertion sees the service after it has handled the intent. A three-item remote
 * playlist is used unless a test swaps it. playToEnd advances the main looper by a full 60000 ms
 * to finish the current track.
 */
package com.SoldeDex.andapps18;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService under the host, bound and driven with the intents the screens send; the broadcasts
 * are read as the screens' receivers read them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Services.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.SoldeDex.andapps18.";
    /**
     * Only a prefix for item URIs; every source is answered by the media-player shadow.
     */
    private static final String URL = "http://localhost:8080/";

    private Application app;
    private AudioService service;
    private Playlist playlist;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Data sources in the order the player asked for them; index 0 is the first track prepared.
     */
    private final List<DataSource> sources = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + action);
        Host.record(filter, broadcasts);
        // Items 0, 1 and 2 are One, Two and Three at ep1, ep2 and ep3.
        playlist = new Playlist("Podcast2124/podcast_playlist_0", "Podcast", Arrays.asList(
                new AudioItem(URL + "ep1.mp3", "One", "", AudioItem.TrackType.REMOTE_FILE),
                new AudioItem(URL + "ep2.mp3", "Two", "", AudioItem.TrackType.REMOTE_FILE),
                new AudioItem(URL + "ep3.mp3", "Three", "", AudioItem.TrackType.REMOTE_FILE)));
    }

    /** Binds as the screens do (the START intent); the host delivers it. */
    private void bind() {
        Intent intent = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        // The same PLAYER_TYPE of 2 goes on the PLAY intents and is expected back on
        // STATE_CHANGED.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Delivers the bind, so service is set before the shadow is configured.
        Host.pump();
        // Any data source prepares as a minute of audio; the sources asked for are recorded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // A duration of 60000 ms with no preparation delay, so a source is ready as soon as
            // the looper runs.
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
    }

    private void bindWithPlaylist() {
        bind();
        service.setPlaylist(playlist);
        // The field is set to match the PLAYER_TYPE that the PLAY intents carry.
        service.playerType = 2;
    }

    private Intent play(int index) {
        Intent intent = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
        return intent;
    }

    private void send(Intent intent) {
        app.startService(intent);
        Host.pump();
    }

    private void send(String action) {
        send(new Intent(action, null, app, AudioService.class));
    }

    /**
     * Only the STATE extras of STATE_CHANGED broadcasts, in the order they arrived.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("STATE_CHANGED"))
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
        return states;
    }

    /**
     * Scans backwards to return the newest broadcast with exactly this action, or null when there
     * is none.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().equals(PREFIX + "broadcast." + action))
                return broadcasts.get(i);
        return null;
    }

    private void playToEnd() {
        // Moving the clock by the full track length lets the shadow complete playback; the pump
        // then delivers whatever the service started in response.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        Host.pump();
    }

    @Test
    public void playStreamsTheTrackAndBroadcastsPreparingThenPlaying() {
        bindWithPlaylist();
        send(play(1));

        // Exactly two state broadcasts: Preparing, then Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        Intent state = last("STATE_CHANGED");
        assertEquals(2, state.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0));
        // The CURRENT_ITEM extra arrives parcelled, so it is compared with isSameAs and not by
        // reference.
        assertTrue(playlist.getItem(1).isSameAs(state.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM")));
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        assertNotNull(last("NOW_PLAYING_TEXT_CHANGED"));
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        // An item not found in any cache is streamed from its URL.
        assertEquals(DataSource.toDataSource(URL + "ep2.mp3"), sources.get(0));
    }

    @Test
    public void pauseResumeSeekAndStop() {
        bindWithPlaylist();
        send(play(0));
        send(service.getPauseAction());
        assertTrue(service.isPaused());

        // PLAY with SEEK_TO for the paused track resumes it. sources stays at one entry, so the
        // track is not prepared again, and the position jumps to 5000.
        send(play(0).putExtra(PREFIX + "extra.SEEK_TO", 5000));
        assertTrue(service.isPlaying());
        assertEquals(1, sources.size());
        assertEquals(5000, service.getPosition());
        assertEquals(5000, last("POSITION_CHANGED").getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
        assertEquals(URL + "ep1.mp3", last("POSITION_CHANGED").getStringExtra(PREFIX + "extra.FILE"));

        service.seekTo(20000);
        Host.pump();
        assertEquals(20000, service.getPosition());

        send(service.getStopAction());
        // Five states; the second Playing comes from the resume, without a new Preparing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        // After stop the position reads -1 and the text falls back to the no_track string.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void nextAndPreviousMoveTheTrack() {
        bindWithPlaylist();
        send(play(0));
        send(service.getNextAction());
        // Next moves from 0 to 1 in both the service and the playlist.
        assertEquals(1, service.currentTrackIndex);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(playlist.getItem(1).isSameAs(service.getCurrentItem()));

        send(service.getPreviousAction());
        assertEquals(0, service.currentTrackIndex);
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        bindWithPlaylist();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starts on the last item, index 2.
        send(play(2));
        playToEnd();
        // ALL_TRACKS wraps from 2 back to 0 and keeps playing.
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK plays track 0 again.
        playToEnd();
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playToEnd();
        // OFF still advances from 0 to 1, since 0 is not the last track.
        assertEquals(1, service.currentTrackIndex);
        send(play(2));
        playToEnd();
        // OFF at the last track stops, and the index stays at 2.
        assertTrue(service.isStopped());
        assertEquals(2, service.currentTrackIndex);
    }

    @Test
    public void downloadedItemPlaysFromItsFileOthersStream() {
        bindWithPlaylist();
        // ep1 is flagged and given a file path; the map is registered under the name the cache
        // service selects below.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFlag(URL + "ep1.mp3", true);
        map.setPath(URL + "ep1.mp3", "/sdcard/ep1.mp3");
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        // Selecting the shared name makes the host's cache service use the map registered above.
        AudioCacheService cache = Host.service(AudioCacheService.class);
        cache.setItem("audio_cache.dat");

        send(play(0));
        // A flagged item with a path plays from that path and not from its URL.
        assertEquals(DataSource.toDataSource("/sdcard/ep1.mp3"), sources.get(0));
        assertTrue(service.isPlayingFromCache());
        assertFalse(service.isStreaming());
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getStatus(URL + "ep1.mp3"));
        // Plays 3000 ms of track 0, the position expected in the cache once the track is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        send(play(1));
        assertEquals(DataSource.toDataSource(URL + "ep2.mp3"), sources.get(1));
        assertTrue(service.isStreaming());
        // Leaving a track saves its position and its status in the cache.
        assertEquals(3000, cache.getProgress(URL + "ep1.mp3"));
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus(URL + "ep1.mp3"));
        assertEquals(CacheItem.CacheStatus.STREAMING, cache.getStatus(URL + "ep2.mp3"));
        send(service.getPauseAction());
        // Pausing the streamed track marks it PAUSED in the cache.
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(URL + "ep2.mp3"));
    }

    @Test
    public void itemThatFailsToPrepareBroadcastsError() {
        bindWithPlaylist();
        // The shadow throws only for this source, so preparing Three fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "ep3.mp3"), new IOException("gone"));
        send(play(2));

        assertTrue(service.isStopped());
        // The error message names the failed item by its title.
        assertTrue(last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("Three"));
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void playBeforeThePlaylistIsSetWaitsForIt() {
        // The episode screens start PLAY and bind afterwards.
        send(play(1));
        // Bound after PLAY with no playlist set: the request is held and the service stays
        // stopped.
        bind();
        assertTrue(service.isStopped());

        service.setPlaylist(playlist);
        // The pump lets the held PLAY run now that the playlist has arrived.
        Host.pump();
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentTrackIndex);
        assertSame(playlist, service.getPlaylist());
    }

    @Test
    public void playForAnotherPlaylistLoadsItThroughItsManager() {
        bindWithPlaylist();
        Intent intent = play(0);
        intent.putExtra(PREFIX + "extra.PLAYLIST_ID", "Podcast2125/podcast_playlist_0");
        // Names another playlist id and the prefix of the manager that can load it.
        intent.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Podcast2124_PlaylistManager.getPrefix());
        // A load intent for a JSON file that the test app does not have.
        intent.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Podcast2124_PlaylistManager.newLoadIntent(app, "Podcast2124_playlist.json"), 0));
        send(intent);

        // No such file: the manager reports PLAYLIST_NOT_LOADED and the request ends in ERROR.
        assertTrue(service.isStopped());
        assertNotNull(last("ERROR"));

        // Without a load intent the request waits for the manager's hook.
        intent.removeExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        // The same request, now without a load intent.
        send(intent);
        Playlist other = new Playlist("Podcast2125/podcast_playlist_0", "Other", Arrays.asList(
                new AudioItem(URL + "other.mp3", "Other", "", AudioItem.TrackType.REMOTE_FILE)));
        // Calls the static hook directly with a playlist of the requested id; the waiting request
        // then plays it.
        AudioService.onPlaylistLoaded(other);
        Host.pump();
        assertSame(other, service.getPlaylist());
        assertTrue(service.isPlaying());
    }
}
