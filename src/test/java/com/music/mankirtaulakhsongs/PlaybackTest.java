/*
 * Exercises audio playback end to end under Robolectric: taps on the Audio465448 list or its
 * controls reach AudioService, and the tests check the service state, the screen's controls and
 * times, and the foreground notification. JUnit builds a new instance for each test, so each test
 * gets its own host and service fields. host.pump() is called after any action whose effect is
 * asserted, and the main looper is idled by fixed amounts to let playback time pass. Track lengths
 * come from AppHost.ASSET_MS and STREAM_MS. One test checks a bare Playlist's advance rules
 * without any service.
 */
package com.music.mankirtaulakhsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final AppHost host = new AppHost();
    /**
     * The service is created before any screen exists, and the tests read its state directly
     * instead of through the UI.
     */
    private final AudioService service = host.service(AudioService.class, null);

    /**
     * Lays the list out at 480x800 so it has child views, then clicks the child at that position;
     * this works only while the position is among the attached children, which holds for the three
     * rows used here.
     */
    private static void tapRow(Audio465448 a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(position).performClick();
    }

    /**
     * Clicking and then pumping means every assert after a click sees what the click caused.
     */
    private void click(Audio465448 a, int id) {
        a.findViewById(id).performClick();
        host.pump();
    }

    private static String text(Audio465448 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock by ms and runs whatever is scheduled up to then, which is
     * how playback time passes in these tests.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void tappingARowPlaysItsTrackInTheForeground() {
        Audio465448 a = host.startMain().get();
        tapRow(a, 0);
        host.pump();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals("Studio Clip", text(a, R.id.track_title));
        // The seek bar's maximum equals the track length in ms.
        assertEquals(AppHost.ASSET_MS, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
        idle(1000);
        // One second of looper time shows the position as '0:01', minutes then two-digit seconds.
        assertEquals("0:01", text(a, R.id.time_current));
        // While playing, the service is in the foreground with notification id 2.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void controlsPauseResumeSeekMoveAndStop() {
        Audio465448 a = host.startMain().get();
        tapRow(a, 0);
        host.pump();
        idle(1000);
        click(a, R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        View time = a.findViewById(R.id.time_current);
        List<Integer> seen = new ArrayList<>();
        // While paused, the current-time label blinks; sampling it every 500 ms over 2 s must see
        // both VISIBLE and INVISIBLE, without fixing the blink period.
        for (int i = 0; i < 4; i++) {
            idle(500);
            seen.add(time.getVisibility());
        }
        assertTrue(seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
        click(a, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        // Resuming keeps the position reached before the pause, which is at least the 1000 ms
        // idled.
        assertTrue(service.getCurrentPosition() >= 1000);
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, so 2500 ms
        // becomes the lowest position the service may then report.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        host.pump();
        assertTrue(service.getCurrentPosition() >= 2500);
        // next moves to the second row, whose total time shows as '0:05', and playback continues.
        click(a, R.id.next);
        assertEquals("Remote Song", service.getCurrentItem().title);
        assertEquals("0:05", text(a, R.id.time_total));
        assertEquals(AudioService.State.Playing, service.getState());
        click(a, R.id.prev);
        assertEquals("Studio Clip", service.getCurrentItem().title);
        // Stop is a menu item, not a button; afterwards the time resets to '0:00' and the service
        // has left the foreground.
        shadowOf(a).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("0:00", text(a, R.id.time_current));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void shuffleFollowsTheShuffleOrderAndSurvivesRecreate() {
        ActivityController<Audio465448> controller = host.startMain();
        Audio465448 a = controller.get();
        // The toast confirms the toggle; shuffleOrder is read only after shuffle is on, because
        // that order is the one playback follows.
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        List<Integer> order = service.getPlaylist().shuffleOrder;
        // Starting at the first index in the shuffle order and letting the track end (duration
        // plus 100 ms) must land on the second entry of that order, still playing.
        tapRow(a, order.get(0));
        host.pump();
        idle(service.getDuration() + 100);
        assertEquals(order.get(1).intValue(), service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        // After recreate, the new screen's shuffle button turns shuffle off, which shows the mode
        // survived the activity being rebuilt.
        controller.recreate();
        host.pump();
        click(controller.get(), R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatOneTrackPlaysTheTrackAgain() {
        Audio465448 a = host.startMain().get();
        click(a, R.id.indicator_repeat);
        tapRow(a, 0);
        host.pump();
        // The player is kept so the test can show that repeating one track builds a new player:
        // the index stays 0 but the player reference differs.
        PlayerControl first = service.player;
        idle(AppHost.ASSET_MS + 100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        assertNotSame(first, service.player);
    }

    /** The cloud-play PLAY: the playlist isn't the service's, so it is loaded first. */
    @Test
    public void playWithLoadIntentPlaysOnceThePlaylistIsLoaded() throws Exception {
        // Writes the saved playlist file that the load intent will read, built from the same four
        // resource arrays the app uses, under the id passed as PLAYLIST_ID.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio465448/playlist_0", "Audio465448");
        Context app = host.app;
        new Playlist.PlaylistStore(expander.addTracks(
                app.getResources().getStringArray(R.array.Audio465448_track_files),
                app.getResources().getStringArray(R.array.Audio465448_track_titles),
                app.getResources().getStringArray(R.array.Audio465448_track_descriptions),
                app.getResources().getStringArray(R.array.Audio465448_track_types)).build())
                .save(app, "Audio465448_playlist.json");
        Intent play = new Intent("com.music.mankirtaulakhsongs.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.music.mankirtaulakhsongs.extra.TRACK_INDEX", 1);
        play.putExtra("com.music.mankirtaulakhsongs.extra.PLAYLIST_ID", "Audio465448/playlist_0");
        // The load intent is wrapped in an immutable PendingIntent for the manager service; PLAY
        // carries it because the service has no playlist with that id yet.
        play.putExtra("com.music.mankirtaulakhsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio465448_PlaylistManager.createLoadIntent(app, "Audio465448_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        host.deliver(play);
        // Right after delivery the service still has no playlist; only after pump does the loaded
        // list arrive, and track index 1, 'Remote Song', plays.
        assertNull(service.getPlaylist());
        host.pump();
        assertEquals("Audio465448/playlist_0", service.getPlaylist().id);
        assertEquals("Remote Song", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void playlistAdvancesAsItsModesSay() {
        // Three tracks, t0 to t2, starting at index 2 make the wrap-around cases easy to trace.
        Playlist p = new Playlist();
        for (int i = 0; i < 3; i++) {
            p.items.add(new AudioItem("t" + i, "", "", AudioItem.Type.ASSET));
        }
        p.setCurrentIndex(2);
        // From the last track with repeat off, AUTOMATIC returns false and stays put, while MANUAL
        // wraps to 0.
        assertTrue(!p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // ONE_TRACK keeps index 0 for AUTOMATIC but MANUAL still moves to 1; the two previous
        // calls then go 1 to 0 to 2, wrapping backwards.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        p.previous();
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // ALL_TRACKS wraps AUTOMATIC from 2 to 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        // With SHUFFLE and order [2, 0, 1], steps follow the order: from 0 the next is 1, then it
        // wraps to 2, and previous wraps back to 1.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(1, p.getCurrentIndex());
        p.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void repeatOffStopsAfterTheLastTrack() {
        Audio465448 a = host.startMain().get();
        // Row 2 is the live stream; once STREAM_MS of looper time passes with repeat off, the
        // service stops and stays on index 2.
        tapRow(a, 2);
        host.pump();
        assertTrue(service.isStreaming());
        idle(AppHost.STREAM_MS + 100);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsRetriedThenReported() {
        // Collects every ERROR broadcast's message; the filter includes CATEGORY_DEFAULT, because
        // an intent with a category the filter lacks doesn't match.
        final List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.music.mankirtaulakhsongs.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.music.mankirtaulakhsongs.extra.ERROR_MESSAGE"));
            }
        }, filter);
        // The only item is an asset file that doesn't exist, and this playlist is set straight on
        // the service, so PLAY has nothing else to play.
        Playlist p = new Playlist();
        p.folder = "Audio465448";
        p.items.add(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET));
        service.setPlaylist(p);
        host.deliver(new Intent("com.music.mankirtaulakhsongs.audio.action.PLAY", null, host.app, AudioService.class));
        host.pump();
        // Opening keeps failing: the retry count ends at 3, the service stops, and exactly one
        // error naming the track title is broadcast.
        assertEquals(3, service.retryCount);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(Arrays.asList("Unable to play Missing"), errors);
    }

    @Test
    public void focusLossPausesAndOnlyItsGainResumes() {
        Audio465448 a = host.startMain().get();
        tapRow(a, 0);
        host.pump();
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
        // A transient loss pauses and the next gain resumes; after the user pauses with the
        // button, a gain leaves playback paused, and stopping gives focus up.
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.getState());
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Playing, service.getState());
        click(a, R.id.pause);
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Paused, service.getState());
        shadowOf(a).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
    }
}
