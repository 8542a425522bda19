package com.music.mankirtaulakhsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the tracks of a playlist through MediaPlayer, in the foreground with a notification, and
 * tells the screens what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    public enum State { Stopped, Preparing, Playing, Paused }

    enum FocusState { NO_FOCUS, FOCUSED }

    static final String EXTRA_BASE = "com.music.mankirtaulakhsongs.extra.";
    private static final String BROADCAST_BASE = "com.music.mankirtaulakhsongs.broadcast.";
    private static final String CHANNEL_ID = "com.music.mankirtaulakhsongs.audio";
    /** How often a track that fails is opened again before the error is shown. */
    private static final int MAX_RETRIES = 3;

    /** The created services, to which the playlist manager hands loaded playlists. */
    private static final ArrayList<AudioService> running = new ArrayList<AudioService>();

    /** Requests and abandons audio focus; reports focus changes to the service. */
    final class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /** A loss (the losses are negative) pauses; the gain resumes what a loss paused. */
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.FOCUSED;
                if (autoResume && isPaused()) {
                    autoResume = false;
                    resume();
                }
            } else if (focusChange < 0) {
                focusState = FocusState.NO_FOCUS;
                if (isPlaying()) {
                    pause(false);
                    autoResume = true;
                }
            }
        }
    }

    State state = State.Stopped;
    PlayerControl player;
    FocusHelper focusHelper;
    FocusState focusState = FocusState.NO_FOCUS;
    /** Failed opens of the current track so far; callers reset it when the user acts. */
    public int retryCount;
    private Playlist playlist;
    /** Set when a focus loss paused playback; callers clear it when the user acts. */
    private boolean autoResume;
    private int playerType;
    /** The TITLE extra of the PLAY that started the track, shown in place of the item's title. */
    private String title;
    /** A PLAY waiting for its playlist to be loaded. */
    private Intent pendingPlay;
    private AudioFocusRequest audioFocusRequest;

    /** Called on the manager's thread once a saved playlist is loaded. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : new ArrayList<AudioService>(running)) {
                    service.receivePlaylist(loaded);
                }
            }
        });
    }

    /**
     * A PLAY waiting for this playlist plays now; a playlist with the id of the service's own
     * replaces it, still pointing at the track being played.
     */
    private void receivePlaylist(Playlist loaded) {
        if ((pendingPlay != null) && (loaded.id != null)
                && loaded.id.equals(pendingPlay.getStringExtra(EXTRA_BASE + "PLAYLIST_ID"))) {
            Intent intent = pendingPlay;
            pendingPlay = null;
            setPlaylist(loaded);
            play(intent);
        } else if (loaded.hasSameId(playlist)) {
            loaded.setCurrentIndex(loaded.items.indexOf(getCurrentItem()));
            setPlaylist(loaded);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new FocusHelper();
        running.add(this);
    }

    @Override
    public void onDestroy() {
        running.remove(this);
        releasePlayer();
        releaseFocus();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        } else if (getPreviousAction().equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                playCurrent(null);
            }
        } else if (getNextAction().equals(action)) {
            next(Playlist.AdvanceMode.MANUAL);
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track TRACK_INDEX of the playlist (-1 or none: its current track, else the
     * first). The track already loaded carries on, or resumes when paused. A PLAYLIST_ID that is
     * not the service's playlist sends PLAYLIST_LOAD_INTENT and waits for that playlist.
     */
    void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_BASE + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_BASE + "PLAYLIST_LOAD_INTENT");
        if ((playlistId != null) && (loadIntent != null)
                && ((playlist == null) || !playlistId.equals(playlist.id))) {
            pendingPlay = intent;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlay = null;
            }
            return;
        }
        playerType = intent.getIntExtra(EXTRA_BASE + "PLAYER_TYPE", playerType);
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_BASE + "TRACK_INDEX", -1);
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        playlist.setCurrentIndex(index);
        if ((player != null) && AudioItem.isSameItem(player.item, playlist.getItem(index))) {
            if (state == State.Paused) {
                resume();
            }
            return;
        }
        playCurrent(intent.getStringExtra(EXTRA_BASE + "TITLE"));
    }

    /** Opens the playlist's current track from its start. */
    private void playCurrent(String title) {
        releasePlayer();
        this.title = title;
        try {
            player = new PlayerControl(this, playlist.getCurrentItem(), playlist.folder);
        } catch (IOException e) {
            onPlayerError();
            return;
        }
        setState(State.Preparing);
        onPrepareStart();
    }

    /** The current track failed: it is opened again up to MAX_RETRIES times, then it stops. */
    void onPlayerError() {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            playCurrent(title);
            return;
        }
        String text = getString(R.string.audio_error_playing, getTitle());
        stop();
        onPlaybackError(text);
    }

    /** The end of a track: the next one as the playlist's modes say, or stop. */
    void onCompletion() {
        next(Playlist.AdvanceMode.AUTOMATIC);
    }

    private void next(Playlist.AdvanceMode advanceMode) {
        if ((playlist != null) && playlist.next(advanceMode)) {
            playCurrent(null);
        } else {
            stop();
        }
    }

    private void resume() {
        if (!player.prepared) {
            // Paused while preparing: onPrepared starts it.
            setState(State.Preparing);
            return;
        }
        setState(State.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Tells the screens the now-playing text of a prepared track. */
    protected void onPlaybackInfo(String info, long length) {
        Intent intent = new Intent(BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_BASE + "NOW_PLAYING_TEXT", info);
        send(intent);
    }

    int getNotificationId() {
        return 2;
    }

    int getForegroundType() {
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    protected void onPlaybackError(String text) {
        Intent intent = new Intent(BROADCAST_BASE + "ERROR");
        intent.putExtra(EXTRA_BASE + "ERROR_MESSAGE", text);
        send(intent);
    }

    public String getPlayAction() {
        return "com.music.mankirtaulakhsongs.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.music.mankirtaulakhsongs.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.music.mankirtaulakhsongs.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.music.mankirtaulakhsongs.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.music.mankirtaulakhsongs.audio.action.REWIND";
    }

    public String getPreviousAction() {
        return "com.music.mankirtaulakhsongs.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.music.mankirtaulakhsongs.audio.action.NEXT";
    }

    protected void onPrepareStart() {
        send(new Intent(BROADCAST_BASE + "TRACK_CHANGED"));
    }

    /** Called when the player waits for data; a hook for subclasses. */
    protected void onBufferingStart() {
    }

    protected void onPlaybackStop() {
        Intent intent = new Intent(BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_BASE + "NOW_PLAYING_TEXT", "");
        send(intent);
    }

    protected void onPlaybackPaused() {
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
    }

    AudioFocusRequest buildFocusRequest() {
        // Built once, so that abandoning passes the request that gained focus.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestFocus() {
        if ((focusState != FocusState.FOCUSED)
                && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? focusHelper.requestFocus(buildFocusRequest())
                : focusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
            focusState = FocusState.FOCUSED;
        }
    }

    /** Releases audio focus. */
    void releaseFocus() {
        if ((focusState == FocusState.FOCUSED)
                && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? focusHelper.abandonFocus(buildFocusRequest())
                : focusHelper.abandonFocus())) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    void setState(State state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_BASE + "STATE_CHANGED");
        intent.putExtra(EXTRA_BASE + "STATE", state.name());
        intent.putExtra(EXTRA_BASE + "PLAYER_TYPE", playerType);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Shows the text in the service's notification and keeps the service in the foreground. */
    void updateNotification(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID,
                            getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(getNotificationId(), notification, getForegroundType());
        } else {
            startForeground(getNotificationId(), notification);
        }
    }

    /** The PLAY's title, else the current item's. */
    String getTitle() {
        AudioItem item = getCurrentItem();
        if ((title != null) && (title.length() > 0)) {
            return title;
        }
        return ((item != null) && (item.title != null)) ? item.title : "";
    }

    void startPlayback() {
        requestFocus();
        player.start();
    }

    /** fromUser: the user paused, so a focus gain does not resume. */
    void pause(boolean fromUser) {
        if (fromUser) {
            autoResume = false;
        }
        if (state == State.Playing) {
            player.pause();
        } else if (state != State.Preparing) {
            return;
        }
        setState(State.Paused);
        onPlaybackPaused();
    }

    void skip() {
        next(Playlist.AdvanceMode.MANUAL);
    }

    void stop() {
        releasePlayer();
        releaseFocus();
        stopForeground(true);
        autoResume = false;
        pendingPlay = null;
        title = null;
        if (state != State.Stopped) {
            setState(State.Stopped);
            onPlaybackStop();
        }
        stopSelf();
    }

    void rewind() {
        seekTo(0);
    }

    /**
     * Plays the intent's data URI, or its URL extra, as a playlist of its own: a web address,
     * a file path or an asset name.
     */
    void playUrl(Intent intent) {
        String url = (intent.getData() != null) ? intent.getData().toString()
                : intent.getStringExtra(EXTRA_BASE + "URL");
        if (url == null) {
            return;
        }
        String urlTitle = intent.getStringExtra(EXTRA_BASE + "TITLE");
        Playlist single = new Playlist();
        single.items.add(new AudioItem(url, (urlTitle != null) ? urlTitle : AudioItem.getBaseName(url),
                "", AudioItem.Type.fromString("", url)));
        single.setCurrentIndex(0);
        setPlaylist(single);
        playCurrent(null);
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /** A track is playing from the network. */
    boolean isStreaming() {
        return isPlaying() && (player != null) && player.streaming;
    }

    boolean isTrackLoaded() {
        return (player != null) && player.prepared;
    }

    State getState() {
        return state;
    }

    /** The track in the player, else the playlist's current one. */
    AudioItem getCurrentItem() {
        if (player != null) {
            return player.item;
        }
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    String getNowPlayingText() {
        return (state != State.Stopped) ? getTitle() : "";
    }

    void seekTo(int position) {
        if ((player != null) && player.supports(PlayerControl.Action.SEEK_TO)) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_BASE + "POSITION_CHANGED");
            intent.putExtra(EXTRA_BASE + "SEEK_POSITION", position);
            send(intent);
        }
    }

    int getDuration() {
        return (player != null) ? player.getDuration() : -1;
    }

    int getCurrentPosition() {
        return (player != null) ? player.getCurrentPosition() : -1;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    /** Starts the prepared track, unless it was paused while preparing. */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (state != State.Preparing) {
            return;
        }
        setState(State.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }
}
