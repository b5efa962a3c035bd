/*
 * Loads a saved AudioCacheMap from the app-private file named by the FILENAME extra, on the
 * IntentService worker thread, and hands it to AudioCacheService.registerCache. It then sends a
 * local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries the
 * filename and the MERGE_AND_DELETE flag back, so the receiver knows which cache finished and what
 * to do with it.
 */
package com.symetec.bts.newsong.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

public class AudioCacheLoader extends IntentService {
    /**
     * The same key is used to read the request and to tag the reply.
     */
    private static final String FILENAME = "com.symetec.bts.newsong.mp3.extra.FILENAME";
    private static final String MERGE_AND_DELETE =
            "com.symetec.bts.newsong.mp3.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(FILENAME);
        String result = "LOADED";
        try {
            // No eviction listener: AudioCacheService attaches its own when it takes the map.
            final AudioCacheMap map =
                    new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.load(this, filename);
            // Reached only after load returns without throwing, so a failed load registers
            // nothing.
            AudioCacheService.registerCache(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            // unreadable, or a line not in AudioCacheMap's format
            result = "ERROR";
        }
        // Sent in every case. MERGE_AND_DELETE is only passed through, with false when the request
        // lacked it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.symetec.bts.newsong.mp3.AudioCacheLoader.broadcast." + result)
                        .putExtra(FILENAME, filename)
                        .putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false)));
    }
}
