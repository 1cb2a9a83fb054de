/*
 * Keeps a map from source URIs to locally downloaded audio files and passes the slow work to
 * helper services: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and
 * write named maps, and AudioCacheUpdater records downloads that finished for a map that is no
 * longer current. Requests arrive either as start intents, which onStartCommand dispatches, or as
 * direct calls through the binder. Results come back as local broadcasts. Four inner receivers
 * update the current map from them and rebroadcast the outcome to the app as BROADCAST_* actions.
 * A static registry hands map objects to and from the helpers by file name. A counter of active
 * downloads keeps the service in the foreground until the last one settles, and the map is saved
 * then if it changed.
 */
package com.torvalin.djviraltiktok;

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

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Start-intent actions that onStartCommand dispatches on. ACTION_START only brings the service
     * up, and ACTION_SET_ITEM is accepted but does nothing there.
     */
    public static final String ACTION_START = "com.torvalin.djviraltiktok.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.torvalin.djviraltiktok.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.torvalin.djviraltiktok.AudioCache.action.DELETE";
    public static final String ACTION_LOAD_CACHE = "com.torvalin.djviraltiktok.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.torvalin.djviraltiktok.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.torvalin.djviraltiktok.AudioCache.action.SET_ITEM";

    /**
     * Extra keys shared with callers and helper services. Download intents and broadcasts carry
     * FROM_URI and TO_PATH, and progress broadcasts carry PROGRESS_BYTES and TOTAL_BYTES.
     */
    public static final String EXTRA_FROM_URI = "com.torvalin.djviraltiktok.extra.FROM_URI";
    public static final String EXTRA_PROGRESS_BYTES = "com.torvalin.djviraltiktok.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.torvalin.djviraltiktok.extra.TOTAL_BYTES";
    public static final String EXTRA_STATUS = "com.torvalin.djviraltiktok.extra.STATUS";
    public static final String EXTRA_FILE = "com.torvalin.djviraltiktok.extra.FILE";
    public static final String EXTRA_TO_PATH = "com.torvalin.djviraltiktok.extra.TO_PATH";
    public static final String EXTRA_FILENAME = "com.torvalin.djviraltiktok.extra.FILENAME";
    public static final String EXTRA_OVERWRITE = "com.torvalin.djviraltiktok.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.torvalin.djviraltiktok.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.torvalin.djviraltiktok.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.torvalin.djviraltiktok.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.torvalin.djviraltiktok.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ERROR_MESSAGE = "com.torvalin.djviraltiktok.extra.ERROR_MESSAGE";

    /**
     * Tags each download with the name of the map that was current when it started. The receivers
     * compare it with currentFileName to decide whether a result belongs to the map in memory.
     */
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.torvalin.djviraltiktok.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_ACCEPT_HEADER = "com.torvalin.djviraltiktok.extra.ACCEPT_HEADER";
    /**
     * download() stamps each downloader intent with System.currentTimeMillis() under this key.
     * Only this class names it.
     */
    private static final String EXTRA_TIMESTAMP = "com.torvalin.djviraltiktok.extra.TIMESTAMP";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.torvalin.djviraltiktok.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_KEY = "com.torvalin.djviraltiktok.extra.KEY";
    static final String EXTRA_PATH = "com.torvalin.djviraltiktok.extra.PATH";

    /**
     * Actions this service sends to the rest of the app through the local broadcast manager, each
     * with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_DOWNLOADING = "com.torvalin.djviraltiktok.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.torvalin.djviraltiktok.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.torvalin.djviraltiktok.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.torvalin.djviraltiktok.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.torvalin.djviraltiktok.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOADED = "com.torvalin.djviraltiktok.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.torvalin.djviraltiktok.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.torvalin.djviraltiktok.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.torvalin.djviraltiktok.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Results from FileDownloader. All five are registered in onCreate, including the private
     * CANCELLED action.
     */
    static final String DOWNLOADER_DOWNLOADED = "com.torvalin.djviraltiktok.FileDownloader.broadcast.DOWNLOADED";
    static final String DOWNLOADER_DOWNLOADING = "com.torvalin.djviraltiktok.FileDownloader.broadcast.DOWNLOADING";
    static final String DOWNLOADER_PROGRESS = "com.torvalin.djviraltiktok.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED = "com.torvalin.djviraltiktok.FileDownloader.broadcast.CANCELLED";
    static final String DOWNLOADER_ERROR = "com.torvalin.djviraltiktok.FileDownloader.broadcast.ERROR";

    /**
     * Results from AudioCacheSaver, matched against savingFileName by the saver receiver.
     */
    static final String SAVER_SAVED = "com.torvalin.djviraltiktok.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.torvalin.djviraltiktok.AudioCacheSaver.broadcast.CANCELLED";
    static final String SAVER_ERROR = "com.torvalin.djviraltiktok.AudioCacheSaver.broadcast.ERROR";

    /**
     * Results from AudioCacheLoader. FILE_NOT_FOUND and ERROR are handled differently when the
     * load was a merge-and-delete load.
     */
    static final String LOADER_LOADED = "com.torvalin.djviraltiktok.AudioCacheLoader.broadcast.LOADED";
    static final String LOADER_FILE_NOT_FOUND = "com.torvalin.djviraltiktok.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "com.torvalin.djviraltiktok.AudioCacheLoader.broadcast.CANCELLED";
    static final String LOADER_ERROR = "com.torvalin.djviraltiktok.AudioCacheLoader.broadcast.ERROR";

    /**
     * Results from AudioCacheUpdater, keyed by EXTRA_KEY rather than by file name.
     */
    static final String UPDATER_SAVED = "com.torvalin.djviraltiktok.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "com.torvalin.djviraltiktok.AudioCacheUpdater.broadcast.CANCELLED";
    static final String UPDATER_ERROR = "com.torvalin.djviraltiktok.AudioCacheUpdater.broadcast.ERROR";
    /**
     * Action of the intent that starts AudioCacheUpdater for a download whose tag names a map
     * other than the current one.
     */
    static final String UPDATER_ACTION_SET_DOWNLOADED = "com.torvalin.djviraltiktok.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Name of the SharedPreferences file that holds the not-found markers.
     */
    private static final String AUDIO_CACHE_SERVICE_NAME = "AudioCacheService";
    /**
     * Prefix of each not-found marker key. The key is this prefix followed by the cache file name.
     */
    private static final String NOTFOUND_KEY = "notfound_";
    /**
     * Channel used both by the download notification and by the helper services' notifications.
     * onCreate creates it on API 26 and later.
     */
    private static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";
    /**
     * Id for the helper services' foreground notification. Downloads use
     * R.id.audio_download_notification instead.
     */
    private static final int HELPER_NOTIFICATION_ID = 1;

    /**
     * Initial capacity passed to every AudioCacheMap this service creates. The maximum reported by
     * getMaxCacheSize is the same value, 1024.
     */
    private static final int STARTING_CACHE_MAP_SIZE = 1024;
    private static final int MAXIMUM_CACHE_SIZE = STARTING_CACHE_MAP_SIZE;

    /**
     * Exposes the fixed bound of 1024 to other classes in the package.
     */
    static int getMaxCacheSize() {
        return MAXIMUM_CACHE_SIZE;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this instance, so bound clients call the
        // AudioCacheApi methods on the same object that handles start intents and broadcasts.
        return new ServiceBinder<>(this);
    }

    /**
     * Name of the map held in cache. It stays empty until selectCache runs, downloads are tagged
     * with it, and every receiver compares result names against it.
     */
    String currentFileName = "";
    /**
     * File name of the save in flight, or "" when there is none. startSaver skips a second save of
     * the same name while this is set.
     */
    private String savingFileName;
    /**
     * File name of the load in flight, or "" when there is none. loadCache skips a repeat request
     * for it, and the cancel and error branches only act on a matching name.
     */
    private String loadingFileName;
    /**
     * When non-empty, names a map whose load waits for the current save. Each saver result starts
     * that load and then clears the field.
     */
    private String queuedFileName = "";
    /**
     * hasUnsavedChanges compares these two times. For example, activity at 5000 ms and a last save
     * at 4000 ms means the map needs saving.
     */
    private long lastSaveTime;
    private long lastActivityTime;
    /**
     * URIs handed to the downloader and not yet settled. The field is set back to null whenever it
     * empties, so every check tests for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Attached to every map this service makes current. It turns the map's delete results into a
     * DELETED broadcast, or into an ERROR broadcast that carries the file path.
     */
    private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onFileDeleted(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Current map. onCreate replaces it if it is null or the EMPTY instance, and onDestroy sets it
     * to null, which is why each public accessor checks for null.
     */
    AudioCacheMap cache = new AudioCacheMap(STARTING_CACHE_MAP_SIZE, deleteListener);
    /**
     * Static registry of maps by file name, shared by every instance in the process.
     * ConcurrentHashMap rejects null keys and values, which is why putCache removes an entry
     * instead of storing null.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Each receiver is registered once in onCreate and unregistered in onDestroy. A null field
     * means it is not registered.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Built on first use and then reused, so progress updates change one builder rather than
     * creating new notifications.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the service in the foreground. It is raised by
     * showForegroundNotification and never goes below zero.
     */
    private int activeDownloadCount;
    /**
     * External listener that cacheStatusListener forwards every status change to when it is
     * non-null.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Set in onCreate. Every broadcast method and receiver registration uses it, so none of them
     * can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Ignores a null or empty name. It creates the registry on the first call, stores a non-null
     * map, and removes the entry when the map is null.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any putCache call, or for a name that is not
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                return caches.get(filename);
            }
        }
        return null;
    }

    /**
     * Starts a save under currentFileName only when activity is newer than the last save. It runs
     * when the last active download settles and in onDestroy.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * The filename must not be null, since its length is read directly. An empty name returns
     * false without reading preferences.
     */
    static boolean isNotFoundMarked(Context context, String filename) {
        boolean wasNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(AUDIO_CACHE_SERVICE_NAME, Context.MODE_PRIVATE);
            wasNotFound = sp.getBoolean(NOTFOUND_KEY + filename, false);
        }
        return wasNotFound;
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background.
     * A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(AUDIO_CACHE_SERVICE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(NOTFOUND_KEY + filename, true);
            editor.apply();
        }
    }

    /**
     * Strict comparison, so equal timestamps count as saved. Both times start at 0, so a new
     * instance reports no unsaved changes.
     */
    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * loadingFileName is set before the loader starts, so a second request for the same name is
     * dropped until the loader receiver clears the field. If the name was queued, it is dequeued
     * here.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Saves the current map under the given name even when nothing changed. startSaver still skips
     * the request if that name is already being saved.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Returns true when the request is handled: already pending, already cached with its file
     * present, or handed to FileDownloader. Otherwise it returns false. The foreground
     * notification is shown before the checks, so every exit that starts no download calls
     * hideForegroundNotification to undo that count. The pending check comes first and returns
     * before the count is raised.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(from)) {
            return true;
        }
        // Clears the file name left by an earlier progress update before the notification is shown
        // again.
        Notification status = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(status);

        if (cache != null && from != null && from.length() > 0) {
            // With overwrite set, the cached check is skipped. A cached entry whose file is gone
            // also falls through and is downloaded again.
            if (!overwrite && cache.isCached(from)) {
                // Already in the cache
                String path = cache.getFilePath(from);
                File cachedFile = new File(path);
                if (cachedFile.exists()) {
                    cache.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, path);
                    hideForegroundNotification();
                    return true;
                }
            }
            // Without network the map is left untouched and the method ends in the final
            // hide-and-return-false.
            if (NetworkChecker.isAvailable()) {
                // Set up the cache for the download
                cache.setStatus(from, CacheItem.Status.QUEUED);
                // Creates the cache directory if it is missing. The result is ignored, and an
                // existing directory is fine.
                new File(cache.getDirectory()).mkdirs();
                // The generated name is stored on the entry before getFilePath is read for
                // EXTRA_TO_PATH below.
                String filename = cache.generateFileName(from);
                cache.setFileName(from, filename);

                // Begin the download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, from);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(from));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the current map. If the map is switched before the result
                // arrives, the receiver sends the result through AudioCacheUpdater.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader is always told not to overwrite. The caller's overwrite flag only
                // decided whether the cached check above was skipped.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(intent);

                // Marked pending only after the downloader starts. Repeat calls for the same URI
                // then return true at the top until a receiver removes it.
                addPendingDownload(from);
                return true;
            }
        }
        hideForegroundNotification();
        return false;
    }

    /**
     * False when no download is pending or the URI is null.
     */
    final boolean isPendingDownload(String from) {
        return pendingDownloads != null && from != null && pendingDownloads.contains(from);
    }

    /**
     * Shorthand for a download without overwrite or autoplay.
     */
    public final boolean enqueueDownload(String from) {
        return download(from, false, false, null);
    }

    /**
     * Returns false only when there is no map, no URI, or no cached entry. Otherwise it returns
     * true, even though deleting an existing file happens later in a FileDeleteTask and may still
     * fail. An entry with an empty path also returns true, with nothing changed.
     */
    public final boolean deleteCache(String from) {
        if (cache == null || from == null || from.length() <= 0 || !cache.isCached(from)) {
            return false;
        }

        String filePath = cache.getFilePath(from);
        if (filePath != null && filePath.length() > 0) {
            File cachedFile = new File(filePath);
            // When the file is already gone, the entry is cleared at once and no DELETED broadcast
            // is sent.
            if (!cachedFile.exists()) {
                // File already does not exist
                cache.setCached(from, false);
                cache.setStatus(from, CacheItem.Status.READY);
            } else {
                // The callback clears the entry and broadcasts DELETED only when deletion
                // succeeds. On failure the entry stays cached and an error naming the path is
                // broadcast.
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        if (success) {
                            cache.setCached(from, false);
                            cache.setStatus(from, CacheItem.Status.READY);
                            broadcastDeleted(from, filePath);
                        } else {
                            broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                }).execute(filePath);
            }
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() once onDestroy has cleared the map.
     */
    public final CacheItem getCacheItem(String from) {
        if (cache != null) {
            return cache.getItem(from);
        }
        return CacheItem.empty();
    }

    /**
     * This accessor and those below delegate to the current map. After onDestroy they return false
     * or "", or do nothing.
     */
    public final boolean isTracked(String from) {
        if (cache != null) {
            return cache.isTracked(from);
        }
        return false;
    }

    public final boolean isCached(String from) {
        if (cache != null) {
            return cache.isCached(from);
        }
        return false;
    }

    public final void setStatus(String from, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(from, status);
        }
    }

    /**
     * Here "saved" maps to the map's cached flag for the entry.
     */
    public final void setSaved(String from, boolean saved) {
        if (cache != null) {
            cache.setCached(from, saved);
        }
    }

    public final void setProgressWithStatus(String from, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressWithStatus(from, progress, status);
        }
    }

    public final void setProgress(String from, int progress) {
        if (cache != null) {
            cache.setProgress(from, progress);
        }
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    public final String getFileName(String fromUri) {
        if (cache != null) {
            return cache.getFileName(fromUri);
        }
        return "";
    }

    /**
     * The broadcast manager is fetched first because the receiver registrations below use it. The
     * channel must exist before any notification is posted on API 26 and later.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels were introduced in API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance and secret on the lock screen, with no badge, lights or vibration,
            // keeps the download notification quiet.
            NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // EMPTY is compared by identity. A fresh map replaces it, and the status listener is
        // attached to whichever map ends up current.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(STARTING_CACHE_MAP_SIZE, deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            filter.addAction(DOWNLOADER_DOWNLOADING);
            filter.addAction(DOWNLOADER_PROGRESS);
            filter.addAction(DOWNLOADER_CANCELLED);
            filter.addAction(DOWNLOADER_ERROR);
            // Every broadcast built in this class also adds CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Starts at "" rather than null, so the equals checks in the receivers and in
            // startSaver compare against a string.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_LOADED);
            filter.addAction(LOADER_FILE_NOT_FOUND);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_SAVED);
            filter.addAction(UPDATER_CANCELLED);
            filter.addAction(UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent's action. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Starting the service is all that is needed
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty name falls back to the current map. If both are empty, saveCache passes ""
            // on, and startSaver ignores it.
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if ((file == null || file.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                file = currentFileName;
            }
            boolean saveOnlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set and no activity since the last save, nothing is written.
            // Without it, the save always starts.
            if (!saveOnlyIfChanged || hasUnsavedChanges()) {
                saveCache(file);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            if (filename != null && filename.length() > 0) {
                // Passing false switches to the registered map as it is, without merging the
                // previous current map into it.
                selectCache(filename, false);
            }
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Not handled
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The start-intent path ignores download()'s result. Any outcome reaches callers only
            // through broadcasts.
            download(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(from);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Receivers are unregistered first, so helper results that arrive late no longer reach this
     * instance. Because savingFileName is reset to "", the final save below starts even if a save
     * of the same name was running. Its result is not received.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves while cache is still set. It runs only if there is activity newer than the last
        // save.
        saveCurrentCache();

        if (cache != null) {
            // The map can stay in the static registry after this instance is gone, so its
            // listeners are detached to stop it calling back into this service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }


    /**
     * Each status change of the current map sets lastActivityTime, which makes the next
     * conditional save write. It broadcasts STATUS_CHANGE with the status name and the URI, then
     * forwards the change to the external listener.
     */
    private final AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String fromURI, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILE, fromURI);
            broadcastManager.sendBroadcast(broadcastIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(fromURI, status);
            }
        }
    };

    /**
     * Built once with a downloading title, the system download icon, ongoing and alert-once.
     * Callers set only the content text and the progress before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Also called on DOWNLOADING broadcasts. ArraySet ignores duplicates, so adding a URI again
     * does not change the set.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * Each call counts one active download. The receivers, or download() when it starts none,
     * decrement the count and leave the foreground once it reaches zero. Progress updates reuse
     * this notification id.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount += 1;
        // Calling startForeground again with the same id replaces the shown notification, so all
        // downloads share one notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Counts down the active download of a call that started none, and leaves the foreground once
     * the count reaches zero.
     */
    private void hideForegroundNotification() {
        // The clamp keeps extra decrements from making the count negative. stopForeground(true)
        // also removes the notification.
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            stopForeground(true);
        }
    }

    /**
     * Accepts a downloader result only when it is tagged with the current map's name or its URI is
     * tracked in the current map. Finished downloads tagged with another map are also passed to
     * AudioCacheUpdater. The count is decremented only for downloads this service counted: those
     * tagged with the current map, or still pending. When the count reaches zero, the current map
     * is saved if it changed and the service leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String downloadFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing tag never matches, so such results depend only on the URI being tracked.
            boolean downloadIsForCurrentFile = downloadFileName != null && downloadFileName.equals(currentFileName);
            // This branch has no return. The later branches test other actions, so none of them
            // run for it.
            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (downloadIsForCurrentFile || cache.isTracked(from)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setStatus(from, CacheItem.Status.DOWNLOADING);

                        // Adds the URI to pending here as well, so a download counts as pending
                        // even when this instance did not start it.
                        addPendingDownload(from);

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FROM_URI, from);
                        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (downloadIsForCurrentFile || cache.isTracked(from)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setCached(from, true);
                        cache.setStatus(from, CacheItem.Status.DOWNLOADED);

                        // Fires the caller's autoplay intent after the entry is marked cached. An
                        // intent that has been cancelled is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the URI is removed from pending, because the removal
                        // would make isPendingDownload false.
                        boolean settlesActiveDownload = downloadIsForCurrentFile || isPendingDownload(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from, path);

                        if (settlesActiveDownload) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                // Saves before leaving the foreground, and only if the map has
                                // activity newer than its last save.
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the tag names another map, even if the block above also ran
                    // because the URI is tracked here. This way the tagged map gets the download
                    // recorded by AudioCacheUpdater.
                    if (!downloadIsForCurrentFile) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (downloadFileName != null && !downloadFileName.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras are copied, including the autoplay flag and
                            // intent. The updater receiver later reads those through the updater's
                            // result broadcast, together with the key and path added here.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, downloadFileName);
                            updaterIntent.putExtra(EXTRA_KEY, from);
                            updaterIntent.putExtra(EXTRA_PATH, path);
                            // Started as a foreground service. The updater then has to call
                            // startForeground, which startHelperForeground provides.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            // Progress only refreshes the notification and leaves the map unchanged. The shown
            // name is the path after its last '/', or after its last '\\' if there is no '/'. For
            // example, "/cache/a/song.mp3" gives "song.mp3". A path with neither separator is
            // shown whole, and a null path shows "".
            if (DOWNLOADER_PROGRESS.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (downloadIsForCurrentFile || cache.isTracked(from)) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                        String downloadPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String filename = "";
                        if (downloadPath != null) {
                            filename = downloadPath;
                            int slash = filename.lastIndexOf('/');
                            if (slash < 0) {
                                slash = filename.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                filename = filename.substring(slash + 1);
                            }
                        }
                        Notification status = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posting with the foreground notification's id updates it in place
                        // instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, status);
                    }
                }
                return;
            }

            // Marks the entry CANCELLED and settles the count the same way as a finished download,
            // without any broadcast of its own.
            if (DOWNLOADER_CANCELLED.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (downloadIsForCurrentFile || cache.isTracked(from)) {

                        cache.setStatus(from, CacheItem.Status.CANCELLED);

                        boolean settlesActiveDownload = downloadIsForCurrentFile || isPendingDownload(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (settlesActiveDownload) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // Marks the entry ERROR. A non-empty message is broadcast with the URI, and otherwise
            // the generic error with an empty file name is sent. The count is then settled as for
            // the other outcomes.
            if (DOWNLOADER_ERROR.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (downloadIsForCurrentFile || cache.isTracked(from)) {

                        cache.setStatus(from, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            broadcastIntent.putExtra(EXTRA_FILE, from);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }

                        boolean settlesActiveDownload = downloadIsForCurrentFile || isPendingDownload(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (settlesActiveDownload) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Registers the map under the file name before the saver starts, so it can be looked up by
     * that name. Another request for the name already being saved is skipped. A different name
     * replaces savingFileName, so the receiver acts only on the latest save's result. Null or
     * empty names and a null map are ignored.
     */
    private void startSaver(String filename, AudioCacheMap cacheToSave) {
        if (filename != null && filename.length() > 0) {
            if (cacheToSave != null) {
                if (!filename.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    AudioCacheService.putCache(filename, cacheToSave);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    savingFileName = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Handles only results whose file name matches savingFileName. Each outcome clears that field
     * and then starts any queued load. Only a successful save updates lastSaveTime, so after a
     * cancelled or failed save hasUnsavedChanges still reports true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (SAVER_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // loadCache also clears the queue when its name matches, and this line
                        // clears it in every case.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if (SAVER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if (SAVER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * A merge-and-delete load folds a loaded map into the current one and removes its file. A
     * normal load is acted on only for the current map's name. For merge-and-delete loads,
     * file-not-found only sets the marker and errors are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (LOADER_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        // A merge load of the current map's own name does nothing and sends no
                        // LOADED broadcast.
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap mergeFrom = getCache(filename);
                            if (mergeFrom != null) {
                                mergeFrom.deleteListener = deleteListener;
                                mergeFrom.statusListener = cacheStatusListener;
                                if (mergeFrom != cache && cache != null) {
                                    // merge is called on the loaded map with the current map. The
                                    // loaded map then becomes current and is registered under
                                    // currentFileName in place of the previous one.
                                    mergeFrom.merge(cache);
                                }
                                cache = mergeFrom;
                                AudioCacheService.putCache(currentFileName, cache);

                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The delete result is ignored.
                                File cacheFile = getFileStreamPath(filename);
                                String fullPath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    }).execute(fullPath);
                                }

                                // Marks the name so isNotFoundMarked reports it later. The
                                // registry must exist here, since getCache returned a map from it.
                                markNotFound(AudioCacheService.this, filename);
                                caches.remove(filename);

                                success = true;
                            }
                        }
                        if (success) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // Passing true picks up the map the loader registered and merges the
                        // previous current map into it when they are different objects.
                        selectCache(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFileName is cleared only on this path. A merge load leaves it as
                        // it was.
                        loadingFileName = "";
                    }
                }
                return;
            }
            if (LOADER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }
            if (LOADER_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Merge loads whose file is missing only set the not-found marker. An ordinary
                // load of the awaited file reports a generic error instead.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if (LOADER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are dropped. Only the awaited ordinary load reports one.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
        }
    }

    /**
     * Handles the outcome of an AudioCacheUpdater run started by the downloader receiver, keyed by
     * URI. A save fires autoplay and broadcasts DOWNLOADED in either case. All three outcomes
     * settle the active count only when the URI is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (UPDATER_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcasts before the count is settled, so the app hears about the
                        // download before the final save and stopForeground.
                        broadcastDownloaded(key, path);

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if (UPDATER_CANCELLED.equals(action)) {
                // Cancelled and failed updates send no broadcast. They only release the pending
                // slot and the count.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if (UPDATER_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * A registered map gets this service's listeners and becomes current. With replaceCurrent it
     * first merges the previous map into itself. With no registered map, a new empty one is
     * registered and a load from disk starts. currentFileName is set last, but before the load
     * result arrives, so the loader receiver matches that result to the current map.
     */
    final void selectCache(String filename, boolean replaceCurrent) {
        AudioCacheMap savedCache = getCache(filename);
        if (savedCache == null) {
            cache = new AudioCacheMap(STARTING_CACHE_MAP_SIZE, deleteListener);
            cache.statusListener = cacheStatusListener;
            putCache(filename, cache);
            loadCache(filename);
        } else {
            savedCache.deleteListener = deleteListener;
            savedCache.statusListener = cacheStatusListener;
            if (replaceCurrent && cache != null && savedCache != cache) {
                savedCache.merge(cache);
            }
            cache = savedCache;
        }
        currentFileName = filename;
    }

    /**
     * Used both for downloads finished here and for those recorded through AudioCacheUpdater.
     */
    final void broadcastDownloaded(String key, String filePath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when download() finds the URI cached and its file present, instead of DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String key, String filePath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the map file name, not a URI, since it reports saves and loads.
     */
    final void broadcastCancelled(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Puts "" under EXTRA_FILE, so receivers reading it get an empty string rather than null.
     */
    final void broadcastError() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the URI under EXTRA_FILE and the text under EXTRA_ERROR_MESSAGE, the same extras as
     * a downloader error that has a message.
     */
    final void broadcastErrorMessage(String from, String errorMessage) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(EXTRA_FILE, from);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent after a normal load of the current map and after a successful merge-and-delete load.
     */
    final void broadcastLoaded(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only after a successful save of the file named in savingFileName.
     */
    final void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used both by deleteCache and by the maps' delete listener.
     */
    final void broadcastDeleted(String key, String filePath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a helper service's result locally, handing back the extras that it was started with.
     */
    static void broadcastResult(Context context, String action, Intent startIntent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the start intent, so EXTRA_FILENAME and EXTRA_MERGE_AND_DELETE
        // come back and the receivers can match them against savingFileName and loadingFileName.
        broadcastIntent.putExtras(startIntent);
        // Goes through LocalBroadcastManager, so only receivers in this process, such as those
        // registered in onCreate, receive it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    /**
     * AudioCacheSaver and AudioCacheUpdater are started as foreground services, so each calls
     * this when it starts.
     */
    static void startHelperForeground(Service service) {
        // A minimal notification on the shared audio cache channel with the system sync icon.
        Notification notification = new NotificationCompat.Builder(service, AUDIO_CACHE_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        // Every helper uses id 1 and the same channel, unlike the download notification's id.
        service.startForeground(HELPER_NOTIFICATION_ID, notification);
    }
}
