package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Checks a track's file off the main thread, then tells its callback on the main thread: onError
 * first when the file is missing (-1) or can't be read (-3), then onLoaded.
 */
public class TrackInfoLoader extends AsyncTask<String, Void, Integer> {

    public interface LoadCallback {
        void onLoaded(LoadResult result);

        void onError(String filename, int resultCode);
    }

    private final LoadCallback callback;
    private String filename;

    public TrackInfoLoader(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(String... filenames) {
        filename = filenames[0];
        File file = new File(filename);

        if (!file.exists()) {
            return -1;
        }
        try {
            new FileInputStream(file).close();
        } catch (IOException e) {
            return -3;
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer resultCode) {
        if (resultCode != 0) {
            callback.onError(filename, resultCode);
        }
        callback.onLoaded(new LoadResult(resultCode == 0));
    }
}
