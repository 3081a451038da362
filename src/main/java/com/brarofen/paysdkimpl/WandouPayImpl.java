/*
 * Runs the client side of the payment flow: it creates orders on the payment server, starts
 * PayActivity to pay a new or existing order, marks orders finished and posts login notices.
 * Order, user and key data live in the "wdjLogin" AppConf store, and the static callback carries
 * the caller's PayCallBack across to PayActivity, so pay or oldpay sets it before the activity
 * starts. All network work runs on new threads through post, which signs each request with MD5 and
 * the stored secret key and checks the RSA signature on signed replies. Results come back as
 * Handler messages.
 */
package com.brarofen.paysdkimpl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.brarofen.login.AccountHelper;
import com.brarofen.paydef.LoginCallBack;
import com.brarofen.paydef.OrderCallBack;
import com.brarofen.paydef.PayCallBack;
import com.brarofen.paydef.User;
import com.brarofen.paydef.WandouAccount;
import com.brarofen.paydef.WandouOrder;
import com.brarofen.paydef.WandouPay;
import com.brarofen.util.AppConf;
import com.brarofen.util.HttpUtil;
import com.brarofen.util.JsonUtil;
import com.brarofen.util.MD5;
import com.brarofen.util.Rsa;
import com.brarofen.util.SLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class WandouPayImpl implements WandouPay {
    /**
     * finishOrder puts one of these values into the update request as its chargeType field.
     */
    public enum chargeType {
        UNKNOW, ALIPAY, SHENZHOUPAY, BALANCEPAY, CREDITCARD, DEBITCARD
    };

    public static final String TAG = "WandouPayImpl";
    public static final String shenzhouPayStatusUrl = "https://pay.brarofen.com/pay/order/shenzhouPayStatusNotify";
    private final static String basePath = "https://pay.brarofen.com";
    static final String clientCreateOrderUrl = basePath + "/pay/order/create";
    static final String clientUpdateOrderUrl = basePath + "/pay/order/update";
    static final String shenzhouPayUrl = basePath + "/pay/order/shenzhoupay";
    static final String balancePayUrl = basePath + "/pay/order/balancePay";
    static final String balanceQueryUrl = basePath + "/pay/order/balanceQuery";
    static final String queryOrderUrl = basePath + "/pay/order/query";
    public static final String createRoleUrl = basePath + "/pay/account/role/create";
    public static String notifyLoginUrl = basePath + "/pay/account/login";
    public static String alipayAccountUrl = basePath + "/pay/account/alipay/query";
    public static String gameCardPayUrl = basePath + "/pay/order/gamecardpay";
    public static String createOneUrl = basePath + "/pay/order/createandquery";
    public static String configUrl = basePath + "/pay/config/query";

    /**
     * These notify addresses are built by replacing the scheme-and-host prefix of basePath. If
     * basePath ever stops starting with that prefix, replaceAll changes nothing and the notify
     * addresses equal basePath plus the path.
     */
    public static final String wandou_notify_url = basePath.replaceAll("https://pay", "http://innerpay") + "/pay/order/alipaynotify";
    public static final String alipaywap_notify_url = basePath.replaceAll("https://pay", "http://innerpay") + "/pay/callback/alipaywapnotify";
    public static final String alipay_notify_url = basePath.replaceAll("https://pay", "http://innerpay") + "/pay/callback/alipaynotify";

    public static final String help_url = basePath + "/pay/help/feedback";
    /**
     * This is the key that post uses with Rsa.doCheck to verify signed server replies.
     */
    public static final String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCd95FnJFhPinpNiE/h4VA6bU1rzRa5+a25BxsnFX8TzquWxqDCoe4xG6QKXMXuKvV57tTRpzRo2jeto40eHKClzEgjx9lTYVb2RFHHFWio/YGTfnqIPTVpi7d7uHY+0FZ0lYL5LlW4E2+CQMxFOPRwfqGzMjs1SDlH7lVrLEVy6QIDAQAB";
    
    private static final String ERROR_INIT = "Make sure you call PayConfig.init() in onCreate(Activity) correctly.";

	/**
	 * A weak reference, so the payment object never keeps a finished Activity alive. createOrder,
	 * pay and oldpay each replace it.
	 */
	private WeakReference<Activity> activity;
	private AppConf conf = new AppConf("wdjLogin",Context.MODE_PRIVATE);
    
	/**
	 * Static, so PayActivity can reach the caller's callback without it being passed along. Only
	 * one payment callback is held at a time, and each pay or oldpay call replaces it.
	 */
	static PayCallBack callback=null;

	/*
	 * 创建订单逻辑
	 * @see com.brarofen.paydef.WandouPay#createOrder(android.app.Activity, com.brarofen.paydef.WandouOrder, com.brarofen.paydef.OrderCallBack)
	 */
	public void createOrder(Activity act,final WandouOrder order, final OrderCallBack call) {
		activity=new WeakReference<Activity>(act);
		// The stored order is reset to null first, so only a successful creation, in the handler
		// below, stores the new order.
		conf.saveOrder(act, null);
		final String appkey=conf.get(act,"appkey");
		final String seckey=conf.get(act,"secretkey");
		try {
			// Both a failed check and an exception from Config.check end as a RuntimeException
			// carrying ERROR_INIT. The RuntimeException thrown inside the try is itself caught and
			// wrapped again.
			if (!Config.check(act))
				throw new RuntimeException(ERROR_INIT);
		} catch (Exception e) {
			throw new RuntimeException(ERROR_INIT, e);
		}
	     
        final long start_time = System.currentTimeMillis();
        LogEvent.upload(act, "paysdk.order.create", new HashMap<String, String>());
		User cur_user = conf.getUser(act);
        // This is null when no user is stored. newOrder then throws ILLEGAL_BUYEREMAIL_EMPTY,
        // which reaches the caller as onError.
        final String username = cur_user == null ? null : cur_user.getUsername();
        final String wdj_auth = conf.get(act, "wdj_auth");
        if(order==null)
        {
        	SLog.i("order","null");
        	if(call!=null)  call.onError(null);
        	return;
        }
        // Built on the thread that calls createOrder, so the callbacks run on that thread's
        // looper. what 0 means newOrder succeeded. obj holds the order JSON or the exception
        // message and is copied into order.message either way.
        final Handler orderHandler = new Handler()
        {	
        	public void handleMessage(Message msg)
        	{
        		if(call==null)
        			return;
        		if(msg.obj!=null)
        			order.message =msg.obj.toString();
        		
        		if (msg.what == 0)
                {
        			HashMap<String, String> infos = new HashMap<String, String>();
                    // Elapsed milliseconds since start_time: for example, a start at 1000 and a
                    // message at 1350 give "350".
                    infos.put("costtime", "" + (System.currentTimeMillis() - start_time));
                    infos.put("oid", order.order_no.toString());
                    LogEvent.fillPhoneInfo(act, infos);
                    LogEvent.upload(act, "paysdk.order.create_success", infos);
                    conf.saveOrder(act, order.toJSONString());
       		        call.onSuccess(order);
                }
        		else
        		{        			
        			// A failed creation marks the order EXCEPTION before it is handed back, so the
        			// caller can tell it apart from a pending order.
        			order.addStatus(WandouOrder.EXCEPTION);
        			call.onError(order);
        		}
        	}
        };
        SLog.i("createOrder",username+":wdj"+(wdj_auth==null));
        WandouAccount account=new AccountHelper();
        // With no current user, login starts and no order is created. A successful login still
        // ends in onError with REQUIRE_RECREATE_ORDER, telling the caller to call createOrder
        // again, and a failed login reports ILLEGAL_BUYEREMAIL_EMPTY. When act is null this branch
        // is skipped and creation goes ahead.
        if(account.getUser()==null && act!=null)
        {
        	account.doLogin(act, new LoginCallBack(){

				@Override
				public void onSuccess(User user, int type) {
					order.message="REQUIRE_RECREATE_ORDER";
					if(call!=null)
						call.onError(order);
				}

				@Override
				public void onError(int returnCode, String info) {
					order.message="ILLEGAL_BUYEREMAIL_EMPTY";
					if(call!=null)
						call.onError(order);
				}
        	});
        	return;
        }
        //create order
        if (order != null)
        	new Thread(new Runnable(){
    			@Override
    			public void run() {
    				// The blocking HTTP request runs off the calling thread. what stays 0 unless
    				// newOrder throws.
    				Message msg=new Message();
    				msg.what = 0;
    				try {
    					newOrder(order,username,wdj_auth,appkey,seckey);
    					msg.obj =order.toJSONString();

    				} catch (Exception e) {
    					msg.what = -1;
    					msg.obj=e.getMessage();
    					SLog.i("newOrder",e.toString());
    				}
    				if(orderHandler!=null)
    					orderHandler.sendMessage(msg);
    			}
    		}).start();
    }
	
	/**
	 * Works like the worker in createOrder, except that a success message carries no obj and a
	 * failure logs the full exception.
	 */
	private void doCreateOrder(final WandouOrder order,final Handler orderHandler, final String username,final String wdj_auth,final String appkey,final String seckey)
	{
		if (order != null)
        	new Thread(new Runnable(){
    			@Override
    			public void run() {
    				Message msg=new Message();
    				msg.what = 0;
    				try {
    					newOrder(order,username,wdj_auth,appkey,seckey);

    				} catch (Exception e) {
    					msg.what = -1;
    					msg.obj=e.getMessage();
    					SLog.e("newOrder",e);
    				}
    				if(orderHandler!=null)
    					orderHandler.sendMessage(msg);
    			}
    		}).start();
	}

	/*
	 * pay入口
	 */
	@Override
	public void pay(Activity act, final WandouOrder order,final PayCallBack call) {
		SLog.i(TAG,"pay:"+order);
  	  	//check params
		if(act==null)
		{
  	  		SLog.w(TAG,"pay(null,...) error");
  	  		return;
  	  	}
		// A fresh AccountHelper reports whether anyone is logged in. Without a user, pay shows a
		// toast, starts login and returns without calling call.
		AccountHelper account=new AccountHelper();
		if(account.getUser()==null)
		{
			Context appContext=act.getApplicationContext();
			Toast.makeText(appContext, "请先登录", Toast.LENGTH_SHORT).show();
			SLog.i(TAG, "need login");
			account.doLogin(act, true, null);
			return;
		}

		if(order==null)
		{
			SLog.i(TAG,"order is null!");
			 showMessage(act, "订单为空");
			return;
		}
	    // no order id yet: start a new payment, otherwise continue the existing order
		if(order.order_no==null || order.order_no==0) {
			// For a new payment, the order, cleared of any old message, is stored and the callback
			// is kept in the static field before PayActivity starts, so both are in place when it
			// does. Exceptions here are only logged, and call is not told.
			try {
				SLog.i(TAG, "newpay:" + order);
				this.activity = new WeakReference<Activity>(act);
				callback = call;
				order.message = null;
				conf.saveOrder(act, order.toJSONString());
    			
    			Intent intent = new Intent();  
           	    intent.setClass(act, PayActivity.class);
           	    act.startActivity(intent);  
           	    
           	} catch (Exception e) {
           		SLog.e(TAG, e);
           	}
        }
		else {
			SLog.i(TAG, "oldpay:" + order);
        	oldpay(act,order,call);
		}



	}

	/*
	 * 支付逻辑
	 * 
	 */
	public void oldpay(Activity act,WandouOrder order,PayCallBack call)
	{
        // A stored user may be null. It is passed through to the callbacks unchanged.
        this.activity=new WeakReference<Activity>(act);
		User user=conf.getUser(this.activity.get());
        //check params.
        try {
			if (!Config.check(act))
				throw new RuntimeException(ERROR_INIT);
			// another stored order gives way to the caller's order, which is then paid as stored
			WandouOrder stored=conf.getOrder(act);
			if (stored != null && !stored.order_no.equals(order.order_no)) conf.saveOrder(act, order.toJSONString());
			// From here on the code works on the stored copy. If nothing was stored, getOrder
			// returns null and the check below reports an error with a null order.
			order=conf.getOrder(act);	 
		} catch (Exception e) {
			throw new RuntimeException(ERROR_INIT, e);
		}
        // An order with no id, an id of zero, or no out_trade_no cannot be continued, so it is
        // reported through call.onError.
        if (order == null || order.order_no == 0 || order.out_trade_no == null)
        {
            if(order!=null) order.message="ILLEGAL_ORDERID_EMPTY";
            call.onError(user,order);
            return;
        }
        SLog.i("true?","" + order + order.status(WandouOrder.TRADE_SUCCESS));
        // An order already marked TRADE_SUCCESS is refused with ILLEGAL_ORDER_PROCESSED, but only
        // when both call and user are present. Otherwise it goes on to PayActivity.
        if (order.status(WandouOrder.TRADE_SUCCESS) && call!=null && user!=null)
        {
        	order.message="ILLEGAL_ORDER_PROCESSED";
            call.onError(user,order);
            return;
        }
        try {  
        	    callback=call;
           	    Intent intent = new Intent();  
           	    intent.setClass(act, PayActivity.class);
           	    act.startActivity(intent);  
           	 
           	} catch (Exception e) {  
           		SLog.e("WandouPay", e);
           	}
	}
	
	/*----------------------------------------创建订单----------------------------------------*/
    private void newOrder(WandouOrder order,final String username,final String wdj_auth,final String appkey, String seckey) throws Exception {
        // Called on a worker thread. It fills buyer_email and marks the order TRADE_PENDING before
        // the request, so the order keeps those changes even when the request fails.
        if (username == null)
        	throw new Exception("ILLEGAL_BUYEREMAIL_EMPTY");
        order.buyer_email = username;
        order.addStatus(WandouOrder.TRADE_PENDING);
        JSONObject json = new JSONObject();
        json.put("appkey_id", appkey);
        // Only the whole-number part of money is sent: a value of 6.9 is sent as 6.
        json.put("money", order.money.longValue());
        json.put("orderDesc", order.desc);
        // In org.json, putting a null value removes the key, so buyer_id is never present in the
        // request.
        json.put("buyer_id", null);
        json.put("orderName", order.subject);
        json.put("buyerEmail", order.buyer_email);
        json.put("out_trade_no", order.out_trade_no);
        JSONObject payAccountInfo = new JSONObject();
        payAccountInfo.put("username", username);
        payAccountInfo.put("cookie", "wdj_auth=" + wdj_auth);
        json.put("payAccountInfo", payAccountInfo.toString());

        // post returns the verified reply. Its "result" field is itself a JSON string, so it is
        // parsed a second time to read orderId into order_no.
        String jsonres = post(clientCreateOrderUrl, json.toString(), seckey);
        if (jsonres != null) {
            JSONObject jsonresult = new JSONObject(jsonres);
            SLog.i("createOrder", jsonresult.toString());
            JSONObject result = new JSONObject(jsonresult.getString("result"));
            order.order_no = result.getLong("orderId");
        }
    }
    
    //完结订单
    static public void finishOrder(final Handler handler,final Long order_no,final chargeType type,final String appkey,final String seckey)
    {
        new Thread(new Runnable() {
        	@Override
			public void run() {		
				// The message is obtained from handler, so sendToTarget delivers it there whether
				// the update succeeded or failed.
				Message msg=handler.obtainMessage();
				try {
					JSONObject json=new JSONObject();
					json.put("appkey_id", appkey);
					json.put("orderId", order_no);
					json.put("tradeStatus", "FINISH");
					json.put("chargeType", type);
					SLog.i("finishOrderOnServer", json.toString());
	                String res=WandouPayImpl.post(clientUpdateOrderUrl,json.toString(), seckey);
	                SLog.i("finishOrderOnServer", res);
	                msg.what=PayActivity.MSG_ORDER_FINISH_SUCCESS;
	                msg.obj="OK";
				} catch (Exception e) {	
					msg.what=PayActivity.MSG_ORDER_FINISH_FAIL;
					msg.obj=e.toString();
					SLog.e("finishOrder", "UpdateOrder", e);
				}
                msg.sendToTarget();
			}
		}).start();
    }
    
    /**
     * Runs NetPostRunnable on a new thread. Its result handling depends on that class and on
     * callback.
     */
    public static void netPost(Handler handler,String url,String content,String seckey,NetCallBack callback)
    {
    	new Thread(new NetPostRunnable(url, content, seckey, handler, callback)).start();
    }
    
    public static void uiPost(final Activity activity,String url,String content,final NetCallBack callback)
    {
    	SLog.w("uiPost",url+","+content);
    	// The secret key is read from the same store that createOrder uses, so a request sent
    	// before it is saved fails inside post.
    	AppConf conf=new AppConf("wdjLogin",Context.MODE_PRIVATE);
    	String seckey=conf.get(activity, "secretkey");
    	new Thread(new UiPostRunnable(url, content, seckey, activity, callback)).start();
    }
    
	public static String post(final String url, final String content, String sec) throws Exception{
        // With no secret key nothing is sent, and the method throws.
        if (sec != null && sec.length() != 0) {
            String signType = "MD5";
            // The request carries the raw content, its MD5 signature keyed by sec, the sign type
            // and a fixed version.
            String sign = MD5.sign(content, sec);
            Map<String, String> map = new HashMap<String, String>();
            map.put("content", content);
            map.put("signType", signType);
            map.put("sign", sign);
            map.put("version", "1.5.2");
            long startTime = System.currentTimeMillis();
        	String res=HttpUtil.post(url, map, null);
            SLog.i("post", "https cost time:" + (System.currentTimeMillis() - startTime) + "ms"); 
            SLog.i("post-respone", res);
            // A reply with a non-empty sign must name rsa as its type, ignoring case, and pass the
            // RSA check against publicKey. Its content's resultStatus must then be SUCCESS, and
            // only the content is returned. A failure throws the whole content as the message.
            map = JsonUtil.json2map(res);
            String res_content = map.get("content");
            String res_signType = map.get("signType");
            String res_sign = map.get("sign");
            if (res_sign != null && res_sign.length() > 0)
            {
            	if (!res_signType.toLowerCase(Locale.US).equals("rsa")) {
            		throw new Exception("ILLEGAL_SIGNTYPE_FORMAT");
            	}
            	if (!Rsa.doCheck(res_content, res_sign, publicKey))
               		throw new Exception("ILLEGAL_SIGNTYPE_FORMAT");
            	JSONObject json=new JSONObject(res_content);
            	if(!json.getString("resultStatus").equals("SUCCESS"))
           		{
            		SLog.i("post", "NotSuccess:"+json.getString("resultStatus")+","+url);
            		throw new Exception(res_content);
           		}
                return res_content;
            }
            else
            {
            	// An unsigned reply is parsed as a whole. A status other than SUCCESS throws just
            	// the status, and otherwise the full body is returned.
            	JSONObject json=new JSONObject(res);
            	if(!json.getString("resultStatus").equals("SUCCESS"))
            		throw new Exception(json.getString("resultStatus"));
            	return res;
            }
        }
        throw new Exception("post secretkey is null!");
    }
    
    public static void notifyLogin(final String appkey, final String seckey , final Long uid, final String wdj_auth) {
    	// This runs in the background and returns nothing. Any failure, including a missing secret
    	// key, is only logged.
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				final String tag = "notifyLogin";
				try {
					JSONObject json = new JSONObject();
					json.put("appkey_id", appkey);
					json.put("uid", uid);
					json.put("wdj_auth", wdj_auth);
					SLog.w(tag, notifyLoginUrl + "," + uid);
                    String res = post(notifyLoginUrl, json.toString(), seckey);
                    SLog.i(tag, res);
				} catch (Exception e) {
					SLog.e(tag, e);
				}
			}
		}).start();

    }
    
    static public void showMessage(Context ctx,final String info)
    {
    	// With no context, nothing is shown. A dialog needs an Activity context and must be shown
    	// on the UI thread.
    	if(ctx==null) return;
    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(info).setTitle("提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
