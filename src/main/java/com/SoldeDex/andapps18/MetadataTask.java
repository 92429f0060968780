package com.SoldeDex.andapps18;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream's SHOUTcast server: an HTTP GET of /7.html on the stream's
 * host, whose body is "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE". Executed with the stream URL.
 */
class MetadataTask extends TrackInfoTask<String, ShoutcastInfo> {

    /** Receives the result on the main thread. */
    interface DownloadListener {

        /** The server's status; after a failure, ShoutcastInfo.empty(). */
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * Called before onShoutcastInfo(ShoutcastInfo.empty()) when the fetch failed.
         *
         * @param html the stream URL the task was given
         * @param code -1 the host could not be reached or read, -2 the server answered with an
         *             HTTP error, -3 the page is not a status page
         */
        void onError(String html, int code);
    }

    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    MetadataTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        url = params[0];
        try {
            // A SHOUTcast server sends the audio instead of the page to agents that are not browsers.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -2;
                    return null;
                }
                ShoutcastInfo info = parse(read(connection.getInputStream()));
                if (info == null) {
                    errorCode = -3;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onShoutcastInfo(info);
    }

    /** Reads at most MAX_PAGE_BYTES, so a stream answering in place of the page is not downloaded. */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The seven values between body tags, or null when the page is not a status page. */
    static ShoutcastInfo parse(String page) {
        int start = page.toLowerCase().indexOf("<body>");
        if (start < 0) {
            return null;
        }
        String body = page.substring(start + 6);
        int end = body.toLowerCase().indexOf("</body>");
        if (end >= 0) {
            body = body.substring(0, end);
        }
        // The song title is the last field and may itself hold commas.
        String[] fields = body.replaceAll("<[^>]*>", "").split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
