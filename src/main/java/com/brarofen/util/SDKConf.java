package com.brarofen.util;

import org.json.JSONObject;

public class SDKConf {
	private JSONObject config = null;

	public enum payMethod {
		Alipay, AlipayCredit, AlipayDebit, Shenzhou, GameCard
	}

	private final static String TAG = "SDKConf";

	/**
	 * On any parse failure config stays null. isOpen then reports every method open, isDebug
	 * reports false and payMethod null.
	 */
	public SDKConf(String config_respone) {
		try {
			// the actual configuration is a JSON string inside "result"
			config = new JSONObject(config_respone);
			config = new JSONObject(config.getString("result"));
			SLog.w(TAG, config.toString());
		} catch (Exception e) {
			config = null;
			SLog.e(TAG, e);
		}
	}

	public boolean isOpen(payMethod method) {
		try {
			String paylist = config.getString("payMethod");
			// A method is open when its enum name is one of the comma-separated names, whole; e.g.
			// "AlipayDebit,GameCard" opens AlipayDebit and GameCard, not Alipay.
			if (!("," + paylist + ",").contains("," + method.name() + ",")) {
				return false;
			}
			return true;
		} catch (Exception e) {
			// without a usable config every method counts as open
			SLog.e(TAG, e);
			return true;
		}
	}

	public String payMethod() {
		// null without a usable config, as WandoujiaPayment's list
		return config == null ? null : config.optString("payMethod");
	}

	public boolean isDebug() {
		try {
			String paylist = config.getString("debug");
			if (!paylist.contains("true")) {
				return false;
			}
			return true;
		} catch (Exception e) {
			SLog.e(TAG, e);
			return false;
		}
	}
}
