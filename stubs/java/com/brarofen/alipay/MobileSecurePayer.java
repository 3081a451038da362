/*
 * Stand-in for the Alipay secure-pay plugin app (a billing service), which cannot be had here.
 * It takes the signed order info and answers on the handler, as the plugin does, with
 * resultStatus={..};memo={..};result={..}: 4001 for order info without a signature, else the
 * user cancelled (6001), unless a test's own call to answerNext sets another answer. It signs
 * nothing, for it holds no Alipay key.
 */
package com.brarofen.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class MobileSecurePayer {
	private static String nextStatus = "6001";
	private static String nextMemo = "用户中途取消";

	/** For tests: the answer to the next order. */
	public static void answerNext(String resultStatus, String memo) {
		nextStatus = resultStatus;
		nextMemo = memo;
	}

	public boolean pay(String orderInfo, Handler callback, int what, Activity activity) {
		if (!MobileSecurePayHelper.isMobile_spExist(activity)) {
			return false;
		}
		String status = orderInfo.contains("&sign=\"") ? nextStatus : "4001";
		String memo = status.equals("4001") ? "订单信息错误" : nextMemo;
		String result = status.equals("9000") ? orderInfo + "&success=\"true\"" : orderInfo;
		nextStatus = "6001";
		nextMemo = "用户中途取消";
		Message msg = callback.obtainMessage(what,
				"resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}");
		callback.sendMessage(msg);
		return true;
	}
}
