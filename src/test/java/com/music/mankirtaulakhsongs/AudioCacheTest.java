/*
 * Robolectric tests of the song cache against a local SongServer: downloads through
 * AudioCacheService and FileDownloader, their local broadcasts, the saved cache map, cancelling,
 * deleting, syncing entries with files on disk, and AudioCacheMap merging and eviction. setUp
 * builds a fresh AppHost and a receiver that records each cache broadcast. Tests push intents with
 * host.deliver, drain the resulting work with host.pump, then check the broadcasts, the CacheItem
 * for the URL and the files.
 */
package com.music.mankirtaulakhsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import songserver.SongServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.music.mankirtaulakhsongs.";

    private SongServer server;
    private AppHost host;
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stores the action's last part plus the file extra, giving "ALREADY_IN_CACHE null"
            // when the broadcast carries no file extra.
            heard.add(intent.getAction().replace(P + "AudioCache.broadcast.", "")
                    + " " + intent.getStringExtra(P + "extra.FILE"));
        }
    };

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = SongServer.start(0);
        host = new AppHost();
        listen();
    }

    /**
     * Registers with the host's LocalBroadcastManager, which each new AppHost resets, so this must
     * be called again after any new host.
     */
    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AudioCacheService cache() {
        // AppHost already created this service when making it bindable, so the null intent is
        // never used and the same instance comes back.
        return host.service(AudioCacheService.class, null);
    }

    private Intent cacheAction(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    /**
     * deliver runs the DOWNLOAD command on the cache service; pump then runs the downloader it
     * starts and delivers the resulting broadcasts.
     */
    private void download(String uri) {
        host.deliver(cacheAction("DOWNLOAD", uri));
        host.pump();
    }

    /**
     * The downloaded file sits in the cache directory under the item's local file name.
     */
    private File cachedFile(String uri) {
        return new File(cache().getCachePath(), cache().getItem(uri).localFilename);
    }

    private boolean heard(String action) {
        for (String entry : heard) {
            if (entry.startsWith(action + " ")) return true;
        }
        return false;
    }

    @Test
    public void downloadKeepsSongAndSavedMapLoadsOnNextStart() throws Exception {
        ActivityController<Audio465448> main = host.startMain();
        String url = server.url("/song.wav");
        Intent played = new Intent("played");
        // The autoplay PendingIntent broadcasts "played" once the download is done, which the
        // check on broadcast intents below looks for.
        host.deliver(cacheAction("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 1, played, 0)));
        host.pump();

        assertTrue(heard.toString(), heard("DOWNLOADING") && heard("DOWNLOADED") && heard("SAVED"));
        CacheItem item = cache().getItem(url);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertTrue(item.enabled);
        assertArrayEquals(server.songBytes(), Files.readAllBytes(cachedFile(url).toPath()));
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "played".equals(i.getAction())));
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        // Next start: a new host forgets the loaded maps and makes a new service instance.
        main.stop();
        // Destroying the old service ends it as the system would; the new host below creates its
        // own instance.
        host.services.remove(AudioCacheService.class).destroy();
        heard.clear();
        host = new AppHost();
        listen();
        host.startMain();
        assertTrue(heard.toString(), heard("LOADED"));
        item = cache().getItem(url);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertTrue(item.enabled);
    }

    @Test
    public void cloudPlayDownloadsTheSongThenPlaysTheCachedCopy() throws Exception {
        // A second server on the fixed port 8765 answers the remote track URL listed in the app's
        // resources.
        SongServer shipped = SongServer.start(8765);
        try {
            Audio465448 activity = host.startMain().get();
            RoboMenuItem item = new RoboMenuItem(1);
            item.setGroupId(11);
            activity.onContextItemSelected(item);
            host.pump();
            String uri = host.app.getResources().getStringArray(R.array.Audio465448_track_files)[1];
            assertTrue(cachedFile(uri).exists());
            AudioService audio = host.service(AudioService.class, null);
            assertEquals(AudioService.State.Playing, audio.getState());
            assertEquals(uri, audio.getCurrentItem().uri);
            // Playback uses the cached file's path as data source rather than the URL, so it does
            // not stream.
            assertEquals(DataSource.toDataSource(cachedFile(uri).getPath()),
                    shadowOf(audio.player.mediaPlayer).getDataSource());
            assertFalse(audio.isStreaming());
        } finally {
            shipped.stop();
        }
    }

    @Test
    public void downloadsThatStartNothingEndTheirCount() {
        host.startMain();
        String url = server.url("/song.wav");
        download(url);
        heard.clear();
        download(url);
        // A second download of the same URL starts nothing: it reports ALREADY_IN_CACHE with no
        // file and still stops the foreground state.
        assertEquals("ALREADY_IN_CACHE null", heard.get(0));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        ConnectivityManager manager = host.app.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        // With no active network the download is refused up front and returns false, again leaving
        // the foreground stopped.
        network.setActiveNetworkInfo(null);
        assertFalse(cache().download(url + "?offline", false, false, null));
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // With the count back at zero, the next download saves the map when it ends.
        network.setActiveNetworkInfo(connected);
        heard.clear();
        // The query string makes a new URL, so this download really runs instead of being found in
        // the cache.
        download(url + "?next");
        assertTrue(heard.toString(), heard("SAVED"));
    }

    @Test
    public void htmlAnswerEndsInError() {
        String url = server.url("/page.html");
        download(url);
        // The server answers this path with an HTML page; the last broadcast is an ERROR whose
        // text names text/html, and no file stays in the cache.
        assertTrue(heard.toString(), heard.get(heard.size() - 1).matches("ERROR .*text/html.*"));
        assertEquals(CacheItem.CacheItemState.ERROR, cache().getItem(url).state);
        assertFalse(cachedFile(url).exists());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        server.setThrottleMillis(200);
        String url = server.url("/song.wav");
        host.deliver(cacheAction("DOWNLOAD", url));
        // The cache service asked for FileDownloader; that request is taken off the queue here so
        // that pump won't run it on the main thread.
        Intent request = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = host.service(FileDownloader.class, request);
        // The download holds its worker thread; CANCEL arrives on the main thread meanwhile.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        File temp = new File(cache().getItemTempPath(url));
        // Waits up to 500 times 10 ms, about five seconds, for the temp file that shows the
        // transfer has begun.
        for (int i = 0; i < 500 && !temp.exists(); i++) {
            Thread.sleep(10);
        }
        assertTrue(temp.exists());
        // The cancel carries the URL and the current time, and runs on this thread while the
        // worker is still reading.
        host.deliver(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()));
        // Waits up to five seconds for the worker to end, then pump delivers what the cancel and
        // the aborted download posted.
        worker.join(5000);
        host.pump();

        assertEquals(CacheItem.CacheItemState.CANCELLED, cache().getItem(url).state);
        assertFalse(temp.exists());
        assertFalse(cachedFile(url).exists());
    }

    @Test
    public void deleteRemovesFile() {
        String url = server.url("/song.wav");
        download(url);
        File file = cachedFile(url);
        assertTrue(file.exists());
        // DELETE removes the file, broadcasts DELETED and clears the entry's enabled flag while
        // the entry itself stays in the map.
        host.deliver(cacheAction("DELETE", url));
        host.pump();
        assertFalse(file.exists());
        assertTrue(heard.toString(), heard("DELETED"));
        assertFalse(cache().getItem(url).enabled);
    }

    @Test
    public void syncDisablesEntryWhoseFileWasDeleted() throws Exception {
        ActivityController<Audio465448> main = host.startMain();
        String uri = host.app.getResources().getStringArray(R.array.Audio465448_track_files)[1];
        // Marks the second track as downloaded and enabled, then creates an empty file at its
        // path; mkdirs is needed because the cache directory may not exist yet.
        cache().setItemFlag(uri, true);
        cache().setItemStatus(uri, CacheItem.CacheItemState.DOWNLOADED);
        File file = cachedFile(uri);
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();

        // Stopping and restarting the activity makes the cache sync its entries with the files;
        // the file exists, so the entry stays enabled.
        main.stop().restart();
        host.pump();
        assertTrue(cache().getItem(uri).enabled);

        assertTrue(file.delete());
        main.stop().restart();
        host.pump();
        assertFalse(cache().getItem(uri).enabled);
    }

    @Test
    public void coldStartSyncDisablesEntryWhoseFileIsGone() throws Exception {
        String uri = host.app.getResources().getStringArray(R.array.Audio465448_track_files)[1];
        host.startMain().stop();
        host.services.remove(AudioCacheService.class).destroy();
        // AudioCacheMap's first argument limits its entries, as the eviction test shows with 2;
        // null passes no deletion listener.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setState(uri, CacheItem.CacheItemState.DOWNLOADED);
        saved.setFlag(uri, true);
        // The saved map claims a downloaded file that was never written, so the cold start's sync
        // keeps the state but disables the entry.
        AudioCacheSaver.saveMap(host.app, saved, "audio_cache.dat");

        host = new AppHost();
        host.startMain();
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache().getItem(uri).state);
        assertFalse(cache().getItem(uri).enabled);
    }

    @Test
    public void downloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        String url = server.url("/song.wav");
        // The download is requested while first.dat is current, and the current file is switched
        // back before pump runs it; the result lands in first.dat and not in audio_cache.dat.
        cache().setCurrentFile("first.dat", false);
        host.deliver(cacheAction("DOWNLOAD", url));
        cache().setCurrentFile("audio_cache.dat", false);
        host.pump();

        assertTrue(heard.toString(), heard("DOWNLOADED"));
        CacheItem item = AudioCacheLoader.loadMap(host.app, "first.dat").getItem(url);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertTrue(item.enabled);
        assertFalse(cache().hasItem(url));
    }

    @Test
    public void activityCacheFileIsMergedOnce() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setState("http://old/a.wav", CacheItem.CacheItemState.DOWNLOADED);
        // Audio465448_cache.dat holds a separate cache map; on start its entries are merged into
        // the service's map, the file is deleted and a not-found marker is recorded so the merge
        // happens once.
        AudioCacheSaver.saveMap(host.app, old, "Audio465448_cache.dat");

        host.startMain();
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache().getItem("http://old/a.wav").state);
        assertFalse(host.app.getFileStreamPath("Audio465448_cache.dat").exists());
        assertTrue(AudioCacheService.hasNotFoundMarker(host.app, "Audio465448_cache.dat"));
    }

    @Test
    public void mergeTakesOtherEntriesAndKeepsOwn() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setState("a", CacheItem.CacheItemState.DOWNLOADED);
        map.setState("b", CacheItem.CacheItemState.DOWNLOADED);
        AudioCacheMap newer = new AudioCacheMap(10, null);
        newer.setState("b", CacheItem.CacheItemState.NONE);
        newer.setState("c", CacheItem.CacheItemState.QUEUED);
        // Worked example: map has a and b downloaded, newer has b NONE and c QUEUED; after
        // merging, a is kept, b takes newer's NONE, c is added, and newer gains nothing.
        map.mergeFrom(newer);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, map.getState("a"));
        assertEquals(CacheItem.CacheItemState.NONE, map.getState("b"));
        assertEquals(CacheItem.CacheItemState.QUEUED, map.getState("c"));
        assertFalse(newer.hasItem("a"));
    }

    @Test
    public void evictionDropsOldestEntryAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        for (String uri : new String[] {"http://h/1.wav", "http://h/2.wav"}) {
            map.setState(uri, CacheItem.CacheItemState.DOWNLOADED);
            File file = new File(map.getItemPath(uri));
            file.getParentFile().mkdirs();
            new FileOutputStream(file).close();
        }
        File oldest = new File(map.getItemPath("http://h/1.wav"));
        // A third entry pushes the map past its limit of two, so the oldest, 1.wav, is dropped,
        // its file deleted and the listener told true; 2.wav stays.
        map.setState("http://h/3.wav", CacheItem.CacheItemState.QUEUED);
        assertFalse(map.hasItem("http://h/1.wav"));
        assertFalse(oldest.exists());
        assertTrue(new File(map.getItemPath("http://h/2.wav")).exists());
        assertEquals("[http://h/1.wav true]", deleted.toString());
    }
}
