/*
 * Reuses NetPostRunnable.answer for the blocking post and delivers the result through
 * runOnUiThread. The handler passed up is null and is never touched, because run is overridden.
 */
package com.brarofen.paysdkimpl;

import android.app.Activity;

/**
 * Posts through WandouPayImpl.post off the UI thread and answers the callback on the activity's
 * UI thread.
 */
public class UiPostRunnable extends NetPostRunnable {
    private final Activity activity;

    public UiPostRunnable(String url, String content, String seckey, Activity activity, NetCallBack callback) {
        super(url, content, seckey, null, callback);
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(answer());
    }
}
