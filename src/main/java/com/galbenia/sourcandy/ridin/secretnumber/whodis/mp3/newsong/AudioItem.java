package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public String title = "";
    /**
     * Where the track's file is.
     */
    public String location = "";
    public String description = "";
    public String type = "";
    /**
     * Read by one screen; the playlist data leaves it empty.
     */
    public String coverPath = "";
}
