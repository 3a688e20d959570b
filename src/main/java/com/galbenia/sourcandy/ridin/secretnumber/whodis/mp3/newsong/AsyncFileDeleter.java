package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether all went.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    } // constructor

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;

        for (String path : paths) {
            deleted &= new File(path).delete();
        } // for

        return deleted;
    } // doInBackground

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    } // onPostExecute
} // AsyncFileDeleter
