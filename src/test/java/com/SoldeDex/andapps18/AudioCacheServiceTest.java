/*
 * Before each test, setUp starts an HTTP server on a free localhost port and records the cache,
 * downloader, saver and ringtone broadcasts. It also empties the registry entry for
 * audio_cache.dat and binds a fresh service. Downloads run on another thread, so tests call
 * runUntil, which sleeps and pumps the host until a broadcast or status appears. It fails after
 * about five seconds and lists the recorded broadcasts. Paths under /missing answer 404. Paths
 * under /slow send the first 16384 bytes and then wait on the release latch, which lets a test
 * catch a download midway.
 */
package com.SoldeDex.andapps18;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;

import com.SoldeDex.andapps18.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService bound and driven as the screens drive it (setItem("audio_cache.dat"),
 * download, cancel, delete) under the host, which runs the services it starts; audio is served by
 * an HTTP server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Services.class)
public class AudioCacheServiceTest {
    /**
     * Only its length, 100000 bytes, is checked: against file sizes and against the TOTAL_BYTES
     * extra.
     */
    private static final byte[] AUDIO = new byte[100000];

    private HttpServer server;
    private String base;
    /**
     * Holds /slow responses after their first chunk; tearDown counts it down so no handler thread
     * stays blocked after the test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private AudioCacheService service;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full length is declared up front, so the client sees a total of 100000 even
                // while the body is held after its first 16384 bytes.
                exchange.sendResponseHeaders(200, AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(AUDIO, 0, 16384);
                    out.flush();
                    // A slow path blocks here for up to 10 seconds, or until release is counted
                    // down.
                    if (path.startsWith("/slow"))
                        release.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, 16384, AUDIO.length - 16384);
                } catch (InterruptedException e) {
                    // The rest is sent at once
                }
            }
            // Closes the exchange on both branches, including the 404 sent with no body (length
            // -1).
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The cache actions share the AudioCache.broadcast. prefix; the progress, save and
        // ringtone actions belong to other classes and are added one by one.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"})
            filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast." + action);
        filter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.SoldeDex.andapps18.AudioCacheSaver.broadcast.SAVED");
        filter.addAction("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_SET");
        Host.record(filter, broadcasts);
        // Clears the static registry entry, so each test starts from an empty cache and not from a
        // map left by an earlier test.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        bind();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /** Binds as the screens do and selects the shared cache file. */
    private void bind() {
        // The connection is delivered only when the host is pumped below; until then service stays
        // null.
        app.bindService(new Intent("com.SoldeDex.andapps18.AudioCache.action.START", null, app, AudioCacheService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // Unwraps the ServiceBinder and selects the shared cache file, as the
                        // screens do right after binding.
                        service = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                        service.setItem("audio_cache.dat");
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        Host.pump();
    }

    /** Pumps the host until the condition holds (downloads run on their own thread). */
    private void runUntil(BooleanSupplier condition) throws Exception {
        // At most 500 rounds of a 10 ms sleep and a pump, about five seconds, before the final
        // check.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.pump();
        }
        // The message lists every recorded broadcast, to show what did arrive when the condition
        // never held.
        assertTrue(broadcasts.toString(), condition.getAsBoolean());
    }

    private Intent broadcast(String action, String uri) {
        for (Intent intent : broadcasts) {
            // Matches by action suffix, so "DELETED" finds AudioCache.broadcast.DELETED; a null
            // uri accepts any FROM_URI, as needed for SAVED and LOADED.
            if (intent.getAction().endsWith(action)
                    && (uri == null || uri.equals(intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI"))))
                return intent;
        }
        // Null while nothing matches, which keeps runUntil polling.
        return null;
    }

    private String download(String uri) throws Exception {
        // download only reports that the request was accepted; the file is complete once
        // DOWNLOADED arrives for this uri.
        assertTrue(service.download(uri, false));
        runUntil(() -> broadcast("AudioCache.broadcast.DOWNLOADED", uri) != null);
        return service.getFilePath(service.getItem(uri).fileName);
    }

    @Test
    public void downloadsWithProgressToDownloaded() throws Exception {
        String uri = base + "ep1.mp3";
        String path = download(uri);
        // Both chunks of the body end up in the file.
        assertEquals(AUDIO.length, new File(path).length());
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isDownloaded(uri));
        Intent progress = broadcast("FileDownloader.broadcast.PROGRESS", uri);
        assertNotNull(progress);
        // TOTAL_BYTES carries the length the server declared.
        assertEquals(AUDIO.length, progress.getLongExtra("com.SoldeDex.andapps18.extra.TOTAL_BYTES", 0));
        // Once the download has finished, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // A second request finds the file: no new download, and the notification stays gone.
        assertTrue(service.download(uri, false));
        runUntil(() -> broadcast("ALREADY_IN_CACHE", uri) != null);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAndPlaySendsThePlayIntentOnceTheFileIsIn() throws Exception {
        String uri = base + "ep2.mp3";
        Intent play = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, app, AudioService.class);
        PendingIntent pending = PendingIntent.getService(app, 0, play, 0);
        // This overload also takes a PendingIntent; below, it must have been sent exactly once by
        // the time the file is in.
        assertTrue(service.download(uri, false, true, pending));
        runUntil(() -> broadcast("AudioCache.broadcast.DOWNLOADED", uri) != null);
        List<Intent> plays = new ArrayList<>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (play.getAction().equals(intent.getAction()))
                plays.add(intent);
        }
        // Counts only started services whose action is PLAY.
        assertEquals(1, plays.size());
        assertTrue(new File(service.getPath(uri)).exists());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        String uri = base + "slow.mp3";
        assertTrue(service.download(uri, false));
        // Waiting for DOWNLOADING makes the cancel land while the /slow response is held after its
        // first chunk.
        runUntil(() -> service.getStatus(uri) == CacheStatus.DOWNLOADING);
        service.cancelDownload(uri);
        Host.pump();
        // Releasing the server after the cancel lets the held response end, so the download thread
        // can finish and the status reach CANCELLED.
        release.countDown();
        runUntil(() -> service.getStatus(uri) == CacheStatus.CANCELLED);
        assertFalse(service.isDownloaded(uri));
        assertFalse(new File(service.getPath(uri)).exists());
        // Neither the final file nor its .part file may be left on disk.
        assertFalse(new File(service.getPath(uri) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String uri = base + "ep3.mp3";
        String path = download(uri);
        // deleteCachedFile reports acceptance; the file is gone only once DELETED is broadcast for
        // this uri.
        assertTrue(service.deleteCachedFile(uri));
        runUntil(() -> broadcast("DELETED", uri) != null);
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void failedDownloadGivesError() throws Exception {
        // /missing answers 404, and the ERROR_MESSAGE extra must mention that code.
        String uri = base + "missing.mp3";
        assertTrue(service.download(uri, false));
        runUntil(() -> broadcast("AudioCache.broadcast.ERROR", uri) != null);
        assertTrue(broadcast("AudioCache.broadcast.ERROR", uri)
                .getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheStatus.ERROR, service.getStatus(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cacheIsSavedAndLoadedAcrossARestart() throws Exception {
        String uri = base + "ep4.mp3";
        String path = download(uri);
        // The save that follows the download; clearing afterwards means the next SAVED found is
        // the one onDestroy causes.
        runUntil(() -> broadcast("AudioCacheSaver.broadcast.SAVED", null) != null);
        broadcasts.clear();
        Thread.sleep(5); // the change must be newer than that save (millisecond times)
        service.setProgress(uri, 42000, CacheStatus.PAUSED);
        // Destroying the service must save the PAUSED status and progress just set.
        service.onDestroy();
        runUntil(() -> broadcast("AudioCacheSaver.broadcast.SAVED", null) != null);
        // A new process: a new service, and no map registered any more.
        ((Host.Services) Shadow.extract(ShadowInstrumentation.getInstrumentation())).services
                .remove(AudioCacheService.class.getName());
        // With no map registered, the new service has to read the saved file, which it announces
        // with LOADED.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        bind();
        runUntil(() -> broadcast("AudioCache.broadcast.LOADED", null) != null);
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheStatus.PAUSED, service.getStatus(uri));
        assertEquals(42000, service.getProgress(uri));
        // Status, progress and path all survive the restart: PAUSED and 42000 from before the
        // destroy, and the path of the finished download.
        assertEquals(path, service.getPath(uri));
    }

    @Test
    public void entriesMadeBeforeTheFirstFileIsChosenAreKept() {
        // Built directly, not through the host, so no cache file is selected before setProgress
        // runs.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setProgress(base + "ep5.mp3", 42000, CacheStatus.PAUSED);
        fresh.setItem("fresh_cache.dat");
        // The entry made before setItem is still there after the file is chosen.
        assertEquals(42000, fresh.getProgress(base + "ep5.mp3"));
    }

    @Test
    public void setRingtoneServiceSetsATrackAsRingtone() throws Exception {
        // A remote track, so open() fetches it from the local server; the empty folder is not used
        // for remote items.
        AudioItem item = new AudioItem(base + "tone.mp3", "Tone", "", AudioItem.TrackType.REMOTE_FILE);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        app.startService(intent);
        runUntil(() -> broadcast("RINGTONE_SET", null) != null);
        // The default ringtone URI now names the media-store row, and reading it back yields the
        // whole 100000-byte body.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
            assertEquals(AUDIO.length, in.readAllBytes().length);
        }
    }
}
