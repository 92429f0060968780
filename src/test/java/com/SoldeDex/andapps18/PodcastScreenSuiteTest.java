/*
 * Drives each podcast list screen and its episode screen through their views, checking playlist
 * loading, rows, context menu actions, player bar, options menu and episode controls against
 * AudioService and AudioCacheService. Every test starts in openScreen from home, and the feed
 * server is started once per class. Helpers click or long-press, then pump Host so that service
 * intents, AsyncTasks and loopers settle. Asynchronous results are polled with await. The h2000dp
 * qualifier gives a tall screen so that row(i) finds the rows the tests use as laid-out children;
 * one test overrides it with h470dp so the list must scroll.
 */
package com.SoldeDex.andapps18;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;
import com.SoldeDex.andapps18.CacheItem.CacheStatus;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the podcast screens, each from the start (home, then the screen's row), on the
 * sample data the feed server stand-in serves (stubs/feedserver, started here when not running).
 * The screens share their ids, layouts, menus and context groups, so every test runs on each list
 * screen of SCREENS and its episode screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = Host.Services.class, qualifiers = "h2000dp")
public class PodcastScreenSuiteTest {
    /** {list screen, episode screen, share on}: one line per screen. */
    private static final Object[][] SCREENS = {
            {Podcast2123.class, Podcast2123_Episode.class, true},
            {Podcast2124.class, Podcast2124_Episode.class, true},
            {Podcast_1585200176_f42cb59d1a.class, Podcast_1585200176_f42cb59d1a_Episode.class, false},
            {Podcast2125.class, Podcast2125_Episode.class, false},
            {Podcast2126.class, Podcast2126_Episode.class, true},
            {Podcast2127.class, Podcast2127_Episode.class, true},
            {Podcast2128.class, Podcast2128_Episode.class, true},
            {Podcast2129.class, Podcast2129_Episode.class, false},
            {Podcast_1585200335_c5c849a701.class, Podcast_1585200335_c5c849a701_Episode.class, false},
            {Podcast_1585200415_c60c27114d.class, Podcast_1585200415_c60c27114d_Episode.class, false},
    };

    /**
     * name = "{0}" labels each run with its list class.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(SCREENS);
    }

    /**
     * Used as a track URI whose download keeps running, so that cancel can be tried while the
     * status is still DOWNLOADING.
     */
    private static final String LIVE = "http://localhost:8018/live";

    private final Class<?> listClass;
    private final Class<?> episodeClass;
    private final boolean shares;
    private Activity list;

    public PodcastScreenSuiteTest(Class<?> listClass, Class<?> episodeClass, boolean shares) {
        this.listClass = listClass;
        this.episodeClass = episodeClass;
        this.shares = shares;
    }

    @BeforeClass
    public static void startFeedServer() throws Exception {
        // Starts the server only when nothing already listens on port 8018, and waits up to 100 ×
        // 50 ms = 5 s for it to accept connections.
        Host.feedServer(true);
    }

    @AfterClass
    public static void stopFeedServer() throws Exception {
        Host.feedServer(false);
    }

    /** Home, then the row of this screen; waits for the playlist from the feed. */
    @Before
    public void openScreen() throws Exception {
        // Host.start clears AudioCacheService's static sCacheMaps field and opens home anew, so
        // each test starts without the cache maps of an earlier one.
        Activity home = Host.start();
        // The row is found by the string named after the list class, such as
        // Podcast2123_activity_title, and not by position, since SCREENS here is ordered
        // differently from the home list.
        String title = home.getString(home.getResources().getIdentifier(
                listClass.getSimpleName() + "_activity_title", "string", home.getPackageName()));
        ListView titles = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < titles.getCount(); i++) {
            if (title.equals(titles.getItemAtPosition(i))) {
                list = Host.tap(i);
            }
        }
        assertEquals(listClass, list.getClass());
        // More than four rows means the feed episodes have arrived; the tests treat rows 0 and 1
        // as remote feed episodes.
        await(() -> rows().getCount() > 4);
    }

    // ---- list screen ----

    @Test
    public void playlistLoadsFromItsFeedAndRefreshExpandsItAgain() {
        assertTrue(item(0).uri.startsWith("http://localhost:8018/" + listClass.getSimpleName() + "/"));
        File saved = new File(list.getFilesDir(), listClass.getSimpleName() + "_playlist.json");
        // The save may finish after the rows appear, so it is awaited. Deleting the file lets the
        // refresh prove that it both expands and saves again.
        await(saved::exists);
        assertTrue(saved.delete());
        option(R.id.refresh);
        await(saved::exists);
        // The row view is read again after the refresh, so its title must match the first item of
        // the new playlist.
        assertEquals(item(0).title, text(row(0), R.id.title_text));
    }

    @Test
    public void rowShowsItsItemAndOpensIt() {
        // Row 1 is used so that the episode's track text is x_of_y formatted with 2 and the row
        // count, since tracks are numbered from 1.
        AudioItem item = item(1);
        assertEquals(item.title, text(row(1), R.id.title_text));
        assertEquals(item.description, text(row(1), R.id.description_text));
        row(1).performClick();
        // follow() pumps, opens the activity the click started, and pauses and stops the list
        // screen beneath it.
        Activity episode = Host.follow();
        assertEquals(episodeClass, episode.getClass());
        assertEquals(item.title, text(episode.getWindow().getDecorView(), R.id.title_text));
        assertEquals(episode.getString(R.string.x_of_y, 2, rows().getCount()),
                text(episode.getWindow().getDecorView(), R.id.track_text));
        assertEquals(item.description, text(episode.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void contextMenuListsTheEntriesForTheItemsState() {
        // Row 0 is a remote episode, so it offers the download and stream entries but not plain
        // play.
        List<String> remote = menu(0);
        assertTrue(remote.containsAll(strings(R.string.audio_context_menu_download_and_play,
                R.string.audio_context_menu_download, R.string.audio_context_menu_stream,
                R.string.audio_context_menu_track_info)));
        assertFalse(remote.contains(list.getString(R.string.audio_context_menu_play)));
        // dialog() reads only the latest dialog, so this menu is dismissed before the next
        // long-press opens another.
        closeMenu();
        List<String> asset = menu(find(AudioItem::isAsset));
        assertTrue(asset.containsAll(strings(R.string.audio_context_menu_play, R.string.audio_context_menu_track_info)));
        assertFalse(asset.contains(list.getString(R.string.audio_context_menu_download)));
    }

    @Test
    public void contextPlayPlaysTheTrack() {
        int asset = find(AudioItem::isAsset);
        context(asset, R.string.audio_context_menu_play);
        // Playback starts through service intents that Host delivers while pumping, so the state
        // is polled rather than asserted at once.
        await(() -> audio().isPlaying());
        assertEquals(item(asset).uri, audio().getCurrentItem().uri);
        // The row's status text must switch to the PLAYING label once playback runs.
        assertEquals(CacheStatus.PLAYING.getLabel(list), text(row(asset), R.id.status_text));
    }

    @Test
    public void contextStreamStreamsARemoteTrack() {
        context(0, R.string.audio_context_menu_stream);
        await(() -> audio().isPlaying());
        assertEquals(item(0).uri, audio().getCurrentItem().uri);
        assertTrue(audio().isStreaming());
    }

    @Test
    public void contextDownloadAndPlayPlaysTheDownloadedFile() {
        context(0, R.string.audio_context_menu_download_and_play);
        await(() -> audio().isPlaying());
        // Download and play must first store the file in the cache, and then play from the cached
        // copy rather than from the stream.
        assertTrue(cache().isDownloaded(item(0).uri));
        assertTrue(audio().isPlayingFromCache());
    }

    @Test
    public void contextDownloadStoresTheFileAndDeleteRemovesIt() {
        String uri = item(0).uri;
        context(0, R.string.audio_context_menu_download);
        await(() -> cache().isDownloaded(uri));
        assertEquals(CacheStatus.DOWNLOADED.getLabel(list), text(row(0), R.id.status_text));
        context(0, R.string.audio_context_menu_delete);
        await(() -> !cache().isDownloaded(uri));
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextCancelDownloadStopsTheDownload() {
        item(0).uri = LIVE; // a file that never ends
        context(0, R.string.audio_context_menu_download);
        // Changing uri on the adapter's item makes the menu act on LIVE. DOWNLOADING must be
        // observed before cancelling, or the cancel would have nothing to stop.
        await(() -> cache().getStatus(LIVE) == CacheStatus.DOWNLOADING);
        context(0, R.string.audio_context_menu_cancel_download);
        await(() -> cache().getStatus(LIVE) != CacheStatus.DOWNLOADING);
        assertFalse(cache().isDownloaded(LIVE));
    }

    @Test
    public void contextPauseRewindAndStopControlThePlayingTrack() {
        int asset = find(AudioItem::isAsset);
        context(asset, R.string.audio_context_menu_play);
        await(() -> audio().isPlaying());
        context(asset, R.string.audio_context_menu_pause);
        await(() -> audio().isPaused());
        // seekTo is called on the service directly to move the position away from 0, so that
        // rewind has a visible effect.
        audio().seekTo(5000);
        context(asset, R.string.audio_context_menu_rewind);
        // Asserted without await, so the rewind must already be applied when the pump inside
        // context() returns.
        assertEquals(0, audio().getPosition());
        context(asset, R.string.audio_context_menu_stop);
        await(() -> audio().isStopped());
    }

    @Test
    public void contextShareSendsTheTrack() {
        List<String> entries = menu(0);
        // Whether Share is listed follows the third column of SCREENS; screens without it end the
        // test after this check.
        assertEquals(shares, entries.contains(list.getString(R.string.audio_context_menu_share)));
        if (!shares) {
            return;
        }
        choose(list.getString(R.string.audio_context_menu_share));
        // sent() takes the next started activity, unwrapping a chooser, and the share text must
        // contain the track title.
        assertTrue(sent().contains(item(0).title));
    }

    @Test
    public void contextTrackInfoOfALiveStreamShowsItsServerStatus() {
        int live = find(AudioItem::isLiveStream);
        // The info shows on the list screen's dialog. Host.text reads it with the rest of the
        // screen, and the await covers the time until the status reads online.
        context(live, R.string.audio_context_menu_track_info);
        await(() -> Host.text(list).contains(list.getString(R.string.metadata_status_online)));
        assertTrue(Host.text(list).contains(item(live).title));
    }

    @Test
    public void contextTrackInfoOfARemoteFileShowsItsTitleAndTags() {
        // isRemote alone would also match live streams, so those are excluded to get a plain
        // remote file.
        int remote = find(item -> item.isRemote() && !item.isLiveStream());
        // The host has no decoder: the tags the file carries are handed to the retriever.
        ShadowMediaMetadataRetriever.addMetadata(item(remote).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        context(remote, R.string.audio_context_menu_track_info);
        // The dialog may show before its info layout is filled, so the await waits for both the
        // dialog and its title view.
        await(() -> dialog() != null && dialog().findViewById(R.id.title_text) != null);
        View info = dialog().getWindow().getDecorView();
        assertEquals(item(remote).title, text(info, R.id.title_text));
        // Podcast2123 keeps its inline callbacks, which show no tags; the helper sets fill them in.
        if (listClass != Podcast2123.class) {
            assertEquals("Tag Artist", text(info, R.id.artist_text));
        }
    }

    @Test
    public void playerBarPlaysPausesStopsAndSteps() {
        // With nothing chosen, play starts some track. first records which row it is, so next and
        // prev are checked relative to it: first + 1, then first again.
        click(R.id.play);
        await(() -> audio().isPlaying());
        int first = find(item -> item.uri.equals(audio().getCurrentItem().uri));
        click(R.id.next);
        await(() -> item(first + 1).uri.equals(audio().getCurrentItem().uri));
        click(R.id.prev);
        await(() -> item(first).uri.equals(audio().getCurrentItem().uri));
        click(R.id.pause);
        await(() -> audio().isPaused());
        click(R.id.stop);
        await(() -> audio().isStopped());
        // Each tap advances the repeat mode through current song, all songs and off, and each step
        // is announced by a toast.
        click(R.id.indicator_repeat);
        assertEquals(list.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(list.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(list.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionGotoCurrentTrackOpensThePlayingEpisode() {
        // Row 1 is streamed so that goto_current_track must open that episode and not the first
        // row.
        context(1, R.string.audio_context_menu_stream);
        await(() -> audio().isPlaying());
        option(R.id.goto_current_track);
        Activity episode = Host.follow();
        assertEquals(episodeClass, episode.getClass());
        assertEquals(item(1).title, text(episode.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void optionShareSendsNowPlaying() {
        // The Share option exists only on screens whose share column is true.
        assertEquals(shares, options().findItem(R.id.share) != null);
        if (!shares) {
            return;
        }
        context(0, R.string.audio_context_menu_stream);
        await(() -> audio().isPlaying());
        option(R.id.share);
        // The now-playing share text must contain the URI of the track being streamed.
        assertTrue(sent().contains(item(0).uri));
    }

    @Test
    public void optionRepeatModesSetThePlayersMode() {
        // The repeat options act on the playlist the player holds, so a track is streamed first to
        // give the player one.
        Playlist playlist = audioPlaylistAfterPlay();
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        option(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        option(R.id.repeat_mode_all);
        // Refresh makes the player hold a new playlist; the ALL_TRACKS mode set just before must
        // carry over to it.
        option(R.id.refresh);
        await(() -> audio().getPlaylist() != playlist);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
    }

    @Test
    public void optionStopStopsThePlayer() {
        audioPlaylistAfterPlay();
        option(R.id.stop);
        await(() -> audio().isStopped());
    }

    @Test
    public void optionPreferencesOpensTheSettings() {
        option(R.id.preferences);
        assertEquals(PodcastPreferences.class, Host.follow().getClass());
    }

    @Test
    public void upReturnsHome() {
        // android.R.id.home is the toolbar's up arrow; follow() then lands on home, whether the
        // screen started it or finished back to it.
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class, Host.follow().getClass());
    }

    @Test
    @Config(qualifiers = "h470dp")
    public void listPositionIsSavedAndRestored() throws Exception {
        rows().setSelection(2);
        Host.pump();
        int first = rows().getFirstVisiblePosition();
        assertTrue(first > 0);
        shadowOf(list).clickMenuItem(android.R.id.home);
        Host.follow();
        // openScreen goes through home and shows a new list screen, so the first visible position
        // must come from what the app saved when it left.
        openScreen();
        assertEquals(first, rows().getFirstVisiblePosition());
    }

    // ---- episode screen ----

    @Test
    public void episodePlayUsesThePreferredPlayMode() {
        // The constant's name() is the stored form, as in PodcastPreferencesTest, so the episode's
        // play button must download before playing.
        PreferenceManager.getDefaultSharedPreferences(list).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD_AND_PLAY.name()).commit();
        Activity episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        await(() -> audio().isPlaying());
        assertTrue(cache().isDownloaded(item(0).uri));
        // Once playback runs, pause must be the visible button in place of play.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void episodeStreamsAndPauses() {
        Activity episode = openEpisode(0);
        // episodeContext opens the context menu by long-pressing the play button.
        episodeContext(episode, R.string.audio_context_menu_stream);
        await(() -> audio().isPlaying());
        assertTrue(audio().isStreaming());
        episode.findViewById(R.id.pause).performClick();
        await(() -> audio().isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void episodeSeekBarSeeksAndRewindAndStopControlThePlayer() {
        Activity episode = openEpisode(find(AudioItem::isAsset));
        episode.findViewById(R.id.play).performClick();
        await(() -> audio().isPlaying());
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would. 20000 lies within
        // the 60000 duration that Host gives every MediaPlayer, so the seek lands exactly there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        Host.pump();
        assertEquals(20000, audio().getPosition());
        option(R.id.rewind);
        assertEquals(0, audio().getPosition());
        option(R.id.stop);
        await(() -> audio().isStopped());
    }

    @Test
    public void episodeShowsTheSavedPositionOfATrackThePlayerHoldsUnprepared() {
        // The progress is stored before the episode opens, so the seek bar must take it from the
        // cache while the player holds the track unprepared.
        cache().setProgress(item(0).uri, 1000);
        SeekBar seekBar = openEpisode(0).findViewById(R.id.seekbar);
        assertEquals(1000, seekBar.getProgress());
    }

    @Test
    public void episodeGotoCurrentTrackShowsItsSavedPosition() {
        context(0, R.string.audio_context_menu_stream);
        await(() -> audio().isPlaying());
        context(0, R.string.audio_context_menu_pause);
        await(() -> audio().isPaused());
        cache().setProgress(item(0).uri, 1000);
        // Opens a track other than row 0: a non-asset with duration 0, unlike the feed episodes,
        // which have one. Row 0 stays paused in the player, so goto_current_track must switch to
        // it and show its saved 1000.
        SeekBar seekBar = openEpisode(find(item -> item.duration == 0 && !item.isAsset())).findViewById(R.id.seekbar);
        option(R.id.goto_current_track);
        assertEquals(1000, seekBar.getProgress());
    }

    @Test
    public void episodeDownloadStoresTheFileAndDeleteRemovesIt() {
        Activity episode = openEpisode(0);
        String uri = item(0).uri;
        option(R.id.download);
        await(() -> cache().isDownloaded(uri));
        assertEquals(CacheStatus.DOWNLOADED.getLabel(episode), text(episode.getWindow().getDecorView(), R.id.status_text));
        // options() prepares the menu again, so Delete's visibility reflects the downloaded state.
        assertTrue(options().findItem(R.id.delete).isVisible());
        option(R.id.delete);
        await(() -> !cache().isDownloaded(uri));
        assertEquals(episode.getString(R.string.status_deleted), text(episode.getWindow().getDecorView(), R.id.status_text));
    }

    @Test
    public void episodeDownloadKeepsItsOwnPositionWhileAnotherTrackPlays() {
        // The asset plays at 20000 while row 0 downloads. Row 0's saved progress must stay its
        // own, below 20000, and not take the player's position.
        context(find(AudioItem::isAsset), R.string.audio_context_menu_play);
        await(() -> audio().isPlaying());
        audio().seekTo(20000);
        openEpisode(0);
        option(R.id.download);
        await(() -> cache().isDownloaded(item(0).uri));
        assertTrue(cache().getProgress(item(0).uri) < 20000);
    }

    @Test
    public void episodeDownloadAndPlayPlaysTheDownloadedFile() {
        Activity episode = openEpisode(0);
        episodeContext(episode, R.string.audio_context_menu_download_and_play);
        await(() -> audio().isPlaying());
        assertTrue(audio().isPlayingFromCache());
    }

    @Test
    public void episodeShowsTheDownloadProgressAndCancelStopsIt() {
        item(0).uri = LIVE; // a file that never ends
        Activity episode = openEpisode(0);
        option(R.id.download);
        // With an empty argument this is the label up to the byte size, so startsWith matches
        // whatever size follows.
        String downloading = episode.getString(R.string.downloading_x_bytesize, "");
        await(() -> text(episode.getWindow().getDecorView(), R.id.status_text).startsWith(downloading));
        assertEquals(CacheStatus.DOWNLOADING, cache().getStatus(LIVE));
        // Cancel is offered only while the download runs, so it is awaited before being chosen.
        await(() -> options().findItem(R.id.cancel_download).isVisible());
        option(R.id.cancel_download);
        await(() -> cache().getStatus(LIVE) != CacheStatus.DOWNLOADING);
        assertFalse(cache().isDownloaded(LIVE));
    }

    @Test
    public void episodeShowsTheErrorOfAFailedDownload() {
        // The server has no such file, so the download fails and the status shows the error
        // message prefix.
        item(0).uri = "http://localhost:8018/" + listClass.getSimpleName() + "/missing.mp3";
        Activity episode = openEpisode(0);
        option(R.id.download);
        String error = episode.getString(R.string.error_message, "");
        await(() -> text(episode.getWindow().getDecorView(), R.id.status_text).startsWith(error));
        assertEquals(CacheStatus.ERROR, cache().getStatus(item(0).uri));
    }

    @Test
    public void episodeShareSendsTheTrack() {
        Activity episode = openEpisode(0);
        assertEquals(shares, options().findItem(R.id.share) != null);
        if (!shares) {
            return;
        }
        option(R.id.share);
        assertTrue(sent().contains(item(0).uri));
        // Sharing must leave the episode screen in place and only start the send activity.
        assertEquals(episodeClass, episode.getClass());
    }

    @Test
    public void episodePreferencesOpensTheSettings() {
        openEpisode(0);
        option(R.id.preferences);
        assertEquals(PodcastPreferences.class, Host.follow().getClass());
    }

    // ---- helpers ----

    private ListView rows() {
        // Looked up on each call, so helpers always see the list and adapter after a refresh.
        return list.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Children exist only for laid-out rows, so the position is offset by the first visible
        // one; an off-screen position gives null.
        return rows().getChildAt(position - rows().getFirstVisiblePosition());
    }

    private AudioItem item(int position) {
        // The adapter's items are the AudioItem objects themselves, so changing a field such as
        // uri changes what the screen acts on.
        return (AudioItem) rows().getItemAtPosition(position);
    }

    private int find(Predicate<AudioItem> test) {
        for (int i = 0; i < rows().getCount(); i++) {
            if (test.test(item(i))) {
                return i;
            }
        }
        // Reached when no row passes the test, for example a screen whose playlist has no asset.
        throw new AssertionError("no such row");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private List<String> strings(int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) {
            out.add(list.getString(id));
        }
        return out;
    }

    private AudioService audio() {
        // Host.service returns the single instance per class, the same one pump delivers intents
        // to, creating it on first use.
        return Host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    private Playlist audioPlaylistAfterPlay() {
        context(0, R.string.audio_context_menu_stream);
        await(() -> audio().isPlaying());
        return audio().getPlaylist();
    }

    private Activity openEpisode(int position) {
        row(position).performClick();
        Activity episode = Host.follow();
        assertEquals(episodeClass, episode.getClass());
        return episode;
    }

    private void click(int id) {
        list.findViewById(id).performClick();
        Host.pump();
    }

    /** Long-presses the row; returns the entries of the context menu that shows. */
    private List<String> menu(int position) {
        // The long-press opens the context menu as an AlertDialog, which entries() and choose()
        // read through dialog().
        row(position).performLongClick();
        Host.pump();
        return entries();
    }

    private List<String> entries() {
        // dialog() is null when no AlertDialog is showing, so this must follow a long-press that
        // opened one.
        ListView entries = dialog().getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            out.add(String.valueOf(entries.getItemAtPosition(i)));
        }
        return out;
    }

    private android.app.AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog counts; a dismissed or other kind of dialog gives null.
        return dialog instanceof android.app.AlertDialog && dialog.isShowing() ? (android.app.AlertDialog) dialog : null;
    }

    /** Chooses the entry of the context menu on show. */
    private void choose(String entry) {
        ListView entries = dialog().getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(String.valueOf(entries.getItemAtPosition(i)))) {
                // Passes the entry's own child view, which exists because the short menu is fully
                // laid out.
                entries.performItemClick(entries.getChildAt(i), i, entries.getItemIdAtPosition(i));
                Host.pump();
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in " + entries());
    }

    private void closeMenu() {
        dialog().dismiss();
        Host.pump();
    }

    private void context(int position, int entry) {
        menu(position);
        choose(list.getString(entry));
    }

    private void episodeContext(Activity episode, int entry) {
        // On the episode screen, the context menu opens from a long-press on the play button.
        episode.findViewById(R.id.play).performLongClick();
        Host.pump();
        choose(episode.getString(entry));
    }

    /** The screen's options menu as the toolbar holds it, prepared. */
    private Menu options() {
        Activity screen = Host.current();
        // invalidateOptionsMenu followed by a pump runs the menu preparation again, so visibility
        // matches the current state before it is read.
        screen.invalidateOptionsMenu();
        Host.pump();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void option(int id) {
        // performIdentifierAction returns false when no item has that id, and the assertion
        // message then names the id.
        assertTrue("option " + id, options().performIdentifierAction(id, 0));
        Host.pump();
    }

    /** The text of the ACTION_SEND the screen started. */
    private String sent() {
        // getNextStartedActivity removes the intent it returns, so each share can be read only
        // once.
        Intent send = shadowOf(list.getApplication()).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(send.getAction())) {
            // A chooser wraps the real intent in EXTRA_INTENT, so it is unwrapped before the
            // action is checked.
            send = send.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void await(BooleanSupplier condition) {
        // 600 rounds of pump plus 50 ms sleep give about 30 s. The condition is tested before each
        // round, so one already true costs no pump.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Host.pump();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One final check after the loop, whose message names the time limit.
        assertTrue("condition not met in 30 s", condition.getAsBoolean());
    }
}
