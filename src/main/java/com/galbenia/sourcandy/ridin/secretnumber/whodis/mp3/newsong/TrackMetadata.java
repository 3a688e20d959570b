package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

/**
 * The values a media metadata retriever gives of a track; null where the file has none.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String genre;
    public String composer;
}
