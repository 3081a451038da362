/*
 * Shows a game-card payment form, checks the card number, password, type and face value, and
 * submits them with the password RSA-encrypted. Once the submit request succeeds, doLoopQuery
 * starts a background thread that polls the card-pay status once a second for up to 60 tries. Each
 * poll result goes as a Message to timeHandler. timeHandler reports success, failure or timeout to
 * the WandoujiaPaymentHandler, shows messages and uploads log events. The polling thread and the
 * handler share the volatile timer_processing flag, timer_count and the log timing fields.
 */
package com.brarofen.paysdk.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brarofen.paydef.MSG;
import com.brarofen.paydef.WandouOrder;
import com.brarofen.paysdk.WandoujiaPaymentHandler;
import com.brarofen.paysdkimpl.HelpActivity;
import com.brarofen.paysdkimpl.LogEvent;
import com.brarofen.paysdkimpl.NetCallBack;
import com.brarofen.paysdkimpl.WandouPayImpl;
import com.brarofen.util.AppConf;
import com.brarofen.util.RR;
import com.brarofen.util.Rsa;
import com.brarofen.util.SLog;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GameCardPaymentFragment extends Fragment implements View.OnClickListener {
  /**
   * Upper bound on the length of the password, card type name and face value text that onClick
   * accepts.
   */
  public static final int CARDINFO_MAX_LENGTH = 50;
  private static final String TAG = "GameCardPaymentFragment";
  private WandoujiaPaymentHandler mPaymentHandler;
  private View mRootView;
  private Context mContext;  
  private WandouOrder mOrder;
  private AppConf mAppConf;
  private ProgressDialog mProgressDialog;
  private Spinner gameCardSelector;
  /**
   * Maps each card type name shown in the spinner to its code; onCreateView fills it pairwise from
   * two string arrays.
   */
  private HashMap<String, String> cardMap;
  /**
   * Code of the last submitted card type, attached to every log event.
   */
  private String gamecard_type;
  
  /**
   * Returns the code of the first map key found inside name, or null if no key matches. The
   * spinner lists the same names as the keys, so a selected name matches at least its own key.
   * When several keys match, the map's iteration order decides which code is returned.
   */
  private String cardCode(String name) {
    SLog.w(TAG, cardMap.keySet().toString());
    for (String type : cardMap.keySet()) { 
      SLog.w(TAG, name + ":" + type);
      if (name.contains(type)) {
        return cardMap.get(type);
      }
    }
    return null;
  }

  public void setPaymentHandler(WandoujiaPaymentHandler paymentItemClickListener) {
    this.mPaymentHandler = paymentItemClickListener;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.mProgressDialog = new ProgressDialog(this.getActivity());
    this.cardMap = new HashMap<String, String>();

    mContext = this.getActivity();
    // Keeps this instance across configuration changes instead of recreating it, so the fields
    // used by the polling thread and timeHandler survive.
    setRetainInstance(true);
    mAppConf = new AppConf("wdjLogin", Context.MODE_PRIVATE);
    this.mOrder = this.mAppConf.getOrder(mContext);
    mRootView = inflater.inflate(RR.layout("wdj_game_card_purchase_fragment_layout"), null);
    
    String[] values = getResources().getStringArray(RR.array("game_cards_array_codes"));
    String[] keys = getResources().getStringArray(RR.array("game_cards_array"));
    SLog.w(TAG, values.length + ":" + keys.length);
    // Pairs names with codes by index. The codes array must be at least as long as the names array
    // or this throws, and a repeated name keeps the later code.
    for (int i=0;i<keys.length; i++)   cardMap.put(keys[i], values[i]);
    SLog.w(TAG, cardMap.toString());
    gameCardSelector = (Spinner)mRootView.findViewById(RR.id("game_card_selector"));
    // Fills the spinner from the same names array used as map keys, so cardCode can look up the
    // selected item text.
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mContext, RR.array("game_cards_array"), android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    gameCardSelector.setAdapter(adapter);
    mRootView.findViewById(RR.getItemId("game_card_purchase_at_once_button")).setOnClickListener(this);
    mRootView.findViewById(RR.getItemId("game_card_back_to_button")).setOnClickListener(this);    
    return mRootView;
  }
  
  /**
   * Adds the appkey, uid, order id and auth fields, replaces the plain password inside cardInfo
   * with its RSA-encrypted form, and posts the result. Any exception on the way is passed to
   * callback.onError instead of being thrown.
   */
  public void doGameCardPay(JSONObject cardInfo, final NetCallBack callback) {    
    
    try {
      JSONObject params = new JSONObject();
      fillCommonInfo(this.getActivity(), params);
      String pass = Rsa.encrypt(cardInfo.getString("password"), WandouPayImpl.publicKey);
      cardInfo.put("password", pass);
      params.put("cardInfo", cardInfo);
      WandouPayImpl.uiPost(this.getActivity(), WandouPayImpl.gameCardPayUrl, params.toString(), callback);
    } catch (Exception e) {
      SLog.e(TAG, e);
      if (null != callback) callback.onError(e);
    }
  }
  
  /**
   * Polling waits this long before each status request, so 60 tries take at least a minute.
   */
  private final static long sleep_time = 1000L; // 1 second
  private final static int  loop_times = 60;   //1 minute.
  /**
   * Written by both the polling thread and timeHandler; the loop stops as soon as it reads false.
   */
  private volatile boolean timer_processing = false;
  public final static int MSG_SHENZHOU_TIMEOUT = 1000;
  /**
   * Number of requests made in the current polling run; timeHandler uses it for the countdown
   * shown in the dialog.
   */
  volatile int timer_count = 0;
  /**
   * Set at submit time and used to report the total cost time in log events.
   */
  private long log_start_time = 0;
  /**
   * Holds the start timestamp while polling, then the polling duration once the loop ends.
   */
  private long log_loop_time = 0;
  
  /**
   * Shows a non-cancelable progress dialog, so the user can't dismiss it while the status is
   * polled; mOrder must already be loaded.
   */
  void doLoopQuery() {
    final Long order_no = this.mOrder.order_no;
    final String seckey = this.mAppConf.get(mContext, "secretkey");
    final String url = "https://pay.payvendor.example/pay/order/shenzhouPayStatusNotify";
    this.timer_count = 0;
    SLog.i("doLoopQuery", order_no + " timer_processing:" + timer_processing);
    timer_processing = true;
    mProgressDialog.setMessage("正在等待运营商服务器，请稍后");
    mProgressDialog.setCancelable(false);
    mProgressDialog.show();
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject content = new JSONObject();        
          content.put("orderId", order_no);
          boolean success = false;
          boolean should_timeout = true;
          
          log_loop_time = System.currentTimeMillis();
          // Each pass sends exactly one message: what 1 with the response when the post succeeds,
          // or what 2 with the exception text when it throws.
          while (timer_count < loop_times && timer_processing) {
            
            timer_count ++;
            Thread.sleep(sleep_time);
            String html = null;
            // The message is taken before the request so that either outcome can fill it.
            Message msg = timeHandler.obtainMessage();
            msg.what = 1;
            try {
              html = WandouPayImpl.post(url, content.toString(), seckey);
              success = true;
              timer_processing = false;
            } catch (Exception e) {
              SLog.i("doLoop", e.toString());
              msg.what = 2; // exception
              html = e.getMessage();
              // A failure whose text holds PROCESSING means the payment is still pending, so the
              // loop keeps going. Any other failure ends the loop and suppresses the timeout
              // message, because timeHandler reports that failure itself.
              if (e.toString().indexOf("PROCESSING") < 0) {
                timer_processing = false;
                should_timeout = false;
              }
            }
            SLog.i("res", html+"");
            msg.obj = html;
            msg.sendToTarget();
          }          
          log_loop_time = System.currentTimeMillis() - log_loop_time;
          // time out handling..
          if (should_timeout & !success) {
            Message msg = timeHandler.obtainMessage();
            msg.what = MSG_SHENZHOU_TIMEOUT;
            msg.obj = "充值卡支付已经提交，等待运营商通知。";
            msg.sendToTarget();
          }
        } catch (Exception e) {
          SLog.e(TAG, "doLoopQuery", e);
        }
      }
    }).start();

  }
  

  /**
   * Reads the order afresh from AppConf rather than using mOrder, so the order id sent is the one
   * stored at call time.
   */
  public void fillCommonInfo(Context cxt, JSONObject content)
      throws JSONException {

    content
        .put("appkey_id", this.mAppConf.get(cxt, "appkey"));
    content.put("uid", this.mAppConf.getUser(cxt).getUid());
    content.put("orderId", this.mAppConf.getOrder(cxt).order_no);
    content.put("wdj_auth", this.mAppConf.get(cxt, "wdj_auth"));
  }

  void setButtonEnabled(boolean status) {
  }
  
  /**
   * Reads the current text of the view with the given item id; that view must exist in mRootView
   * and be a TextView.
   */
  private String getText(String id) {
    TextView input = (TextView) mRootView
        .findViewById(RR.getItemId(id));
    return input.getText().toString();
  }
  
  private Toast toast = null;
  /**
   * Cancels any toast still showing before making a new one; passing null only cancels.
   */
  private void setToast(String str) {
    if (toast != null)  toast.cancel();
    if (str == null)  return;
    
    toast = Toast.makeText(this.getActivity().getApplicationContext(), str,
        Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
    toast.show();
  }  
  
  /**
   * Built with no looper argument, so it is bound to the looper of the thread that constructs the
   * fragment. The polling thread hands every result here.
   */
  Handler timeHandler = new Handler() {

    public void handleMessage(Message msg) {      
      // The reply's "result" is divided by 100 to get yuan. For example, "1000" over "100.00"
      // yields 10 with a negative scale, and toPlainString prints it as "10" rather than "1E+1".
      if (msg.what == 1) { // success!
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
          mProgressDialog.dismiss();
        }
        String note = null;
        // If the reply can't be parsed as a number, the result is not reported to the payment
        // handler and a toast asks the user to send feedback instead.
        try {
          String jsonstr = msg.obj.toString();
          String money = new JSONObject(jsonstr).getString("result");
          BigDecimal coin = new BigDecimal(money);
          coin = coin.divide(new BigDecimal("100.00"));//转化成为元
          note = "充值卡余额 <font color=\"red\">" + coin.toPlainString() + "</font> 元已充入您的豌豆荚账户！";
          mPaymentHandler.onResultOfCardPay(Activity.RESULT_OK, note);
          HashMap<String, String> maps = new HashMap<String, String>();
          maps.put("costtime", (System.currentTimeMillis() - log_start_time)+"");
          maps.put("oid", mAppConf.getOrder(mContext).order_no + "");
          maps.put("looptime", log_loop_time+"");
          maps.put("gamecard_type", gamecard_type);
          LogEvent.upload(mContext, "paysdk.order.gamecardpay_success", maps);
        } catch (Exception e) {
          SLog.e(TAG, mAppConf.getOrder(mContext) + msg.obj.toString(), e);
          setToast("充值出现异常，请点击右上角提交反馈，填写联系信息");
        }
        return;
      }       
      // A pending reply only refreshes the countdown, e.g. after 10 tries the dialog shows (50).
      // The flag is set back to true so polling continues.
      if (msg.what == 2) {  // exception error!
        String res = msg.obj + "";
        if (res.indexOf("PROCESSING") > -1) { // processing...
          timer_processing = true;
          SLog.i("GameCardPaymentFragment", "正在等待支付结果..." + timer_count);
          setButtonEnabled(false);
          if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage("正在等待运营商服务器，请稍后("+(loop_times-timer_count)+")");
          }
          
          return;
        }
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
          mProgressDialog.dismiss();
        }
        // Any other failure is final: the dialog closes and a message is built from the reply
        // text.
        timer_processing = false;
        setButtonEnabled(true);
        String msgstr = "充值失败:"+MSG.trans(res);
        // For this failure the reply's "result" amount is divided by 100 as on success and added
        // to the message. If the reply isn't JSON or has no usable amount, only the base message
        // is shown.
        if (res.contains("ILLEGAL_CARDMONEY_ALLINTOBALANCE")) {
          try {
            msgstr = "支付失败：充值卡金额不足支付本订单";
            JSONObject obj = new JSONObject(msg.obj.toString());
            String money = obj.optString("result");
            if (null != money) {
              BigDecimal coin = new BigDecimal(money);
              coin = coin.divide(new BigDecimal("100"));//转化成为元
              msgstr = msgstr + "<br>充值卡余额 <font color=\"red\">" + coin + "</font> 元已充入您的豌豆荚账户";
            }
          } catch (Exception e) {
            SLog.e(TAG, e);
          }
        } else {
          // Prefers the server's message nested in result.message, and falls back to the
          // translated raw text when the reply lacks that shape.
          try {
            JSONObject obj = new JSONObject(res);
            obj = new JSONObject(obj.getString("result"));
            msgstr = obj.getString("message");
          } catch (Exception e) {
            SLog.i("gamecard", e.toString());
            msgstr = "充值失败:"+MSG.trans(res);
          }
        }
        WandouPayImpl.showMessage(GameCardPaymentFragment.this.getActivity(), msgstr);
        HashMap<String, String> maps = new HashMap<String, String>();
        maps.put("costtime", (System.currentTimeMillis() - log_start_time)+"");
        maps.put("oid", mAppConf.getOrder(mContext).order_no + "");
        maps.put("looptime", log_loop_time+"");
        maps.put("reason", MSG.trim(res));
        maps.put("gamecard_type", gamecard_type);
        LogEvent.upload(mContext, "paysdk.order.gamecardpay_fail", maps);
        return;
      }
      // A timeout is reported to the payment handler as RESULT_OK with the note "TIMEOUT". The log
      // event records it as a failure with reason SHENZHOUPAY_TIMEOUT.
      if (msg.what == MSG_SHENZHOU_TIMEOUT) { // timeout
        try {
          String note = "TIMEOUT";
          if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
          }        
          mPaymentHandler.onResultOfCardPay(Activity.RESULT_OK, note);
          HashMap<String, String> maps = new HashMap<String, String>();
          maps.put("costtime", (System.currentTimeMillis() - log_start_time)+"");
          maps.put("oid", mAppConf.getOrder(mContext).order_no + "");
          maps.put("looptime", log_loop_time+"");
          maps.put("reason", "SHENZHOUPAY_TIMEOUT");
          maps.put("gamecard_type", gamecard_type);
          LogEvent.upload(mContext, "paysdk.order.gamecardpay_fail", maps);
        } catch (Exception e) {
          SLog.e(TAG, e.getMessage(), e);
        }
      }      
      super.handleMessage(msg);
    }
  };
  
  @Override
  public void onClick(View v) {
    final int viewId = v.getId();
    // Submit: checks the inputs, records the card code and start time, sends the card pay and,
    // once that request succeeds, starts polling.
    if (RR.getItemId("game_card_purchase_at_once_button") == viewId) {
      final String cardMoney = getText("game_card_value_input");
      final String sn = getText("game_card_no_input");
      final String password = getText("game_card_password_input");
      final String cardTypeCombine = (String)gameCardSelector.getSelectedItem();
      try {
        String show_msg = null;
        int money = 0;
        // The do-while(false) lets each check break out at the first problem, keeping only that
        // problem's message.
        do {
          if (sn.length() < 3) {
            show_msg = "请输入争取的卡号";
            break;
          }
          if (password.length() < 3 || password.length() > CARDINFO_MAX_LENGTH) {
            show_msg = "请输入正确的密码";
            break;
          }
          if (cardTypeCombine.length() < 3 || cardTypeCombine.length() > CARDINFO_MAX_LENGTH) {
            show_msg = "请选择卡类型";
            break;
          }
          if (cardMoney.length() == 0 || cardMoney.length() > CARDINFO_MAX_LENGTH) {
            show_msg = "请输入正确的面值";
            break;
          }
        } while (false);
        
        // The face value must parse as a positive int without a leading zero, e.g. "50" passes
        // while "050", "0" and "5.5" are rejected. This check runs even after an earlier failure,
        // and then replaces that failure's message.
        try {
          money = Integer.valueOf(cardMoney);
          SLog.w("gamecard", "" + money);
          if (money <= 0 || cardMoney.indexOf("0") == 0)
            show_msg = "请输入正确的面值";
        } catch (Exception e) {
          show_msg = "请输入正确的面值";
        }
        if (show_msg != null) {
          WandouPayImpl.showMessage(mContext, show_msg);
          return;
        }
        
        final JSONObject input = new JSONObject();
        
        input.put("cardMoney", cardMoney);
        input.put("password", password);
        input.put("sn", sn);
        // cardCode returns null for a name with no matching key, and JSONObject.put with a null
        // value removes the key, so the field is then left out.
        input.put("cardTypeCombine", cardCode(cardTypeCombine));
        gamecard_type = cardCode(cardTypeCombine);
        log_start_time = System.currentTimeMillis();

        // onSuccess only means the submit request went through; the payment result comes from
        // doLoopQuery.
        doGameCardPay(input, new NetCallBack() {
          public void onError(final Exception e) {
            SLog.w("GameCardPay", e.toString());
            WandouPayImpl.showMessage(mContext, MSG.trans(e.toString()));
          }
          public void onSuccess(final String html) {
            doLoopQuery();
          }
        }); 
      } catch (Exception e) {
        SLog.e(TAG, e);
      }    
    } else if (RR.getItemId("game_card_back_to_button") == viewId) {
      this.getActivity().onBackPressed();
    } else if (RR.getItemId("payment_help") == viewId) {
      HelpActivity.callFeedbackActivity(mContext);
    }
  }
}
