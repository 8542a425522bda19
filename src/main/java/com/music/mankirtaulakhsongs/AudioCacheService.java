/*
 * Keeps a cache of downloaded audio items keyed by source URI and held in an AudioCacheMap tied to
 * a named cache file. It runs the loader, saver, downloader and updater services and listens for
 * their replies through local broadcasts. Requests come from bound clients or from onStartCommand
 * actions. download() marks an item QUEUED and starts FileDownloader, whose DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR broadcasts update item states and the progress notification.
 * Each started download raises activeDownloads and keeps the service in the foreground, and each
 * finishing path lowers it; at zero the map is saved if it changed and the notification is
 * removed.
 */
package com.music.mankirtaulakhsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Usable both bound, where onBind hands out a LocalBinder wrapping this instance, and started,
 * where onStartCommand dispatches on the intent action. Results go back to clients as
 * LocalBroadcastManager broadcasts, which are delivered on the main thread after the sending call
 * returns.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Table from cache file name to its map, shared by the whole process and created on first
     * registration. startSaver registers a map here before passing only its file name to
     * AudioCacheSaver, so the map can be looked up by name through getCacheMap.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps = null;
    /**
     * Empty means no file is current. Download broadcasts compare their AUDIO_CACHE_FILENAME extra
     * with this name to decide whether they belong to the active map.
     */
    String currentFileName;
    /**
     * Optional extra receiver of status changes. statusListener forwards to it after sending its
     * own broadcast.
     */
    private AudioCacheListener.CacheStatusListener listener;
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Stamped when startSaver launches a save. The SAVED reply copies it into lastSaveTime, so a
     * change made while the save runs still counts as unsaved.
     */
    private long saveStartTime;
    /**
     * Name of the load in flight, or empty. loadFile skips a repeat request for this name. The
     * loader receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR only when they name it.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight, or empty. startSaver skips a repeat request for this name, and
     * the saver receiver ignores replies that name any other file.
     */
    private String savingFileName;
    /**
     * A load to run once the save in flight replies. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR. loadFile clears it when it loads that same name directly.
     */
    private String pendingLoadName = "";
    /**
     * Assigned in onCreate. Every broadcast method sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * The active map. setCurrentFile and a merge-and-delete LOADED reply can replace it, and
     * onDestroy sets it to null; that is why the binder-facing methods check it first.
     */
    AudioCacheMap cacheMap;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Downloads currently holding the service in the foreground. It rises once per download() call
     * for a URI that is not pending, falls once per finishing broadcast, and is clamped at zero.
     */
    private int activeDownloads;
    /**
     * URIs with a download under way. The set is created on the first add and set back to null
     * when it empties, so isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Java runs the deleteListener field initializer before this body, so the map built here
     * already gets a delete listener. The statusListener is attached later, in onCreate.
     */
    public AudioCacheService() {
        super();
        this.currentFileName = "";
        this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }

    /**
     * startForeground with the same notification id replaces the one notification. Repeated calls
     * therefore show a single entry while the count keeps rising.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ends one count as the finishing paths do: at zero it saves the cache if it changed and drops
     * the notification.
     */
    private void endForegroundNotification() {
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            // The save runs only when the last download ends, so a batch of downloads leads to one
            // save rather than one per item.
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Null or empty names are ignored. A null map removes the entry instead, so
     * registerCacheMap(name, null) unregisters the name. The checks also keep null keys and values
     * out of ConcurrentHashMap, which rejects both.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (audioCacheMaps != null) {
                if (cacheMap != null) {
                    audioCacheMaps.put(filename, cacheMap);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the boolean notfound_<filename> that markNotFound writes to the AudioCacheService
     * preferences. An empty name gives false. The name must be non-null, because length() is
     * called on it first.
     */
    static boolean hasNotFoundMarker(Context context, String filename) {
        boolean has_notfound = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                String key = "notfound_" + filename;
                has_notfound = preferences.getBoolean(key, false);
            }
        }
        return has_notfound;
    }

    /**
     * Persists a not-found marker for the named cache file. apply() writes to disk in the
     * background, but it updates the in-memory preferences at once, so a hasNotFoundMarker call
     * right after already sees true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing when the same file is already being saved, so a change made during a save waits
     * for the next trigger instead of starting a second save. The map is registered first because
     * the intent carries only the name. startForegroundService lets the saver start from the
     * background on Android O and later, where the platform then requires that service to call
     * startForeground soon after.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cacheMap);
                intent.putExtra("com.music.mankirtaulakhsongs.extra.FILENAME", filename);
                savingFileName = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, or before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
            return audioCacheMaps.get(filename);
        }
        return null;
    }

    /**
     * When currentFileName is empty, startSaver ignores the request, so nothing is saved.
     */
    private void saveCurrentIfChanged() {
        if (this.hasChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Sent by download() when the item is cached and its file still exists, in place of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String from_uri, String to_path) {
        Intent intent_bc = new Intent();
        intent_bc.setAction("com.music.mankirtaulakhsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent_bc.addCategory(Intent.CATEGORY_DEFAULT);
        intent_bc.putExtra("com.music.mankirtaulakhsongs.extra.FROM_URI", from_uri);
        intent_bc.putExtra("com.music.mankirtaulakhsongs.extra.TO_PATH", to_path);
        this.localBroadcastManager.sendBroadcast(intent_bc);
    }

    /**
     * Both are wall-clock milliseconds. lastChangeTime moves on every status change and load, and
     * lastSaveTime moves only when a SAVED reply arrives, to the time that save started.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is created once and then reused, so later setContentText and setProgress calls
     * change the same object. download() resets the text to empty, but a progress bar set by an
     * earlier PROGRESS broadcast stays on the builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {

            // The channel id matches the channel that onCreate creates on Android O and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void addPendingDownload(String from_uri) {

        // An ArraySet, so adding a URI that is already present changes nothing.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(from_uri);
    }

    /**
     * Starts a save without checking hasChangedSinceSave. A name already being saved is still
     * skipped by startSaver.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * These item setters forward to the active map and do nothing after onDestroy has cleared it.
     */
    public final void setItemProgress(String from_url, int progress) {

        if (cacheMap != null) cacheMap.setProgress(from_url, progress);
    }

    public final void setItemProgressAndState(String from_url, int progress, CacheItem.CacheItemState state) {

        if (cacheMap != null) cacheMap.setProgressAndState(from_url, progress, state);
    }

    public final void setItemStatus(String from_url, CacheItem.CacheItemState state) {

        if (cacheMap != null) cacheMap.setState(from_url, state);
    }

    /**
     * Sent both for downloads finished against the active map and for those finished through
     * AudioCacheUpdater.
     */
    final void broadcastDownloaded(String from_uri, String to_path) {

        Intent intent_bc = new Intent();
        intent_bc.setAction("com.music.mankirtaulakhsongs.AudioCache.broadcast.DOWNLOADED");
        intent_bc.addCategory(Intent.CATEGORY_DEFAULT);
        intent_bc.putExtra("com.music.mankirtaulakhsongs.extra.FROM_URI", from_uri);
        intent_bc.putExtra("com.music.mankirtaulakhsongs.extra.TO_PATH", to_path);
        this.localBroadcastManager.sendBroadcast(intent_bc);
    }

    /**
     * Makes the map registered under filename the active one. When none is registered, a fresh
     * empty map is built, registered and handed to loadFile. The loader's LOADED reply, if the
     * name is still current, calls back here with inherit true and finds whichever map is
     * registered by then. The file name is updated last in both branches.
     */
    final void setCurrentFile(String filename, boolean inherit) {

        AudioCacheMap cache_map = getCacheMap(filename);
        if (cache_map == null) { // This file has not been loaded yet - create a new cache for it
            // Unlike the branch for an existing map, the previous map's entries are not carried
            // into the new one here.
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            // The load runs asynchronously, so the new map stays empty until the LOADED reply
            // arrives.
            loadFile(filename);
        } else { // Use an existing cache for this file
            cache_map.deleteListener = deleteListener;
            cache_map.statusListener = statusListener;
            if (inherit) { // Inherit entries from the old cache
                // When the registered map is already the active one, mergeFrom is skipped rather
                // than merging a map into itself.
                if (this.cacheMap != null && cache_map != this.cacheMap) {
                    cache_map.mergeFrom(this.cacheMap);
                }
            }
            this.cacheMap = cache_map;
        }
        this.currentFileName = filename;
    }

    /**
     * Returns true when the item is already pending, already cached with its file on disk, or
     * queued. Returns false with no map, an empty uri or no network. A pending uri returns before
     * the notification, so the active count is not raised twice for it; the other returns that
     * start no download end their count again.
     */
    public final boolean download(String from_uri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        if (isPending(from_uri)) return true;
        Notification notification = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notification);

        if (this.cacheMap != null && from_uri != null && from_uri.length() > 0) {
            // With overwrite false, a cached entry whose file is still on disk ends here. If the
            // file has gone, the method falls through and downloads it again.
            if (!overwrite && this.cacheMap.isCached(from_uri)) {
                String to_path = this.cacheMap.getItemPath(from_uri);
                if (new File(to_path).exists()) {
                    this.cacheMap.setState(from_uri, CacheItem.CacheItemState.READY);
                    this.broadcastAlreadyInCache(from_uri, to_path);
                    endForegroundNotification();
                    return true;
                }
            }
            // With no network, nothing is queued, and the method ends the count and returns false.
            if (AudioCacheUtils.isNetworkAvailable()) {
                cacheMap.setState(from_uri, CacheItem.CacheItemState.QUEUED);
                // The result of mkdirs is not checked. It also returns false when the directory
                // already exists.
                new File(this.cacheMap.getDirectory()).mkdirs();
                // The temp path is recorded on the item, while the downloader is given the final
                // item path as TO_PATH.
                String temp_path = this.cacheMap.createTempPath(from_uri);
                this.cacheMap.setTempPath(from_uri, temp_path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.music.mankirtaulakhsongs.extra.FROM_URI", from_uri);
                downloadIntent.putExtra("com.music.mankirtaulakhsongs.extra.TO_PATH", this.cacheMap.getItemPath(from_uri));
                downloadIntent.putExtra("com.music.mankirtaulakhsongs.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.music.mankirtaulakhsongs.extra.AUTOPLAY", autoplay);
                // The cache file name travels with the download, so its broadcasts can be matched
                // to the right map even if the current file has changed by then.
                downloadIntent.putExtra("com.music.mankirtaulakhsongs.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                downloadIntent.putExtra("com.music.mankirtaulakhsongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null)
                    downloadIntent.putExtra("com.music.mankirtaulakhsongs.extra.AUTOPLAY_INTENT", playIntent);
                downloadIntent.putExtra("com.music.mankirtaulakhsongs.extra.OVERWRITE", false);
                ArrayList<String> bad_mime_types = new ArrayList<String>();
                // text/html is listed as an unacceptable MIME type, so the downloader is told to
                // reject an HTML response rather than store it as the audio file.
                bad_mime_types.add("text/html");
                downloadIntent.putStringArrayListExtra("com.music.mankirtaulakhsongs.extra.UNACCEPTABLE_MIME_TYPES", bad_mime_types);
                startService(downloadIntent);
                // The URI is added to pending only after the service start. From then on, a repeat
                // download() call returns early and does not raise the count again.
                this.addPendingDownload(from_uri);
                // The count stays raised until a DOWNLOADED, CANCELLED or ERROR broadcast, or an
                // updater reply, lowers it.
                return true;
            }
        }
        endForegroundNotification();
        return false;
    }

    /**
     * Gives the directory of the active map, or an empty string once onDestroy has cleared it.
     */
    public final String getCachePath() {
        if (this.cacheMap != null) {
            return this.cacheMap.getDirectory();
        } else {
            return "";
        }
    }


    /**
     * Starts AudioCacheLoader for the name unless that name is already loading; the result comes
     * back to AudioCacheLoaderReceiver. Clearing a matching pendingLoadName stops the saver
     * receiver from loading the same file a second time.
     */
    final void loadFile(String filename) {

        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.music.mankirtaulakhsongs.extra.FILENAME", filename);
                this.loadingFileName = filename;
                startService(intent);
                if (filename.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Used by deleteItem's callback and by deleteListener for deletions the map reports.
     */
    final void broadcastDeleted(String from_uri, String to_path) {

        Intent intent_bc = new Intent();
        intent_bc.setAction("com.music.mankirtaulakhsongs.AudioCache.broadcast.DELETED");
        intent_bc.addCategory(Intent.CATEGORY_DEFAULT);
        intent_bc.putExtra("com.music.mankirtaulakhsongs.extra.FROM_URI", from_uri);
        intent_bc.putExtra("com.music.mankirtaulakhsongs.extra.TO_PATH", to_path);
        this.localBroadcastManager.sendBroadcast(intent_bc);
    }

    public final void setItemFlag(String from_url, boolean flag) {

        if (cacheMap != null) cacheMap.setFlag(from_url, flag);
    }

    /**
     * The FILE extra is empty here. broadcastErrorMessage fills both FILE and ERROR_MESSAGE.
     */
    final void broadcastError() {

        Intent intent_bc = new Intent();
        intent_bc.setAction("com.music.mankirtaulakhsongs.AudioCache.broadcast.ERROR");
        intent_bc.addCategory(Intent.CATEGORY_DEFAULT);
        intent_bc.putExtra("com.music.mankirtaulakhsongs.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent_bc);
    }

    final void broadcastErrorMessage(String from_uri, String message) {

        Intent intent_bc = new Intent();
        intent_bc.setAction("com.music.mankirtaulakhsongs.AudioCache.broadcast.ERROR");
        intent_bc.addCategory(Intent.CATEGORY_DEFAULT);
        intent_bc.putExtra("com.music.mankirtaulakhsongs.extra.ERROR_MESSAGE", message);
        intent_bc.putExtra("com.music.mankirtaulakhsongs.extra.FILE", from_uri);
        this.localBroadcastManager.sendBroadcast(intent_bc);
    }

    /**
     * Null-safe: a null set or a null key gives false.
     */
    final boolean isPending(String key) {

        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /** Stops using the named file; its map stays registered, so a save already started finds it. */
    final void closeCacheFile(String filename) {
        if (filename != null && filename.equals(currentFileName)) {
            currentFileName = "";
        }
    }

    final void setResumePosition(String from_uri, int position) {
        if (cacheMap != null) cacheMap.setResumePosition(from_uri, position);
    }

    /**
     * Queues without overwrite, autoplay or play intent.
     */
    public final boolean queueDownload(String fromUri) {

        return download(fromUri, false, false, null);
    }

    /**
     * Returns true once a cached entry is found, before the asynchronous delete finishes; the
     * outcome arrives later as a DELETED or ERROR broadcast. Returns false with no map, an empty
     * URI, no network, or an item that is not cached. If the file is already gone, the entry is
     * reset without any broadcast.
     */
    public final boolean deleteItem(String from_uri) {
        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
            if (AudioCacheUtils.isNetworkAvailable()) {
                if (cacheMap.isCached(from_uri)) {
                    final String to_path = cacheMap.getItemPath(from_uri);
                    if (to_path != null && to_path.length() > 0) {
                        File file = new File(to_path);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onFinished(boolean successful) {
                                    if (successful) {
                                        // The DOWNLOADED handler sets this flag to true; clearing
                                        // it here together with state READY puts the item back as
                                        // not downloaded.
                                        cacheMap.setFlag(from_uri, false);
                                        cacheMap.setState(from_uri, CacheItem.CacheItemState.READY);
                                        broadcastDeleted(from_uri, to_path);
                                    } else {
                                        broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, to_path));
                                    }
                                }
                            }).execute(to_path);
                        } else {
                            cacheMap.setFlag(from_uri, false);
                            cacheMap.setState(from_uri, CacheItem.CacheItemState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map, so callers need no null
     * check.
     */
    public final CacheItem getItem(String from_uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(from_uri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String from_uri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(from_uri);
        } else {
            return false;
        }
    }

    public final boolean isCached(String from_uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(from_uri);
        } else {
            return false;
        }
    }

    public final String getItemPath(String from_uri) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(from_uri);
        } else {
            return "";
        }
    }

    public final String getItemTempPath(String from_uri) {
        if (cacheMap != null) {
            return cacheMap.getItemTempPath(from_uri);
        } else {
            return "";
        }
    }

    /**
     * Sent for a plain load of the current file and after a merge-and-delete load.
     */
    final void broadcastLoaded(String filename) {

        Intent intent_bc = new Intent();
        intent_bc.setAction("com.music.mankirtaulakhsongs.AudioCache.broadcast.LOADED");
        intent_bc.addCategory(Intent.CATEGORY_DEFAULT);
        intent_bc.putExtra("com.music.mankirtaulakhsongs.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent_bc);
    }

    final void broadcastCancelled(String filename) {

        Intent intent_bc = new Intent();
        intent_bc.setAction("com.music.mankirtaulakhsongs.AudioCache.broadcast.CANCELLED");
        intent_bc.addCategory(Intent.CATEGORY_DEFAULT);
        intent_bc.putExtra("com.music.mankirtaulakhsongs.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent_bc);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wraps this service on each bind.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. Creating a channel with an id
        // that already exists does not create a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The constructor has normally built a map already; this check also replaces the EMPTY_MAP
        // sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // From this point on, each status change on the map stamps lastChangeTime and is
        // broadcast.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null, and onDestroy sets the fields
        // back to null after unregistering.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.music.mankirtaulakhsongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.music.mankirtaulakhsongs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.music.mankirtaulakhsongs.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.music.mankirtaulakhsongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.music.mankirtaulakhsongs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.music.mankirtaulakhsongs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.music.mankirtaulakhsongs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.music.mankirtaulakhsongs.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resets the in-flight name so that a stale value cannot block the first
                // startSaver call.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.music.mankirtaulakhsongs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.music.mankirtaulakhsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.music.mankirtaulakhsongs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.music.mankirtaulakhsongs.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Resets the in-flight name so that a stale value cannot block the first loadFile
                // call.
                loadingFileName = "";
            }
        }

        // Receives the replies for downloads whose cache file was not current when they finished.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.music.mankirtaulakhsongs.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.music.mankirtaulakhsongs.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.music.mankirtaulakhsongs.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveCurrentIfChanged();
        if (this.cacheMap != null) {
            // Detaching the listeners stops a map that remains in the static table from calling
            // back into this destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action =  intent.getAction();

        // START only brings the service up and running.
        if (action.equals("com.music.mankirtaulakhsongs.AudioCache.action.START")) {
            // nothing to do
        } else
        if (action.equals("com.music.mankirtaulakhsongs.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If both are empty, startSaver
            // ignores the request.
            if ((file == null || file.length() == 0) && (this.currentFileName != null && this.currentFileName.length() > 0)) {
                file = this.currentFileName;
            }
            boolean only_if_changed = intent.getBooleanExtra("com.music.mankirtaulakhsongs.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves. Set to true,
            // it saves only when lastChangeTime is later than lastSaveTime.
            if (!only_if_changed || this.hasChangedSinceSave()) {
                this.saveCache(file);
            }
        } else
        if (action.equals("com.music.mankirtaulakhsongs.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.FILENAME");
            if ((file == null || file.length() == 0) && (this.currentFileName != null && this.currentFileName.length() > 0)) {
                file = this.currentFileName;
            }
            // A null or empty name is ignored by loadFile.
            this.loadFile(file);
        } else
        if (action.equals("com.music.mankirtaulakhsongs.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else
        if (action.equals("com.music.mankirtaulakhsongs.AudioCache.action.DOWNLOAD")) {
            String from_uri = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.music.mankirtaulakhsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.music.mankirtaulakhsongs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.mankirtaulakhsongs.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; the caller learns the outcome from broadcasts.
            this.download(from_uri, overwrite, autoplay, autoplayIntent);
        } else
        if (action.equals("com.music.mankirtaulakhsongs.AudioCache.action.DELETE")) {
            String from_uri = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.FROM_URI");
            this.deleteItem(from_uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }

    /**
     * Handles AudioCacheLoader replies. A plain LOADED for the current file makes the loaded map
     * active. LOADED with MERGE_AND_DELETE folds another file's map into the active one, deletes
     * that file and marks it not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.music.mankirtaulakhsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge_and_delete = intent.getBooleanExtra("com.music.mankirtaulakhsongs.extra.MERGE_AND_DELETE", false);
                    if (merge_and_delete) {
                        boolean successful = false;
                        // A merge is only done from a file other than the current one.
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusListener;
                                // Example: the current file is "main" with map A, and the loader
                                // reports "old" with map B and the merge flag. B.mergeFrom(A)
                                // runs, B becomes active and is registered as "main", the file
                                // "old" is deleted and marked not found, and "old" is removed from
                                // the table.
                                if (cacheMap != AudioCacheService.this.cacheMap) {
                                    if (AudioCacheService.this.cacheMap != null) {
                                        cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                registerCacheMap(currentFileName, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                if (file != null) {
                                    final String to_path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // The result of the deletion is ignored.
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onFinished(boolean successful) {
                                            }
                                        }).execute(to_path);
                                    }
                                    // The marker is written even when the file did not exist, so
                                    // hasNotFoundMarker reports true for that name from then on.
                                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                    if (filename.length() > 0 && audioCacheMaps != null) {
                                        audioCacheMaps.remove(filename);
                                    }
                                    successful = true;
                                }
                            }
                        }
                        if (successful) {
                            // Stamping the change time makes hasChangedSinceSave true, so the
                            // merged map is saved at the next check.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain LOADED for a file that is no longer current changes nothing.
                        if (filename.equals(currentFileName)) {
                            // inherit true carries into the loaded map any entries added to the
                            // map that setCurrentFile created while the load was running.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.music.mankirtaulakhsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.FILENAME");
                // Only a cancel of the load in flight is reported and clears the name.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.music.mankirtaulakhsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.music.mankirtaulakhsongs.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file only records the marker and leaves loadingFileName
                // unchanged.
                if (merge_and_delete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.music.mankirtaulakhsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.music.mankirtaulakhsongs.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are ignored.
                if (!merge_and_delete) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each reply counts only if it names the save in flight. Every outcome clears savingFileName
     * and then starts any deferred load, so a load waiting on a save begins however the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.music.mankirtaulakhsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The time the save started, so a change made while it ran is still unsaved.
                    lastSaveTime = saveStartTime;
                    Intent intent_bc = new Intent();
                    // Repeats the saver's result to clients under the AudioCache action name.
                    intent_bc.setAction("com.music.mankirtaulakhsongs.AudioCache.broadcast.SAVED");
                    intent_bc.addCategory(Intent.CATEGORY_DEFAULT);
                    intent_bc.putExtra("com.music.mankirtaulakhsongs.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(intent_bc);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else
            if ("com.music.mankirtaulakhsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else
            if ("com.music.mankirtaulakhsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader broadcasts to the active map. A broadcast counts when it carries the
     * current cache file name or when its URI is already in the active map. cacheMap is non-null
     * here, because onDestroy unregisters this receiver before clearing the field.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Notification n;
            String action = intent.getAction();
            String from_uri;
            String filename = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.AUDIO_CACHE_FILENAME");
            // Compares the cache file the download was started for, not the one being downloaded.
            boolean current_item = (filename != null && filename.equals(currentFileName));
            if ("com.music.mankirtaulakhsongs.FileDownloader.broadcast.DOWNLOADING".equals(action) && (from_uri = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.FROM_URI")) != null) {
                if (from_uri.length() > 0) {
                    boolean downloading_current_item = (current_item || cacheMap.hasItem(from_uri));
                    if (downloading_current_item) {
                        String to_path = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.TO_PATH");
                        cacheMap.setState(from_uri, CacheItem.CacheItemState.DOWNLOADING);
                        // Adds the URI to pending again; the set makes this harmless when
                        // download() already added it.
                        addPendingDownload(from_uri);
                        Intent intent_bc = new Intent();
                        intent_bc.setAction("com.music.mankirtaulakhsongs.AudioCache.broadcast.DOWNLOADING");
                        intent_bc.addCategory(Intent.CATEGORY_DEFAULT);
                        intent_bc.putExtra("com.music.mankirtaulakhsongs.extra.FROM_URI", from_uri);
                        intent_bc.putExtra("com.music.mankirtaulakhsongs.extra.TO_PATH", to_path);
                        localBroadcastManager.sendBroadcast(intent_bc);
                    }
                }
            } else if ("com.music.mankirtaulakhsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String item_uri = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.FROM_URI");
                if (item_uri != null && item_uri.length() > 0) {
                    boolean item_in_cache = (current_item || cacheMap.hasItem(item_uri));
                    if (item_in_cache) {
                        cacheMap.setState(item_uri, CacheItem.CacheItemState.CANCELLED);
                        // The count is lowered only for a download tied to the current file or
                        // still pending. The steps match endForegroundNotification.
                        if (current_item || AudioCacheService.this.isPending(item_uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(item_uri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.music.mankirtaulakhsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String item_uri = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.FROM_URI");
                if (item_uri != null && item_uri.length() > 0) {
                    boolean item_in_cache = (current_item || cacheMap.hasItem(item_uri));
                    if (item_in_cache) {
                        cacheMap.setState(item_uri, CacheItem.CacheItemState.ERROR);
                        String message = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent intent_bc = new Intent();
                            intent_bc.setAction("com.music.mankirtaulakhsongs.AudioCache.broadcast.ERROR");
                            intent_bc.addCategory(Intent.CATEGORY_DEFAULT);
                            intent_bc.putExtra("com.music.mankirtaulakhsongs.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(intent_bc);
                        } else {
                            broadcastError();
                        }
                        if (current_item || AudioCacheService.this.isPending(item_uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(item_uri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.music.mankirtaulakhsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String item_uri = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.FROM_URI");
                if (item_uri != null && item_uri.length() > 0) {
                    boolean item_in_cache = (current_item || cacheMap.hasItem(item_uri));
                    if (item_in_cache) {
                        String to_path = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.TO_PATH");
                        // The flag goes true with state DOWNLOADED; deleteItem later clears it.
                        cacheMap.setFlag(item_uri, true);
                        cacheMap.setState(item_uri, CacheItem.CacheItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.music.mankirtaulakhsongs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent intentPlay = intent.getParcelableExtra("com.music.mankirtaulakhsongs.extra.AUTOPLAY_INTENT");
                            if (intentPlay != null) {
                                try {
                                    // send() throws CanceledException if the sender has cancelled
                                    // the intent. The exception is swallowed, so the state update
                                    // and broadcasts still go ahead.
                                    intentPlay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Decided before the URI leaves pending, because isPending would return
                        // false afterwards.
                        boolean stopForeground = (current_item || AudioCacheService.this.isPending(item_uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(item_uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(item_uri, to_path);
                        if (stopForeground) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // If this file isn't loaded yet, update the backing file now
                    if (!current_item) {
                        String to_path = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.TO_PATH");
                        // Runs even if the block above already handled the item through the active
                        // map. A download for another file whose URI is also in the active map
                        // therefore updates both.
                        if (filename != null && filename.length() > 0 && item_uri != null && item_uri.length() > 0 && to_path != null && to_path.length() > 0) {
                            // All the original extras are copied, AUTOPLAY and AUTOPLAY_INTENT
                            // included, so the updater's SAVED reply can trigger playback.
                            Intent intent_update = new Intent("com.music.mankirtaulakhsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            intent_update.putExtras(intent.getExtras());
                            intent_update.putExtra("com.music.mankirtaulakhsongs.extra.AUDIO_CACHE_FILENAME", filename);
                            intent_update.putExtra("com.music.mankirtaulakhsongs.extra.KEY", item_uri);
                            intent_update.putExtra("com.music.mankirtaulakhsongs.extra.PATH", to_path);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent_update);
                        }
                    }
                }
            } else if ("com.music.mankirtaulakhsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String item_uri = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.FROM_URI");
                if (item_uri != null && item_uri.length() > 0) {
                    boolean item_in_cache = (current_item || cacheMap.hasItem(item_uri));
                    if (item_in_cache) {
                        // Both byte counts default to 0 when the extras are missing.
                        long progress_bytes = intent.getLongExtra("com.music.mankirtaulakhsongs.extra.PROGRESS_BYTES", 0L);
                        long total_bytes = intent.getLongExtra("com.music.mankirtaulakhsongs.extra.TOTAL_BYTES", 0L);

                        String to_path = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.TO_PATH");
                        String filename_only = "";
                        if (to_path != null) {
                            // Takes the text after the last '/', or failing that the last '\'. For
                            // example, "/music/song.mp3" gives "song.mp3", and "song.mp3" is kept
                            // whole.
                            int separator = to_path.lastIndexOf('/');
                            if (separator < 0) separator = to_path.lastIndexOf('\\');
                            if (separator >= 0) {
                                filename_only = to_path.substring(separator + 1);
                            } else {
                                filename_only = to_path;
                            }
                        }
                        // The byte counts are cast to int, so values above Integer.MAX_VALUE wrap
                        // around. A total of 0 with progress 0 shows no progress bar.
                        n = getNotificationBuilder()
                                .setContentText(filename_only)
                                .setProgress((int) total_bytes, (int) progress_bytes, false)
                                .build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification rather than adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }
        }
    }


    /**
     * Replies from AudioCacheUpdater for downloads that finished against a cache file that was not
     * current. Each outcome clears a pending URI and lowers the count for it. Only SAVED
     * broadcasts DOWNLOADED, and it does so whether the URI was pending or not.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String from_uri;
            if ("com.music.mankirtaulakhsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                from_uri = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    String to_path = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.PATH");
                    // AUTOPLAY and AUTOPLAY_INTENT arrive here because the DOWNLOADED handler
                    // copied every original extra into the update intent.
                    boolean autoplay = intent.getBooleanExtra("com.music.mankirtaulakhsongs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent intentPlay = intent.getParcelableExtra("com.music.mankirtaulakhsongs.extra.AUTOPLAY_INTENT");
                        if (intentPlay != null) {
                            try {
                                intentPlay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Removing from pending and lowering the count happen only once per URI,
                    // because a URI that is no longer pending skips this branch.
                    if (isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(from_uri, to_path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from_uri, to_path);
                    }
                }

            } else if ("com.music.mankirtaulakhsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                from_uri = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.music.mankirtaulakhsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                from_uri = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to every map this service makes active. Each state change stamps lastChangeTime,
     * which is what makes hasChangedSinceSave true. It then broadcasts STATUS_CHANGE with the enum
     * constant's name, and finally calls the optional listener.
     */
    private AudioCacheListener.CacheStatusListener statusListener = new AudioCacheListener.CacheStatusListener() {

        @Override
        public void onStatusChanged(String from_url, CacheItem.CacheItemState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent_bc = new Intent();
            intent_bc.setAction("com.music.mankirtaulakhsongs.AudioCache.broadcast.STATUS_CHANGE");
            intent_bc.addCategory(Intent.CATEGORY_DEFAULT);
            intent_bc.putExtra("com.music.mankirtaulakhsongs.extra.STATUS", state.name());
            intent_bc.putExtra("com.music.mankirtaulakhsongs.extra.FILE", from_url);
            localBroadcastManager.sendBroadcast(intent_bc);
            if (listener != null) {
                listener.onStatusChanged(from_url, state);
            }
        }
    };

    /**
     * Given to each map at construction or when it becomes active. Like the callback in
     * deleteItem, it turns a deletion result into a DELETED broadcast or an error message.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {

        @Override
        public void onDeleteResult(final String key, final String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Declared after the methods that use it, which Java allows for fields. Its null check in
     * onCreate and its reset in onDestroy mirror those of the other receivers.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

}
