package com.norteto.dask.cloud2ecr;

import android.app.Activity;

/**
 * Update check made when the POS asks for the version: true only when the server holds a newer
 * version and its download and installation have started.
 */
public class UpdateManager {
    private final Activity activity;
    private final String androidId;

    public UpdateManager(Activity activity, String androidId) {
        this.activity = activity;
        this.androidId = androidId;
    }

    /**
     * Called on the main thread: the check runs on a worker that is joined, as network calls are
     * not allowed on the main thread. A failed check throws.
     */
    public boolean checkAndUpdate() throws Exception {
        final String[] apkUrl = new String[1];
        final Exception[] failure = new Exception[1];
        Thread check = new Thread(() -> {
            try {
                apkUrl[0] = UpdateHelper.findNewerVersion(activity, androidId);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        check.start();
        check.join();
        if (failure[0] != null) {
            throw failure[0];
        }
        if (apkUrl[0] == null) {
            return false;
        }
        UpdateHelper.install(activity, apkUrl[0]);
        return true;
    }
}
