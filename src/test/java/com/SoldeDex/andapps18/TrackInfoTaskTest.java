/*
 * Runs MetadataTask, AssetInfoTask and RemoteInfoTask under Robolectric and records every callback
 * they make, in order, in the shared calls list that the assertions read. A JDK HttpServer on a
 * free localhost port serves the page field under /7.html, its only path. Each stream test sets
 * page first and executes the task on a URL ending in /stream, so the task must fetch /7.html on
 * the same host. finish waits for the background work, then drains the main looper so the result
 * callbacks have run before any assertion.
 */
package com.SoldeDex.andapps18;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The track-info fetches: the live-stream status task against a status page served on localhost,
 * and the tag tasks. Robolectric's MediaMetadataRetriever decodes no file: it answers with the tags
 * registered for a data source, so the tests register the file's tags as the device's decoder would
 * read them, and check what the tasks ask the retriever for and hand back.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /** A bundled asset; its ID3 tags: TIT2 "Welcome to Night Sky Notes", TPE1 "Ben Orion", TALB "Night Sky Notes", TYER "2025". */
    private static final String ASSET = "Podcast2124_welcome.mp3";

    private HttpServer server;
    private String page;
    /**
     * Holds each callback argument in arrival order: a ShoutcastInfo, an error's html then its
     * code, or a TrackInfo that may be null. Some tests compare the whole list, so an extra
     * callback fails them.
     */
    private final List<Object> calls = new ArrayList<>();

    private final MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener() {
        @Override
        public void onShoutcastInfo(ShoutcastInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String html, int code) {
            calls.add(html);
            calls.add(code);
        }
    };

    private final TrackInfoCallback callback = info -> calls.add(info);

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress().getPort(). A
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every request under this path gets whatever the running test stored in page. Any other
        // path gets the server's 404.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // The declared length is the UTF-8 byte count, matching the bytes written below, not
            // the character count.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // Delay 0 closes the server at once instead of waiting for open exchanges.
        server.stop(0);
    }

    private String url(int port, String path) {
        return "http://localhost:" + port + path;
    }

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until doInBackground finishes and throws TimeoutException after 10 seconds.
        // The result is posted to the main looper, which Robolectric holds until idle runs it,
        // delivering the listener calls.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamReadsTheStatusPage() throws Exception {
        // The fields map in order to current listeners 12, status 1, peak 40, max 100, unique 9
        // and bitrate 128. Everything after the sixth comma is the title, its own comma included.
        page = "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>";
        finish(new MetadataTask(listener).execute(url(server.getAddress().getPort(), "/stream")));

        assertEquals(1, calls.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(info.currentListeners,
                info.status, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Artist - Song, Live", info.getSongTitle());
    }

    @Test
    public void pageThatIsNotAStatusPageFailsWithMinus3() throws Exception {
        page = "<html><body><h1>It works!</h1></body></html>";
        String stream = url(server.getAddress().getPort(), "/stream");
        finish(new MetadataTask(listener).execute(stream));

        // A page without the fields gives two callbacks: onError with the stream URL as html and
        // code -3, then onShoutcastInfo with an empty info. That makes three entries.
        assertEquals(Arrays.asList(stream, -3, ShoutcastInfo.empty()), calls);
    }

    @Test
    public void unreachableHostFailsWithMinus1() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket leaves a port nothing listens on, so the
        // connection is refused and the code is -1.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String stream = url(closedPort, "/stream");
        finish(new MetadataTask(listener).execute(stream));

        assertEquals(Arrays.asList(stream, -1, ShoutcastInfo.empty()), calls);
    }

    @Test
    public void assetTaskReadsTheTagsOfABundledAsset() throws Exception {
        // The shadow keys tags on the descriptor, start offset and length together. The task must
        // therefore hand the retriever this exact range for the tags to be found.
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // The title is neither registered nor checked; only artist, album and year are read back.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Ben Orion");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Night Sky Notes");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2025");
        finish(new AssetInfoTask(callback).execute(asset));

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals(Arrays.asList("Ben Orion", "Night Sky Notes", "2025"),
                Arrays.asList(info.artist, info.album, info.year));
    }

    @Test
    public void remoteTaskReadsTheTagsOfAServedFile() throws Exception {
        String file = url(server.getAddress().getPort(), "/ep1.mp3");
        // Tags here are keyed on the URL string. Artist and year are not registered and come back
        // as empty strings rather than null.
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ALBUM, "The Podcast");
        finish(new RemoteInfoTask(callback).execute(file));

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals(Arrays.asList("", "The Podcast", ""),
                Arrays.asList(info.artist, info.album, info.year));
    }

    @Test
    public void unreadableFileGivesNoTrackInfo() throws Exception {
        String file = url(server.getAddress().getPort(), "/missing.mp3");
        // The shadow throws IllegalArgumentException when the retriever is given this source. The
        // task then calls back exactly once, with null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file), new IllegalArgumentException());
        finish(new RemoteInfoTask(callback).execute(file));

        assertEquals(1, calls.size());
        assertNull(calls.get(0));
    }
}
