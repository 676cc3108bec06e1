package com.priderex.bupeng.voicechat;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and tells its callback, on the main
 * thread, whether it was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    /** Told whether the file was deleted. */
    public interface ResultCallback
    {
        void onResult(boolean deleted);
    }

    private final ResultCallback callback;

    public DeleteFileTask(ResultCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used. File.delete returns false rather than throwing when nothing
        // was deleted, for example when the file is missing.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        // This runs on the main thread, so the callback may touch views.
        callback.onResult(deleted);
    }
}
