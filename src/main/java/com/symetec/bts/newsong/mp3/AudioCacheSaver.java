/*
 * Writes the cache map registered under the FILENAME extra to the app-private file of the same
 * name. It runs as a foreground IntentService and reports SAVED or ERROR in a local broadcast that
 * carries the filename.
 */
package com.symetec.bts.newsong.mp3;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    private static final String FILENAME = "com.symetec.bts.newsong.mp3.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // A service started with startForegroundService must go to the foreground at once. The id and
    // channel are AudioCacheService's, so no second notification shows up.
    static void showNotification(final Service service) {
        // Shares its id and channel with AudioCacheUpdater, which calls this too.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showNotification(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(FILENAME);
        String result = "SAVED";
        try {
            // An IOException from opening or writing the file gives ERROR.
            AudioCacheService.getCache(filename).save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.symetec.bts.newsong.mp3.AudioCacheSaver.broadcast." + result)
                        .putExtra(FILENAME, filename));
    }
}
