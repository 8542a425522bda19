/*
 * Runs a music-player screen. It builds or loads a playlist of tracks, shows it in a RecyclerView,
 * and sends playback to a bound AudioService, while a bound AudioCacheService tracks downloaded
 * copies of tracks. onStart binds both services and registers four local broadcast receivers, and
 * onStop undoes each of those steps. Load and expansion results come back as playlist-manager
 * broadcasts; these replace the playlist field and pass it to the service through applyPlaylist.
 * Playback broadcasts drive the seek bar, the time labels, the play and pause buttons and the
 * track title.
 */
package com.music.mankirtaulakhsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the list's click and per-row context-menu callbacks, so the adapter reports taps and
 * long-presses as row positions. View.OnClickListener handles the transport, shuffle and repeat
 * buttons that onCreate wires to this activity.
 */
public class Audio465448 extends
        AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {

    /**
     * Request codes for the permission flow. The first three also choose the sound type in
     * requestStoragePermission and onRequestPermissionsResult: 1 is ringtone, 2 is notification
     * and 3 is alarm.
     */
    private static final int REQUEST_READ_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches on it and resumes the pending storage request.
     */
    private static final int REQUEST_ANDROID_6_PERMISSION = 50;

    /**
     * Context-menu group IDs reuse the request codes, so ringtone is 1, notification 2, alarm 3
     * and share 4 (alarm plus one). The row position goes into each item's ID, and
     * onContextItemSelected switches on the group ID.
     */
    private static final int MENU_ID_RINGTONE = REQUEST_READ_PERMISSION;
    private static final int MENU_ID_NOTIFICATION = REQUEST_NOTIFICATION_PERMISSION;
    private static final int MENU_ID_ALARM = REQUEST_ALARM_PERMISSION;
    private static final int MENU_ID_SHARE = REQUEST_ALARM_PERMISSION + 1;
    /**
     * Track info uses group 6, which is distinct from the four groups above and from the 11 to 19
     * range below.
     */
    private static final int MENU_ID_TRACK_INFO = 6;

    /**
     * Group IDs for download, cancel, delete and transport commands. onContextItemSelected treats
     * the item ID as the row position for each of them.
     */
    private static final int MENU_ID_CLOUD_PLAY_SONG = 11;
    private static final int MENU_ID_CLOUD_DOWNLOAD_ONLY = 12;
    private static final int MENU_ID_CLOUD_CANCEL = 13;
    private static final int MENU_ID_PLAY = 14;
    private static final int MENU_ID_PLAY_CLOUD_SONG = 15;
    private static final int MENU_ID_PAUSE = 16;
    private static final int MENU_ID_STOP = 17;
    private static final int MENU_ID_RESTART = 18;
    private static final int MENU_ID_CLOUD_DELETE = 19;

    /**
     * Managed-dialog IDs. showDialog(DIALOG_GETTING_TRACK_INFO) shows a progress dialog, and its
     * onPrepareDialog starts the metadata lookup. The lookup's callback then closes that dialog
     * and shows DIALOG_TRACK_INFO with the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Intent extra read in onCreate. A value of 0 or more is played once, by whichever of
     * onServiceConnected and refreshPlaylistView gets to it first.
     */
    private static final String INTENT_EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. They keep the
     * track-info dialog text, its scroll offset, the title text and the refresh-menu flags across
     * recreation.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys in the per-activity preferences file written by saveListPosition. restoreListPosition
     * reads LISTINDEX back to scroll the list.
     */
    private static final String LISTINDEX = "listIndex";
    private static final String PLAYERSTATE = "playerState";
    private static final String CURRENTTRACK = "currentTrack";

    /**
     * Keys in the named preferences file from getPrefs. They hold the enum name of the repeat and
     * shuffle modes, which getRepeatMode and getShuffleMode prefer over the playlist's own values.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Playlist shown in the list. If the connected service already holds a playlist with the same
     * ID, onServiceConnected replaces this field with the service's instance, so both refer to one
     * object.
     */
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a new title may overwrite it.
     */
    private String statusText;

    /**
     * True while the track-info dialog is meant to be on screen. Its OK and cancel handlers clear
     * it. onCreate uses it to load the playlist with a maximum age of zero.
     */
    boolean showingTrackInfo;

    /**
     * Background color last applied to the music controls by applyColors.
     */
    private int backgroundColor;

    /**
     * Content view inflated for the track-info dialog. onPrepareDialog fills it from the trackInfo
     * fields, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to pick the kind of
     * lookup. It is also parcelled into the saved state, so a recreated activity starts the fetch
     * again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task. It is kept so that the progress dialog's cancel handler and
     * onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL that isNewStatus compares against. A live stream whose URI equals this value gets the
     * empty metadata at once instead of a fetch. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Position of this class in the activity_000_classes array, found in onCreate. It stays -1
     * when no entry matches. ActivityNames.getName uses it to build the fallback share text.
     */
    int activityIndex = -1;

    /**
     * True when the playlist comes through the playlist manager (load or expand) rather than being
     * built from resources in onCreate. It decides whether onStop saves the playlist and whether
     * onRestart reloads it.
     */
    private boolean playlistIsExpandable;

    /**
     * Permission request and track index waiting on a user decision; -1 means nothing is pending.
     * Both are set before any dialog or system prompt so the callbacks can finish the action, and
     * every outcome resets them to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // refreshMenuItem may be null if the options menu has not yet been created
    // when playlist expansion begins.
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the options menu exists. onCreateOptionsMenu then
     * starts the spinner. It is saved across recreation, so a restart during expansion still shows
     * progress.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true for an expandable playlist, and
     * onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;

    private boolean retainingInstance;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast. Fast mode toggles replace the text of the same toast
     * rather than creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Cached views. Each setter looks its view up on first use while the field is null. onStop
     * clears the seek bar and title fields, so they are looked up again on the next start.
     */
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // boolean values that indicate whether the context menu items should be displayed
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility applied on the next blink of the current-time label. It flips on every tick.
     */
    private boolean refreshVisible = false;

    /**
     * audioServiceBinding stays true from the bindService call until onStop, so onStart does not
     * bind a second time while the connection is pending. onStop unbinds if either flag is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * When true and no explicit index is waiting, track 0 plays once the service connects or the
     * list refreshes. It is cleared after use.
     */
    private boolean autoPlayPending;

    private AudioService audioService;
    /**
     * Latest cache sync task, which onStop cancels. A new task starts each time the cache service
     * connects and each time the cache-loaded broadcast arrives.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheListener playlistAdapterRef;
    private boolean cacheServiceBound;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private AudioCacheService audioCacheService;

    /**
     * Handler on the thread that constructs the activity. Metadata callbacks post their dialog
     * changes through it.
     */
    private final Handler uiHandler = new Handler();

    private static boolean sFirstLaunch = true;

    /**
     * Static, so the push-enabled result is computed once per process and shared by every instance
     * of this screen.
     */
    private static AndromoActivity.CachedFlag sPushEnabledState = new AndromoActivity.CachedFlag();

    private int displayRotation = -1;

    /**
     * Track index from the launching Intent, or -1. It is consumed by the first of
     * onServiceConnected and refreshPlaylistView that plays it, and then reset to -1 so the track
     * is not played twice.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Tint colors for the controls. applyThemeColors replaces both, from the toolbar theme or from
     * a passed color. The shuffle and repeat indicators use inactiveColor when their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs once the binding started in onStart or playTrack completes. It stores the service,
        // refreshes the controls, reconciles the two playlists, and then plays any pending
        // auto-play track. Auto-play runs only after the service holds the right playlist.
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to the AudioService, cast the IBinder and get the AudioService instance
            LocalBinder binder = (LocalBinder) service;
            // The checks below on audioService allow for this lookup giving null.
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            // Refresh the controls first. updatePlaybackUi needs audioService set to show the
            // loaded track, its duration and its position.
            updatePlaybackUi();

            // Reconnecting to a paused session of this playlist: start blinking the time label,
            // just as a Paused state broadcast would.
            if ((audioService != null) && isPlayingCurrentPlaylist()
                 && (audioService.getState()
                        == AudioService.State.Paused)) {
                mayStartRefreshBlinkerAlarm();
            }

            // When the IDs match, take the service's playlist so the current index and player
            // state carry over. An empty service is given this screen's playlist instead.
            if ((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if ((svcPlaylist != null)
                        && (svcPlaylist.size() != 0)) {
                    // The service has a playlist -- check if they have the same ID
                    if (playlist.hasSameId(svcPlaylist)) {
                        // The service playlist has the same ID as our playlist, so use it
                        playlist = svcPlaylist;
                        // Reset the retry counter and turn auto-resume off before the service
                        // plays this playlist. The play paths in playTrack and the menus do the
                        // same.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((AudioListAdapter) adapter).setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // The service doesn't have a playlist -- give it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // An index from the Intent takes priority over autoPlayPending. Both are cleared
                // here so that refreshPlaylistView does not start playback a second time.
                if (autoPlayTrackIndex >= 0) {
                    // A track index to play was passed in the Intent
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Play the first track of the current playlist
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators read the stored preference modes first, so they show the user's
            // choice even if the service holds different modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. audioService and audioServiceBinding stay as they
            // are, so onStop still unbinds, and the next onStart binds again only after onStop.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Runs after the cache bind in onStart. It switches the service to the shared cache file,
        // queues a merge of this screen's own cache file, then starts a CacheSyncTask that brings
        // the list in line with the cache map.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService
            // instance
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Switch the service to the shared cache file, saving any other open cache file first
            AudioCacheService cacheService = audioCacheService;
            if ("audio_cache.dat".length() > 0) {
                // If a cache map is open under another name, that file is saved and closed before
                // the switch, and the switch passes false. With no current name the switch passes
                // true. With no map loaded at all it passes false.
                if (cacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
                        if ((cacheService.currentFileName == null)
                                || (cacheService.currentFileName.length() <= 0)) {
                            cacheService.setCurrentFile("audio_cache.dat", true);
                        } else {
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.closeCacheFile(cacheService.currentFileName);
                            cacheService.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile("audio_cache.dat", false);
                }
            }

            // Merge this activity's own cache file into the shared one
            AudioCacheService mergeService = audioCacheService;
            // Merge this screen's own cache file into the shared one through AudioCacheLoader,
            // with the merge-and-delete flag set. This is skipped when a not-found marker exists
            // for that file or when it is already the current file.
            if (("Audio465448_cache.dat".length() > 0)
                    && !AudioCacheService.hasNotFoundMarker(mergeService, "Audio465448_cache.dat")
                    && !"Audio465448_cache.dat".equals(mergeService.currentFileName)) {
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.music.mankirtaulakhsongs.extra.FILENAME",
                        "Audio465448_cache.dat");
                intent.putExtra("com.music.mankirtaulakhsongs.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }
            // Sync now. If the map is still loading, the LOADED broadcast handled by
            // AudioCacheServiceReceiver runs the sync again.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio465448.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clear the flag so onStart binds again, and drop the adapter reference that was tied
            // to this connection.
            cacheServiceBound = false;
            playlistAdapterRef = null;
        }
    };

    // Blinks the current time label while playback is paused
    private Blinker refreshBlinker = new Blinker(
            new Runnable() {
                @Override
                public final void run() {
                    // Each tick toggles the label between VISIBLE and INVISIBLE. The first tick
                    // hides it, because refreshVisible starts false.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(refreshVisible ? View.VISIBLE
                                : View.INVISIBLE);
                        refreshVisible = !refreshVisible;
                    }
                }
            });

    // Update the progress bar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing once the service or the seek bar is gone. It reposts itself every 1000
            // ms only while the service reports playing, so a pause ends the chain after the
            // current tick.
            if ((audioService != null) && (progressSeekBar != null)) {
                int seekPosition = audioService.getCurrentPosition();
                // A position of -1 is shown as 0:00; any other position is formatted, for example
                // 65000 ms through TimeUtils.formatTime.
                if (seekPosition != -1) {
                    progressSeekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeUtils.formatTime(seekPosition));
                } else {
                    progressSeekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    progressSeekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Starts the blinker only when it is not already running, so repeated paused broadcasts do not
     * stack extra posts. showCurrentTimeLabel stops it again.
     */
    private void mayStartRefreshBlinkerAlarm() {
        if (refreshBlinker != null) {
            Blinker blinker = refreshBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Removes the spinner from the refresh item and clears the deferred-start flag, so a menu
     * built later does not start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the progress layout on the refresh item as its action view. If the menu has not been
     * built yet, it records the request for onCreateOptionsMenu instead.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Rebuilds the playback controls from the service. When this screen's playlist is not the one
     * in the service, the controls are disabled and blank. Otherwise they show the loaded track's
     * duration, position and title, and the once-a-second updater starts while playing. Called
     * from onStart, the service connection, playlist loads and Playing broadcasts.
     */
    private void updatePlaybackUi() {

        // The seek bar is looked up on every call because onStop clears the field.
        progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressSeekBar == null) {
            // The music controls are not present, so there are no UI elements to update
            return;
        }

        // This playlist is not the one playing: reset every control to its empty state and redraw
        // the rows.
        if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
            progressSeekBar.setEnabled(false);
            progressSeekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTimeLabel();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        progressSeekBar.setEnabled(true);
        boolean trackLoaded = audioService.isTrackLoaded();
        if (trackLoaded) {
            // There is a track loaded into the player -- initialize the UI progress bar
            progressSeekBar.setMax(audioService.getDuration());
            // The title is kept unless none is set or it still reads no-track. This way an error
            // message set by a broadcast is not overwritten.
            if ((trackTitleView == null)
                    || (statusText == null)
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int seekPosition = audioService.getCurrentPosition();
            final String currentTimeText;
            if (seekPosition != -1) {
                progressSeekBar.setProgress(seekPosition);
                currentTimeText = TimeUtils.formatTime(seekPosition);
            } else {
                progressSeekBar.setProgress(0);
                currentTimeText = "0:00";
            }
            setCurrentTimeText(currentTimeText);
            int duration = audioService.getDuration();
            final String totalTimeText;
            if (duration != -1) {
                totalTimeText = TimeUtils.formatTime(duration);
            } else {
                totalTimeText = "0:00";
            }
            setTotalTimeText(totalTimeText);

            if (audioService.isPlaying()) {
                // Set the progress update Runnable to execute every second
                progressSeekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            // There is no track loaded into the player
            progressSeekBar.setProgress(0);
        }

        // The listener is replaced on each call. Only drags by the user seek, and only while this
        // playlist is the one in the service; the label follows the thumb in either case.
        progressSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeUtils.formatTime(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
        // Reached only when the service holds this playlist; updatePlayPauseButtons checks that
        // condition again itself.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Puts the playlist in the manager's static current-playlist slot, then starts the SAVE action
     * with the playlist file name. The result comes back as the PLAYLIST_SAVED broadcast, which
     * the receiver ignores.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.music.mankirtaulakhsongs.Audio465448.PlaylistManager.action.SAVE",
                null, this, Audio465448_PlaylistManager.class);
        intent.putExtra("com.music.mankirtaulakhsongs.PlaylistManager.extra.FILENAME",
                "Audio465448_playlist.json");
        // The slot must be filled before startService, so the save action finds this playlist when
        // it runs.
        Audio465448_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinking and forces the label visible, so it does not stay hidden if a blink left
     * it off.
     */
    private void showCurrentTimeLabel() {
        if ((refreshBlinker != null) && (currentTimeView != null)) {
            refreshBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text from an item. It takes the title, then the non-empty artist, category and
     * site in parentheses joined by commas, then the URI if the item is shareable. Without a title
     * it uses the URI alone. Example: title Song, artist A, no category, site S, shareable with
     * uri U gives listening_to formatted with "Song (A, S) U". A null item passes an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {

        String albumArtistSiteText = "";
        if (item != null) {
            String albumText = item.title, artistText = item.artist,
                    categoryText = item.category, siteText = item.site;
            if ((albumText != null)
                    && (albumText.length()) > 0) {
                albumArtistSiteText = albumText;
                String openParen = " (";
                boolean haveArtist = ((artistText != null)
                        && (artistText.length() > 0));
                boolean haveCategory = ((categoryText != null)
                        && (categoryText.length() > 0));
                boolean haveSite = ((siteText != null)
                        && (siteText.length() > 0));
                if (haveArtist || haveCategory || haveSite) {
                    albumArtistSiteText = albumArtistSiteText + openParen;
                    if (haveArtist) {
                        albumArtistSiteText = albumArtistSiteText + artistText;
                        if (haveCategory) {
                            albumArtistSiteText = albumArtistSiteText + ", "
                                    + categoryText;
                        }
                        if (haveSite) {
                            albumArtistSiteText = albumArtistSiteText + ", "
                                    + siteText;
                        }
                    } else {
                        if (haveCategory) {
                            albumArtistSiteText = albumArtistSiteText
                                    + categoryText;
                            if (haveSite) {
                                albumArtistSiteText = albumArtistSiteText + ", "
                                        + siteText;
                            }
                        } else {
                            if (haveSite) {
                                albumArtistSiteText = albumArtistSiteText
                                        + siteText;
                            }
                        }
                    }
                    albumArtistSiteText = albumArtistSiteText + ")";
                }
                // The URI is added only on the titled path; the untitled path already uses the URI
                // as its whole text.
                if (item.isShareable()) {
                    if (albumArtistSiteText.length() > 0) {
                        albumArtistSiteText = albumArtistSiteText + " ";
                    }
                    albumArtistSiteText = albumArtistSiteText + item.uri;
                }
            } else {
                String fileText = item.uri;
                if ((fileText != null)
                        && (fileText.length() > 0)) {
                    albumArtistSiteText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, albumArtistSiteText);
    }

    /**
     * Starts the manager's LOAD action for the playlist file with a maximum age. onCreate passes 0
     * while a track-info dialog was showing or being fetched and a day otherwise; onRestart passes
     * a day. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.music.mankirtaulakhsongs.Audio465448.PlaylistManager.action.LOAD",
                null, this, Audio465448_PlaylistManager.class);
        intent.putExtra("com.music.mankirtaulakhsongs.PlaylistManager.extra.FILENAME",
                "Audio465448_playlist.json");
        intent.putExtra("com.music.mankirtaulakhsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called with the item and its stream metadata, or with null when there is none. It clears the
     * task and the pending item at once, then on the UI handler closes the progress dialog, fills
     * the trackInfo fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // remove the task that requested this dialog
        trackInfoTask = null;
        // remove the AudioItem from the task that requested this dialog to be displayed
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // dismiss the "Loading..."
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // initialize the track info text to be displayed
                            String shoutcastText;
                            // Compared by identity with the shared empty instance, which
                            // onPrepareDialog passes when a stream's URL is not a new status.
                            if ((metadata != null)
                                    && (metadata != ShoutcastMetadata.empty())) {
                                String lineSeparator = System.getProperty(
                                        "line.separator");
                                // The stream's song title goes below the item title after a blank
                                // line, for example "Radio", a blank line, then "Now Playing".
                                if (metadata.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title + lineSeparator
                                            + lineSeparator + metadata.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // Builds five lines: online or offline depending on whether status
                                // is nonzero, then current and unique listeners, peak listeners,
                                // maximum listeners and bitrate.
                                shoutcastText =
                                        getString((metadata.status != 0)
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                                + lineSeparator
                                                + getString(
                                                R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners)
                                                + lineSeparator
                                                + getString(
                                                R.string.metadata_peak_listeners,
                                                metadata.peakListeners)
                                                + lineSeparator
                                                + getString(
                                                R.string.metadata_max_listeners,
                                                metadata.maxListeners)
                                                + lineSeparator
                                                + getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                                shoutcastText = "";
                            }
                            trackInfoShoutcast = shoutcastText;
                            // Stream info has no artist, album or year. The empty strings make
                            // onPrepareDialog hide those sections.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            // New content starts at the top. Only a dialog restored after
                            // recreation uses a saved scroll offset.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewStatus(item.uri);
                        }
                    });
        }
    }

    /**
     * Sets the shuffle icon and tint: the inactive tint for sequential, the active tint for
     * shuffle. The shuffle case keeps whatever drawable is already set, and any other mode resets
     * to the icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the UI playlist and to the service's playlist, sharing one shuffle order
     * between them when possible. It then updates the indicator, stores the mode name in
     * preferences and shows the toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist can be a different object from playlist, so it receives the mode
        // separately.
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean syncedWithUi = false;
                if (playlist != null) {
                    Playlist uiPlaylist = playlist;
                    // The UI's order is copied when the service list is empty or has the same
                    // size, for example 12 tracks in both. Because it is a copy, later changes to
                    // one order leave the other alone. If the sizes differ, the service reshuffles
                    // on its own.
                    if ((uiPlaylist != null)
                            && (uiPlaylist.shuffleOrder != null)
                            && ((svcPlaylist.items == null)
                            || (svcPlaylist.items.size() == 0)
                            || (uiPlaylist.shuffleOrder.size() == svcPlaylist.items.size()))) {
                        // replace the service's shuffle list with a copy of the UI's shuffle list
                        svcPlaylist.shuffleOrder = new ArrayList<>(uiPlaylist.shuffleOrder);
                        syncedWithUi = true;
                    }
                }
                if (!syncedWithUi) {
                    // re-generate the shuffle list
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit() writes to storage before returning, so the next getShuffleMode call
                // reads the new mode.
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null)
                && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Uses the plain repeat icon for off and all, and the repeat-one icon for one track. Off gets
     * the inactive tint and the other two get the active tint; an unknown mode falls back to off's
     * look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorAttr(
                            this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Follows the same order as setShuffleMode, for repeat: the service first, then the UI
     * playlist, the indicator, the stored preference and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null)
                && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. Dismissing
     * the dialog without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(
                this).setMessage(message)
                .setPositiveButton(
                        android.R.string.ok, listener)
                .setNegativeButton(
                        android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }


    /**
     * Shows exactly one of the play and pause buttons. Pause shows only when playing is true and
     * the service holds this screen's playlist. The buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // is Audio playing?
        final boolean playingNow = playing && isPlayingCurrentPlaylist();
        // display the "Pause" button if an Audio is playing
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingNow) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingNow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml, so null is never new. With
     * lastBadHtml null, any non-null URL counts as new.
     */
    private boolean isNewStatus(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Checks for the file under the cache service's cache path. It is false when the service is
     * unbound or the name is null or empty. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String filename) {
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getCachePath(), filename).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void applyPlaylist(Playlist newPlaylist) {
        // Does nothing without both a service and a playlist. When the service holds no playlist,
        // newPlaylist is handed over as it is.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepareComparison();
                Playlist uiPlaylist = playlist;
                boolean samePlaylist = true;
                // samePlaylist stays true when the UI and the service share one object or when
                // every listed field is equal. In that case the current index in newPlaylist is
                // left untouched.
                if (uiPlaylist != svcPlaylist) {
                    // instanceof is false for null, so a missing UI playlist counts as different.
                    if (uiPlaylist instanceof Playlist) {
                        if (!ObjectUtils.areEqual(svcPlaylist.title, uiPlaylist.title)
                                || !ObjectUtils.areEqual(svcPlaylist.id, uiPlaylist.id)
                                || !ObjectUtils.areEqual(svcPlaylist.ownerClassName,
                                        uiPlaylist.ownerClassName)
                                || !ObjectUtils.areEqual(svcPlaylist.folder, uiPlaylist.folder)
                                || !ObjectUtils.areEqual(svcPlaylist.shuffleMode,
                                        uiPlaylist.shuffleMode)
                                || !ObjectUtils.areEqual(svcPlaylist.creationMode,
                                        uiPlaylist.creationMode)
                                || !ObjectUtils.areEqual(svcPlaylist.repeatMode,
                                        uiPlaylist.repeatMode)
                                || !ObjectUtils.areEqual(svcPlaylist.source, uiPlaylist.source)
                                || !ObjectUtils.areEqual(svcPlaylist.items, uiPlaylist.items)
                                || !ObjectUtils.areEqual(svcPlaylist.shuffleOrder,
                                        uiPlaylist.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist) {
                    // A differing playlist with another ID is not applied at all, so the service
                    // keeps what it is playing.
                    if (!svcPlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the service's current
                    // item. Otherwise the item is searched for in newPlaylist, first with equals
                    // and then by URI ignoring case. Example: the service plays "a.mp3" at index 3
                    // of the old list, and the new list holds "A.MP3" at 1, so the new current
                    // index is 1.
                    int index = svcPlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.isSameItem(svcPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        // Look up the service's current track in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                for (int k = 0, count = newPlaylist.items.size(); k < count; k++) {
                                    if (currentItem.equals(newPlaylist.items.get(k))) {
                                        index = k;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if ((newPlaylist.items != null) && (uri != null)) {
                                    for (int k = 0, count = newPlaylist.items.size(); k < count;
                                            k++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(k).uri)) {
                                            index = k;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carry the service's player state over to the playlist that replaces its own.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Builds a playlist from an expander with this screen's ID and modes, puts it in the manager's
     * static slot, and starts EXPAND. The intent names the resource arrays of files, titles,
     * descriptions and types, and asks for a save afterwards. The result arrives as
     * PLAYLIST_EXPANDED or ERROR. The refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.music.mankirtaulakhsongs.Audio465448.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio465448_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same ID as the resource-built playlist in onCreate, so hasSameId matches across both
        // paths.
        expander.id = "Audio465448/playlist_0";
        expander.creationMode = Playlist.CreationMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio465448_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.music.mankirtaulakhsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio465448_track_files);
        intent.putExtra("com.music.mankirtaulakhsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio465448_track_titles);
        intent.putExtra("com.music.mankirtaulakhsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio465448_track_descriptions);
        intent.putExtra("com.music.mankirtaulakhsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio465448_track_types);
        intent.putExtra("com.music.mankirtaulakhsongs.PlaylistManager.extra.FILENAME",
                "Audio465448_playlist.json");
        intent.putExtra("com.music.mankirtaulakhsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved position, then handles pending
     * auto-play. The requested index, or track 0, plays only when the service is stopped, or
     * paused on a different playlist. Either way the request is dropped afterwards.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final AudioListAdapter adapter =
                    new AudioListAdapter(this, this, this,
                            playlist);
            recyclerView.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((AudioListAdapter) adapter).setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            boolean svcPlaylistMatches;
            if (autoPlayTrackIndex >= 0) {
                svcPlaylistMatches = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !svcPlaylistMatches)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                svcPlaylistMatches = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !svcPlaylistMatches)) {
                    playTrack(0);
                }
            } else {
                // no auto-play
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the per-activity file
     * that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.music.mankirtaulakhsongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the stored mode first, then the playlist's, then the service's, then OFF.
     * loadRepeatMode already defaults to OFF, so the fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            repeatMode = (playlist != null)
                    ? playlist.repeatMode
                    : ((audioService != null) ? audioService.getRepeatMode()
                    : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            shuffleMode = (playlist != null)
                    ? playlist.shuffleMode
                    : ((audioService != null)
                    ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a constant name. The
     * same holds for the shuffle mode below.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(
                prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(
                prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
     * -1, along with the playlist's player state and current index. Nothing is stored before the
     * layout manager exists.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LISTINDEX, listIndex);
                    if (playlist != null) {
                        prefsEditor.putString(PLAYERSTATE, playlist.playerState.name());
                        prefsEditor.putInt(CURRENTTRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service currently holds a playlist with this screen's ID. It guards seeking,
     * prev and next, pause and stop, and every playback broadcast.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Before API level M the permission is granted at install, so the check simply returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the request and track, then does one of three things: shows a rationale dialog, asks
     * the system, or sets the sound at once when permission is already granted. The immediate path
     * clears the pending pair itself. The dialog or onRequestPermissionsResult clears it on the
     * other paths.
     */
    private void requestStoragePermission(int permissionRequestId,
            int trackIndex) {
        pendingPermissionRequest = permissionRequestId;
        pendingPermissionTrack = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We do not have permission to write external storage -- determine if we should
            // display an explanatory message before requesting permission
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShow) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                           @Override
                           public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                  case DialogInterface.BUTTON_POSITIVE:
                                    // Request permission
                                    ActivityCompat.requestPermissions(Audio465448.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;
                                  case DialogInterface.BUTTON_NEGATIVE:
                                  default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestId);
            }
        } else {
            // The request code chooses the sound type: 1 for ringtone, 2 for notification, 3 for
            // alarm. Any other code does nothing.
            switch (permissionRequestId) {
              case REQUEST_READ_PERMISSION:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
              case REQUEST_NOTIFICATION_PERMISSION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
              case REQUEST_ALARM_PERMISSION:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
              default:
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Always shows an explanation first. OK opens the system screen for modifying settings for
     * this package with request code 50. onActivityResult then continues to the storage permission
     * if the user allowed it.
     */
    private void requestWriteSettingsPermission(int permissionRequestId,
            int trackIndex) {
        // We do not have permission to write system settings -- display an
        // explanatory message before opening the settings activity
        pendingPermissionRequest = permissionRequestId;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                   @Override
                   public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                          case DialogInterface.BUTTON_POSITIVE:
                            // Open the "Can Modify System Settings" activity
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.music.mankirtaulakhsongs"));
                            startActivityForResult(intent,
                                    REQUEST_ANDROID_6_PERMISSION);
                            break;
                          case DialogInterface.BUTTON_NEGATIVE:
                          default:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager is treated as telephony present. Otherwise any phone type except
     * NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Negative positions from the adapter are ignored; any other position plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio465448_activity_title);
    }

    /**
     * A background color of -1 keeps the current one. The control color goes to applyThemeColors,
     * where -1 means take the color from the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int controlColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(controlColor);
    }

    /**
     * Builds a row's context menu. The group ID names the command and the item ID carries the row
     * position, which onContextItemSelected reads back. An invalid position adds nothing. A null
     * item gets a generic header and no track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ID_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // add the ringtone command only if the device supports telephony
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_ID_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_ID_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ID_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_ID_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio465448_activity_title);
    }

    @Override
    protected final boolean isPushEnabled() {
        // Computed on the first call and cached in the static flag for the life of the process.
        AndromoActivity.CachedFlag state = sPushEnabledState;
        if (!state.computed) {
            state.value = !"none".equals("none")
                    || (PushHelper.getProvider(this) != null);
            state.computed = true;
        }
        return state.value;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AppConfigLoader.setupContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only the write-settings screen's result is handled. resultCode is ignored and
     * canWriteSettings is checked instead. When it passes, the pending storage request continues
     * for its track; otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode,
            int resultCode, Intent data) {
        switch (requestCode) {
          case REQUEST_ANDROID_6_PERMISSION:
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1)
                        && (pendingPermissionTrack != -1)) {
                    requestStoragePermission(pendingPermissionRequest,
                            pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
            break;
          default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Attach functionality to the previous, play, pause, stop, next, shuffle and repeat buttons
    @Override
    public void onClick(View view) {

        // Dispatches by button ID. Play gives the service this playlist and starts its play action
        // at the current index, or at 0 without a playlist. Prev and next go through the service
        // only while it holds this playlist; otherwise they move the local selection and redraw
        // the list.
        if (view == null) {
            return;
        }

        switch (view.getId()) {
          case R.id.play:
            if (audioService != null) {
                // have the service start playing the current playlist
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.music.mankirtaulakhsongs.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.music.mankirtaulakhsongs.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio465448_activity_title);
            }
            break;
          case R.id.pause:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            break;
          case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            break;
          case R.id.prev:
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            break;
          case R.id.next:
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            break;
          case R.id.indicator_shuffle:
            // Shuffle toggles between two modes. Any mode other than sequential switches to
            // sequential.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Current mode is "Sequential"; change it to "Shuffle"
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                // Current mode is "Shuffle"; change it to "Sequential"
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            break;
          case R.id.indicator_repeat:
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. For example, two taps
            // starting from OFF give ALL_TRACKS.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
              case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
              case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
              case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;
              default:
                return;
            }
            break;
          default:
            return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item ID holds the row position. -1 is passed on to the superclass as an item not
        // tied to a row.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
          case MENU_ID_TRACK_INFO:
            if (playlist != null) {
                // pendingTrackInfoItem must be set before showDialog is called
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    pendingTrackInfoItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
          case MENU_ID_RINGTONE:
            // From API level M the write-settings step comes first, then the storage permission.
            // Each step records the pending request so that it can resume afterwards.
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_READ_PERMISSION, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_READ_PERMISSION, position);
                }
            }
            break;
          case MENU_ID_NOTIFICATION:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_NOTIFICATION_PERMISSION, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, position);
                }
            }
            break;
          case MENU_ID_ALARM:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_ALARM_PERMISSION, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, position);
                }
            }
            break;
          case MENU_ID_SHARE:
            if (shareMenuEnabled) {
                Intent intent = null;
                int errorMessageId;
                // When the built text is empty, the share falls back to the screen's name from
                // ActivityNames.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        String shareMessage = buildNowPlayingText(item);
                        if (shareMessage.length() == 0) {
                            shareMessage = getString(R.string.listening_to,
                                    ActivityNames.getName(this, activityIndex));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                    } else {
                        errorMessageId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, errorMessageId,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    errorMessageId = R.string.error_no_playlist;
                    Toast.makeText(this, errorMessageId,
                            Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
          case MENU_ID_CLOUD_PLAY_SONG:
            // Skips live streams and non-cacheable items. Builds a PLAY PendingIntent for this row
            // with the playlist ID, manager prefix, title and a nested PendingIntent that reloads
            // the playlist. The download is then started with that intent attached, to run when it
            // completes.
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if ((item != null)
                        && item.isCacheable()
                        && !item.type.isLiveStream()) {
                    // Each PendingIntent gets a new request code, so it does not match an earlier
                    // one with an equal intent, which the system would hand back with its old
                    // extras.
                    int requestCode = PendingRequest.nextRequestCode();
                    String audioTitle = item.title;

                    Intent playIntent = new Intent(
                            "com.music.mankirtaulakhsongs.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra("com.music.mankirtaulakhsongs.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.music.mankirtaulakhsongs.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.music.mankirtaulakhsongs.extra.PLAYLIST_ID",
                                playlist.id);
                    }
                    playIntent.putExtra("com.music.mankirtaulakhsongs.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio465448_PlaylistManager.getActionPrefix());
                    if ((audioTitle != null)
                            && !audioTitle.isEmpty()) {
                        playIntent.putExtra("com.music.mankirtaulakhsongs.extra.TITLE",
                                audioTitle);
                    }
                    Intent loadIntent = Audio465448_PlaylistManager.createLoadIntent(this,
                            "Audio465448_playlist.json");
                    playIntent.putExtra("com.music.mankirtaulakhsongs.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, PendingRequest.nextRequestCode(),
                                    loadIntent, PendingIntent.FLAG_IMMUTABLE));
                    PendingIntent playSongPendingIntent = PendingIntent.getService(
                            this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                    if (playSongPendingIntent != null) {
                        if (audioCacheService != null) {
                            // The service launches the pending intent when the download completes
                            audioCacheService.download(item.uri, false, true,
                                    playSongPendingIntent);
                        } else {
                            // launch the DOWNLOAD action, which starts both the service and the
                            // download
                            Intent intent = new Intent(
                                    "com.music.mankirtaulakhsongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.music.mankirtaulakhsongs.extra.FROM_URI",
                                    item.uri);
                            intent.putExtra("com.music.mankirtaulakhsongs.extra.AUTOPLAY", true);
                            intent.putExtra("com.music.mankirtaulakhsongs.extra.AUTOPLAY_INTENT",
                                    playSongPendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getString(R.string.Audio465448_activity_title);
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
          case MENU_ID_CLOUD_DOWNLOAD_ONLY:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if ((item != null)
                        && item.isCacheable()
                        && !item.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(item.uri);
                    } else {
                        // launch the DOWNLOAD ACTION
                        Intent intent = new Intent(
                                "com.music.mankirtaulakhsongs.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.music.mankirtaulakhsongs.extra.FROM_URI", item.uri);
                        intent.putExtra("com.music.mankirtaulakhsongs.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
          case MENU_ID_CLOUD_CANCEL:
            // Cancels only items that the cache map lists as queued or downloading. The
            // FileDownloader CANCEL action receives the URI, the current time and the current
            // cache file name.
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    AudioCacheService cacheService = audioCacheService;
                    String fromUri = item.uri;
                    if ((cacheService.cacheMap != null) && (fromUri != null)
                            && (fromUri.length() > 0)) {
                        CacheItem.CacheItemState state = cacheService.cacheMap.getState(fromUri);
                        if ((state == CacheItem.CacheItemState.QUEUED)
                                || (state == CacheItem.CacheItemState.DOWNLOADING)) {
                            Intent intent = new Intent(
                                    "com.music.mankirtaulakhsongs.FileDownloader.action.CANCEL",
                                    null, cacheService.getApplicationContext(),
                                    FileDownloader.class);
                            intent.putExtra("com.music.mankirtaulakhsongs.extra.FROM_URI", fromUri);
                            intent.putExtra("com.music.mankirtaulakhsongs.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                            intent.putExtra("com.music.mankirtaulakhsongs.extra.AUDIO_CACHE_FILENAME",
                                    cacheService.currentFileName);
                            cacheService.startService(intent);
                        }
                    }
                }
            }
            break;
          case MENU_ID_PLAY:
          case MENU_ID_PLAY_CLOUD_SONG:
            playTrack(position);
            getEventName();
            getString(R.string.Audio465448_activity_title);
            break;
          case MENU_ID_PAUSE:
            // Pause and stop act only on the row that is this playlist's current track, and only
            // while the service holds this playlist.
            if ((audioService != null) && (playlist != null)
                    && playlist.hasSameId(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            break;
          case MENU_ID_STOP:
            if ((audioService != null) && (playlist != null)
                    && playlist.hasSameId(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            break;
          case MENU_ID_RESTART:
            // Restart sets the row's resume position to 0. For the current track it also seeks the
            // player to 0. For any other row it needs the cache service. The list is redrawn only
            // when something changed.
            if ((audioService != null) && (playlist != null)) {
                boolean madeChanges = false;
                if (playlist.hasSameId(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setResumePosition(playlist.getUri(position), 0);
                    }
                    madeChanges = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setResumePosition(playlist.getUri(position), 0);
                    madeChanges = true;
                }
                if (madeChanges) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
          case MENU_ID_CLOUD_DELETE:
            // Deletes through the bound cache service, or starts the service's DELETE action when
            // it is not bound.
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(item.uri);
                    } else {
                        // the service is not running, so launch the DELETE ACTION
                        Intent intent = new Intent(
                                "com.music.mankirtaulakhsongs.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.music.mankirtaulakhsongs.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
            }
            break;
          default:
            return super.onContextItemSelected(menuItem);
        }

        // Every handled group reports the event as consumed, even when its checks led to no
        // action.
        return true;
    }

    /**
     * Sets up the controls and the list, restores the saved dialog and title state, and reads the
     * auto-play index. It then gets a playlist in one of three ways: wait for a load or expansion
     * already running, start a LOAD for an expandable playlist, or build one from resource arrays
     * and show it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio465448_activity_title);
        }

        // The controls arrive as a ViewStub. NO_ID makes the inflated root keep its own ID rather
        // than take a new one.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsView.inflate();
            if (inflatedView == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip full
        // layout passes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Matches package-qualified names. For example, entry "X" matches the class named package
        // plus ".X", because the entries carry no package prefix.
        if (activityIndex == -1) {
            // find this activity's position in the list of activity classes
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packageDot = getPackageName() + ".";
            activityIndex = -1;
            for (int index = 0, classCount = activityClasses.length;
                    index < classCount; ++index) {
                if (className.equals(packageDot + activityClasses[index])) {
                    activityIndex = index;
                    break;
                }
            }
        }

        boolean gettingTrackInfo = false;

        // restore the UI to the previous UI state if the activity is restarting
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            // A dialog that was showing is treated like one being fetched, so the load below uses
            // a maximum age of 0.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A parcelled pending item means a fetch was under way. onPrepareDialog starts it
            // again when the managed progress dialog is restored.
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(
                    STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(
                    STATE_PLAYLIST_IS_EXPANDABLE);
        }
        // The intent may provide the track index to automatically start playing
        Intent intent = getIntent();
        if (intent != null) {
            // Reads the auto-play track index; it is -1 when the extra is absent.
            autoPlayTrackIndex = intent.getIntExtra(INTENT_EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // We need startProgressWhenReady=true to start the animation after the Refresh option
        // has been created in onCreateOptionsMenu.
        if (Audio465448_PlaylistManager.isCurrentPlaylistLoadingOrExpanding(this)) {
            // Only a fresh start computes the refresh flags here; after recreation the saved
            // values stand.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this);
                playlistIsExpandable = needRefreshAction;
            }
            if (Audio465448_PlaylistManager.isCurrentPlaylistExpanding(this)) {
                 startRefreshAnimation();
            }
        } else {
            // No load is running. An expandable playlist loads from its saved file. Any other
            // playlist is built here from the four resource arrays, using the same ID that
            // expansion uses.
            playlistIsExpandable = Playlist.isExpandable(this);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo
                        || gettingTrackInfo)
                        ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio465448/playlist_0";
                expander.source = Playlist.PlaylistExpander.Source.RESOURCES;

                Resources res = getResources();
                String[] filenames = res.getStringArray(R.array.Audio465448_track_files);
                String[] titles = res.getStringArray(R.array.Audio465448_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio465448_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio465448_track_types);
                expander.setTracks(filenames, titles, descriptions, trackTypes);

                expander.creationMode = Playlist.CreationMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // The modes come from preferences, so a rebuilt list keeps the user's shuffle and
                // repeat settings.
                playlist = expander.build();

                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AppConfigLoader.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors take the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. onPrepareDialog runs before each showing and fills in their
     * content. The progress dialog is removed after each lookup, so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
          case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(
                    R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling stops the lookup and forgets the item. With no task
                            // running, the dialog simply closes.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
            break;
          case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(
                    R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(
                            android.R.string.ok, new DialogInterface.OnClickListener() {
                               @Override
                               public final void onClick(DialogInterface dialog, int whichButton) {
                                    // Closing the dialog clears the flag that is saved in instance
                                    // state and that onCreate reads.
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                               @Override
                               public final void onCancel(
                                       DialogInterface dialog) {
                                   showingTrackInfo = false;
                                }
                            })
                    .create();
            break;
          default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Pins share to the action bar when it is enabled. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(
                    R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(
                    R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // startProgressWhenReady==true indicates that the expansion started before
                // refreshMenuItem was set
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels any metadata task and drops the service reference. Unbinding has already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position and expands the playlist again. Repeat items count as
     * consumed only when a playlist exists. Items not marked consumed go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = false;
        switch (item.getItemId()) {
          case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            consumed = true;
            break;
          case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio465448_activity_title);
            consumed = true;
            break;
          case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;
          case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
            break;
          case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;
          case R.id.share:
            {
                // The share text prefers the service's now-playing text, plus the URI when the
                // item is shareable. With nothing loaded it builds text from the selected row.
                // With neither, it uses the screen's name.
                String shareMessage = "";
                if ((audioService != null)
                        && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null)
                            && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null)
                            && item2.isShareable()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + item2.uri;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    // no track is loaded, but a track is selected
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareMessage = buildNowPlayingText(currentItem);
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            ActivityNames.getName(this, activityIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);

                startActivity(intent);
            }

            consumed = true;
            break;
          case R.id.shuffle_mode_off:
            // Set the "Sequential" mode
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
          case R.id.shuffle_mode_on:
            // Set the "Shuffle" mode
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
          case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            consumed = true;
            break;
          default:
            break;
        }

        return consumed
                || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {

        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills in the title and shows each section (artist, album, year, stream,
     * description) only when its text is non-empty. For the progress dialog, starts the lookup for
     * pendingTrackInfoItem: stream, asset or file metadata, each ending in the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo)
                    && (trackInfoView != null)) {
                // set the title
                TextView titleView = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows the no-title string instead.
                    titleView.setText(
                            ((trackInfoTitle != null)
                                    && (trackInfoTitle.length() > 0))
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                }
                View artistHeadingView = trackInfoView.findViewById(
                        R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(
                        R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                if ((trackInfoArtist != null)
                        && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(
                        R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(
                        R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if ((trackInfoAlbum != null)
                        && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(
                        R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(
                        R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if ((trackInfoYear != null)
                        && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(
                        R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(
                        R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                                            .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the ScrollView has laid out the new
                            // text; before layout the saved offset could not be reached.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                           scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // The AudioItem is a live stream; get track info from the stream's metadata
                    // Metadata is fetched only for a URL other than the one stored in lastBadHtml.
                    // Otherwise the dialog opens at once with the empty metadata instance.
                    boolean newStatus = isNewStatus(item.uri);
                    if (newStatus) {
                        pendingTrackInfoItem = item;
                        final metadataTask.metadataCallback callback = new metadataTask.metadataCallback() {
                            @Override
                            public final void onMetadataRetrieved(
                                    ShoutcastMetadata result) {
                                showTrackInfo(item, result);
                            }
                        };
                        metadataTask streamTask = new metadataTask(callback);
                        // Kept so the progress dialog's cancel handler can stop the fetch.
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        // metadata isn't available for this stream
                        final ShoutcastMetadata result = ShoutcastMetadata.empty();
                        showTrackInfo(item, result);
                    }
                } else {
                    // The AudioItem is not a live stream; get track info from the file metadata
                    pendingTrackInfoItem = item;
                    final AudioResultCallback callback =
                            new AudioResultCallback() {
                               @Override
                               public final void onAudioTaskComplete(final AudioResult result) {
                                    // Clears the pending state at once, then posts the dialog
                                    // changes to uiHandler rather than making them here.
                                    pendingTrackInfoItem = null;
                                    trackInfoTask = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(
                                                new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        // dismiss the "Loading..."
                                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                        // initialize the track info text to be
                                                        // displayed
                                                        trackInfoTitle = item.title;
                                                        // A null result shows no album, artist or year.
                                                        trackInfoAlbum = (result != null)
                                                                ? result.album : "";
                                                        trackInfoArtist = (result != null)
                                                                ? result.artist : "";
                                                        trackInfoYear = (result != null)
                                                                ? result.year : "";
                                                        trackInfoShoutcast = "";
                                                        trackInfoDescription = item.description;
                                                        trackInfoScrollY = 0;
                                                        showingTrackInfo = true;
                                                        showDialog(DIALOG_TRACK_INFO);
                                                    }
                                                });
                                    }
                                }
                            };
                    // The playlist folder, when set, is used as a prefix for assets. For example,
                    // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                    if (item.isAsset()) {
                        // This is an asset
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String path = playlist.folder;
                            if ((path != null)
                                    && !"".equals(path)) {
                                filename = path + "/" + filename;
                            }
                            assetTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                // dismiss the "Loading..."
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                // show the track info without metadata
                                                showTrackInfo(item, null);
                                            }
                                        });
                            }
                        }
                    } else {
                        // This is a file or a remote track
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            } else {
                // Nothing to look up, so the progress dialog is just closed.
                if (uiHandler != null) {
                    uiHandler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    // dismiss the "Loading..."
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                }
            }
        }
    }

    /**
     * Before each display, checks the submenu items that match the current modes. Any shuffle mode
     * other than sequential checks "on", and any unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem;
        MenuItem subMenuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                subMenuItem = subMenu.findItem((getShuffleMode()
                        == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                  case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                  case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;
                  case OFF:
                  default:
                    menuId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem subMenuItem2 = subMenu.findItem(menuId);
                if (subMenuItem2 != null) {
                    subMenuItem2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track comes from pendingPermissionTrack. If that is -1, setAsSound finds no item and
     * shows an error toast. A denied request does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {

        int trackIndex = pendingPermissionTrack;
        switch (requestCode) {
          case REQUEST_READ_PERMISSION:
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
          case REQUEST_NOTIFICATION_PERMISSION:
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
          case REQUEST_ALARM_PERMISSION:
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
          default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Every result, granted or not, clears the pending pair.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On return to an expandable playlist, reloads the config. It then expands again if the last
     * status was EXPANDED, or reloads the file if it was SAVED; any other status leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        if (playlistIsExpandable) {
            AppConfigLoader.reload();
            LoadStatus loadingStatus
                     = Audio465448_PlaylistManager.readStatus(this);
            if (loadingStatus == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (loadingStatus == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {

        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog text, the scroll offset (only while the info dialog shows), the refresh
     * flags and the title. onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO,
                    pendingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO,
                showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollContent = trackInfoView.findViewById(
                            R.id.scrollview);
                if (scrollContent != null) {
                    trackInfoScrollY = scrollContent.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE,
                trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM,
                trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST,
                trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR,
                trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST,
                trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY,
                startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION,
                needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE,
                playlistIsExpandable);
        outState.putString(STATE_STATUS_TEXT,
                statusText);
    }

    /**
     * Binds the audio service with a START action, binds the cache service, and registers
     * receivers for playback, ringtone, playlist-manager and cache-loaded broadcasts. It then
     * refreshes the controls. Each registration is guarded by a null field, and onStop undoes
     * every step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound) {
            if (!audioServiceBinding) {
                audioServiceBinding = true;
                Intent intent = new Intent("com.music.mankirtaulakhsongs.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.music.mankirtaulakhsongs.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            // The return value of bindService is stored as the bound flag, so the flag is already
            // true before the connection callback runs.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final String[] actions = new String[]{
                    "com.music.mankirtaulakhsongs.broadcast.STATE_CHANGED",
                    "com.music.mankirtaulakhsongs.broadcast.NOW_PLAYING_TEXT_CHANGED",
                    "com.music.mankirtaulakhsongs.broadcast.POSITION_CHANGED",
                    "com.music.mankirtaulakhsongs.broadcast.TRACK_CHANGED",
                    "com.music.mankirtaulakhsongs.broadcast.ERROR"};
            // The filter is built from the first action, and the loop adds the rest.
            IntentFilter filter = new IntentFilter(actions[0]);
            for (int actionIndex = 1, actionCount = actions.length;
                    actionIndex < actionCount; ++actionIndex) {
                filter.addAction(actions[actionIndex]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final String[] actions = new String[]{
                    "com.music.mankirtaulakhsongs.SetRingtoneService.RINGTONE_SET",
                    "com.music.mankirtaulakhsongs.SetRingtoneService.ERROR"};
            IntentFilter filter = new IntentFilter(actions[0]);
            for (int actionIndex = 1, actionCount = actions.length;
                    actionIndex < actionCount; ++actionIndex) {
                filter.addAction(actions[actionIndex]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final String[] actions = new String[]{
                    "com.music.mankirtaulakhsongs.Audio465448.PlaylistManager.broadcast.PLAYLIST_LOADED",
                    "com.music.mankirtaulakhsongs.Audio465448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    "com.music.mankirtaulakhsongs.Audio465448.PlaylistManager.broadcast.PLAYLIST_SAVED",
                    "com.music.mankirtaulakhsongs.Audio465448.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    "com.music.mankirtaulakhsongs.Audio465448.PlaylistManager.broadcast.ERROR"};
            IntentFilter filter = new IntentFilter(actions[0]);
            for (int actionIndex = 1, actionCount = actions.length;
                    actionIndex < actionCount; ++actionIndex) {
                filter.addAction(actions[actionIndex]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache map loads after the cache service connects: it is synced again once loaded.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.music.mankirtaulakhsongs.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Refreshes the controls with whatever service is known now. The connection callback
        // refreshes them again once binding completes.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. Then
     * cancels the cache sync, unbinds both services, unregisters every receiver and stops the
     * refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio465448_PlaylistManager.isCurrentPlaylistSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (audioServiceBound || audioServiceBinding) {
            // Unbinds even while binding is still pending, because bindService has already been
            // called.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropped so that the next start looks these views up again.
        trackTitleView = null;
        progressSeekBar = null;

        stopRefreshAnimation();
    }

    /**
     * With -1, activeColor stays as it is unless the toolbar theme gives a foreground color.
     * inactiveColor starts equal to activeColor and is derived from the toolbar theme when one is
     * set.
     */
    private void applyThemeColors(int color) {

        // The active color tints the play, pause, previous and next buttons and the time labels;
        // the inactive color tints the shuffle and repeat indicators
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                color = ThemeUtils.getForegroundColor(
                        ThemeUtils.wrapTheme(this, toolbarThemeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.wrapTheme(this, toolbarThemeResId), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(
                    R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {

        if ((message != null)
                && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Selects the row in the playlist, then starts the service's play action for it. Nothing is
     * sent when the adapter has no item at that position or the service is not connected, but the
     * selection still changes.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter's item is used only to check that the position holds a track.
            item = (AudioItem) ((AudioListAdapter) adapter).getItem(position);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(
                    "com.music.mankirtaulakhsongs.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces a fresh lookup of the title view on the next setTrackTitle.
            trackTitleView = null;
            // Binds again with the play intent after the connection dropped. onServiceConnected
            // then refreshes the controls.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Checks, in order, that storage is mounted, that a playlist exists, that the row holds an
     * item, that it is not a live stream, and that ringtones have telephony. A toast reports the
     * first failure. Otherwise it passes the item, folder and type to SetRingtoneService.
     */
    private void setAsSound(int position, int type) {

        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type));
                        Toast.makeText(this, message,
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.music.mankirtaulakhsongs.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.music.mankirtaulakhsongs.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.music.mankirtaulakhsongs.SetRingtoneService.RINGTONE_TYPE",
                                type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                        getSoundTypeName(type));
            Toast.makeText(this, message,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so it is saved and compared
     * later.
     */
    private void setTrackTitle(String trackTitle) {

        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {

        final int stringResId;
        switch (type) {
          case RingtoneManager.TYPE_RINGTONE:
            stringResId = R.string.ringtone;
            break;
          case RingtoneManager.TYPE_NOTIFICATION:
            stringResId = R.string.notification_sound;
            break;
          case RingtoneManager.TYPE_ALARM:
            stringResId = R.string.alarm_sound;
            break;
          default:
            throw new IllegalArgumentException("Invalid type: "
                    + String.valueOf(type));
        }
        return getString(stringResId);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Walks the playlist in the background and brings each cached track's flag and state in line
     * with the files on storage and the player, noting whether anything changed. onPostExecute
     * then redraws the list. It reads the activity's fields directly, so activity must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio465448 activity;
        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist currentPlaylist = activity.playlist;
            boolean changes = false;

            if ((currentPlaylist != null)
                    && (activity.audioCacheService != null)) {
                // Read-only storage still counts as available, because the check only needs to
                // find the files.
                String state = Environment.getExternalStorageState();
                boolean sdcardAvailable = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Whether auto-cache is allowed decides if QUEUED items have their downloads
                // queued again.
                boolean autoCache = NetworkUtils.isAutoCacheAllowed();
                int playlistSize, jTrack;
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentFile is the empty item, and
                    // ourPlaylist is false, so the current-track block below is skipped.
                    boolean ourPlaylist = activity.playlist.hasSameId(
                            activity.audioService.getPlaylist());
                    AudioItem currentFile = ourPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    // Iterate through the playlist and update each cached file to the state
                    // indicated by the cache file map
                    for (playlistSize = activity.playlist.size(), jTrack = 0;
                            (jTrack < playlistSize) && !isCancelled(); ++jTrack) {
                        AudioItem file = activity.playlist.getItem(jTrack);
                        if (file != null) {
                            String fromUri = file.uri;
                            boolean isCurrentTrack;
                            if ((currentFile != null)
                                    && (file.uri != null)
                                    && (currentFile.uri != null)) {
                                String baseFile = AudioItem.getBaseName(
                                        file.uri);
                                String currentFileBase =
                                        AudioItem.getBaseName(currentFile.uri);
                                // Tracks are matched by getBaseName, ignoring case.
                                isCurrentTrack = baseFile.equalsIgnoreCase(currentFileBase);
                            } else {
                                isCurrentTrack = false;
                            }
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                // An enabled entry whose file is missing is disabled. A disabled
                                // DOWNLOADED entry is enabled again if its file is present, or
                                // else reset to NONE.
                                if (item.enabled) {
                                    if (!(sdcardAvailable
                                            && activity.isCachedFileAvailable(item.localFilename))) {
                                        // The file wasn't found, disable the file in the
                                        // cache map
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        // Set the "changes" flag so the interface will be updated
                                        changes = true;
                                    }
                                } else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (sdcardAvailable
                                            && activity.isCachedFileAvailable(item.localFilename)) {
                                        activity.audioCacheService.setItemFlag(
                                                fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                fromUri, CacheItem.CacheItemState.NONE);
                                    }
                                    // Set the "changes" flag so the interface will be updated
                                    changes = true;
                                }
                                CacheItem.CacheItemState itemState = item.state;
                                // With auto-cache allowed, queued downloads are queued again.
                                // PLAYING or STREAMING marks on rows that are not the current
                                // track of this playlist become STOPPED.
                                if (autoCache && (itemState == CacheItem.CacheItemState.QUEUED)) {
                                    if (file.isCacheable() && !file.type.isLiveStream()) {
                                        // Restart the download of files that were queued
                                        activity.audioCacheService.queueDownload(file.uri);
                                    }
                                } else if (((itemState == CacheItem.CacheItemState.PLAYING)
                                        || (itemState == CacheItem.CacheItemState.STREAMING))
                                        && (!ourPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(
                                            fromUri, CacheItem.CacheItemState.STOPPED);
                                    changes = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service. Any other player state skips the row through continue.
                            if (ourPlaylist && isCurrentTrack) {
                                CacheItem.CacheItemState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheItemState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheItemState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheItemState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(
                                        fromUri, newState);
                                changes = true;
                            }
                        }
                    }
                } else {
                    // No audio service, so only check that the cached files still exist
                    for (playlistSize = activity.playlist.size(), jTrack = 0;
                            (jTrack < playlistSize) && !isCancelled(); ++jTrack) {
                        AudioItem file = activity.playlist.getItem(jTrack);
                        if (file != null) {
                            String fromUri = file.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                if (item.enabled) {
                                    if (sdcardAvailable
                                            && activity.isCachedFileAvailable(item.localFilename)) {
                                        continue;
                                    }
                                    // The file wasn't found, disable the file in the
                                    // cache map
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (item.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (sdcardAvailable
                                            && activity.isCachedFileAvailable(item.localFilename)) {
                                        activity.audioCacheService.setItemFlag(
                                                fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                fromUri, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                // Set the "changes" flag so the interface will be updated
                                changes = true;
                            }
                        }
                    }
                }
            }
            // Boxed result that onPostExecute unboxes.
            return new Boolean(changes);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {

            // A cancelled task or an unchanged map leaves the list as it is.
            boolean changes = ((Boolean) result).booleanValue();
            if (!isCancelled()
                    && changes
                    && (activity.recyclerView != null)) {
                // Force the list to be refreshed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.music.mankirtaulakhsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.music.mankirtaulakhsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's current playlist with
     * the stored modes and apply it to the service. NOT_LOADED starts an expansion. An ERROR
     * carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final Playlist viewPlaylist;

            if ("com.music.mankirtaulakhsongs.Audio465448.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                AudioService service = audioService;
                // Computed before playlist is replaced: true when the service holds no playlist or
                // one with the old playlist's ID.
                boolean isCurrentPlaylist = (service != null)
                        && ((service.getPlaylist() == null)
                        || service.getPlaylist().hasSameId(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                viewPlaylist = Audio465448_PlaylistManager.getCurrentPlaylist();
                if (viewPlaylist != null) {
                    playlist = viewPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist keeps the service's current track selected in the incoming
                    // playlist.
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back at once through the manager.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.State.Paused)) {
                        mayStartRefreshBlinkerAlarm();
                    }
                }
            } else if ("com.music.mankirtaulakhsongs.Audio465448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The load failed, so the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.music.mankirtaulakhsongs.Audio465448.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isCurrentPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().hasSameId(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                viewPlaylist = Audio465448_PlaylistManager.getCurrentPlaylist();
                if (viewPlaylist != null) {
                    playlist = viewPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Expansion has finished, with or without a playlist, so the spinner stops.
                stopRefreshAnimation();
            } else if ("com.music.mankirtaulakhsongs.Audio465448.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // do nothing
            } else if ("com.music.mankirtaulakhsongs.Audio465448.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // if errors occurred, check the status
                String status = intent.getStringExtra(
                        "com.music.mankirtaulakhsongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // LoadStatus constant.
                    LoadStatus playlistStatus
                            = LoadStatus.valueOf(status);
                    switch (playlistStatus) {
                      case ERROR_EXPANDING:
                        // An error occurred while expanding
                        stopRefreshAnimation();
                        break;
                      default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Starts a new sync each time the cache map reports loaded. A sync run at connect time may
     * have found the map not yet loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio465448.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Ignores every broadcast while the service holds another playlist. Otherwise it maps state,
     * position, now-playing text and error broadcasts onto the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            } else if ("com.music.mankirtaulakhsongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.STATE");
                intent.getIntExtra("com.music.mankirtaulakhsongs.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.State state =
                        AudioService.State.valueOf(stateText);
                switch (state) {
                  // Preparing shows the pause button, resets the position to 0:00 and sets the
                  // title to the service's text.
                  case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    showCurrentTimeLabel();
                    if (progressSeekBar != null) {
                        progressSeekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                  case Stopped:
                    if (progressSeekBar == null) {
                        progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (progressSeekBar != null) {
                        progressSeekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    showCurrentTimeLabel();
                    // Stopped blanks the title unless it already reads no-track.
                    if ((statusText != null) && (!statusText.equals(
                            Audio465448.this.getString(R.string.no_track)))) {
                        setTrackTitle("");
                    }
                    break;
                  // Playing restarts the progress updater through updatePlaybackUi.
                  case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    showCurrentTimeLabel();
                    break;
                  case Paused:
                    // Paused starts the blinking time label.
                    updatePlayPauseButtons(false);
                    mayStartRefreshBlinkerAlarm();
                    break;
                  default:
                    break;
                }
                // The rows redraw after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.music.mankirtaulakhsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressSeekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.music.mankirtaulakhsongs.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeUtils.formatTime(seekPosition));
                }
            } else if ("com.music.mankirtaulakhsongs.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.music.mankirtaulakhsongs.extra.NOW_PLAYING_TEXT");
                // Empty text shows no-track. While the service is stopped, any other text becomes
                // an empty title unless the title already reads no-track.
                if (nowPlayingText == null || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.State.Stopped)) {
                    if ((statusText != null)
                            && (!statusText.equals(Audio465448.this.getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.music.mankirtaulakhsongs.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignored
            } else if ("com.music.mankirtaulakhsongs.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.music.mankirtaulakhsongs.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    // An error message replaces the title; a missing message leaves the title as
                    // it is.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
