/*
 * Maps server result codes to user-readable Chinese text. The constants name the codes, and msgMap
 * holds descriptions for some of them plus a few codes that have no constant. trans and trim run
 * the same matching pass: the first map key found anywhere inside the incoming message wins, so a
 * code inside a longer server reply still matches. trans returns the description and trim returns
 * the bare code. Both fall back to the text after the first colon when no key matches.
 */
package com.brarofen.paydef;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MSG {
	public static final String SUCCESS = "SUCCESS";
	/** 签名方式不合法 */
	public static final String ILLEGAL_SIGNTYPE_FORMAT = "ILLEGAL_SIGNTYPE_FORMAT";
	/** 签名为空 */
	public static final String ILLEGAL_SIGN_EMPTY = "ILLEGAL_SIGN_EMPTY";
	/** 缺少必要参数 */
	public static final String ILLEGAL_CONTENT_EMPTY = "ILLEGAL_CONTENT_EMPTY";
	/** 金额格式不正确 */
	public static final String ILLEGAL_MONEY_FORMAT = "ILLEGAL_MONEY_FORMAT";
	/** 订单名称过长 */
	public static final String ILLEGAL_ORDERNAME_OVERLENGTH = "ILLEGAL_ORDERNAME_OVERLENGTH";
	/** 订单名称为空 */
	public static final String ILLEGAL_ORDERNAME_EMPTY = "ILLEGAL_ORDERNAME_EMPTY";
	/** 订单描述为空 */
	public static final String ILLEGAL_ORDERDESC_EMPTY = "ILLEGAL_ORDERDESC_EMPTY";
	/** 订单描述过长 */
	public static final String ILLEGAL_ORDERDESC_OVERLENGTH = "ILLEGAL_ORDERDESC_OVERLENGTH";
	/** appkey为空 */
	public static final String ILLEGAL_APPKEY_EMPTY = "ILLEGAL_APPKEY_EMPTY";
	/** appkey不存在 */
	public static final String ILLEGAL_APPKEY_NOTEXIST = "ILLEGAL_APPKEY_NOTEXIST";
	/** APPKEY未审核 */
	public static final String ILLEGAL_APPKEY_NOTAUDIT = "ILLEGAL_APPKEY_NOTAUDIT";
	/** 订单号为空 */
	public static final String ILLEGAL_ORDERID_EMPTY = "ILLEGAL_ORDERID_EMPTY";
	/** 订单号已存在 */
	public static final String ILLEGAL_ORDERID_EXISTED = "ILLEGAL_ORDERID_EXISTED";
	/** 订单号不存在 */
	public static final String ILLEGAL_ORDERID_NOTEXISTED = "ILLEGAL_ORDERID_NOTEXISTED";
	/** 该订单已处理过了 */
	public static final String ILLEGAL_ORDER_PROCESSED = "ILLEGAL_ORDER_PROCESSED";
	/** 签名不相等 */
	public static final String ILLEGAL_SIGN_NOTEQUALS = "ILLEGAL_SIGN_NOTEQUALS";
	/** 买家账户为空 */
	public static final String ILLEGAL_BUYEREMAIL_EMPTY = "ILLEGAL_BUYEREMAIL_EMPTY";
	/** 充值卡余额不足 */
	public static final String ILLEGAL_CARDMONEY_NOTENOUGH = "ILLEGAL_CARDMONEY_NOTENOUGH";
	/** 余额不足 */
	public static final String ILLEGAL_BALANCE_NOTENOUGH = "ILLEGAL_BALANCE_NOTENOUGH";
	/** 非法用户(cookie认证失败) */
	public static final String ILLEGAL_USER_COOKIE = "ILLEGAL_USER_COOKIE";
	/** 神州付支付失败 */
	public static final String SHENZHOUPAY_FAILED = "SHENZHOUPAY_FAILED";
	/** 神州付支付处理中 */
	public static final String SHENZHOUPAY_PROCESSING = "SHENZHOUPAY_PROCESSING";
	/** 神州付支付超时 */
	public static final String SHENZHOUPAY_TIMEOUT = "SHENZHOUPAY_TIMEOUT";
	/** 密码非法 */
	public static final String ILLEGAL_PASSWORD_ILLEGAL = "ILLEGAL_PASSWORD_ILLEGAL";
	/** 充值卡密码非法 */
	public static final String ILLEGAL_PN_PASSWORD_INVALID = "ILLEGAL_PN_PASSWORD_INVALID";
	/** 充值卡号不正确 */
	public static final String ILLEGAL_PN_INCORRECT = "ILLEGAL_PN_INCORRECT";
	/** 支付宝支付成功 */
	public static final String ALIPAY_SUCCESS = "ALIPAY_SUCCESS";
	/** 支付宝支付失败 */
	public static final String ALIPAY_FAILED = "ALIPAY_FAILED";
	/** 支付宝签名验证失败 */
	public static final String ALIPAY_RSA_ERROR = "ALIPAY_RSA_ERROR";
	/** 用户放弃支付 */
	public static final String USER_CANCEL_PAY = "USER_CANCEL_PAY";
	/** 用户放弃登录 */
	public static final String USER_CANCEL_LOGIN = "USER_CANCEL_LOGIN";
	/** 登录失败 */
	public static final String AUTH_LOGIN_FAILED = "AUTH_LOGIN_FAILED";
	/** 连接失败 */
	public static final String NETWORK_ERROR = "NETWORK_ERROR";
	/** 服务器错误 */
	public static final String SERVER_ERROR = "SERVER_ERROR";
	/** 请重新创建订单*/
	public static final String REQUIRE_RECREATE_ORDER = "REQUIRE_RECREATE_ORDER";
	/** 充值卡余额不足支付本订单*/
	public static final String ILLEGAL_CARDMONEY_ALLINTOBALANCE = "ILLEGAL_CARDMONEY_ALLINTOBALANCE";
	/** 需要输入图形验证码*/
	public static final String ILLEGAL_CAPTCHA_NEED = "ILLEGAL_CAPTCHA_NEED";

	/**
	 * Keyed by code string, valued by display text. Codes with no entry here, such as SUCCESS or
	 * ILLEGAL_SIGN_EMPTY, are not translated by trans or trim and take the colon fallback instead.
	 */
	public static final Map<String, String> msgMap = new HashMap<String, String>();

	static {
		msgMap.put("ILLEGAL_ORDERID_NOTEXISTED", "订单号不存在");
		msgMap.put("ILLEGAL_ORDERID_EMPTY", "订单号为空");
		msgMap.put("ILLEGAL_ORDER_PROCESSED", "该订单已经支付成功");
		msgMap.put("ILLEGAL_BUYEREMAIL_EMPTY", "账户信息为空");
		msgMap.put("ILLEGAL_CARDMONEY_NOTENOUGH", "充值卡余额不够");
		msgMap.put("SHENZHOUPAY_FAILED", "充值卡支付失败");
		msgMap.put("SHENZHOUPAY_TIMEOUT", "充值卡支付等待运营商超时");
		msgMap.put("ILLEGAL_PASSWORD_ILLEGAL", "密码错误");
		msgMap.put("ILLEGAL_PN_INCORRECT", "充值卡号错误");
		msgMap.put("ILLEGAL_CARD_OUTOFDATE", "充值卡过期");
		msgMap.put("ILLEGAL_CARD_NOTSUPPORT", "不支持该支付卡支付");
		msgMap.put("ILLEGAL_CARD_INFO", "充值卡卡号不正确");
		msgMap.put("USER_CANCEL_LOGIN", "用户放弃登录");
		msgMap.put("ALIPAY_FAILED", "支付宝支付失败");
		msgMap.put("USER_CANCEL_PAY", "用户放弃支付");
		msgMap.put("NETWORK_ERROR", "网络连接失败");
		msgMap.put("SERVER_ERROR", "服务器异常");
		msgMap.put("REQUIRE_RECREATE_ORDER", "请重新创建订单");
		msgMap.put("ILLEGAL_BALANCE_NOTENOUGH", "账户余额不足");
		msgMap.put("ILLEGAL_INCORRECT_CARDMONEY", "充值卡面额不正确");
		msgMap.put("ILLEGAL_CARDMONEY_ALLINTOBALANCE", "充值卡金额不足支付本订单");
		msgMap.put("ILLEGAL_CAPTCHA_NEED", "请输入图形验证码");
		msgMap.put("ILLEGAL_OUTTRADENO_OVERLENGTH", "外部订单号过长");
		msgMap.put("ALIPAY_RSA_ERROR", "支付宝签名验证失败");
		msgMap.put("ILLEGAL_APPKEY_NOTAUDIT", "APPKEY未审核，请联系豌豆荚");
	}

	/**
	 * 转换错误码，用户可读
	 */
	public static final String trans(String msg) {
		try {
			if (msg == null)
				return msg;

			// The match is by substring, not equality, so "ERROR ILLEGAL_PN_INCORRECT" yields the
			// card-number text. If a message contains several keys, HashMap iteration order
			// decides which one wins.
			for (String m : msgMap.keySet()) {
				if (msg.contains(m))
					return msgMap.get(m);
			}
			// The fallback keeps only the segment between the first and second colon, so "E01:bad
			// card:x" gives "bad card". For "abc:" the split drops the trailing empty string and
			// leaves one element, so s[1] throws and the catch returns "abc:" unchanged.
			if (msg.indexOf(":") > -1) {
				String[] s = msg.split(":");
				msg = s[1];
			}
		} catch (Exception e) {
			// The warning is logged under tag MSG, and msg is still returned; a failing split
			// never got to replace it.
			Log.w("MSG", e);
		}
		return msg;
	}

	/**
	 * Normalizes a message to its bare code. It matches the same way as trans but returns the
	 * matched key, so "Error: NETWORK_ERROR occurred" gives "NETWORK_ERROR".
	 */
	public static String trim(String msg) {
		try {
			if (msg == null)
				return msg;

			for (String m : msgMap.keySet()) {
				if (msg.contains(m))
					return m;
			}

			// This is the same colon fallback as trans, so an unknown code comes back as the text
			// between the first two colons rather than as a code.
			if (msg.indexOf(":") > -1) {
				String[] s = msg.split(":");
				msg = s[1];
			}
		} catch (Exception e) {
			Log.w("MSG", e);
		}
		return msg;

	}
}
