package com.symetec.bts.newsong.mp3;

import android.os.AsyncTask;

import java.io.File;

public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        return new File(paths[0]).delete();
    }

    // Runs on the main thread, where the callers' callbacks touch the cache and broadcast.
    @Override
    protected void onPostExecute(final Boolean success) {
        callback.onResult(success);
    }
}
