package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

/**
 * One cached uri: where its file is, whether that file is there, and how its download goes.
 */
public class CacheItem {

    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean available = false;
    public ItemStatus state = ItemStatus.READY;
    public int progress = 0;

    /**
     * What an unknown uri gives: no file, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    } // empty
} // CacheItem
