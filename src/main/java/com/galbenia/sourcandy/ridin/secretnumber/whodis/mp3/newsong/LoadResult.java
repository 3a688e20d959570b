package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

/**
 * What TrackInfoLoader found of a track's file.
 */
public class LoadResult {
    public final boolean success;

    public LoadResult(boolean success) {
        this.success = success;
    }
}
