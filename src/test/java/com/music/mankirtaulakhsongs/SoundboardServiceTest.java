/*
 * Checks that SoundboardService responds to its action intents. A URL intent starts playback in
 * the foreground with audio focus. PLAY, PAUSE, the conditional actions, the becoming-noisy
 * broadcast and STOP then move the player between Playing, Paused and Stopped. send() delivers one
 * action, pumps and reads the state from the same service instance.
 */
package com.music.mankirtaulakhsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private final AppHost host = new AppHost();

    /**
     * Builds the action from its suffix, so send("PAUSE") targets the soundboard.action.PAUSE
     * action.
     */
    private AudioService.State send(String action) {
        host.deliver(new Intent("com.music.mankirtaulakhsongs.soundboard.action." + action, null,
                host.app, SoundboardService.class));
        host.pump();
        return host.service(SoundboardService.class, null).getState();
    }

    @Test
    public void itsIntentsDriveThePlayer() {
        Intent url = new Intent("com.music.mankirtaulakhsongs.soundboard.action.URL", null, host.app,
                SoundboardService.class);
        url.putExtra("com.music.mankirtaulakhsongs.extra.URL", "http://localhost:8765/song.wav");
        host.deliver(url);
        host.pump();
        SoundboardService s = host.service(SoundboardService.class, null);
        assertEquals(AudioService.State.Playing, s.getState());
        // Here the title is "song", the url's file name without .wav.
        assertEquals("song", s.getTitle());
        assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
        AudioManager audioManager = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested transiently, with ducking allowed.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                shadowOf(audioManager).getLastAudioFocusRequest().durationHint);

        // Two seconds pass on the main looper before PLAY. The test still expects the position to
        // be under 1000 after PLAY is sent while already playing.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(AudioService.State.Playing, send("PLAY"));
        assertTrue(s.getCurrentPosition() < 1000);
        assertEquals(AudioService.State.Paused, send("PAUSE_IF_PLAYING"));
        assertEquals(AudioService.State.Playing, send("PLAY_IF_PAUSED"));
        // The system's becoming-noisy broadcast pauses playback as PAUSE would.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertEquals(AudioService.State.Paused, s.getState());
        assertEquals(AudioService.State.Playing, send("PLAY"));
        assertEquals(AudioService.State.Paused, send("PAUSE"));
        assertEquals(AudioService.State.Stopped, send("STOP"));
        // STOP abandons the very request object the service holds in focusRequest.
        assertSame(s.focusRequest, shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
    }
}
