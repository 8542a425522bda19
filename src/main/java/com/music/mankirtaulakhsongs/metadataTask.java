package com.music.mankirtaulakhsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its server's Shoutcast v1 status page (/7.html on the
 * stream's host and port). When no status can be had the callback gets ShoutcastMetadata.empty();
 * a page that isn't a status line is first passed to onError with code -3, an HTTP error with its
 * code. A cancelled task calls back nothing.
 */
final class metadataTask extends TrackInfoTask<String, ShoutcastMetadata> {
    interface metadataCallback {
        void onMetadataRetrieved(ShoutcastMetadata result);

        default void onError(String body, int statusCode) {
        }
    }

    // Shoutcast v1 servers answer /7.html only to browsers; others get the stream itself.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) ShoutcastStatus";
    private static final int TIMEOUT_MS = 10000;
    // The status page is short; a longer body is not one (e.g. audio), and reading stops there.
    private static final int MAX_BODY = 8192;

    private final metadataCallback callback;
    private String errorBody;
    private int errorCode;

    metadataTask(metadataCallback callback) { this.callback = callback; }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            String body = read((code < 400) ? connection.getInputStream() : connection.getErrorStream());
            ShoutcastMetadata metadata = (code == HttpURLConnection.HTTP_OK) ? ShoutcastMetadata.parse(body) : null;
            if (metadata == null) {
                errorBody = body;
                errorCode = (code == HttpURLConnection.HTTP_OK) ? -3 : code;
                return ShoutcastMetadata.empty();
            }
            return metadata;
        } catch (IOException e) {
            e.printStackTrace();
            return ShoutcastMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[1024];
                int n;
                while (!isCancelled() && (body.size() < MAX_BODY) && ((n = in.read(buffer)) != -1)) {
                    body.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        return body.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata result) {
        if (errorBody != null) {
            callback.onError(errorBody, errorCode);
        }
        callback.onMetadataRetrieved(result);
    }
}
