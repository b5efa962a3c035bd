/*
 * Marks one track as downloaded in a cache and saves that cache to its private file. It uses the
 * map AudioCacheService has registered under the filename. Otherwise it loads the map from the
 * file, or starts an empty one when there is no file. It then sets the stored flag, the file name
 * and the DOWNLOADED status, and saves the map. Success is broadcast with all the request's
 * extras; any failure is broadcast with only the key.
 */
package com.symetec.bts.newsong.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.symetec.bts.newsong.mp3.extra.";
    private static final String BROADCAST =
            "com.symetec.bts.newsong.mp3.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showNotification(this);
    }

    // Handles SET_DOWNLOADED, the only action it is sent.
    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final String path = intent.getStringExtra(EXTRA + "PATH");
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        try {
            // The cache may not be in the registry any more, but only in its file.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // Without this check, a missing file would throw and end as ERROR instead of
                // starting an empty cache.
                if (getFileStreamPath(filename).exists()) {
                    map.load(this, filename);
                }
            }
            map.setStored(key, true);
            // Only the name is kept. AudioCacheMap rebuilds the full path from the Music
            // directory.
            map.setFileName(key, new File(path).getName());
            // Set last, so a statusCallback on a registered map sees the item already stored with
            // its file name.
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            map.save(this, filename);
            manager.sendBroadcast(new Intent(BROADCAST + "SAVED").putExtras(intent));
        } catch (Exception e) {
            // Any exception lands here, including a malformed line in the cache file.
            manager.sendBroadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "KEY", key));
        }
    }
}
