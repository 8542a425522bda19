package com.music.mankirtaulakhsongs;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;

/**
 * The player behind AudioService: one MediaPlayer opened on one track. Its events go to the
 * service only while it is the service's player.
 */
class PlayerControl implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    enum Action { SEEK_TO }

    final AudioService service;
    final AudioItem item;
    final MediaPlayer mediaPlayer = new MediaPlayer();
    boolean prepared;
    /** Played from the network rather than from the app's assets or its audio cache. */
    boolean streaming;

    /**
     * Opens the item and starts preparing it: a bundled track from the playlist's assets folder
     * (folder "music" and URI "song.mp3" open "music/song.mp3"; no folder, the URI alone), any
     * other track from its cached file or else by its URL or path.
     */
    PlayerControl(AudioService service, AudioItem item, String folder) throws IOException {
        this.service = service;
        this.item = item;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(service.getAudioAttributes());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        try {
            if (item.isAsset()) {
                String filename = ((folder != null) && !"".equals(folder))
                        ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = service.getAssets().openFd(filename);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                // A song downloaded into the shared audio cache plays from its file.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                String path = ((cache != null) && cache.isCached(item.uri)) ? cache.getItemPath(item.uri) : null;
                streaming = (path == null) || !new File(path).exists();
                mediaPlayer.setDataSource(streaming ? item.uri : path);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            mediaPlayer.release();
            throw e;
        }
    }

    /** A live stream can't seek; nothing can before it is prepared. */
    boolean supports(Action action) {
        return prepared && !item.type.isLiveStream();
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    void release() {
        mediaPlayer.release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (service.player == this) {
            prepared = true;
            service.onPlaybackInfo(service.getNowPlayingText(), mp.getDuration());
            service.onPrepared(mp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (service.player == this) {
            service.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (service.player == this) {
            service.onPlayerError();
        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if ((service.player == this) && (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)) {
            service.onBufferingStart();
        }
        return false;
    }
}
