/*
 * Checks for the plugin package through the package manager. The instance form also tells the user
 * when the plugin is missing, so its context must be able to show a dialog.
 */
package com.brarofen.alipay;

import android.content.Context;

/**
 * Finds the Alipay secure-pay plugin app, which MobileSecurePayer hands the orders to.
 */
public class MobileSecurePayHelper {
	static final String PLUGIN_PACKAGE = "com.alipay.android.app";

	private final Context context;

	public MobileSecurePayHelper(Context context) {
		this.context = context;
	}

	/**
	 * True when the plugin is installed; otherwise asks the user to install it.
	 */
	public boolean detectMobile_sp() {
		boolean exist = isMobile_spExist(context);
		if (!exist) {
			BaseHelper.showDialog(context, "提示", "请先安装支付宝安全支付服务",
					android.R.drawable.ic_dialog_info);
		}
		return exist;
	}

	public static boolean isMobile_spExist(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PLUGIN_PACKAGE, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
