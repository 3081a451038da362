/*
 * Collects a prepaid recharge card's number and password through a fragment, submits a card
 * payment for the order stored in AppConf on a background thread, then polls a status endpoint
 * until the charge is confirmed, fails, or the attempts run out. onCreate builds the header from
 * that order and hands the fragment a RechargePaymentWrapper, whose pay checks input and calls
 * doPay. doPay's worker reports to mShenzhouHandler, which starts doLoopQuery on success or a
 * PROCESSING reply. The polling thread reports each attempt to timeHandler, and they share the
 * volatile timer_processing and timer_count to stop the loop.
 */
package com.brarofen.paysdkimpl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarofen.paydef.MSG;
import com.brarofen.paydef.WandouOrder;
import com.brarofen.paysdk.fragments.RechargeCardPaymentFragment;
import com.brarofen.util.AppConf;
import com.brarofen.util.RR;
import com.brarofen.util.Rsa;
import com.brarofen.util.SLog;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONObject;

public class ShenzhouActivity extends FragmentActivity {
	
	/**
	 * What code timeHandler receives when polling ends with no final answer; it is kept apart from
	 * 1 (status returned) and 2 (error or still processing).
	 */
	public static final int MSG_SHENZHOU_TIMEOUT = 1000;
	private static final String TAG = "ShenZhou";
	private Activity activity = this;
	private ProgressDialog mProgressDialog;
	/**
	 * Preference store from which this activity reads the current order, secretkey, username,
	 * wdj_auth and appkey.
	 */
	private AppConf conf = new AppConf("wdjLogin", Context.MODE_PRIVATE);
	private static int cur_card_id = 0;
	/**
	 * Set in onCreate; every uploaded log event reports the time elapsed since then as costtime.
	 */
	private long log_start_time = 0L;
	/**
	 * Holds the polling start timestamp while the loop runs, then the loop's duration once it
	 * ends; this is what the events report as looptime.
	 */
	private long log_loop_time = 0L;

	private RechargeCardPaymentFragment mRechargeCardPaymentFragment;
	
	private RechargePaymentWrapper mRechargePaymentWrapper;
	
	private void createHeaderView() {
		ImageView gameIconView = (ImageView) findViewById(RR.id("game_icon"));
		gameIconView.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
		// The order amount is treated as cents: a money of 1250 divided by 100.00 shows as 12.5 in
		// the price text.
		WandouOrder cur_order = conf.getOrder(this);

		TextView nameView = (TextView) findViewById(RR.id("game_purchase_item_name"));
		nameView.setText(cur_order.subject);

		BigDecimal price = BigDecimal.valueOf(cur_order.money);
		price = price.divide(new BigDecimal("100.00"));
		
		String priceString = getString(RR.string("purchase_item_price"), price.toPlainString());
		TextView priceView = (TextView) findViewById(RR.id("game_purchase_item_price"));
		priceView.setText(priceString);

		findViewById(RR.id("payment_help")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpActivity.callFeedbackActivity(ShenzhouActivity.this);
			}
		});
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	SLog.i("ShenzhouActivity", "onCreate:");
    	
        log_start_time = System.currentTimeMillis();
    	super.onCreate(savedInstanceState);

        // 去除actionBar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // requestWindowFeature must run before setContentView, and createHeaderView needs the
        // views this layout inflates.
        setContentView(RR.layout("wdj_activity_payment_main_layout"));
        createHeaderView();
        
        mProgressDialog = new ProgressDialog(this);
        
        mRechargePaymentWrapper = new RechargePaymentWrapper();
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // After the activity is recreated the fragment manager restores the fragment under this
        // tag, so it is reused rather than added twice; either way it gets the new wrapper,
        // because the old one belonged to the destroyed instance.
        mRechargeCardPaymentFragment = (RechargeCardPaymentFragment) fragmentManager.findFragmentByTag("recharge_card_payment_fragment");
		if (mRechargeCardPaymentFragment == null) {
			mRechargeCardPaymentFragment = new RechargeCardPaymentFragment();
			fragmentTransaction.add(RR.getItemId("payment_main_container"),
					mRechargeCardPaymentFragment, "recharge_card_payment_fragment");
		}
		mRechargeCardPaymentFragment.setRechargePaymentWrapper(mRechargePaymentWrapper);
		fragmentTransaction.commit();
    }

    
    /**
     * Inner, non-static class, so cancelPayment and pay act on this activity instance: its result,
     * its toasts and its handler.
     */
    public class RechargePaymentWrapper {
    	public static final int RECHARGE_CARD_TYPE_SHENZHOU = 1;
    	
    	public void cancelPayment() {
			setResult(Activity.RESULT_CANCELED);
			finish();
    	}
    	
    	/**
    	 * cardMoney is a face value in yuan and purchaseItemCost is in cents: a 50 card against a
    	 * 6000 cost gives 6000 > 5000, so it is rejected before any request. The card number and
    	 * password each need at least 3 characters.
    	 */
    	public void pay(String sn, String password, int cardType, int cardMoney, int purchaseItemCost) {
    		if (purchaseItemCost > cardMoney * 100) {
    			showToast("充值卡面值金额不足");
    			return;
    		}
    		if (TextUtils.isEmpty(sn) || sn.length() < 3 || TextUtils.isEmpty(password) || password.length() < 3) {
    			showToast("请输入完整的卡号和密码");
    			return;
    		}
			doPay(sn, password, cardType, cardMoney, purchaseItemCost, mShenzhouHandler);
    	}
    }
    
	/**
	 * Maps a selected view id to a card face value, returning -1 for any id outside the six known
	 * ones.
	 */
	private int getCardType(int id) {
    	if (id == RR.getItemId("type10")) {
    		return 10;
    	}
    	if (id == RR.getItemId("type20")) {
    		return 20;
    	}
    	if (id == RR.getItemId("type30")) {
    		return 30;
    	}
    	if (id == RR.getItemId("type50")) {
    		return 50;
    	}
    	if (id == RR.getItemId("type100")) {
    		return 100;
    	}
    	if (id == RR.getItemId("type200")) {
    		return 200;
    	}
    	return -1;
	}

	private void showToast(String text) {
		Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}
	
	private String textString(int id) {
		TextView textView = (TextView) findViewById(id);
		return textView.getText().toString();
	}

	/**
	 * Built on the main thread, so handleMessage runs there and may touch views. A what of 1 means
	 * the card was accepted or is pending, and polling starts for the order. Anything else is a
	 * failure, whose text is in obj; looptime is 0 because no polling ran.
	 */
	final Handler mShenzhouHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			SLog.i("shenzhou", msg.what + ":" + msg.obj);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (msg.what == 1) {
				doLoopQuery(conf.getOrder(activity).order_no);
			} else {
				String text = (String) msg.obj;

				setToast("充值失败:" + MSG.trans(text));
				HashMap<String, String> infos = new HashMap<String, String>();
				infos.put("costtime", (System.currentTimeMillis() - log_start_time) + "");
				infos.put("oid", conf.getOrder(activity).order_no + "");
				infos.put("looptime", "0");
				infos.put("reason", MSG.trim(text));

				LogEvent.upload(activity, "paysdk.order.cardpay_fail", infos);
			}
		}
	};

	/**
	 * The progress dialog is shown on the calling thread before the worker starts, and the worker
	 * only talks back through the handler's message. A thrown exception becomes what=2 with the
	 * exception's text in obj.
	 */
	void doPay(final String sn, final String password, final int cardType, final int cardMoney, final int payMoney, final Handler handler) {
		final String seckey = conf.get(activity, "secretkey");
		mProgressDialog.setMessage("正在连接运营商服务器，请稍后");
		mProgressDialog.show();
		new Thread(new Runnable() {
			Message msg = new Message();
			String res = null;

			@Override
			public void run() {
				try {
					res = shenzhouPay(conf.getOrder(activity), get_username(),
							get_wdj_auth(), sn, password, cardType + "",
							cardMoney, payMoney, seckey);
					msg.what = 1;
				} catch (Exception e) {
					SLog.e("shenzou", e);
					res = e + "";
					msg.what = 2;
				}
				SLog.i("shenzhou", res);
				// A reply or exception text containing PROCESSING means the provider has not
				// decided yet, so it is forced to what=1 and still leads to polling, even if the
				// request threw.
				if (res != null && res.indexOf("PROCESSING") > -1) {
					msg.what = 1;
				}
				msg.obj = res;
				handler.sendMessage(msg);
			}
		}).start();
	}

	private String get_username() {
		return conf.get(activity, "username");
	}

	private String get_wdj_auth() {
		return conf.get(activity, "wdj_auth");
	}

	/**
	 * cardInfo and payAccountInfo are sent as JSON strings nested inside the outer object, and the
	 * password is RSA-encrypted before it goes in. Long.valueOf throws if appkey is missing or not
	 * numeric, and doPay then reports that as a failure. With org.json, putting a null value
	 * removes the key, so buyer_id is never sent.
	 */
	String shenzhouPay(WandouOrder order, String username, String wdj_auth,
			String sn, String password, String cardType, int cardMoney, int payMoney, String seckey)
			throws Exception {
		String url = "https://pay.vendor.example/pay/order/shenzhoupay";

		JSONObject card = new JSONObject();
		card.put("cardMoney", cardMoney + "");
		card.put("sn", sn);
		card.put("password", Rsa.encrypt(password, WandouPayImpl.publicKey));
		card.put("payMoney", payMoney + "");
		card.put("cardTypeCombine", cardType);

		JSONObject content = new JSONObject();
		content.put("cardInfo", card.toString());

		JSONObject user = new JSONObject();
		user.put("username", username + "");
		user.put("cookie", "wdj_auth=" + wdj_auth);
		content.put("payAccountInfo", user.toString());
		SLog.i("user", username + "");
		
		content.put("notifyUrl", order.notify_url);
		content.put("appkey_id", Long.valueOf(conf.get(this, "appkey")));
		content.put("orderId", order.order_no);
		content.put("money", order.money);
		content.put("orderDesc", order.desc);
		content.put("buyer_id", null);
		content.put("orderName", order.subject);
		content.put("buyerEmail", username + "");

		SLog.i("shenzhouPay", order.order_no + "");

		return WandouPayImpl.post(url, content.toString(), seckey);
	}

	// 定时任务
	private volatile boolean timer_processing = false;
	/**
	 * Read on the main thread to show the remaining attempts: with loop_times 60 and a count of 15
	 * the dialog shows 45.
	 */
	volatile int timer_count = 0;
	private final Timer timer = new Timer();

	final Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A status that came back without an exception. Its result field is the credited
			// balance in cents, divided by 100 for display. The result is set to RESULT_OK before
			// parsing, so a parse failure leaves the activity open with that result and only shows
			// a toast.
			if (msg.what == 1) {
				// 充值成功
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				activity.setResult(Activity.RESULT_OK);
				String note = null;
				try {
					String money = new JSONObject(msg.obj.toString()).getString("result");
					BigDecimal d = new BigDecimal(money);
					d = d.divide(new BigDecimal("100.00"));
					note = "充值卡余额 <font color=\"red\">"
							+ d.toPlainString()
							+ "</font> 元已充入您的青禾账户！";
					Intent it = new Intent();
					it.putExtra("note", note);
					activity.setResult(Activity.RESULT_OK, it);
					activity.finish();

					HashMap<String, String> infos = new HashMap<String, String>();
					infos.put("costtime",
							(System.currentTimeMillis() - log_start_time) + "");
					infos.put("oid", conf.getOrder(activity).order_no + "");
					infos.put("looptime", log_loop_time + "");

					LogEvent.upload(activity, "paysdk.order.cardpay_success", infos);
				} catch (Exception e) {
					SLog.e(TAG, conf.getOrder(activity) + msg.obj.toString(), e);
					setToast("充值出现异常，请点击右上角提交反馈，填写联系信息");
				}
			} else if (msg.what == 2) {
				// 异步查询的时候出现的错误
				String res = msg.obj + "";
				// Keeping timer_processing true lets the polling loop continue; only the dialog
				// text is refreshed with the remaining count.
				if (res.indexOf("PROCESSING") > -1) {
					timer_processing = true;
					SLog.i(TAG, "正在等待支付结果..." + timer_count);
					setButtonEnabled(false);
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.setMessage("正在等待运营商服务器，请稍后(" + (loop_times - timer_count) + ")");
					}
				} else {
					// 不可恢复的错误
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					timer_processing = false;
					setButtonEnabled(true);
					
					String msgstr = "充值失败:" + MSG.trans(res);

					// For this error the reply is parsed again as JSON to report the card balance
					// already credited; if that parse fails, msgstr keeps the shorter message.
					if (res.contains("ILLEGAL_CARDMONEY_ALLINTOBALANCE")) {
						try {
							msgstr = "支付失败：充值卡金额不足支付本订单";
							JSONObject json = new JSONObject(msg.obj.toString());
							String money = json.optString("result");
							if (money != null) {
								BigDecimal m = new BigDecimal(money);
								m = m.divide(new BigDecimal("100"));

								msgstr += "<br>" + "充值卡余额 <font color=\"red\">"
										+ m + "</font> 元已充入您的青禾账户";
							}
						} catch (Exception e) {
							SLog.e(TAG, e);
						}
					}
					setToast(msgstr);

					HashMap<String, String> infos = new HashMap<String, String>();
					infos.put("costtime",
							(System.currentTimeMillis() - log_start_time) + "");
					infos.put("oid", conf.getOrder(activity).order_no + "");
					infos.put("looptime", log_loop_time + "");
					infos.put("reason", MSG.trim(res));

					LogEvent.upload(activity, "paysdk.order.cardpay_fail", infos);
				}
			} else if (msg.what == MSG_SHENZHOU_TIMEOUT) {
				// 异步查询的超时
				try {
					String note = "TIMEOUT";

					Intent it = new Intent();
					it.putExtra("note", note);
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					activity.setResult(Activity.RESULT_OK, it);
					activity.finish();

					HashMap<String, String> infos = new HashMap<String, String>();
					infos.put("costtime",
							(System.currentTimeMillis() - log_start_time) + "");
					infos.put("oid", conf.getOrder(activity).order_no + "");
					infos.put("looptime", log_loop_time + "");
					infos.put("reason", "SHENZHOUPAY_TIMEOUT");

					LogEvent.upload(activity, "paysdk.order.cardpay_fail", infos);
				} catch (Exception e) {
					SLog.e(TAG, e.getMessage(), e);
				}
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Each attempt sleeps this long before its request, so 60 attempts take at least about 60
	 * seconds plus request time.
	 */
	public static final long sleep_time = 1000L;
	public static final int loop_times = 60;
	public static final String time_out_note = "<br>运营商服务器响应太慢，请耐心等待；充值成功后，卡内余额会充入你的青禾账户。"
			+ "<br><br>24 小时尚未到账，请直接联系客服："
			+ "<br>电话：400 000 0000 "
			+ "<br>邮件：payment@vendor.example "
			+ "<br><br>注：通过右上角的反馈也可以找到客服的联系方式";

	void setButtonEnabled(boolean b) {

	}

	/**
	 * The count is reset and timer_processing set to true before the thread starts; otherwise the
	 * loop condition could fail at once. The dialog is made non-cancelable so it stays up while
	 * polling.
	 */
	void doLoopQuery(final Long order_no) {
		final String seckey = conf.get(activity, "secretkey");
		final String url = "https://pay.vendor.example/pay/order/shenzhouPayStatusNotify";

		timer_count = 0; // 归零
		SLog.i("doLoopQuery", order_no + " timer_processing:"
				+ timer_processing);

		timer_processing = true;

		mProgressDialog.setMessage("正在等待运营商服务器，请稍后");
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject content = new JSONObject();
					content.put("orderId", order_no);

					boolean exception = false;
					boolean done = false;
					log_loop_time = System.currentTimeMillis();
					
					// Stops on the first reply without an exception (done), on an error without
					// PROCESSING (exception), after loop_times attempts, or when timer_processing
					// is cleared.
					while (timer_count < loop_times && timer_processing) {
						timer_count++;
						Thread.sleep(sleep_time);

						Message message = timeHandler.obtainMessage();
						String res = null;
						message.what = 1;

						try {
							res = WandouPayImpl
									.post(url, content.toString(), seckey);
							// Any reply that arrives without an exception counts as final,
							// whatever it contains, and is passed to timeHandler as what=1.
							timer_processing = false;
							done = true;
						} catch (Exception e) {
							SLog.i("doLoop", e.toString());
							message.what = 2;
							res = e.getMessage();
							// A PROCESSING error leaves both flags unchanged so the loop retries;
							// the what=2 message is still sent so the dialog count updates.
							if (e.toString().indexOf("PROCESSING") < 0) {
								timer_processing = false;
								exception = true;
							}
						}
						SLog.i("res", res + "");

						message.obj = res;
						message.sendToTarget();
					}
					log_loop_time = System.currentTimeMillis() - log_loop_time;

					// Reached only when every attempt was PROCESSING, for example 60 pending
					// replies in a row, or when timer_processing was cleared from outside.
					if (!exception && !done) {
						// 循环完全结束了都没有退出，那么默认是超时咯
						Message message = timeHandler.obtainMessage();
						message.what = MSG_SHENZHOU_TIMEOUT;
						message.obj = "充值卡支付已经提交，等待运营商通知。";
						message.sendToTarget();
					}
				} catch (Exception e) {
					SLog.e(TAG, "doLoopQuery", e);
				}
			}
		}).start();
	}

	private Toast toast = null;
	/**
	 * Cancels the previous toast so messages replace each other instead of queueing; a null text
	 * only cancels it.
	 */
	private void setToast(String text) {
		if (toast != null)
			toast.cancel();
		if (text == null)
			return;
		toast = Toast.makeText(getApplicationContext(),
				text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
		toast.show();
	}
	
	/**
	 * Dismissing the dialog before the window goes away avoids a leaked-window error when the
	 * activity finishes while the dialog is still showing.
	 */
	@Override
	public void onDestroy() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		
		timer.cancel();
		SLog.i(TAG, "start onDestroy~~~");
		super.onDestroy();
	}
}
