/*
 * Meant to run on a worker thread. run calls answer, which does the blocking WandouPayImpl.post
 * there, and posts the resulting Runnable to the handler, so the callback's onSuccess or onError
 * runs on that handler's thread. UiPostRunnable reuses answer with a different delivery.
 */
package com.brarofen.paysdkimpl;

import android.os.Handler;

/**
 * Posts through WandouPayImpl.post off the UI thread and answers the callback on the handler's
 * thread.
 */
public class NetPostRunnable implements Runnable {
    private final String url;
    private final String content;
    private final String seckey;
    private final Handler handler;
    private final NetCallBack callback;

    public NetPostRunnable(String url, String content, String seckey, Handler handler, NetCallBack callback) {
        this.url = url;
        this.content = content;
        this.seckey = seckey;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void run() {
        handler.post(answer());
    }

    /**
     * Does the post and returns what hands its outcome to the callback.
     */
    Runnable answer() {
        try {
            // Blocks the calling thread until the post finishes or fails.
            final String response = WandouPayImpl.post(url, content, seckey);
            return new Runnable() {
                public void run() {
                    callback.onSuccess(response);
                }
            };
        } catch (final Exception e) {
            return new Runnable() {
                public void run() {
                    callback.onError(e);
                }
            };
        }
    }
}
