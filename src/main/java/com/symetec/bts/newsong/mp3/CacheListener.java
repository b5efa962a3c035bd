/*
 * Callback through which AudioCacheMap reports an item's changed status.
 */
package com.symetec.bts.newsong.mp3;

public interface CacheListener {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }
}
