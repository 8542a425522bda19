/*
 * A playback service built on AudioService that takes string actions such as play, pause, skip,
 * stop, rewind and URL through onStartCommand and routes each to the matching base method. A
 * receiver for the audio-becoming-noisy broadcast is registered in onCreate and removed in
 * onDestroy, and turns that event into a PAUSE command. Audio focus is requested and released
 * through focusHelper, with focusState tracking whether focus is held. On API 26 and later it uses
 * one cached AudioFocusRequest. Most playback callbacks are left empty.
 */
package com.music.mankirtaulakhsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    // region "Attributes"
    protected AudioFocusRequest focusRequest = null;
    // endregion

    // region "BroadcastReceiver Events"
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // This broadcast arrives when output is about to switch to the loudspeaker, for
            // example when headphones are unplugged.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                Intent intentPause = new Intent("com.music.mankirtaulakhsongs.soundboard.action.PAUSE", null, context, AudioService.class);
                intentPause.putExtra("com.music.mankirtaulakhsongs.extra.IGNORE_PAUSE_IF_STOPPED", true);

                // The command is handled in-process by calling onStartCommand directly rather than
                // through startService, so pause(true) runs right away on this thread.
                onStartCommand(intentPause, 0, 0);
            }
        }
    };
    // endregion BroadcastReceiver Events

    // region "Override Methods"
    @Override
    final void play(Intent intent) {
        // Replaying while a sound is already playing first seeks to 0, so the sound restarts from
        // its beginning; players without SEEK_TO skip the seek.
        if (state == State.Playing && player != null) {
            if (player.supports(PlayerControl.Action.SEEK_TO))
                player.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    protected final void onPlaybackInfo(String info, long length) {}
    // endregion

    // region "Configuration Methods"
    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getForegroundType() {
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    @Override
    protected final void onPlaybackError(String text) {}

    @Override
    public final String getPlayAction() {
        return "com.music.mankirtaulakhsongs.soundboard.action.PLAY";
    }
    @Override
    public final String getPauseAction() {
        return "com.music.mankirtaulakhsongs.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction() {
        return "com.music.mankirtaulakhsongs.soundboard.action.STOP";
    }
    @Override
    public final String getSkipAction() {
        return "com.music.mankirtaulakhsongs.soundboard.action.SKIP";
    }
    @Override
    public final String getRewindAction() {
        return "com.music.mankirtaulakhsongs.soundboard.action.REWIND";
    }
    // endregion

    // region "Android Events"
    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients get a LocalBinder around this instance, which lets them call the service
        // directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context and unregistered on the same context in
            // onDestroy; any exception is swallowed, so a failed registration does not stop the
            // service from starting.
            this.getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ex) {}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // If registration failed in onCreate, unregisterReceiver throws, and that exception is
            // swallowed here.
            this.getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ex) {}
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Once the player is prepared, the state is set before the notification text and playback
        // start, so both see Playing.
        setState(State.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, or an action matching none of the strings below, does nothing.
        if(intent != null) {
            final String action = intent.getAction();

            if ("com.music.mankirtaulakhsongs.soundboard.action.PLAY".equals(action)) {
                play(intent);
            }
            else if ("com.music.mankirtaulakhsongs.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            }
            else if ("com.music.mankirtaulakhsongs.soundboard.action.SKIP".equals(action)) {
                skip();
            }
            else if ("com.music.mankirtaulakhsongs.soundboard.action.STOP".equals(action)) {
                stop();
            }
            else if ("com.music.mankirtaulakhsongs.soundboard.action.REWIND".equals(action)) {
                rewind();
            }
            else if ("com.music.mankirtaulakhsongs.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            }
            else if("com.music.mankirtaulakhsongs.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if("com.music.mankirtaulakhsongs.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
               playIfPaused(intent);
            }
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed, unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }
    // endregion

    // region "Override Methods"

    @Override
    protected final void onPrepareStart() {}
    @Override
    protected final void onBufferingStart() {}

    @Override
    protected final void onPlaybackStop() {}
    @Override
    protected final void onPlaybackPaused() {}

    @Override
    final AudioFocusRequest buildFocusRequest() {

        // The request is built once and cached, so releaseFocus abandons the same object that
        // requestFocus used; the API 26 abandon call expects the request that was granted.
        if(focusRequest == null) {
            focusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                            .setAudioAttributes(getAudioAttributes())
                            .setAcceptsDelayedFocusGain(true)
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(focusHelper)
                            .build();
        }

        return focusRequest;
    }

    @Override
    final void requestFocus()
    {
        // API 26 and later request focus with an AudioFocusRequest; older versions pass the
        // STREAM_MUSIC stream type. In both cases focusState becomes FOCUSED only when the request
        // succeeds, so a refused request is retried on the next call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (focusState != FocusState.FOCUSED)
            {
                if(focusHelper != null)
                {
                    if (focusHelper.requestFocus(buildFocusRequest()))
                        focusState = FocusState.FOCUSED;
                }
            }
        }
        else
        {
            //if not has focus, request it
            if (focusState != FocusState.FOCUSED) {
                if (focusHelper != null) {
                    if (focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                        focusState = FocusState.FOCUSED;
                    }
                }
            }
        }
    }

    @Override
    final void releaseFocus()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Focus is abandoned only while held, and focusState returns to NO_FOCUS only if the
            // abandon call succeeds.
            if(focusState == FocusState.FOCUSED && focusHelper != null)
            {
                if (focusHelper.abandonFocus(buildFocusRequest()))
                    focusState = FocusState.NO_FOCUS;
            }
        }
        else
        {
            if (focusState == FocusState.FOCUSED && focusHelper != null) {
                if (focusHelper.abandonFocus())
                    focusState = FocusState.NO_FOCUS;
            }
        }
    }
    // endregion
}
