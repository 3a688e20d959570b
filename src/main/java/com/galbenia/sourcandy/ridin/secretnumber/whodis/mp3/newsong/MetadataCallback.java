package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

/**
 * Given the metadata read from a track's file.
 */
public interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
