/*
 * Wraps a HandlerThread so tasks can be posted without managing the Handler: the first post binds
 * one to the thread's looper.
 */
package com.brarofen.log;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A worker thread that runs the posted tasks one at a time, in order.
 */
public class LogHandlerThread extends HandlerThread {
  private Handler handler;

  public LogHandlerThread(String name) {
    super(name);
  }

  public synchronized void post(Runnable task) {
    if (handler == null) {
      // getLooper waits for the started thread's looper, so start must be called before the first
      // post.
      handler = new Handler(getLooper());
    }
    handler.post(task);
  }
}
