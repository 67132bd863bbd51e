/*
 * Runs UpdateChecker off the UI thread and passes its three-way result to a callback on the UI
 * thread.
 */
package com.fenvalix.common.version;

import android.os.AsyncTask;

public class VersionCheckingAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private final UpdateChecker updateChecker;
    private final INewVersionCallback callback;

    public VersionCheckingAsyncTask(UpdateChecker updateChecker, INewVersionCallback callback) {
        this.updateChecker = updateChecker;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return updateChecker.isNewVersionAvailable();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Null must be tested first, because unboxing a null Boolean in the next branch would
        // throw NullPointerException.
        if (result == null) {
            callback.failedToCheckNewVersion();
        } else if (result) {
            callback.newVersionAvailable();
        } else {
            callback.noNewVersionAvailable();
        }
    }
}
