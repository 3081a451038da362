/*
 * Holds one payment order: request fields, server reply fields, and a status bit set built from
 * the EXCEPTION to TRADE_CANCELED flags. Status is changed through addStatus, removeStatus and
 * fromJSONString, and tested with status. toJSONString and fromJSONString carry all fields, status
 * included, to and from a JSON object.
 */
package com.brarofen.paydef;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单
 * 
 *
 */
public class WandouOrder {
	/**
	 * 异常
	 */
	public static final long EXCEPTION = 0x01;
	/**
	 * 交易尚未成功
	 */
	public static final long TRADE_PENDING = 0x02;
	/**
	 * 交易成功
	 */
	public static final long TRADE_SUCCESS = 0x04;
	/**
	 * 交易已关闭
	 */
	public static final long TRADE_CLOSED = 0x08;
	/**
	 * 订单取消
	 */
	public static final long TRADE_CANCELED = 0x10;

	/* 应用的APPKEY */
	public String appkey = null;

	/* 异步通知地址 */
	public String notify_url = null;

	/* 订单状态 */
	private long order_status = 0;

	/* 订单号 */
	public Long order_no = 0L;

	/* 商品名称 */
	public String subject = null;

	/* 商品描述 */
	public String desc = null;

	/* 商品价格*/
	public Long money = null;

	/* 买家的wandoujia账号*/
	public String buyer_email = null;

	/* 签名方式*/
	public String sign_type = null;

	/* 签名*/
	public String sign = null;

	/* 接口返回信息*/
	public String message = null;

	/* 商户的订单号*/
	public String out_trade_no = null;

	public String getOut_trade_no() {
		return out_trade_no;
	}

	public void setOut_trade_no(String out_trade_no) {
		this.out_trade_no = out_trade_no;
	}

	public WandouOrder(String subject, String desc, Long money) {
		this.subject = subject;
		this.desc = desc;
		this.money = money;
	}

	/**
	 * Returns true only when every bit of tag is set. With status 0x06, status(0x04) is true but
	 * status(0x0C) is false, and status(0) is always true.
	 */
	public boolean status(long tag) {
		if ((tag & order_status) == tag)
			return true;
		return false;
	}

	public void addStatus(long tag) {
		order_status = order_status | tag;
	}

	public void removeStatus(long tag) {
		// By De Morgan this equals order_status & ~tag, so status 0x06 minus 0x02 leaves 0x04.
		order_status = ~(~order_status | tag);
	}

	@Override
	public String toString() {
		return toJSONString();
	}

	/**
	 * Null fields are left out of the output, since JSONObject.put with a null value drops the
	 * key.
	 */
	public String toJSONString() {
		JSONObject map = new JSONObject();
		try {
			map.put("appkey", appkey);
			map.put("order_no", order_no);
			map.put("subject", subject);
			map.put("desc", desc);
			map.put("money", money);
			map.put("buyer_email", buyer_email);
			map.put("message", message);
			map.put("sign_type", sign_type);
			map.put("sign", sign);
			map.put("notify_url", notify_url);
			map.put("order_status", order_status);
			map.put("out_trade_no", out_trade_no);
			return map.toString();
		} catch (JSONException e) {
			return e.toString();
		}
	}

	/**
	 * order_no and money are required, and a missing one throws after the earlier fields are
	 * already set. Missing strings become "" rather than null, except message, which keeps its
	 * current value.
	 */
	public void fromJSONString(String value) throws JSONException {
		JSONObject map = new JSONObject(value);
		appkey = map.optString("appkey");
		order_no = map.getLong("order_no");
		subject = map.optString("subject");
		desc = map.optString("desc");
		money = map.getLong("money");
		buyer_email = map.optString("buyer_email");
		message = map.optString("message", message);
		sign_type = map.optString("sign_type");
		sign = map.optString("sign");
		notify_url = map.optString("notify_url");
		order_status = map.optLong("order_status");
		out_trade_no = map.optString("out_trade_no");
	}
}
