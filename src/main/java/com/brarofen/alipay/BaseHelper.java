/*
 * Two small helpers for the Alipay classes: an alert dialog whose single confirm button only
 * closes it, and logging at info level through SLog.
 */
package com.brarofen.alipay;

import android.app.AlertDialog;
import android.content.Context;

import com.brarofen.util.SLog;

public class BaseHelper {

	public static void showDialog(Context context, String title, String message, int icon) {
		new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}

	public static void log(String tag, String message) {
		SLog.i(tag, message);
	}
}
