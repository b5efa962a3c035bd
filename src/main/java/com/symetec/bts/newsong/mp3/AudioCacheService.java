/*
 * Runs a long-lived Android service that owns one current AudioCacheMap of audio items keyed by
 * URI. It starts downloads, deletions and whole-cache saves and loads by sending intents to other
 * services, and re-announces every outcome as a local broadcast. The results of that work come
 * back as local broadcasts to four inner receivers, which are registered in onCreate and
 * unregistered in onDestroy. Caches travel between services by filename through the static sCaches
 * registry. savingFilename, loadingFilename, pendingDownloads and activeDownloads match those
 * results to the work in flight. Whether the cache needs saving is decided by comparing
 * lastChangeTime with lastSaveTime.
 */
package com.symetec.bts.newsong.mp3;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * The receivers and the lifecycle callbacks all read and write the same fields, above all
 * currentCache and currentKey, and they run on the main thread because local broadcasts and
 * service callbacks are delivered there.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Static registry from cache filename to map, shared by every instance. It stays null until
     * the first registerCache call, so each reader checks for null first.
     */
    private static Map<String, AudioCacheMap> sCaches;
    /**
     * Filename of the current cache, or empty while none has been selected; selectCache treats
     * empty specially by merging the unnamed cache into the first one selected.
     */
    private String currentKey = "";

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Declared before currentCache because field initializers run in order, so the map built below
     * receives this listener and not null. Every map made current gets it, either at construction
     * or by assignment.
     */
    private AudioCacheMap.EvictionListener evictionListener =
            new AudioCacheMap.EvictionListener() {
                @Override
                public void onEvicted(@NonNull String key, @NonNull String value, boolean deleted) {
                    // A removed file is announced as DELETED; a failed removal becomes an ERROR
                    // broadcast whose message names the file path.
                    if (deleted) {
                        broadcastDeleted(key, value);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, value));
                    }
                }

            };

    /**
     * Starts as an empty, unnamed map; onCreate attaches statusCallback, since this initializer
     * runs before it.
     */
    private AudioCacheMap currentCache =
            new AudioCacheMap(getDefaultCacheSize(), evictionListener);

    /**
     * Counts the downloads that still hold the foreground notification. Each
     * showForegroundNotification call adds one, and each end of a download tracked as active takes
     * one away. At zero or below it is reset to 0, a dirty cache is saved and the notification is
     * removed.
     */
    private int activeDownloads;

    /**
     * Optional in-process listener, told about each status change after the broadcast has been
     * sent.
     */
    private StatusListener statusListener;

    /**
     * Installed on every map made current, so any status change marks the cache dirty and is
     * broadcast as STATUS_CHANGE with the status name and the key.
     */
    private CacheListener.StatusListener statusCallback = new CacheListener.StatusListener() {
        public void onStatusChanged(final @NonNull String key,
                                    final @NonNull CacheItem.ItemStatus status) {

            // Any change stamped here keeps isDirty true until a save that started later than this
            // moment reports SAVED.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.symetec.bts.newsong.mp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.symetec.bts.newsong.mp3.extra.STATUS", status.name());
            intent.putExtra("com.symetec.bts.newsong.mp3.extra.FILE", key);

            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Filename of the save in flight, or empty. It blocks a second save of the same name, and only
     * saver results with this name are acted on.
     */
    private String savingFilename;
    /**
     * Filename of the regular load in flight, or empty; loader CANCELLED, FILE_NOT_FOUND and ERROR
     * results are honoured only for this name.
     */
    private String loadingFilename;
    /**
     * A load to start as soon as the in-flight save reports in any way; empty means none is
     * waiting.
     */
    private String pendingLoadKey = "";

    /**
     * Example: a change at 1000 and a save starting at 2000 give lastSaveTime 2000 on SAVED, so
     * the cache is clean; a change at 2500 during that save makes it dirty again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Each receiver is non-null only while registered, which lets onCreate and onDestroy skip ones
     * already handled.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs whose download end has not yet been seen. The set is created lazily and set back to
     * null once it empties, so null means none.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so content text and progress set by one caller remain until the next
     * caller sets them.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Every call adds one to activeDownloads even though startForeground with the same id just
     * replaces the one notification, so the counter records how many download ends must arrive
     * before it goes away.
     */
    private void showForegroundNotification(final Notification notification) {

        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);

    }

    //region Map of Caches
    public static void registerCache(final @Nullable String key,
                                     final @Nullable AudioCacheMap cache) {
        // A null or empty key is ignored. A null cache removes the entry, so this call both adds
        // and removes.
        if (key == null || key.length() <= 0) {
            return;
        }

        if (sCaches == null) {

            // ConcurrentHashMap rejects null keys and values, which is why both are checked before
            // any put.
            sCaches = new ConcurrentHashMap<>();

        }

        if (cache != null) {

            sCaches.put(key, cache);

        } else {

            sCaches.remove(key);

        }

    }

    /**
     * Returns null for a null or empty key, before any registration, or for a name not registered.
     */
    public static @Nullable AudioCacheMap getCache(final @Nullable String key) {

        if (key == null || key.length() <= 0 || sCaches == null) {
            return null;
        }

        return sCaches.get(key);
    }
    //endregion

    //region Missing Files
    private static void markNotFound(final @NonNull Context context,
                                     final @Nullable String key) {
        // Records the key in the private "AudioCacheService" preferences as "notfound_" plus the
        // key, which makes mergeCache skip that file from then on.
        if (key == null || key.length() <= 0) {
            return;
        }

        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);

        if (prefs == null) {

            return;

        }

        final SharedPreferences.Editor editor = prefs.edit();

        if (editor == null) {

            return;

        }

        editor.putBoolean("notfound_" + key, true);

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
    //endregion

    //region Saving or Loading
    private void saveCache(final @Nullable String key) {

        // Saves the current map under the given key, which may differ from currentKey when
        // SAVE_CACHE carries its own FILENAME.
        startSaver(key, currentCache);

    }

    /**
     * Used where downloads finish and on destroy, so the current cache is written only when it has
     * changed since the last completed save.
     */
    private void saveIfChanged() {

        if (isDirty()) {

            startSaver(currentKey, currentCache);

        }

    }

    private void startSaver(final @Nullable String filename, final @Nullable AudioCacheMap map) {
        // Only a repeat of the filename already being saved is refused. A save of another name
        // goes ahead and replaces savingFilename, after which results for the earlier save no
        // longer match in the saver receiver.
        if (filename == null || filename.length() <= 0 ||
                map == null || filename.equals(savingFilename)) {

            return;

        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // The intent carries only the filename, so the map is registered under that name first.
        registerCache(filename, map);

        intent.putExtra("com.symetec.bts.newsong.mp3.extra.FILENAME", filename);

        savingFilename = filename;

        // Taken before the save starts; AudioCacheSaverReceiver copies it to lastSaveTime, so
        // changes made while the save runs still count as unsaved.
        saveStartTime = System.currentTimeMillis();

        // On Android O and later, a service started this way has to call startForeground soon
        // after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    final void loadCache(final @Nullable String filename) {
        // A second request for the load already in flight is ignored; other names go ahead and
        // replace loadingFilename.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.symetec.bts.newsong.mp3.extra.FILENAME", filename);

        loadingFilename = filename;

        startService(intent);

        // If this load was the one waiting, it no longer needs to be started once the save ends.
        if (filename.equals(pendingLoadKey)) {
            pendingLoadKey = "";
        }
    }

    /**
     * With merge false, the entries of the outgoing map are left behind, so callers save that map
     * first if they want to keep it.
     */
    private void switchCache(final @NonNull String filename, final boolean merge) {

        // A registered map is switched to at once; otherwise an empty placeholder is made current
        // while the file loads.
        AudioCacheMap newCache = getCache(filename);

        if (newCache == null) {

            AudioCacheMap oldCache = currentCache;

            // The placeholder is current straight away, so items set during the load land in it;
            // with statusCallback attached, those changes also mark the cache dirty.
            currentCache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
            currentCache.statusCallback = statusCallback;

            // The placeholder takes the outgoing entries when merge is set, and hands them on to
            // the loaded cache when LOADED arrives.
            if (merge && oldCache != null) {

                currentCache.merge(oldCache);

            }

            // Registering the placeholder under the new name lets the LOADED handler's later
            // switchCache call find a map for that name, even if it is this placeholder.
            registerCache(filename, currentCache);

            // The result comes back through AudioCacheLoaderReceiver, which calls switchCache
            // again for this name only while it is still currentKey.
            loadCache(filename);

        } else {

            // A map taken from the registry may have been built without this service's listeners,
            // so both are attached before it becomes current.
            newCache.evictionListener = evictionListener;
            newCache.statusCallback = statusCallback;

            // Skipped when the map is already current, for example when LOADED finds the
            // placeholder itself still registered.
            if (merge && currentCache != null && newCache != currentCache) {

                newCache.merge(currentCache);

            }

            currentCache = newCache;

        }

        // Set in both branches, so currentKey always names the map that has just been made
        // current.
        currentKey = filename;

    }

    // Makes the named cache the current one, saving the previous one first.
    public final void selectCache(final @NonNull String filename) {

        // An empty name is ignored, and so is the name already current.
        if (filename.length() <= 0) {
            return;
        }

        if (currentCache != null) {

            if (filename.equals(currentKey)) {
                return;
            }

            // With no name for the current map it cannot be saved, so its entries are merged into
            // the newly selected cache instead.
            if (currentKey == null || currentKey.length() <= 0) {

                switchCache(filename, true);

                return;

            }

            // Re-registering first makes the outgoing map reachable under its own name for the
            // save that follows.
            registerCache(currentKey, currentCache);

            saveCache(currentKey);

        }

        // Also reached when currentCache is null after onDestroy; then nothing is saved or merged.
        switchCache(filename, false);

    }

    /**
     * Asks the loader to read another cache file so the current entries can be folded into it and
     * that file deleted. Files marked as not found, and the current file, are skipped. The work
     * finishes in the MERGE_AND_DELETE branch of AudioCacheLoaderReceiver, and loadingFilename is
     * not changed here.
     */
    public final void mergeCache(final @NonNull String filename) {

        if (filename.length() <= 0) {
            return;
        }

        boolean bMissingFile = false;

        SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            bMissingFile = prefs.getBoolean("notfound_" + filename, false);
        }

        if (bMissingFile || filename.equals(currentKey)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.symetec.bts.newsong.mp3.extra.FILENAME", filename);
        intent.putExtra("com.symetec.bts.newsong.mp3.extra.MERGE_AND_DELETE", true);

        startService(intent);

    }
    //endregion

    //region Saver Receiver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Each of the three results is acted on only for the filename in savingFilename. Each one
         * clears savingFilename and starts any deferred load, so a failure never blocks the loads
         * that follow.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();

            if ("com.symetec.bts.newsong.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    // lastSaveTime is only set when the save reported is the one in flight.
                    // Cancelled or failed saves leave the cache dirty. It is the time the save
                    // started, so changes made while it ran keep the cache dirty.
                    lastSaveTime = saveStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.symetec.bts.newsong.mp3.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    savedIntent.putExtra("com.symetec.bts.newsong.mp3.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(savedIntent);

                    // Clearing the name allows a new save of the same file to start.
                    savingFilename = "";

                    // The deferred load is started only now that the save has ended, and it is
                    // then cleared so it runs once.
                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        loadCache(pendingLoadKey);
                        pendingLoadKey = "";
                    }

                }

            } else if ("com.symetec.bts.newsong.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    // A cancelled save leaves lastSaveTime unchanged, so the cache stays dirty and
                    // the next saveIfChanged tries again.
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        loadCache(pendingLoadKey);
                        pendingLoadKey = "";
                    }

                }

            } else if ("com.symetec.bts.newsong.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    // broadcastError sends an ERROR with an empty FILE extra, since a failed save
                    // has no item key to report.
                    broadcastError();

                    savingFilename = "";

                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        loadCache(pendingLoadKey);
                        pendingLoadKey = "";
                    }

                }

            }

        }

    }
    //endregion

    //region Loader Receiver
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Regular loads and merge loads share these actions and are told apart by the
         * MERGE_AND_DELETE extra.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();

            if ("com.symetec.bts.newsong.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.FILENAME");

                if (filename != null && filename.length() > 0) {

                    boolean bMergeAndDelete = intent.getBooleanExtra(
                            "com.symetec.bts.newsong.mp3.extra.MERGE_AND_DELETE", false);

                    if (bMergeAndDelete) {

                        // A merge of the file that is already current is ignored, so a file is
                        // never folded into itself and deleted.
                        if (!filename.equals(currentKey)) {

                            // If no map is registered under this name, the merge result is dropped
                            // and nothing is broadcast.
                            AudioCacheMap oldCache = getCache(filename);

                            if (oldCache != null) {

                                oldCache.evictionListener = evictionListener;
                                oldCache.statusCallback = statusCallback;

                                // The current entries are merged into the loaded map, which then
                                // replaces the current one.
                                if (oldCache != currentCache && currentCache != null) {
                                    oldCache.merge(currentCache);
                                }

                                currentCache = oldCache;

                                // Registered under currentKey and not under the merged file's
                                // name, so the current name now points at the combined map while
                                // currentKey stays the same.
                                registerCache(currentKey, currentCache);

                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory.
                                File file = getFileStreamPath(filename);

                                String path = file.getAbsolutePath();

                                if (file.exists()) {

                                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                        @Override
                                        public void onResult(final boolean success) {
                                            // the result of removing the merged file is ignored
                                        }
                                    }).execute(path);
                                }

                                // Marking the name means later mergeCache calls skip it even
                                // though its file is being deleted.
                                markNotFound(AudioCacheService.this, filename);

                                if (sCaches != null) {

                                    // Drops the merged file's entry, since that map now lives only
                                    // under currentKey.
                                    sCaches.remove(filename);

                                }

                                // The merge changed the current cache, so it is marked dirty and
                                // gets saved later.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(filename);

                                return;

                            }
                        }

                    } else {

                        // A load result for a cache that is no longer selected is dropped without
                        // a broadcast.
                        if (filename.equals(currentKey)) {

                            // With the name still current, switchCache takes the branch for a
                            // registered map and merges the placeholder's entries into the loaded
                            // map.
                            switchCache(filename, true);

                            if (filename.equals(pendingLoadKey)) {
                                pendingLoadKey = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFilename = "";

                        }

                    }

                }


            } else if ("com.symetec.bts.newsong.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);

                    loadingFilename = "";

                }

            } else if ("com.symetec.bts.newsong.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.FILENAME");

                boolean bMergeAndDelete = intent.getBooleanExtra(
                        "com.symetec.bts.newsong.mp3.extra.MERGE_AND_DELETE", false);

                // A missing merge source is simply recorded as not found, while a missing file for
                // a regular load is reported as an error.
                if (bMergeAndDelete) {

                    markNotFound(AudioCacheService.this, filename);

                } else {

                    if (filename != null && filename.equals(loadingFilename)) {

                        broadcastError();

                        loadingFilename = "";

                    }

                }


            } else if ("com.symetec.bts.newsong.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.FILENAME");

                boolean bMergeAndDelete = intent.getBooleanExtra(
                        "com.symetec.bts.newsong.mp3.extra.MERGE_AND_DELETE", false);

                // Merge loads that fail are dropped silently and leave the current cache as it is.
                if (bMergeAndDelete) {

                    // do nothing

                } else {

                    if (filename != null && filename.equals(loadingFilename)) {

                        broadcastError();

                        loadingFilename = "";

                    }

                }

            }

        }

    }
    //endregion

    //region FileDownloader Receiver
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Each result is matched by its FROM_URI. An item is handled when its download was started
         * under the current cache name, or when the current map tracks the URI.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();

            // The cache filename the download was started under (see the AUDIO_CACHE_FILENAME
            // extra in download), not the currently selected cache.
            String downloadCacheKey = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.AUDIO_CACHE_FILENAME");

            boolean bForeground = false;

            // bForeground is true only when the download still belongs to the cache selected now;
            // a download from a cache that has since been switched away from is false.
            if (downloadCacheKey != null && downloadCacheKey.equals(currentKey)) {

                bForeground = true;

            }

            if ("com.symetec.bts.newsong.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String uri = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.FROM_URI");

                // download() has usually added the URI already; adding it to the set a second time
                // changes nothing.
                if (uri != null && uri.length() > 0 && (bForeground || currentCache.isTracked(uri))) {

                    String fullPath = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.TO_PATH");

                    currentCache.setStatus(uri, CacheItem.ItemStatus.DOWNLOADING);

                    addPendingDownload(uri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.symetec.bts.newsong.mp3.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    downloadingIntent.putExtra("com.symetec.bts.newsong.mp3.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.symetec.bts.newsong.mp3.extra.TO_PATH", fullPath);

                    broadcastManager.sendBroadcast(downloadingIntent);

                }

            }

            // DOWNLOADING is checked by a separate if, but since an action has one value, at most
            // one branch runs.
            if ("com.symetec.bts.newsong.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String uri = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (bForeground || currentCache.isTracked(uri)) {

                        String fullPath = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.TO_PATH");

                        // The stored flag is set before the status, so listeners that see
                        // DOWNLOADED also find the item stored.
                        currentCache.setStored(uri, true);
                        currentCache.setStatus(uri, CacheItem.ItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.symetec.bts.newsong.mp3.extra.AUTOPLAY", false);

                        if (autoplay) {

                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.symetec.bts.newsong.mp3.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {

                                try {
                                    // Fires the caller's autoplay intent; a cancelled
                                    // PendingIntent is ignored and the item stays downloaded.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException xcp) {
                                    // do nothing
                                }
                            }
                        }

                        // Worked out before the URI leaves pendingDownloads, because isPending
                        // would be false afterwards.
                        boolean bActive = (bForeground || isPending(uri));

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(uri);

                            if (pendingDownloads.isEmpty()) {

                                pendingDownloads = null;

                            }
                        }

                        broadcastDownloaded(uri, fullPath);

                        if (bActive) {

                            activeDownloads--;

                            if (activeDownloads <= 0) {

                                activeDownloads = 0;

                                // The cache is saved before the notification goes, so the new
                                // stored state is written once the last download ends.
                                saveIfChanged();

                                stopForeground(true);

                            }

                        }

                    }

                    // A tracked but not current download runs both branches: the current map is
                    // updated, and the updater is also asked to record it.
                    if (!bForeground) {

                        String fullPath = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.TO_PATH");

                        if (downloadCacheKey != null && downloadCacheKey.length() > 0 &&
                                fullPath != null && fullPath.length() > 0) {

                            // Hands the result to AudioCacheUpdater with the cache filename the
                            // download was started under, so that cache file records the item.
                            Intent i = new Intent("com.symetec.bts.newsong.mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied first; the three puts after them then set the filename, key
                            // and path.
                            i.putExtras(intent.getExtras());

                            i.putExtra("com.symetec.bts.newsong.mp3.extra.AUDIO_CACHE_FILENAME", downloadCacheKey);
                            i.putExtra("com.symetec.bts.newsong.mp3.extra.KEY", uri);
                            i.putExtra("com.symetec.bts.newsong.mp3.extra.PATH", fullPath);

                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, i);

                        }

                    }

                }

            } else if ("com.symetec.bts.newsong.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String uri = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (bForeground || currentCache.isTracked(uri))) {

                    // Both values default to 0 when an extra is missing.
                    long progress = intent.getLongExtra("com.symetec.bts.newsong.mp3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.symetec.bts.newsong.mp3.extra.TOTAL_BYTES", 0);

                    String fullPath = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.TO_PATH");
                    String fileName = "";

                    if (fullPath != null) {

                        // Falls back to a backslash when no slash is found. Example:
                        // "/files/a/song.mp3" gives "song.mp3", and a path with neither separator
                        // is used whole.
                        int index = fullPath.lastIndexOf('/');

                        if (index < 0) {

                            index = fullPath.lastIndexOf('\\');

                        }

                        if (index >= 0) {

                            fileName = fullPath.substring(index + 1);

                        } else {

                            fileName = fullPath;

                        }

                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Uses the foreground notification's id, so the progress replaces that
                    // notification and does not add another.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }

            } else if ("com.symetec.bts.newsong.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String uri = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (bForeground || currentCache.isTracked(uri))) {

                    currentCache.setStatus(uri, CacheItem.ItemStatus.CANCELLED);

                    // The foreground count is lowered only for a download tracked as active,
                    // matching the increment made when it started.
                    if (bForeground || isPending(uri)) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(uri);

                            if (pendingDownloads.isEmpty()) {

                                pendingDownloads = null;

                            }

                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);

                        }

                    }


                }

            } else if ("com.symetec.bts.newsong.mp3.FileDownloader.broadcast.ERROR".equals(action)) {

                String uri = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (bForeground || currentCache.isTracked(uri))) {

                    currentCache.setStatus(uri, CacheItem.ItemStatus.ERROR);

                    String error = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.ERROR_MESSAGE");

                    // With a message, the error names the URI; without one, the generic ERROR with
                    // an empty FILE is sent.
                    if (error != null && error.length() > 0) {

                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.symetec.bts.newsong.mp3.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        errorIntent.putExtra("com.symetec.bts.newsong.mp3.extra.ERROR_MESSAGE", error);
                        errorIntent.putExtra("com.symetec.bts.newsong.mp3.extra.FILE", uri);

                        broadcastManager.sendBroadcast(errorIntent);

                    } else {

                        broadcastError();

                    }

                    if (bForeground || isPending(uri)) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(uri);

                            if (pendingDownloads.isEmpty()) {

                                pendingDownloads = null;

                            }

                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);

                        }

                    }


                }

            }

        }

    }

    //endregion

    //region Updater Receiver
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * These results come from the updater started for downloads of a cache that was not
         * current; KEY is the item's URI.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();

            if ("com.symetec.bts.newsong.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.KEY");

                if (key != null && key.length() > 0) {

                    String fullPath = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.symetec.bts.newsong.mp3.extra.AUTOPLAY", false);

                    if (autoplay) {

                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.symetec.bts.newsong.mp3.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {

                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException xcp) {
                                // do nothing
                            }
                        }
                    }

                    // isPending implies pendingDownloads is non-null, so removing from it here
                    // cannot meet a null set.
                    if (isPending(key)) {

                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {

                            pendingDownloads = null;

                        }

                        broadcastDownloaded(key, fullPath);

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);

                        }

                    } else {

                        // A download no longer pending is still announced, but the foreground
                        // count is left alone.
                        broadcastDownloaded(key, fullPath);

                    }

                }

            } else if ("com.symetec.bts.newsong.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.KEY");

                // Cancelled and failed updates only release the bookkeeping; no broadcast is sent
                // for them.
                if (key != null && key.length() > 0 && isPending(key)) {

                    pendingDownloads.remove(key);

                    if (pendingDownloads.isEmpty()) {

                        pendingDownloads = null;

                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {

                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);

                    }

                }

            } else if ("com.symetec.bts.newsong.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key)) {

                    pendingDownloads.remove(key);

                    if (pendingDownloads.isEmpty()) {

                        pendingDownloads = null;

                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {

                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);

                    }

                }

            }

        }

    }
    //endregion

    //region Service Binder
    @Override
    public IBinder onBind(Intent intent) {

        // Each bind gets a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);

    }

    @Override
    public boolean onUnbind(Intent intent) {

        /* Return true if you would like to have the service's onRebind()
         * method later called when new clients bind to it. */
        return true;

    }
    //endregion

    //region Service Lifecycle
    @Override
    public void onCreate() {

        super.onCreate();

        // Set before any receiver is registered and before any broadcast is sent, since every
        // broadcast in this service goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The id "audio_cache" must match the channel given to the builder in
            // getNotificationBuilder. Channels only exist from Android O, hence the version check.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);

        }

        // A map missing after onDestroy, or the shared EMPTY value, is replaced so the service
        // always has a real map to write into.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {

            currentCache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);

        }

        currentCache.statusCallback = statusCallback;

        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.symetec.bts.newsong.mp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.symetec.bts.newsong.mp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.symetec.bts.newsong.mp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.symetec.bts.newsong.mp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.symetec.bts.newsong.mp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            broadcastManager.registerReceiver(downloaderReceiver, filter);

        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.symetec.bts.newsong.mp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.symetec.bts.newsong.mp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.symetec.bts.newsong.mp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            broadcastManager.registerReceiver(saverReceiver, filter);

            // Registering the saver receiver also resets savingFilename, since results of a save
            // begun before registration cannot be matched.
            savingFilename = "";

        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.symetec.bts.newsong.mp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.symetec.bts.newsong.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.symetec.bts.newsong.mp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.symetec.bts.newsong.mp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            broadcastManager.registerReceiver(loaderReceiver, filter);

            loadingFilename = "";

        }

        if (updaterReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.symetec.bts.newsong.mp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.symetec.bts.newsong.mp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.symetec.bts.newsong.mp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            broadcastManager.registerReceiver(updaterReceiver, filter);

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // Starting the service is the whole effect of START.
        if (action.equals("com.symetec.bts.newsong.mp3.AudioCache.action.START")) {
            // nothing to do

        } else if (action.equals("com.symetec.bts.newsong.mp3.AudioCache.action.SAVE_CACHE")) {

            String path = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.FILENAME");

            // Without a FILENAME extra the current name is used; if both are empty, startSaver
            // ignores the request.
            if ((path == null || path.length() == 0) &&
                    currentKey != null && currentKey.length() > 0) {

                path = currentKey;

            }

            if (intent.getBooleanExtra("com.symetec.bts.newsong.mp3.extra.ONLY_IF_CHANGED", false)) {
                if (isDirty()) {
                    saveCache(path);
                }
            } else {
                saveCache(path);
            }

        } else if (action.equals("com.symetec.bts.newsong.mp3.AudioCache.action.LOAD_CACHE")) {

            String path = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.FILENAME");

            if ((path == null || path.length() == 0) &&
                    currentKey != null && currentKey.length() > 0) {

                path = currentKey;

            }

            // Only starts the load; the current cache changes only if the LOADED result names
            // currentKey.
            loadCache(path);

        } else if (action.equals("com.symetec.bts.newsong.mp3.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.symetec.bts.newsong.mp3.AudioCache.action.DOWNLOAD")) {

            String uri = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.FROM_URI");

            boolean bOverwrite = intent.getBooleanExtra("com.symetec.bts.newsong.mp3.extra.OVERWRITE", false);

            boolean bAutoplay = intent.getBooleanExtra("com.symetec.bts.newsong.mp3.extra.AUTOPLAY", false);

            PendingIntent pendingIntent = intent.getParcelableExtra("com.symetec.bts.newsong.mp3.extra.AUTOPLAY_INTENT");

            // The boolean result of download is ignored here; callers learn the outcome from
            // broadcasts.
            download(uri, bOverwrite, bAutoplay, pendingIntent);

        } else if (action.equals("com.symetec.bts.newsong.mp3.AudioCache.action.DELETE")) {

            String uri = intent.getStringExtra("com.symetec.bts.newsong.mp3.extra.FROM_URI");

            deleteItem(uri);

        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are waiting.
        return START_NOT_STICKY;

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        /* This is called if the service is currently running
         * and the user has removed a task that comes from
         * the service's application.*/
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no result arrives once the cache below has been
        // released.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {

            broadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;

            savingFilename = "";

        }

        if (loaderReceiver != null) {

            broadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loadingFilename = "";

        }

        if (updaterReceiver != null) {

            broadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;

        }

        // Must run while currentKey and currentCache are still set, because saveIfChanged saves
        // them under those names.
        saveIfChanged();

        if (currentCache != null) {
            // The map may still be held in sCaches, so its callbacks are removed so it can no
            // longer reach this destroyed service.
            currentCache.statusCallback = null;
            currentCache.evictionListener = null;
        }

        // From here on the public accessors return their defaults, and download and deleteItem
        // return false.
        currentCache = null;

        super.onDestroy();

    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();

    }
    //endregion

    //region Public functions
    LocalBroadcastManager broadcastManager;

    /**
     * Like the other accessors below, it passes the call to the current map and falls back to a
     * default when there is none.
     */
    public final boolean isTracked(final @Nullable String uri) {

        if (currentCache != null) {

            return currentCache.isTracked(uri);

        }

        return false;

    }

    public final boolean isStored(final @Nullable String uri) {

        if (currentCache != null) {

            return currentCache.isStored(uri);

        }

        return false;

    }

    /**
     * Writes go to the current map only; when there is none, they are dropped silently.
     */
    public final void setItem(final @Nullable String key,
                              final int size,
                              final @Nullable CacheItem.ItemStatus status) {

        if (currentCache != null) {

            currentCache.setItem(key, size, status);

        }

    }

    public final void setItemSize(final @Nullable String key, final int val) {

        if (currentCache != null) {

            currentCache.setSize(key, val);

        }

    }

    public final void setItemStatus(final @Nullable String key, final @Nullable CacheItem.ItemStatus status) {

        if (currentCache != null) {

            currentCache.setStatus(key, status);

        }

    }

    public final void setItemFlag(final @Nullable String key, final boolean val) {

        if (currentCache != null) {

            currentCache.setStored(key, val);

        }

    }

    /**
     * Returns an empty string when no map is current, so callers should check for empty before
     * building a File.
     */
    public final String getFilePath(final @Nullable String key) {

        if (currentCache != null) {

            return currentCache.getFilePath(key);

        }

        return "";

    }

    public final String getItemDirectory(final @Nullable String key) {

        if (currentCache != null) {

            return currentCache.getItemDirectory(key);

        }

        return "";

    }

    public final String getCacheDirectory() {

        if (currentCache != null) {

            return currentCache.getDirectory();

        }

        return "";

    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map.
     */
    public final CacheItem getItem(final @Nullable String key) {

        if (currentCache != null) {

            return currentCache.getItem(key);

        }

        return CacheItem.empty();

    }

    /**
     * The comparison is strict: a change stamped at the same millisecond as the save start does
     * not count as dirty.
     */
    private boolean isDirty() {

        return lastChangeTime > lastSaveTime;

    }

    //region Downloads
    final boolean isPending(final @Nullable String uri) {

        // Handles a null set and a null URI, so it can be called before any download or with
        // missing extras.
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));

    }

    private void addPendingDownload(final @Nullable String uri) {

        // The set is created on first use and discarded again once emptied, so it only exists
        // while downloads are pending.
        if (pendingDownloads == null) {

            pendingDownloads = new ArraySet<>();

        }

        pendingDownloads.add(uri);

    }

    /**
     * Downloads without overwriting or autoplay, so a stored item whose file exists is reported as
     * already in the cache.
     */
    public final boolean downloadFile(final String uri) {

        return download(uri, false, false, null);

    }

    /**
     * Returns true when the download is already pending, when the stored file already exists, or
     * when a new download starts. Returns false when there is no cache, the URI is empty, or the
     * network is unavailable.
     */
    public final boolean download(final @Nullable String uri,
                                  final boolean bOverwrite,
                                  final boolean bAutoplay,
                                  final @Nullable PendingIntent pendingIntent) {

        if (isPending(uri)) {

            return true;

        }

        if (currentCache == null || uri == null || uri.length() <= 0) {
            return false;
        }

        // The stored flag is not enough on its own: if the file has disappeared, the item is
        // downloaded again.
        if (!bOverwrite && currentCache.isStored(uri)) {

            String fullPath = currentCache.getFilePath(uri);

            File file = new File(fullPath);

            if (file.exists()) {

                currentCache.setStatus(uri, CacheItem.ItemStatus.READY);

                broadcastAlreadyInCache(uri, fullPath);

                return true;

            }
        }

        if (!NetworkUtils.isAvailable()) {

            return false;

        }

        // Shown only once the download starts, since only its end result lowers activeDownloads
        // and removes the notification again.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        showForegroundNotification(notification);

        currentCache.setStatus(uri, CacheItem.ItemStatus.QUEUED);

        // mkdirs returns false when the directory already exists, so its result is not used.
        File file = new File(currentCache.getDirectory());
        file.mkdirs();

        // The generated name is saved in the map first, so getFilePath below returns the full
        // target path.
        String path = currentCache.createFileName(uri);

        currentCache.setFileName(uri, path);

        Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra("com.symetec.bts.newsong.mp3.extra.FROM_URI", uri);
        intent.putExtra("com.symetec.bts.newsong.mp3.extra.TO_PATH", currentCache.getFilePath(uri));
        intent.putExtra("com.symetec.bts.newsong.mp3.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.symetec.bts.newsong.mp3.extra.AUTOPLAY", bAutoplay);
        // Tags the download with the cache selected now; FileDownloaderReceiver compares it with
        // currentKey to decide where the result belongs.
        intent.putExtra("com.symetec.bts.newsong.mp3.extra.AUDIO_CACHE_FILENAME", currentKey);
        intent.putExtra("com.symetec.bts.newsong.mp3.extra.TIMESTAMP", System.currentTimeMillis());

        if (pendingIntent != null) {

            intent.putExtra("com.symetec.bts.newsong.mp3.extra.AUTOPLAY_INTENT", pendingIntent);

        }

        // The downloader is always sent OVERWRITE false; bOverwrite only decides whether the
        // stored-file check above is skipped.
        intent.putExtra("com.symetec.bts.newsong.mp3.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // text/html is listed as unacceptable, so an HTML response does not count as an audio
        // file.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.symetec.bts.newsong.mp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(intent);

        // Recorded after the start, so only downloads that have actually been started are pending.
        addPendingDownload(uri);

        return true;

    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. Status and counters change only when a
     * CANCELLED result reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(final @Nullable String uri) {

        if (currentCache == null || uri == null || uri.length() <= 0) {
            return;
        }

        CacheItem.ItemStatus status = currentCache.getStatus(uri);

        if (status == CacheItem.ItemStatus.QUEUED ||
                status == CacheItem.ItemStatus.DOWNLOADING) {

            Intent intent = new Intent("com.symetec.bts.newsong.mp3.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);

            intent.putExtra("com.symetec.bts.newsong.mp3.extra.FROM_URI", uri);
            intent.putExtra("com.symetec.bts.newsong.mp3.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.symetec.bts.newsong.mp3.extra.AUDIO_CACHE_FILENAME", currentKey);

            startService(intent);

        }

    }
    //endregion

    //region Deletion
    public final boolean deleteItem(final @Nullable String key) {

        // Returns false when there is no cache, the key is empty or the item is not stored, and
        // true once deletion has started or the flags have been reset.
        if (currentCache == null || key == null || key.length() <= 0) {
            return false;
        }

        if (!currentCache.isStored(key)) {
            return false;
        }

        final String filePath = currentCache.getFilePath(key);

        // The cache the delete began on, since the service may be destroyed or switch caches
        // before the task ends.
        final AudioCacheMap cache = currentCache;

        // An empty path returns true with nothing changed.
        if (filePath != null && filePath.length() > 0) {

            File file = new File(filePath);

            if (file.exists()) {

                // The outcome comes later: success clears the stored flag on the captured map and
                // sends DELETED, while failure sends an ERROR naming the path.
                new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                    @Override
                    public void onResult(final boolean success) {
                        if (success) {

                            cache.setStored(key, false);
                            cache.setStatus(key, CacheItem.ItemStatus.READY);

                            broadcastDeleted(key, filePath);

                        } else {

                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                                    filePath));

                        }

                    }

                }).execute(filePath);

            } else {

                // A file that is already gone just has its flags reset straight away, without a
                // broadcast.
                currentCache.setStored(key, false);
                currentCache.setStatus(key, CacheItem.ItemStatus.READY);

            }

        }

        return true;

    }
    //endregion

    //region Notification Builder
    private NotificationCompat.Builder getNotificationBuilder() {

        // The first call creates the builder; later calls return the same one, which the callers
        // then change before building.
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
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
    //endregion

    //region Broadcasts
    final void broadcastLoaded(final String filename) {

        // Sent for both regular and merge loads, carrying the loaded file's name.
        Intent intent = new Intent();
        intent.setAction("com.symetec.bts.newsong.mp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.symetec.bts.newsong.mp3.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);

    }

    final void broadcastCancelled(final String filename) {

        Intent intent = new Intent();
        intent.setAction("com.symetec.bts.newsong.mp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.symetec.bts.newsong.mp3.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Uses the same action as broadcastErrorMessage but sends an empty FILE and no message, so
     * receivers can tell a general failure from one about a specific item.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.symetec.bts.newsong.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.symetec.bts.newsong.mp3.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Carries both the item key and a readable message under the shared ERROR action.
     */
    final void broadcastErrorMessage(final @NonNull String key,
                                     final @NonNull String message) {

        Intent intent = new Intent();
        intent.setAction("com.symetec.bts.newsong.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.symetec.bts.newsong.mp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.symetec.bts.newsong.mp3.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Announces a deleted item by its URI and the path it occupied; the path may be null.
     */
    final void broadcastDeleted(final @NonNull String key,
                                final @Nullable String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.symetec.bts.newsong.mp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.symetec.bts.newsong.mp3.extra.FROM_URI", key);
        intent.putExtra("com.symetec.bts.newsong.mp3.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Also used for downloads completed through AudioCacheUpdater, so receivers get the same
     * action whichever cache the item belongs to.
     */
    final void broadcastDownloaded(final @NonNull String key,
                                   final @Nullable String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.symetec.bts.newsong.mp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.symetec.bts.newsong.mp3.extra.FROM_URI", key);
        intent.putExtra("com.symetec.bts.newsong.mp3.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Sent by download() when the stored file still exists, so listeners can use the path without
     * a download starting.
     */
    private void broadcastAlreadyInCache(final @NonNull String key,
                                         final @Nullable String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.symetec.bts.newsong.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.symetec.bts.newsong.mp3.extra.FROM_URI", key);
        intent.putExtra("com.symetec.bts.newsong.mp3.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);

    }
    //endregion
    //endregion
}
