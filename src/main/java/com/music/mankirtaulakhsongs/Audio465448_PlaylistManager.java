/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every step records a LoadStatus both in a
 * volatile field and in private shared preferences, so other components can query progress through
 * the static helpers without a service instance. The static currentPlaylist is shared by all three
 * actions: load and expand replace it, while expand and save read it, so a load (or
 * setCurrentPlaylist) must come before them. Cancellation comes in through onStartCommand on the
 * main thread and reaches the running store or expander through the volatile fields.
 */
package com.music.mankirtaulakhsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results through local broadcasts.
 */
public class Audio465448_PlaylistManager extends IntentService {

    /**
     * Intent actions accepted by the service; getActionPrefix strips these back to ACTION_BASE.
     */
    public static final String ACTION_BASE = "com.music.mankirtaulakhsongs.Audio465448.PlaylistManager.";
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    /**
     * Actions of the local broadcasts sent back, all sharing BROADCAST_ACTION_BASE as prefix.
     */
    public static final String BROADCAST_ACTION_BASE = ACTION_BASE + "broadcast.";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + "ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
    /**
     * Extra keys use a different prefix from the actions, so receivers must use these constants
     * rather than building keys from ACTION_BASE.
     */
    public static final String EXTRA_BASE = "com.music.mankirtaulakhsongs.PlaylistManager.extra.";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    /**
     * Name of the shared-preferences file that holds the persisted status under the key
     * STATUS_NAME.
     */
    public static final String RETAINED_VALUES_BASE = "com.music.mankirtaulakhsongs.Audio465448.PlaylistManager";
    public static final String STATUS_NAME = "STATUS";
    /**
     * Static, so it survives between service instances; the load and expand handlers set it before
     * broadcasting the playlist id.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Set by a CANCEL intent and never reset, so it affects every intent handled later by the same
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, read by broadcastError, the not-loaded broadcast and
     * onDestroy.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistStore playlistStore;

    /**
     * Returns the last status stored in the shared preferences, or LoadStatus.UNKNOWN if none
     * has been stored yet.
     *
     * @param contextWrapper
     * @return
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        // With no stored value the result stays UNKNOWN.
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper
                .getSharedPreferences(RETAINED_VALUES_BASE, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_NAME)) {
                String serializedLoadStatus = preferences.getString(STATUS_NAME,
                        LoadStatus.UNKNOWN.name());
                // setStatus only ever writes LoadStatus.name(), so the stored string maps back to
                // a constant through valueOf.
                result = LoadStatus.valueOf(serializedLoadStatus);
            }
        }
        return result;
    }

    /**
     * Lets other components seed the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        // Removing the "action.CANCEL" suffix leaves exactly ACTION_BASE, including the trailing
        // dot.
        return ACTION_CANCEL.replace("action.CANCEL", "");
    }

    public Audio465448_PlaylistManager() {
        super("Audio465448_PlaylistManager");
    }

    /**
     * Passes 0 as the age limit, so the loaded file is never treated as stale; an intent without
     * that extra defaults to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio465448_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means there is no age limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last step of whichever service
     * instance ran most recently.
     */
    static boolean isCurrentPlaylistExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isCurrentPlaylistLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isCurrentPlaylistSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through the local manager, so only receivers in this app process see them.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The store is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if (status != LoadStatus.SAVING && playlistStore != null && (playlistStore.state ==
                Playlist.PlaylistStore.StoreState.LOADING || playlistStore.state ==
                Playlist.PlaylistStore.StoreState.SAVING)) {
            playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        // Only a pending or running expansion is cancelled; a finished one is left as is.
        if (playlistExpander != null &&
                ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
                        (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Fallback used only when the intent has no age extra: 1000 × 60 × 60 × 24 =
                // 86,400,000 ms.
                final long DAY_IN_MILLISECS = 1000L * 60L * 60L * 24L;
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was built.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (null != playlist) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // reading getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null, with the status already set to
                        // STALE, NOT_FOUND or ERROR_LOADING; that name goes out in EXTRA_STATUS.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a playlist already in currentPlaylist; without one it reports
                // ERROR_EXPANDING with no filename or id.
                setStatus(LoadStatus.EXPANDING);
                String playlistId = null;
                final Playlist seedPlaylist = getCurrentPlaylist();
                if (seedPlaylist != null) {
                    playlistId = seedPlaylist.id;
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // The intent must carry all four string-array resource ids; the default 0 is not a
                // valid resource id, so getStringArray would throw for it.
                int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving requires the boolean extra; a null filename passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A CANCEL received before this point stops the expansion before any resources are
                // read.
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, seedPlaylist.id);
                    return;
                } else if (seedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(seedPlaylist.id,
                                seedPlaylist.name);
                        if (playlistExpander != null) {
                            // The four arrays are handed to addTracks together; their matching by
                            // index is left to the expander.
                            String[] filenames = resources.getStringArray(filenamesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.title = seedPlaylist.title;
                            playlistExpander.subtitle = seedPlaylist.subtitle;
                            playlistExpander.description = seedPlaylist.description;
                            playlistExpander.artwork = seedPlaylist.artwork;
                            // The expander is held in a field during addTracks and build, so a
                            // CANCEL or onDestroy on the main thread can stop it.
                            expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // A cancellation during building is checked first, overriding any playlist that
                // build returned.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (null != expandedPlaylist) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the broadcast
                        // and before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (null != expandedPlaylist) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving afterwards replaces EXPANDED with SAVING and then SAVED or
                        // ERROR_SAVING, and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here, on the main thread, because a CANCEL queued for onHandleIntent would
            // run only after the current work had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The CANCEL intent is still passed to super below and queued, and onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // A new store for each load, kept in the field so a cancel can mark it CANCELLED while
        // load runs.
        playlistStore = new Playlist.PlaylistStore();
        if (null != playlistStore) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && playlistStore.state != Playlist.PlaylistStore.StoreState.FAILED) {
                    // Example: with a 86,400,000 ms limit and a timestamp 90,000,000 ms before the
                    // load started, the age exceeds the limit and the status becomes STALE with a
                    // null result; a timestamp later than now gives a negative age, which is also
                    // STALE.
                    long currentAge = currentTimeMillis - playlistStore.timestamp;
                    // If maxAgeMillisecs is not greater than 0, it means that we don't have an age
                    // requirement.
                    if (maxAgeMillisecs > 0 && (currentAge < 0 || currentAge > maxAgeMillisecs)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        // Only a fresh playlist is built and passed to AudioService; a stale one
                        // is never built.
                        Playlist playlist = new Playlist(playlistStore, this);
                        result = playlist;
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!playlistStore.isCancelled()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because FileNotFoundException is its subclass, so a
                // missing file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);
            // The store is held in the field during the save, so a CANCEL can reach it, while
            // onDestroy leaves it alone as long as the status is SAVING.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (null == playlistStore) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only an IOException from save leads to ERROR_SAVING; the exception is printed and
            // not passed on.
            if (saved) {
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } else {
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The status comes from the field, so every caller calls setStatus before this to send the
     * right error status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist id are added only when non-null, so receivers must handle either
        // one being absent.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(error);
    }

    private void saveStatus(String statusName, LoadStatus loadStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(RETAINED_VALUES_BASE,
                Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString(statusName, loadStatus.name());
                // commit writes synchronously on the worker thread, so the persisted status is
                // updated when setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory and persisted status in step; each change of status goes through here.
     */
    private void setStatus(LoadStatus loadStatus) {
        status = loadStatus;
        saveStatus(STATUS_NAME, loadStatus);
    }
}
