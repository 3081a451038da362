/*
 * Wraps android.util.Log at info, warn and error level with the tag passed through as given, and
 * renders a throwable's stack trace as text.
 */
package com.brarofen.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The SDK's log: android.util.Log with a null message printed as "null".
 */
public class SLog {

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, Throwable e) {
		// The throwable's toString becomes the message, and the trace is logged with it.
		Log.e(tag, String.valueOf(e), e);
	}

	public static void e(String tag, String msg, Throwable e) {
		Log.e(tag, String.valueOf(msg), e);
	}

	public static String getStackTrace(Throwable e) {
		StringWriter writer = new StringWriter();
		// printStackTrace writes the whole trace, causes included, into the StringWriter.
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
