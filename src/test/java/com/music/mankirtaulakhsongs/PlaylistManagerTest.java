/*
 * Checks how Audio465448_PlaylistManager loads, expands, saves and reports the playlist behind the
 * Audio465448 screen. The manager reports through local broadcasts whose actions start with M plus
 * 'broadcast.'. It keeps a load status in shared preferences, which the tests read through
 * readStatus and overwrite with setStatus to put the screen in a given phase before it starts. The
 * saved playlist is a JSON file in the app's files directory; tests edit it with org.json to age
 * it, corrupt it or change its modes, then start a screen and check what was broadcast, shown and
 * rewritten.
 */
package com.music.mankirtaulakhsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by the manager's action and broadcast names, for example M + 'action.EXPAND'
     * or M + 'broadcast.ERROR'.
     */
    private static final String M = "com.music.mankirtaulakhsongs.Audio465448.PlaylistManager.";
    /**
     * The stale test sets the file's timestamp this much plus one hour back, which the manager
     * must treat as STALE.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private final AppHost host = new AppHost();
    /**
     * Same file name that PlaybackTest passes to createLoadIntent.
     */
    private final File file = new File(host.app.getFilesDir(), "Audio465448_playlist.json");

    /** The action bar's menu, as the toolbar holds it. */
    private static Menu menu(View view) {
        // Searches the view tree depth-first for the first ActionMenuView and returns its menu, or
        // null when none exists; a view that is not a ViewGroup ends the loop at once.
        if (view instanceof ActionMenuView) {
            return ((ActionMenuView) view).getMenu();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = menu(((ViewGroup) view).getChildAt(i));
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }

    private static Menu menu(Audio465448 a) {
        return menu(a.getWindow().getDecorView());
    }

    private static RecyclerView list(Audio465448 a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static TextView title(Audio465448 a, int row) {
        return list(a).getChildAt(row).findViewById(R.id.item_title);
    }

    private static List<String> rows(Audio465448 a) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(a).getChildCount(); i++) {
            titles.add(title(a, i).getText().toString());
        }
        return titles;
    }

    /** Records the manager's broadcasts of these actions as "ACTION:STATUS". */
    private List<String> record(String... actions) {
        // The receiver keeps matching broadcasts in arrival order as the action suffix, a colon
        // and the EXTRA_STATUS string, which reads 'null' when no status is sent, as in
        // 'PLAYLIST_EXPANDED:null'.
        final List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(M + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction().replace(M + "broadcast.", "") + ":"
                        + intent.getStringExtra(Audio465448_PlaylistManager.EXTRA_STATUS));
            }
        }, filter);
        return seen;
    }

    private LoadStatus status() {
        return Audio465448_PlaylistManager.readStatus(host.app);
    }

    /**
     * Writes the status name into the manager's preferences with commit, so it is stored before
     * the next activity reads it.
     */
    private void setStatus(LoadStatus status) {
        host.app.getSharedPreferences(Audio465448_PlaylistManager.RETAINED_VALUES_BASE, 0).edit()
                .putString(Audio465448_PlaylistManager.STATUS_NAME, status.name()).commit();
    }

    private JSONObject saved() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Runs the full teardown and then pumps, so anything saved on stop has been written before the
     * test reads the file.
     */
    private void stop(ActivityController<Audio465448> controller) {
        controller.pause().stop().destroy();
        host.pump();
    }

    @Test
    public void refreshShowsProgressOnTheItemThenTheRows() {
        Audio465448 a = host.startMain().get();
        Menu menu = menu(a);
        // Refresh starts the EXPAND service without running it; while that intent is undelivered
        // the refresh item shows a progress action view, which is gone once delivery and pump
        // finish.
        menu.performIdentifierAction(R.id.refresh, 0);
        Intent expand = shadowOf(host.app).getNextStartedService();
        assertEquals(M + "action.EXPAND", expand.getAction());
        assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        host.deliver(expand);
        host.pump();
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        assertEquals(Arrays.asList("Studio Clip", "Remote Song", "Live Radio"), rows(a));
        // The three rows come in array order, and the status ends as SAVED.
        assertEquals(LoadStatus.SAVED, status());
    }

    @Test
    public void progressWaitsForTheMenuWhenAnExpansionIsRunning() {
        // With EXPANDING stored before the activity exists, a fresh screen shows progress on
        // refresh right away, without any tap.
        setStatus(LoadStatus.EXPANDING);
        Audio465448 a = Robolectric.buildActivity(Audio465448.class).setup().get();
        assertNotNull(MenuItemCompat.getActionView(menu(a).findItem(R.id.refresh)));
    }

    /** The service gets the expanded list itself, keeping its track, before any screen acts. */
    @Test
    public void refreshHandsTheExpandedListToTheService() {
        final AudioService service = host.service(AudioService.class, null);
        // Records the size and current index of the service's playlist at the moment
        // PLAYLIST_EXPANDED arrives, which shows whether the service already holds the new list.
        final List<Integer> held = new ArrayList<>();
        IntentFilter filter = new IntentFilter(M + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist playlist = service.getPlaylist();
                if (playlist != null) {
                    held.add(playlist.size());
                    held.add(playlist.getCurrentIndex());
                }
            }
        }, filter);
        Audio465448 a = host.startMain().get();
        list(a).getChildAt(2).performClick();
        host.pump();
        // Cleared so that only the refresh's broadcast counts; the expected [3, 2] means three
        // items, still on the tapped row 2.
        held.clear();
        menu(a).performIdentifierAction(R.id.refresh, 0);
        host.pump();
        assertEquals(Arrays.asList(3, 2), held);
    }

    @Test
    public void staleSavedPlaylistIsExpandedAgainAndRewritten() throws Exception {
        stop(host.startMain());
        JSONObject json = saved();
        // The timestamp is a day and an hour old and the first title is changed to 'Old Clip', so
        // a reload that kept this file would show that title.
        json.put("timestamp", System.currentTimeMillis() - DAY_MS - 60L * 60 * 1000);
        json.getJSONArray("items").getJSONObject(0).put("title", "Old Clip");
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        List<String> seen = record("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED");
        Audio465448 a = host.startMain().get();
        // A stale file is reported as PLAYLIST_NOT_LOADED with status STALE and then expanded; the
        // rewritten file has the original title and a timestamp under a minute old.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED:null"), seen);
        assertEquals("Studio Clip", rows(a).get(0));
        json = saved();
        assertEquals("Studio Clip", json.getJSONArray("items").getJSONObject(0).getString("title"));
        assertTrue(System.currentTimeMillis() - json.getLong("timestamp") < 60000);
    }

    @Test
    public void unreadableSavedFileEndsInErrorLoadingAndIsExpanded() throws Exception {
        // A truncated JSON object can't be parsed, which gives ERROR_LOADING; expansion then
        // brings back all three rows and saves them.
        Files.write(file.toPath(), "{\"id\":".getBytes(StandardCharsets.UTF_8));
        List<String> seen = record("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED");
        Audio465448 a = host.startMain().get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED:null"), seen);
        assertEquals(3, rows(a).size());
        assertEquals(3, saved().getJSONArray("items").length());
    }

    @Test
    public void shuffleOrderAndCurrentTrackSurviveStopAndNewStart() {
        ActivityController<Audio465448> controller = host.startMain();
        Audio465448 a = controller.get();
        a.findViewById(R.id.indicator_shuffle).performClick();
        // Copied so the later comparison uses the order as it was at this moment.
        List<Integer> order = new ArrayList<>(Audio465448_PlaylistManager.getCurrentPlaylist().shuffleOrder);
        list(a).getChildAt(2).performClick();
        host.pump();
        stop(controller);
        // A new process: no service remembers the playlist.
        host.services.remove(AudioService.class).destroy();
        // With the service gone, the loaded list can only come from the saved file, which kept the
        // shuffle order, the shuffle mode and current index 2; row 2's title is drawn bold.
        Audio465448 b = new AppHost().startMain().get();
        Playlist loaded = Audio465448_PlaylistManager.getCurrentPlaylist();
        assertEquals(order, loaded.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Typeface.BOLD, title(b, 2).getTypeface().getStyle() & Typeface.BOLD);
        assertEquals(LoadStatus.SAVED, status());
    }

    @Test
    public void storedModesOverrideTheFilesModes() throws Exception {
        stop(host.startMain());
        JSONObject json = saved();
        // The file's modes are set to ALL_TRACKS and SHUFFLE, yet the load yields OFF and
        // SEQUENTIAL, so the stored modes win over those in the file.
        json.put("repeatMode", "ALL_TRACKS").put("shuffleMode", "SHUFFLE");
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        host.startMain();
        Playlist loaded = Audio465448_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.RepeatMode.OFF, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, loaded.shuffleMode);
    }

    @Test
    public void stopSavesAndRestartReloads() {
        ActivityController<Audio465448> controller = host.startMain();
        // Deleted after startup, so the file existing after stop shows that stop wrote it.
        file.delete();
        controller.pause().stop();
        host.pump();
        assertTrue(file.exists());
        List<String> seen = record("PLAYLIST_LOADED");
        // Because the file now exists, restart starts a LOAD rather than an EXPAND; delivering it
        // gives one PLAYLIST_LOADED and three rows.
        controller.restart().start().resume();
        Intent load = shadowOf(host.app).getNextStartedService();
        assertEquals(M + "action.LOAD", load.getAction());
        host.deliver(load);
        host.pump();
        assertEquals(Arrays.asList("PLAYLIST_LOADED:null"), seen);
        assertEquals(3, rows(controller.get()).size());
    }

    @Test
    public void stopDuringAnExpansionDoesNotSaveAndRestartExpandsAgain() {
        ActivityController<Audio465448> controller = host.startMain();
        // While the status is EXPANDING, stop starts no service, so nothing is saved; with
        // EXPANDED stored instead, restart starts an EXPAND.
        setStatus(LoadStatus.EXPANDING);
        controller.pause().stop();
        assertNull(shadowOf(host.app).getNextStartedService());
        setStatus(LoadStatus.EXPANDED);
        controller.restart();
        assertEquals(M + "action.EXPAND", shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test
    public void cancelDuringAnExpansionBroadcastsCancelledExpanding() throws Exception {
        Audio465448 a = host.startMain().get();
        menu(a).performIdentifierAction(R.id.refresh, 0);
        Intent expand = shadowOf(host.app).getNextStartedService();
        List<String> seen = record("ERROR", "PLAYLIST_EXPANDED");
        // The expansion waits on the manager's paused thread; CANCEL arrives before it runs.
        Audio465448_PlaylistManager manager = host.service(Audio465448_PlaylistManager.class, expand);
        // Reflection reaches IntentService's private looper so its queue can be paused, which
        // keeps the EXPAND request queued while CANCEL is delivered.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(manager)).pause();
        manager.onStartCommand(expand, 0, 1000);
        host.deliver(new Intent(M + "action.CANCEL", null, host.app, Audio465448_PlaylistManager.class));
        host.pump();
        // The only broadcast is ERROR with CANCELLED_EXPANDING, with no PLAYLIST_EXPANDED, and
        // that status is stored.
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), seen);
        assertEquals(LoadStatus.CANCELLED_EXPANDING, status());
    }

    /** The list comes from the four arrays, and the saved file gives it back whole. */
    @Test
    public void listFromTheArraysIsReadBackFromTheSavedFile() throws Exception {
        // The first start expands from the arrays and stop saves them; the second start loads that
        // file, so items, types, folder, id, shuffle order and the second track's description must
        // match the expanded list.
        stop(host.startMain());
        Playlist expanded = Audio465448_PlaylistManager.getCurrentPlaylist();
        List<String> seen = record("PLAYLIST_LOADED");
        host.startMain();
        Playlist loaded = Audio465448_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("PLAYLIST_LOADED:null"), seen);
        assertEquals(Arrays.asList(AudioItem.Type.ASSET, AudioItem.Type.REMOTE, AudioItem.Type.LIVE_STREAM),
                Arrays.asList(loaded.getItem(0).type, loaded.getItem(1).type, loaded.getItem(2).type));
        assertEquals("Audio465448", loaded.folder);
        assertEquals("Audio465448/playlist_0", loaded.id);
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.shuffleOrder, loaded.shuffleOrder);
        assertEquals("A song served from the song server", loaded.getItem(1).description);
    }
}
