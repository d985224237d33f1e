/*
 * Runs an Android service that keeps an in-memory map from audio URIs to cached file state. It
 * hands downloads, saves and loads of that map to separate services and tracks their outcomes
 * through local broadcasts. Requests arrive as start intents in onStartCommand or as direct calls
 * through the binder, and most end in download, deleteCachedFile, loadCache or startSaver. Four
 * inner receivers, registered in onCreate and removed in onDestroy, update shared fields: the
 * current map and file name, the queued URIs, the active download count, and the saving, loading
 * and pending file names. A download raises the count and puts the service in the foreground; when
 * the count returns to zero, unsaved changes are saved and foreground ends. A static registry
 * keyed by file name holds maps, so the saver, which receives only a name, is preceded by a
 * registration under that name.
 */
package com.ixranix.oumkaltoum;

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
     * Given to every map this service creates or adopts as current. It turns a delete result into
     * a DELETED broadcast, or into an ERROR broadcast whose message names the path that could not
     * be deleted.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    // Current file
    private String currentFile = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Null whenever nothing is queued: each removal drops the set once it becomes empty, and
     * markQueued creates it again on demand, so every reader must null-check it.
     */
    private Set<String> queuedFiles; // files queued for download
    /**
     * Raised by each call to download that gets past the queued check and lowered by completion
     * broadcasts. Every decrement clamps it at zero, and reaching zero saves pending changes and
     * leaves foreground.
     */
    private int activeDownloads; // actual number of downloads in progress
    /**
     * Every broadcast this service sends goes through this manager, and all four receivers are
     * registered with it, so these broadcasts stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the file a save is running for, or empty. startSaver refuses a second save for the
     * same name, and the saver receiver acts only on broadcasts carrying this name.
     */
    private String savingFile;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Change tracking uses wall-clock milliseconds. Status changes and loads stamp lastChangeTime,
     * starting a save stamps savingStartTime, and a successful save copies savingStartTime into
     * lastSaveTime.
     */
    private long lastSaveTime;
    private long savingStartTime;
    private long lastChangeTime;
    private NotificationManager notificationManager;
    /**
     * Name of the file a loader is running for, or empty. It prevents a duplicate load from
     * starting and filters loader cancellation and error broadcasts.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File whose load waits for the running save. Each saver outcome starts its load and clears
     * it; loadCache and a matching plain LOADED also clear it.
     */
    private String pendingFile = "";
    /**
     * Static, so it outlives any one service instance. Created lazily, so getCache returns null
     * until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers cache under filename, or removes that entry when cache is null. A null or empty
     * name is ignored entirely, and the concurrent map is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name. switchCache treats null as the cue to create a fresh map and start a load.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Saves the current map to currentFile only when a change is newer than the last completed
     * save. startSaver ignores an empty currentFile, so with no file selected nothing is written.
     */
    private void saveIfChanged() {

        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Records in private preferences that a file must not be merged again; mergeCache reads the
     * same notfound_ key and skips such names. apply writes asynchronously, and this class never
     * clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the saver as a foreground service and passes only the file name, so the map is
     * registered under that name first. A request for the file already being saved is dropped, not
     * queued. A request for another name replaces savingFile, so the saver receiver then ignores
     * results for the earlier name.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Save a copy in the cache collection
                registerCache(filename, cache);
                intent.putExtra("com.example.oumkaltoum.extra.FILENAME", filename);
                savingFile = filename;
                savingStartTime = System.currentTimeMillis();

                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes the map registered under filename current. If none is registered, a fresh empty map is
     * made current, registered and a load is started; its LOADED broadcast later comes back here
     * with restore true. If a map is registered, the service's listeners are attached to it, and
     * with restore the outgoing map is passed to its mergeFrom before it replaces that map.
     * currentFile is updated in both branches.
     */
    private void switchCache(String filename, boolean restore) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusCallback;
            registerCache(filename, cacheMap);
            loadCache(filename);
        }
        else {
            newCache.statusListener = statusCallback;
            newCache.deleteCallback = deleteCallback;
            if (restore) {
                // Merge old cache with new cache if different
                if (cacheMap != null && newCache != cacheMap) {
                    newCache.mergeFrom(cacheMap);
                }
            }
            cacheMap = newCache;
        }
        currentFile = filename;
    }

    /**
     * Example: a change at 1000 ms and a save started at 900 ms give true. Only a completed save
     * that started at 1000 ms or later makes it false, because equal times compare as not newer.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Package-visible current map. The public accessors below delegate to it and return empty
     * results when it is null, which it is after onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Attached to each map made current by onCreate, switchCache or a merge. Every item state
     * change stamps lastChangeTime, which is what makes hasUnsavedChanges true. It then broadcasts
     * STATUS_CHANGE and forwards to the optional statusListener.
     */
    private AudioCacheApi.StatusListener statusCallback =
            new AudioCacheApi.StatusListener() {
                @Override
                public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChanged(fromUri, status);
                    if (statusListener != null) {
                        statusListener.onStatusChanged(fromUri, status);
                    }
                }
            };
    private NotificationCompat.Builder notificationBuilder2;

    /**
     * Builds the download notification once and reuses it, so later calls change only the text and
     * progress bar. setOnlyAlertOnce keeps repeated notify calls from alerting again. The
     * audio_cache channel it names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder2 == null) {
            notificationBuilder2 = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder2;
    }

    /**
     * Saves the current map under the given name, which can differ from currentFile when
     * SAVE_CACHE names another file.
     */
    private void saveToCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Each bind returns a new LocalBinder built around this service instance, giving clients the
     * public methods below directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Sets the map class's shared application context, creates the notification channel and
     * ensures a current map with the status listener. It then registers the downloader, saver,
     * loader and updater receivers, creating each only when its field is null.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheMap.appContext = getApplicationContext();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channel for the download notification
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id matches the one the builder
        // uses, and the channel is hidden on the lock screen with badges, lights and vibration
        // turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Both null and EMPTY are replaced with a fresh map before the listener is set, so the
        // listener is never attached to EMPTY here.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusCallback;

        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.example.oumkaltoum.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.example.oumkaltoum.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.example.oumkaltoum.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.example.oumkaltoum.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.example.oumkaltoum.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saveFilter = new IntentFilter("com.example.oumkaltoum.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.example.oumkaltoum.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.example.oumkaltoum.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saveFilter);
                // savingFile starts empty, so the first startSaver for any name goes ahead.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loadFilter = new IntentFilter("com.example.oumkaltoum.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.example.oumkaltoum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.example.oumkaltoum.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.example.oumkaltoum.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loadFilter);
                loadingFile = "";
            }
        }

        // Receives outcomes of updating a map that was not current when its download finished; the
        // DOWNLOADED branch of FileDownloaderReceiver starts that update.
        if (updaterReceiver == null) {
            IntentFilter loadFilter = new IntentFilter("com.example.oumkaltoum.AudioCacheUpdater.broadcast.SAVED");
            loadFilter.addAction("com.example.oumkaltoum.AudioCacheUpdater.broadcast.CANCELLED");
            loadFilter.addAction("com.example.oumkaltoum.AudioCacheUpdater.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, loadFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so they stop changing state during teardown. Clearing
     * savingFile also keeps the final save from being dropped as a duplicate of a save still
     * running. saveIfChanged must run before cacheMap is nulled, because startSaver reads cacheMap
     * and ignores a null map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM are accepted but do nothing.
     * START_NOT_STICKY means the system does not recreate the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.example.oumkaltoum.AudioCache.action.START")) {
        }
        else if (action.equals("com.example.oumkaltoum.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.oumkaltoum.extra.FILENAME");
            // Save to current file if null
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED the save is skipped unless a change is newer than the last
            // completed save. Without it, the save runs even when nothing changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.oumkaltoum.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                // If both the extra and currentFile are empty, filename stays empty and startSaver
                // ignores it; loadCache below treats an empty name the same way.
                saveToCache(filename);
            }
        }
        else if (action.equals("com.example.oumkaltoum.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.oumkaltoum.extra.FILENAME");
            // Load current file if null
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadCache(filename);
        }
        else if (action.equals("com.example.oumkaltoum.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.example.oumkaltoum.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.example.oumkaltoum.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.oumkaltoum.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.oumkaltoum.extra.AUTOPLAY", false);
            // The PendingIntent is carried to the downloader. It is sent later by the DOWNLOADED
            // handler, or by the updater receiver for a map that is no longer current.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.oumkaltoum.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.example.oumkaltoum.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.example.oumkaltoum.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * A uri that is already queued returns true at once without being counted twice. Otherwise
     * activeDownloads is raised and the service goes foreground before any check. A file already
     * in the cache is counted back at once; a queued download is balanced by one decrement from a
     * DOWNLOADED, CANCELLED or ERROR broadcast.
     * Returns false when the uri is empty or caching is disabled.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        boolean result = false;
        // Check if in download queue
        if (isQueued(uri)) {
            return true;
        }
        // Empty text clears any file name a progress update left on the shared builder. The
        // notification is posted before any check, so even a refused or already-cached request
        // briefly enters foreground.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Check if the file is already present
            if (!overwrite) {
                // Without overwrite, an entry whose file still exists is set READY and reported as
                // ALREADY_IN_CACHE. An entry whose file has gone falls through and is downloaded
                // again.
                if (cacheMap.isCached(uri)) {
                    String filePath = cacheMap.getFilePath(uri);
                    File dstFile = new File(filePath);
                    if (dstFile.exists()) {
                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                        Intent finishedIntent = new Intent();
                        finishedIntent.setAction("com.example.oumkaltoum.AudioCache.broadcast.ALREADY_IN_CACHE");
                        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        finishedIntent.putExtra("com.example.oumkaltoum.extra.FROM_URI", uri);
                        finishedIntent.putExtra("com.example.oumkaltoum.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(finishedIntent);
                        activeDownloads--;
                        // Clamped at zero. When no download remains, unsaved changes are handed to
                        // the saver before the notification is removed; every completion path
                        // below repeats this step.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Stop foreground
                            stopForeground(true /*removeNotification*/);
                        }
                        return true;
                    }
                }
            }
            // With caching disabled nothing is queued, result stays false, and the count raised
            // above is taken back below.
            if (CacheSettings.isCacheEnabled()) {
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
                // Create directory
                new File(cacheMap.getDirectory()).mkdirs();
                String filePath = cacheMap.createFilePath(uri);
                cacheMap.setPath(uri, filePath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.oumkaltoum.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.example.oumkaltoum.extra.TO_PATH", cacheMap.getFilePath(uri));
                downloadIntent.putExtra("com.example.oumkaltoum.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY", autoplay);
                // The current file name travels with the request and comes back in the
                // downloader's broadcasts. The receiver compares it with currentFile to tell
                // whether a result belongs to the map that is current at that moment.
                downloadIntent.putExtra("com.example.oumkaltoum.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.example.oumkaltoum.extra.TIMESTAMP", System.currentTimeMillis());

                if (pendingIntent != null) {
                    downloadIntent.putExtra("com.example.oumkaltoum.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader is always told not to overwrite. The caller's overwrite flag only
                // bypasses the already-cached check above.
                boolean overwriteInternal = false;
                downloadIntent.putExtra("com.example.oumkaltoum.extra.OVERWRITE", overwriteInternal);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.oumkaltoum.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloadIntent);
                result = true;
                // Once marked, a repeat call for this uri returns true at the top without being
                // counted a second time.
                markQueued(uri);
            }
        }
        if (!result) {
            activeDownloads--;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                // Stop foreground
                stopForeground(true /*removeNotification*/);
            }
        }
        return result;
    }

    /**
     * Queues with defaults: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean enqueueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items of the current map send CANCEL to the downloader. The queue
     * and count are left alone here; the CANCELLED branch of FileDownloaderReceiver updates them
     * when that broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getState(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                // Service intent
                Intent intent = new Intent("com.example.oumkaltoum.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                // Bundle
                intent.putExtra("com.example.oumkaltoum.extra.FROM_URI", uri);
                intent.putExtra("com.example.oumkaltoum.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.oumkaltoum.extra.AUDIO_CACHE_FILENAME", currentFile);
                // Start
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any entry of the current map while caching is enabled, including one with
     * an empty path, which is left unchanged. It returns false when there is no map, the uri is
     * empty, caching is disabled or the uri is not cached. An existing file is deleted
     * asynchronously; a missing file updates the entry at once without a broadcast.
     */
    public final boolean deleteCachedFile(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (CacheSettings.isCacheEnabled()) {
                if (cacheMap.isCached(uri)) {
                    // Remove from cache
                    String filePath = cacheMap.getFilePath(uri);
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // The listener reads cacheMap when the result arrives, so it marks the
                            // entry in whichever map is current then. The entry becomes not
                            // downloaded and READY only after a successful delete.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result == true) {
                                        cacheMap.setDownloaded(uri, false);
                                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, filePath);
                                    }
                                    else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                            task.execute(filePath);
                            return true;
                        }
                        else {
                            cacheMap.setDownloaded(uri, false);
                            cacheMap.setState(uri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies downloader broadcasts to the current map. A broadcast is current when its
     * AUDIO_CACHE_FILENAME equals currentFile; otherwise it applies only if the current map
     * already holds the uri. DOWNLOADED, CANCELLED and ERROR each remove the uri from the queue.
     * They lower the active count once when the result is current or the uri was queued.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check if the current file is the same as the cache map from which it came
            String cacheFilename = intent.getStringExtra("com.example.oumkaltoum.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while a.cache was current and finished after switching
            // to b.cache carries a.cache, so isCurrent is false.
            boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentFile));

            if ("com.example.oumkaltoum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.example.oumkaltoum.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.isCached(uri))) {
                    String path = intent.getStringExtra("com.example.oumkaltoum.extra.TO_PATH");
                    cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    // The set holds each uri once, so re-marking a uri that download already
                    // queued changes nothing.
                    markQueued(uri);
                    // Notify listeners
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.oumkaltoum.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.oumkaltoum.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.example.oumkaltoum.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.example.oumkaltoum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.example.oumkaltoum.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // When isCurrent is false but the current map holds the uri, this block
                    // updates the current map, and the forward below still runs for the map named
                    // in the broadcast.
                    if (isCurrent || cacheMap.isCached(uri)) {

                        String path = intent.getStringExtra("com.example.oumkaltoum.extra.TO_PATH");
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.oumkaltoum.extra.AUTOPLAY", false);
                        // Autoplay fires here only for downloads of the current map, and a
                        // cancelled PendingIntent is ignored.
                        if (autoplay && isCurrent) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.oumkaltoum.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // inQueue is read before the uri is removed from the set; in the other
                        // order, a non-current queued download would never be counted down.
                        boolean inQueue = isCurrent || isQueued(uri);
                        // Remove from queue and decrement active downloads
                        if (queuedFiles != null) {
                            queuedFiles.remove(uri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        // Notify listeners
                        if (isCurrent) {
                            broadcastDownloaded(uri, path);
                        }

                        // A current result lowers the count even when its uri was not in the
                        // queue, and the clamp keeps the count from going below zero.
                        if (inQueue) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // Stop foreground
                                stopForeground(true /*removeNotification*/);
                            }
                        }
                    }
                    // Mark the item as downloaded in the cache it came from if not current
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.example.oumkaltoum.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty()
                            && uri != null && !uri.isEmpty()
                            && path != null && !path.isEmpty()) {

                            // All downloader extras are copied, so AUTOPLAY and AUTOPLAY_INTENT
                            // travel with the request. The updater receiver reads the same extras
                            // from its SAVED broadcast to fire autoplay.
                            Intent updaterIntent = new Intent("com.example.oumkaltoum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.oumkaltoum.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.example.oumkaltoum.extra.KEY", uri);
                            updaterIntent.putExtra("com.example.oumkaltoum.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Shows the file name without its directory, plus a determinate bar, on the shared
            // notification.
            if ("com.example.oumkaltoum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.example.oumkaltoum.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.isCached(uri))) {
                    long bytesRead = intent.getLongExtra("com.example.oumkaltoum.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.oumkaltoum.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.example.oumkaltoum.extra.TO_PATH");
                    // File name without the directory part
                    String name = "";
                    if (path != null) {
                        name = path;
                        // Example: /data/files/song.mp3 gives song.mp3. A path with only
                        // backslashes is split on the last backslash, and a name with neither
                        // separator is shown whole.
                        int index = name.lastIndexOf('/');
                        if (index < 0) {
                            index = name.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            name = name.substring(index + 1);
                        }
                    }
                    // Both byte counts are narrowed to int for setProgress, so values above
                    // Integer.MAX_VALUE do not fit and wrap around.
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)totalBytes, (int)bytesRead, false /*indeterminate*/)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Queue and count handling match DOWNLOADED, but the state becomes CANCELLED and no
            // DOWNLOADED broadcast is sent. A cancellation for another map whose uri the current
            // map does not hold is ignored.
            if ("com.example.oumkaltoum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.oumkaltoum.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.isCached(uri))) {
                    cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                    boolean inQueue = isCurrent || isQueued(uri);
                    // Remove from queue and decrement active downloads
                    if (queuedFiles != null) {
                        queuedFiles.remove(uri);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    if (inQueue) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Stop foreground
                            stopForeground(true /*removeNotification*/);
                        }
                    }
                }
            }
            // A non-empty ERROR_MESSAGE goes out in the FILE extra of an ERROR broadcast through
            // the one-argument overload. Without a message, an ERROR with an empty FILE is sent.
            if ("com.example.oumkaltoum.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.oumkaltoum.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.isCached(uri))) {
                    cacheMap.setState(uri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.example.oumkaltoum.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(message);
                    }
                    else {
                        broadcastError();
                    }
                    boolean inQueue = isCurrent || isQueued(uri);
                    // Remove from queue and decrement active downloads
                    if (queuedFiles != null) {
                        queuedFiles.remove(uri);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    if (inQueue) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Stop foreground
                            stopForeground(true /*removeNotification*/);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads from the current map; with no map, CacheItem.empty() is returned instead of null.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(uri, status);
        }
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    /**
     * Gives the same answer as isCached, from the current map.
     */
    public final boolean isInCache(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    /**
     * Returns an empty string, not null, when there is no map.
     */
    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    public final void setDownloaded(String uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Acts only on saver broadcasts for savingFile, so results of a save that a later one replaced
     * are dropped. Every outcome clears savingFile and starts the load waiting in pendingFile, so
     * a queued load always waits for the save to end. Only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.oumkaltoum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.oumkaltoum.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The save's start time is used, so a change stamped while the save ran stays
                    // unsaved. Example: a save starts at 5000, a change comes at 5200 and SAVED
                    // arrives at 5400; lastSaveTime becomes 5000, and 5200 > 5000 keeps
                    // hasUnsavedChanges true.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.example.oumkaltoum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.oumkaltoum.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.example.oumkaltoum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.oumkaltoum.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the end of updating a map that was not current when its download finished. SAVED
     * fires autoplay when asked and always broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR each
     * remove a still-queued uri and lower the active count. A uri already gone from the queue
     * leaves the count alone, so each download is counted down once across both receivers.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.oumkaltoum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.example.oumkaltoum.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.example.oumkaltoum.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.oumkaltoum.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.oumkaltoum.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // If the downloader receiver already removed this uri, the count is not
                    // lowered a second time here.
                    if (isQueued(uri)) {
                        // Remove from queue
                        if (queuedFiles != null) {
                            queuedFiles.remove(uri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Stop foreground
                            stopForeground(true /*removeNotification*/);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.example.oumkaltoum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.oumkaltoum.extra.KEY");
                if (uri != null && uri.length() > 0 && isQueued(uri)) {
                    // Remove from queue
                    if (queuedFiles != null) {
                        queuedFiles.remove(uri);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        // Stop foreground
                        stopForeground(true /*removeNotification*/);
                    }
                }
            }
            else if ("com.example.oumkaltoum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.oumkaltoum.extra.KEY");
                if (uri != null && uri.length() > 0 && isQueued(uri)) {
                    // Remove from queue
                    if (queuedFiles != null) {
                        queuedFiles.remove(uri);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        // Stop foreground
                        stopForeground(true /*removeNotification*/);
                    }
                }
            }
        }
    }

    /**
     * Outgoing AudioCache broadcasts are local, carry the default category and name their file or
     * uri in extras.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.oumkaltoum.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oumkaltoum.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.oumkaltoum.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oumkaltoum.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts a loader in merge mode for another file, unless it is the current file or an earlier
     * merge flagged it not found. Replies carrying MERGE_AND_DELETE are handled by the loader
     * receiver. filename must not be null, since its length is read first.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                // Load the file so that it is merged into the current cache
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.oumkaltoum.extra.FILENAME", filename);
                // Merge
                intent.putExtra("com.example.oumkaltoum.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switches the current map to filename; the same name does nothing, and null throws because
     * length is read first. With a current file, the outgoing map is registered and saved under
     * its own name, and the selected map replaces it without merging. With no current file yet,
     * the in-memory items are merged into the selected map instead.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap == null) {
                switchCache(filename, false);
            }
            else {
                if (filename.equals(currentFile)) {
                    // If new cacheMap is same as old one
                    return;
                }
                else {
                    if (currentFile != null && currentFile.length() > 0) {
                        // Save the current map to its file before switching
                        registerCache(currentFile, cacheMap);
                        saveToCache(currentFile);
                    }
                    else {
                        // No current file yet: keep the items already in memory
                        switchCache(filename, true);
                        return;
                    }
                    switchCache(filename, false);
                }
            }
        }
    }

    /**
     * Starts the loader unless this same file is already loading. loadingFile is set before
     * startService, and a pending request for the same file is cleared because it is now under
     * way. A plain LOADED result is applied only if filename is still currentFile when it arrives.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                // Start loading unless this file is already being loaded
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.oumkaltoum.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes. A plain load applies only while its file is current. A
     * merge-mode load hands the current map to the loaded map's mergeFrom and keeps the loaded map
     * under currentFile. It then deletes the merged file and flags it not found, so mergeCache
     * skips it later.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.oumkaltoum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.oumkaltoum.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.oumkaltoum.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                newCache.deleteCallback = deleteCallback;
                                newCache.statusListener = statusCallback;
                                // The loaded map becomes current and is registered under
                                // currentFile, the name the next save writes it to.
                                if (newCache != cacheMap && cacheMap != null) {
                                    newCache.mergeFrom(cacheMap);
                                }
                                cacheMap = newCache;
                                // Save the cache
                                registerCache(currentFile, cacheMap);
                                // Delete the file
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // ignore result
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Deleted, so add to not found list
                                markNotFound(AudioCacheService.this, filename);
                                // Dropping the other file's entry leaves the merged map registered
                                // only under currentFile.
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Mark the cache as changed, so if the app is quit, then it will get saved
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else {
                        if (filename.equals(currentFile)) {

                            // With restore, if the registry now holds a different map for this
                            // name, the map that was current until now is merged into it before
                            // the swap.
                            switchCache(filename, true);

                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            // Mark the cache as changed, so if the app is quit, then it will get saved
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.example.oumkaltoum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.oumkaltoum.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.example.oumkaltoum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.oumkaltoum.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.oumkaltoum.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.example.oumkaltoum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.oumkaltoum.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.oumkaltoum.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.oumkaltoum.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oumkaltoum.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * TO_PATH carries the deleted file's path, passed in as filename.
     */
    final void broadcastDeleted(String uri, String filename) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.example.oumkaltoum.AudioCache.broadcast.DELETED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.example.oumkaltoum.extra.FROM_URI", uri);
        downloadedIntent.putExtra("com.example.oumkaltoum.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.example.oumkaltoum.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.example.oumkaltoum.extra.FROM_URI", uri);
        downloadedIntent.putExtra("com.example.oumkaltoum.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * FILE carries what statusCallback passes, an item's uri. STATUS carries the enum constant's
     * name, which CacheState.valueOf can read back.
     */
    private void broadcastStatusChanged(String filename, CacheItem.CacheState status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.oumkaltoum.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.oumkaltoum.extra.STATUS", status.name());
        statusIntent.putExtra("com.example.oumkaltoum.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Generic error: FILE is empty and no ERROR_MESSAGE is set.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.oumkaltoum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oumkaltoum.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the message in the FILE extra rather than ERROR_MESSAGE, unlike the two-argument
     * overload below.
     */
    private void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.oumkaltoum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oumkaltoum.extra.FILE", message);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries both the message and the uri or path it concerns.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.oumkaltoum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oumkaltoum.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.oumkaltoum.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * ArraySet keeps each uri once, so marks from both download and DOWNLOADING broadcasts do not
     * grow the set.
     */
    private void markQueued(String uri) {
        if (queuedFiles == null) {
            queuedFiles = new ArraySet<String>();
        }
        queuedFiles.add(uri);
    }

    /**
     * False when the set is null, which is the case whenever the queue is empty.
     */
    final boolean isQueued(String uri) {
        return (queuedFiles != null) && uri != null && queuedFiles.contains(uri);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Optional listener that statusCallback calls after broadcasting each change; it is skipped
     * while null.
     */
    private StatusListener statusListener;

    /**
     * Progress goes to the current map only and is dropped when there is none.
     */
    public final void setProgress2(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
}
