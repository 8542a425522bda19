package com.music.mankirtaulakhsongs;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * SKELETON (to be completed by the playback helper): plays a playlist through MediaPlayer.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    public enum State { Stopped, Preparing, Playing, Paused }

    enum FocusState { NO_FOCUS, FOCUSED }

    /** Requests and abandons audio focus; reports focus changes to the service. */
    final class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        boolean requestFocus(AudioFocusRequest request) { return false; }
        boolean requestFocus(int streamType) { return false; }
        boolean abandonFocus(AudioFocusRequest request) { return false; }
        boolean abandonFocus() { return false; }
        @Override
        public void onAudioFocusChange(int focusChange) { }
    }

    State state = State.Stopped;
    PlayerControl player;
    FocusHelper focusHelper;
    FocusState focusState = FocusState.NO_FOCUS;
    public int retryCount;

    static void onPlaylistLoaded(Playlist playlist) { }
    static void onPlaylistExpanded(Playlist playlist) { }

    void play(Intent intent) { }
    protected void onPlaybackInfo(String info, long length) { }
    int getNotificationId() { return 2; }
    int getForegroundType() { return 0; }
    protected void onPlaybackError(String text) { }
    public String getPlayAction() { return "com.music.mankirtaulakhsongs.audio.action.PLAY"; }
    public String getPauseAction() { return "com.music.mankirtaulakhsongs.audio.action.PAUSE"; }
    public String getStopAction() { return "com.music.mankirtaulakhsongs.audio.action.STOP"; }
    public String getSkipAction() { return "com.music.mankirtaulakhsongs.audio.action.SKIP"; }
    public String getRewindAction() { return "com.music.mankirtaulakhsongs.audio.action.REWIND"; }
    public String getPreviousAction() { return "com.music.mankirtaulakhsongs.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.music.mankirtaulakhsongs.audio.action.NEXT"; }
    protected void onPrepareStart() { }
    protected void onBufferingStart() { }
    protected void onPlaybackStop() { }
    protected void onPlaybackPaused() { }
    AudioFocusRequest buildFocusRequest() { return null; }
    void requestFocus() { }
    void resumeOnFocus() { }
    AudioAttributes getAudioAttributes() { return null; }
    void setState(State state) { this.state = state; }
    void updateNotification(String text) { }
    String getTitle() { return ""; }
    void startPlayback() { }
    void pause(boolean fromUser) { }
    void skip() { }
    void stop() { }
    void rewind() { }
    void playUrl(Intent intent) { }
    void pauseIfPlaying() { }
    void playIfPaused(Intent intent) { }

    Playlist getPlaylist() { return null; }
    void setPlaylist(Playlist playlist) { }
    void setAutoResume(boolean autoResume) { }
    boolean isPlaying() { return false; }
    boolean isPaused() { return false; }
    boolean isStopped() { return true; }
    boolean isStreaming() { return false; }
    boolean isTrackLoaded() { return false; }
    State getState() { return state; }
    AudioItem getCurrentItem() { return null; }
    String getNowPlayingText() { return ""; }
    void seekTo(int position) { }
    int getDuration() { return -1; }
    int getCurrentPosition() { return -1; }
    void setRepeatMode(Playlist.RepeatMode repeatMode) { }
    Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }

    @Override
    public IBinder onBind(Intent intent) { return new LocalBinder<AudioService>(this); }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) { }
}
