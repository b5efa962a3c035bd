package com.symetec.bts.newsong.mp3;

public class CacheItem {
    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public int size;
    public ItemStatus status = ItemStatus.READY;
    public boolean stored;
    public String fileName = "";

    // A fresh instance each time, so a caller changing it can't alter what others get.
    public static CacheItem empty() {
        return new CacheItem();
    }
}
