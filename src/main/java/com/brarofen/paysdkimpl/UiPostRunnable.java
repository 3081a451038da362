package com.brarofen.paysdkimpl;

import android.app.Activity;

/**
 * Posts through WandouPayImpl.post off the UI thread and answers the callback on the activity's
 * UI thread.
 */
public class UiPostRunnable implements Runnable {
    private final String url;
    private final String content;
    private final String seckey;
    private final Activity activity;
    private final NetCallBack callback;

    public UiPostRunnable(String url, String content, String seckey, Activity activity, NetCallBack callback) {
        this.url = url;
        this.content = content;
        this.seckey = seckey;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void run() {
        activity.runOnUiThread(NetPostRunnable.answer(url, content, seckey, callback));
    }
}
