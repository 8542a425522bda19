/*
 * Tests the Track info dialog opened from the row context menu, together with the Shoutcast status
 * parsing and fetch task behind it. Tag values go to Robolectric's metadata retriever shadow,
 * keyed by url or by a name that the DataSource transform gives an asset descriptor. Live stream
 * figures come from the song server, whose listener count grows with each /stream connection that
 * listen() opens and keeps open. field() reads one field of dialog 2. tearDown undoes the
 * connections, the server and the transform.
 */
package com.music.mankirtaulakhsongs;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import songserver.SongServer;

/** The row context menu's "Track info" dialog, for the asset, the remote song and the live stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final int ASSET = 0, SONG = 1, STREAM = 2;
    /**
     * Open /stream connections. Each counts as a listener on the server until tearDown disconnects
     * it.
     */
    private final List<HttpURLConnection> listeners = new ArrayList<>();
    private AppHost host;
    private Audio465448 activity;
    private SongServer server;

    @Before
    public void setUp() {
        host = new AppHost();
        // Every test starts with the main screen already running.
        activity = host.startMain().get();
    }

    @After
    public void tearDown() {
        for (HttpURLConnection listener : listeners) {
            listener.disconnect();
        }
        if (server != null) {
            server.stop();
        }
        // The descriptor transform is static shadow state, so it is reset to keep the asset keying
        // out of other tests.
        DataSource.reset();
    }

    /** Picks "Track info" in the row's context menu (group 6, item id = position). */
    private void trackInfo(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        host.pump();
    }

    /** The track info dialog (dialog 2), which must be showing. */
    private Dialog infoDialog() {
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The field's text ("title", "artist", ...), or null when its heading, line and text are all hidden. */
    private String field(String name) {
        Dialog dialog = infoDialog();
        TextView text = dialog.findViewById(id(name + "_text"));
        // The title's text is returned without the visibility checks that every other field gets.
        if (name.equals("title")) {
            return text.getText().toString();
        }
        boolean shown = text.getVisibility() == View.VISIBLE;
        assertEquals(shown, dialog.findViewById(id(name + "_heading")).getVisibility() == View.VISIBLE);
        assertEquals(shown, dialog.findViewById(id(name + "_line")).getVisibility() == View.VISIBLE);
        return shown ? text.getText().toString() : null;
    }

    /**
     * Looks up a view id by its resource name. getIdentifier returns 0 for a name that does not
     * exist.
     */
    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private void listen() throws Exception {
        HttpURLConnection listener = (HttpURLConnection) new URL(server.url("/stream")).openConnection();
        listeners.add(listener);
        // Reading the response code makes the connection actually open, so the server counts the
        // listener before the dialog asks for figures.
        assertEquals(200, listener.getResponseCode());
    }

    @Test
    public void assetShowsItsTagsAndHidesEmptyOnes() throws Exception {
        // The host's part: the retriever's shadow answers for the asset's descriptor by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset;
        try (AssetFileDescriptor fd = activity.getAssets().openFd("Audio465448/clip.wav")) {
            offset = fd.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, METADATA_KEY_ARTIST, "Studio Band");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, METADATA_KEY_ALBUM, "First Takes");

        trackInfo(ASSET);

        assertEquals("Studio Clip", field("title"));
        assertEquals("Studio Band", field("artist"));
        assertEquals("First Takes", field("album"));
        // An asset has no year and no Shoutcast figures, so for each of these the heading, line
        // and text are all hidden.
        assertNull(field("year"));
        assertNull(field("shoutcast"));
        assertEquals("A short clip bundled with the app", field("description"));
    }

    @Test
    public void remoteSongShowsTagsReadFromItsUrl() {
        // For a url, the shadow looks up tags by the url string itself.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/song.wav", METADATA_KEY_ARTIST, "Remote Singer");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/song.wav", METADATA_KEY_YEAR, "2019");

        trackInfo(SONG);

        assertEquals("Remote Song", field("title"));
        assertEquals("Remote Singer", field("artist"));
        // No album tag was given, so the album field is hidden.
        assertNull(field("album"));
        assertEquals("2019", field("year"));
    }

    @Test
    public void liveStreamShowsTheServersSongAndListeners() throws Exception {
        server = SongServer.start(8765);
        // The song title, max listeners and bitrate are set on the server so that each appears in
        // the dialog.
        server.setSongTitle("Tune, live");
        server.setMaxListeners(50);
        server.setBitrate(128);
        listen();

        trackInfo(STREAM);

        String nl = System.getProperty("line.separator");
        // The title joins the station name and the server's current song with a blank line between
        // them.
        assertEquals("Live Radio" + nl + nl + "Tune, live", field("title"));
        // One open connection gives 1 listener, 1 unique listener and a peak of 1.
        assertEquals("Stream is online" + nl + "Listeners: 1 (unique: 1)" + nl + "Peak listeners: 1" + nl
                + "Max listeners: 50" + nl + "Bitrate: 128 kbps", field("shoutcast"));
        assertNull(field("artist"));

        // OK closes it. Android prepares a managed dialog at each show, Robolectric only when it creates one.
        ((AlertDialog) infoDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Throws away managed dialog 2 so that the next showing creates it again and fills it with
        // fresh figures.
        activity.removeDialog(2);
        server.setSongTitle("Next tune");
        listen();
        trackInfo(STREAM);

        assertEquals("Live Radio" + nl + nl + "Next tune", field("title"));
        // A second connection from the same machine raises listeners and peak to 2, while unique
        // stays at 1.
        assertTrue(field("shoutcast").contains("Listeners: 2 (unique: 1)" + nl + "Peak listeners: 2"));
    }

    @Test
    public void stoppedServerGivesTheDialogWithoutStreamFigures() {
        // No server is running, so the status lookup yields nothing and only the station name and
        // description remain.
        trackInfo(STREAM);

        assertEquals("Live Radio", field("title"));
        assertNull(field("shoutcast"));
        assertEquals("A live stream from the song server", field("description"));
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup() throws Exception {
        // The lookup is held in the background until the user has cancelled the progress.
        List<Runnable> background = new ArrayList<>();
        // Background work is collected instead of run, so the progress dialog (id 3) is still
        // showing when it is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        RoboMenuItem item = new RoboMenuItem(STREAM);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // The task is read from the activity before cancelling, because the cancel clears that
        // field.
        TrackInfoTask task = activity.trackInfoTask;
        Dialog progress = shadowOf(activity).getDialogById(3);
        assertTrue(progress.isShowing());

        progress.cancel();
        host.pump();
        // The held work runs only after the cancel, so the task finishes as cancelled.
        background.forEach(Runnable::run);
        host.pump();

        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        assertFalse(progress.isShowing());
        // No info dialog was ever created.
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void statusTitleKeepsItsCommasAndAnyPageFormCounts() {
        // Mixed-case tags and a head section are accepted. The body's fields are read in order as
        // current listeners, status, peak, max, unique listeners, bitrate and song title.
        ShoutcastMetadata m = ShoutcastMetadata.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY>3,0,7,100,2,96,Artist - Song, Part 1, Live</body></html>");
        assertEquals(3, m.currentListeners);
        assertEquals(0, m.status);
        assertEquals(7, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(2, m.uniqueListeners);
        assertEquals(96, m.bitrate);
        // Commas after the sixth field stay part of the title.
        assertEquals("Artist - Song, Part 1, Live", m.getSongTitle());
    }

    @Test
    public void pagesWithoutAStatusLineAreRefused() {
        // A missing title field, a non-numeric count or a line outside an HTML body each make
        // parse return null.
        assertNull(ShoutcastMetadata.parse("<html><body>3,1,7,100,2,96</body></html>"));
        assertNull(ShoutcastMetadata.parse("<html><body>three,1,7,100,2,96,Song</body></html>"));
        assertNull(ShoutcastMetadata.parse("3,1,7,100,2,96,Song"));
    }

    @Test
    public void otherPageAtTheStatusPathIsReportedThenEmpty() throws Exception {
        String page = "<html><body><p>Welcome to the station</p></body></html>";
        // Port 0 lets the system pick a free port. The server answers every path with a plain HTML
        // page that has no status line.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, page.length());
            exchange.getResponseBody().write(page.getBytes("UTF-8"));
            exchange.close();
        });
        other.start();
        List<Object> calls = new ArrayList<>();
        try {
            new metadataTask(new metadataTask.metadataCallback() {
                @Override
                public void onMetadataRetrieved(ShoutcastMetadata result) {
                    calls.add(result);
                }

                @Override
                public void onError(String body, int statusCode) {
                    calls.add(statusCode + ":" + body);
                }
            }).execute("http://localhost:" + other.getAddress().getPort() + "/stream");
            // Idling the main looper delivers the task's callbacks.
            ShadowLooper.idleMainLooper();
        } finally {
            other.stop(0);
        }
        assertEquals(2, calls.size());
        // The page is first reported through onError with status -3 and the whole body. Then
        // onMetadataRetrieved gets the shared empty instance, checked by identity.
        assertEquals("-3:" + page, calls.get(0));
        assertSame(ShoutcastMetadata.empty(), calls.get(1));
    }
}
