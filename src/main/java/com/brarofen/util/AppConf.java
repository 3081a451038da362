/*
 * Reads and writes strings in a named SharedPreferences file, and keeps the current user's login
 * JSON and the current order JSON under the fixed keys "cur_user" and "cur_order". Instance
 * methods use the name and mode given at construction. The static get always opens its file in
 * private mode through Config's application context. saveUser and saveOrder store raw JSON that
 * getUser and getOrder later parse, and both getters return null when nothing is stored or parsing
 * fails.
 */
package com.brarofen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brarofen.paydef.User;
import com.brarofen.paydef.WandouOrder;
import com.brarofen.paysdkimpl.Config;

import org.json.JSONObject;

public class AppConf {
	String name = null;
	public static final String appkey = "appkey";
	public static final String secretkey = "secretkey";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_NICK = "nick";
	public static final String KEY_BALANCE = "account_balance";
	public static final String KEY_ALIPAY_ACCOUNT = "account_alipay";
	public static final String KEY_CONFIRM_LOGIN = "confirm_login";
	public static final String KEY_CONFIG = "sdk_config";

	private static final String TAG = "AppConf";
	private static final int DEFAULT_SP_MODE = Context.MODE_PRIVATE;
	/**
	 * Private mode unless the two-argument constructor sets another.
	 */
	int mode = DEFAULT_SP_MODE;

	public AppConf(String name, int mode) {
		this.mode = mode;
		this.name = name;
	}

	public AppConf(String name) {
		this.name = name;
	}

	public String get(Context act, String key) {
		if (null == act) {
			Log.e(TAG, "activity is null!");
		}
		SharedPreferences settings = act.getSharedPreferences(name, mode);
		// Null when the key was never written or was removed.
		return settings.getString(key, null);
	}

	public static String get(String configName, String key) {
		Context context = Config.getApplicationContext();
		SharedPreferences settings = context.getSharedPreferences(configName, DEFAULT_SP_MODE);
		return settings.getString(key, null);
	}

	public void put(Context act, String key, String value) {
		if (null == act) {
			Log.e(TAG, "activity is null!");
		}
		SharedPreferences settings = act.getSharedPreferences(name, mode);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		// commit writes before returning, and a null value removes the key.
		editor.commit();
	}

	public User getUser(Context ctx) {
		User user = new User();
		// Expects {"member":{"uid":..,"username":..,"email":..}}; nick takes "username" while
		// username takes "email".
		String cur_user_string = get(ctx, "cur_user");
		if (null == cur_user_string) {
			return null;
		}
		JSONObject json;
		try {
			json = new JSONObject(cur_user_string);
			user.setUid(json.getJSONObject("member").getLong("uid"));
			user.setNick(json.getJSONObject("member").getString("username"));
			user.setUsername(json.getJSONObject("member").getString("email"));
		} catch (Exception e) {
			// stored user data is unreadable; drop it
			put(ctx, "cur_user", null);
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
		return user;
	}

	public void saveUser(Context ctx, String loginJson) {
		put(ctx, "cur_user", loginJson);
	}

	public WandouOrder getOrder(Context ctx) {
		WandouOrder cur_order = new WandouOrder(null, null, null);
		String cur_order_string = null;
		try {
			cur_order_string = get(ctx, "cur_order");
			if (null == cur_order_string) {
				return null;
			}
			cur_order.fromJSONString(cur_order_string);
			SLog.i("PayActivity", "onCreate:" + cur_order.toJSONString());
		} catch (Exception e) {
			// Unlike getUser, a failed parse leaves the stored order string in place.
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
		return cur_order;
	}

	public void saveOrder(Context ctx, String order_string) {
		put(ctx, "cur_order", order_string);
	}

}
