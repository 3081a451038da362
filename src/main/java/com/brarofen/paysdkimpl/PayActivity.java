/*
 * Runs the checkout screen for one order. On creation it loads the saved user and order from conf,
 * then takes one of two paths. If the order is already done, or finish_pay is still set in this
 * process, it shows the result at once. Otherwise it gets the account balance and reveals the
 * payment list. The balance comes from a cache keyed by order number plus "account_balance", from
 * a balance query when the order already has a number, or from creating the order on the server
 * when its number is 0. Server replies and the background balance-pay thread report by posting to
 * payHandler, which logs events, updates the balance and shows the result fragment; results from
 * started payment activities and card pay go straight to finishPayLayout. The static flags and
 * finishHandler end the screen and report to WandouPayImpl.callback, while the payment list and
 * game card fragments call back through the WandoujiaPaymentHandler methods.
 */
package com.brarofen.paysdkimpl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarofen.alipay.MobileSecurePayHelper;
import com.brarofen.login.AccountHelper;
import com.brarofen.paydef.LoginCallBack;
import com.brarofen.paydef.MSG;
import com.brarofen.paydef.User;
import com.brarofen.paydef.WandouAccount;
import com.brarofen.paydef.WandouOrder;
import com.brarofen.paysdk.WandoujiaPayment;
import com.brarofen.paysdk.WandoujiaPaymentHandler;
import com.brarofen.paysdk.fragments.GameCardPaymentFragment;
import com.brarofen.paysdk.fragments.PaymentListFragment;
import com.brarofen.paysdk.fragments.PaymentResultFragment;
import com.brarofen.util.AppConf;
import com.brarofen.util.RR;
import com.brarofen.util.Rsa;
import com.brarofen.util.SLog;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends FragmentActivity implements WandoujiaPaymentHandler {

  private final String TAG = "PayActivity";

  /**
   * Suffixes appended to the order number to form conf keys: order_no + "status" holds "done" once
   * paid, and order_no + "account_balance" caches the balance string, which is in hundredths since
   * it is divided by 100 for display.
   */
  private static final String cache_status = "status";
  private static final String cache_balance = "account_balance";

  /**
   * payHandler's first switch logs codes 3 to 6. Its second switch acts on 1 to 5, 7, 9, 11 and
   * 12, so 6, 8 and 10 reach its default branch, which only closes the progress dialog.
   */
  public static final int MSG_QUERY_SUCCESS = 1;
  public static final int MSG_QUERY_FAILED = 2;
  public static final int MSG_ACCOUNT_PAY_SUCCESS = 3;
  public static final int MSG_ACCOUNT_PAY_FAILED = 4;
  public static final int MSG_ALIPAY_PAY_SUCCESS = 5;
  public static final int MSG_ALIPAY_PAY_FAILED = 6;
  public static final int MSG_DO_QUERY = 7;
  public static final int MSG_ORDER_FINISH_SUCCESS = 8;
  public static final int MSG_ORDER_FINISH_FAIL = 9;
  public static final int MSG_QUERY_ALIPAY_ACCOUNT = 10;
  public static final int MSG_QUERY_ALIPAY_ACCOUNT_SUCCESS = 11;
  public static final int MSG_QUERY_ALIPAY_ACCOUNT_FAILED = 12;

  /**
   * Request codes passed to startActivityForResult and matched in onActivityResult.
   */
  public static final int REQUEST_SHENZHOU_PAY = 100;
  public static final int REQUEST_ALIPAYWAP_BANK_PAY = 200;
  public static final int REQUEST_ALIPAYWAP_CREDIT_PAY = 300;

  /**
   * Lets anonymous listeners and handlers reach the activity without qualifying this.
   */
  private Activity activity = this;
  private String username;
  private String wdj_auth;
  /**
   * Balance in hundredths; it stays 0 until MSG_QUERY_SUCCESS, so before that
   * doBalancePurchaseOrNot only passes for a money of 0 or less and getBalance returns null.
   */
  private Long userBalance = 0L;

  private static int layout = 0;
  /**
   * Store this screen reads the user, order, credentials and keys from, and writes the balance
   * cache, status, note and order back into.
   */
  private AppConf conf = new AppConf("wdjLogin", Context.MODE_PRIVATE);
  private WandouAccount account = new AccountHelper();
  /**
   * Static, so these outlive one activity instance within the process. finish_pay marks a
   * completed payment: onCreate reads it to reopen the result, and finishHandler reads it to
   * choose success or error. finishHandler clears finish_pay and start_pay.
   */
  private static volatile boolean finish_pay = false;
  private static volatile boolean start_pay = false;
  private static volatile boolean cancel_pay = false;
  /**
   * Created in onCreate only on the query path, so it is null when onCreate returns early for a
   * finished order; dismissProgressDialog checks for that.
   */
  private ProgressDialog mProgressDialog;
  /**
   * Given this activity and payHandler in onCreate; onPaymentItemClicked starts its pay flow.
   */
  private Alipay alipay;

  /**
   * Built once by setPayHandler. onDestroy sets it to null so balance-query replies that arrive
   * later are dropped.
   */
  private Handler payHandler;
  /**
   * userBalance divided by 100, the string getBalance returns.
   */
  private BigDecimal accountMoney;
  private User cur_user;
  private WandouOrder cur_order;
  /**
   * Set from MSG_QUERY_ALIPAY_ACCOUNT_SUCCESS and cleared on the failed variant.
   */
  private String alipay_email;

  TextView yuetv;

  /**
   * Ends checkout. It finishes the activity, then reports to WandouPayImpl.callback: onSuccess if
   * finish_pay was set, otherwise a cancel event with the time since onCreate, then onError. It is
   * posted by the back key, the give-up dialog and an already-processed order, and is handed to
   * the result fragment.
   */
  private final Handler finishHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      activity.finish();

      SLog.i("finish", cur_order.order_no + ":" + cur_order.status(WandouOrder.TRADE_SUCCESS));
      // finish_pay is read before both flags are cleared, so the next order starts with them false
      // while this report still uses the outcome.
      boolean ok = finish_pay;
      finish_pay = false;
      start_pay = false;

      if (WandouPayImpl.callback != null) {
        if (ok) {
          WandouPayImpl.callback.onSuccess(cur_user, cur_order);
        } else {
          HashMap<String, String> infos = new HashMap<String, String>();
          infos.put("costtime", "" + (System.currentTimeMillis() - log_start_time));
          infos.put("oid", "" + cur_order.order_no);
          LogEvent.upload(activity, "paysdk.order.cancel", infos);

          WandouPayImpl.callback.onError(cur_user, cur_order);
        }
      }
    }
  };

  /**
   * Fills the header from cur_order, so cur_order must already be loaded, as onCreate does first.
   * A money of 650 becomes BigDecimal 6.5 and is shown as "6.5"; toPlainString keeps a value such
   * as 1000 from printing in exponent form.
   */
  private void createHeaderView() {
    mHeaderView = findViewById(RR.id("payment_header_view"));

    ImageView gameIcon = (ImageView) findViewById(RR.id("game_icon"));
    gameIcon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));

    TextView goodsName = (TextView) findViewById(RR.id("game_purchase_item_name"));
    goodsName.setText(cur_order.desc);

    BigDecimal price = BigDecimal.valueOf(cur_order.money);
    price = price.divide(new BigDecimal("100.00"));
    String priceString = getString(RR.string("purchase_item_price"), price.toPlainString());
    TextView priceText = (TextView) findViewById(RR.id("game_purchase_item_price"));
    priceText.setText(priceString);

    // Add the help button
    View helpBtn = findViewById(RR.id("payment_help"));
    // The help button opens the feedback screen through HelpActivity.
    helpBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        HelpActivity.callFeedbackActivity(PayActivity.this);
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    SLog.i("PayActivity", "start onCreate~~~");
    // Base of the costtime that finishHandler and payHandler log.
    log_start_time = System.currentTimeMillis();
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(RR.layout("wdj_activity_payment_main_layout"));

    // Hidden on a successful query and shown on a failed one.
    mRetryView = findViewById(RR.id("payment_retry_view"));

    // The list is added hidden; showPaymentListFragment reveals it once the balance is known.
    initPaymentListFragment();

    cur_user = conf.getUser(activity);
    cur_order = conf.getOrder(activity);
    createHeaderView();
    // payHandler must exist before alipay.set, which receives it.
    setPayHandler();

    if (alipay == null) {
      alipay = new Alipay();
    }
    alipay.set(activity, payHandler);

    if (cur_order != null) {
      // Appending "" turns a missing status into the string "null", so contains can run without a
      // null check.
      String done = conf.get(activity, cur_order.order_no + cache_status) + "";
      SLog.w(TAG, done + ":" + cur_order);
      // A non-zero order number with either finish_pay still true or status "done" goes straight
      // to the result, skipping the query and the progress dialog.
      if (cur_order.order_no != null && cur_order.order_no != 0 && (finish_pay || done.contains("done"))) {

        String note = conf.get(activity, "note");
        // paid, as in this process: closing the result reports success
        finish_pay = true;
        finishPayLayout(note, null);
        return;
      }
    }

    // Credentials for doQuery, doQueryBalance and balance pay.
    username = conf.get(activity, "username");
    wdj_auth = conf.get(activity, "wdj_auth");

    mProgressDialog = new ProgressDialog(this);

    doQuery(username, wdj_auth);
  }

  /**
   * Create tye FreagmentManager and add PaymentListFragment
   */
  private void initPaymentListFragment() {

    // A fragment found by its tag, as after recreation, is reused rather than added a second time;
    // it is hidden until the balance arrives. commitAllowingStateLoss lets the commit go through
    // even after state has been saved.
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

    String tag = PaymentListFragment.FRAGMENT_TAG;
    mPaymentListFragment = (PaymentListFragment) fragmentManager.findFragmentByTag(tag);
    if (mPaymentListFragment == null) {
      mPaymentListFragment = new PaymentListFragment();
      fragmentTransaction.add(RR.id("payment_main_container"), mPaymentListFragment, tag);
    }
    fragmentTransaction.hide(mPaymentListFragment);
    fragmentTransaction.commitAllowingStateLoss();
  }

  /**
   * Show the payment list fragment.
   * This method should be called in the payment handler which queries the account &
   * game information successfully
   */
  private void showPaymentListFragment() {

    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

    // The handler is attached before refreshMainUI, so the list has this activity as its
    // WandoujiaPaymentHandler when it redraws. An already visible list is left as it is.
    if (mPaymentListFragment != null && mPaymentListFragment.isHidden()) {
      fragmentTransaction.show(mPaymentListFragment);
      mPaymentListFragment.setPaymentHandler(this);
      mPaymentListFragment.refreshMainUI();
    }
    fragmentTransaction.commitAllowingStateLoss();
  }

  /**
   * Logs in again through account.doLogin. Success stores the user and posts MSG_DO_QUERY, which
   * rereads username and wdj_auth from conf and queries again; failure shows the translated error
   * as a toast. Reached from the give-up dialog's negative button.
   */
  private void payLayout() {

    if (!"PayActivity".equals(conf.get(activity, "activity")) && conf.get(activity, "activity") != null) {
      SLog.i("PayActivity", "no payLayout");
    }

    account.doLogin(activity, new LoginCallBack() {
      @Override
      public void onSuccess(User user, int returnCode) {
        cur_user = user;

        payHandler.sendEmptyMessage(MSG_DO_QUERY);
      }

      @Override
      public void onError(int returnCode, String errorMsg) {
        setToast("登陆失败:" + MSG.trans(errorMsg));
      }
    });

  }

  /**
   * Give-up confirmation. Confirming marks the order canceled with message USER_CANCEL_PAY and
   * clears finish_pay, so finishHandler reports onError. Declining dismisses the dialog and starts
   * login again through payLayout.
   */
  protected void dialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage("支付尚未完成，确定放弃?").setTitle("提示");

    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {

        dialog.dismiss();
        // mark the order as cancelled by the user
        cur_order.addStatus(WandouOrder.TRADE_CANCELED);
        cur_order.message = "USER_CANCEL_PAY";
        finish_pay = false;
        cancel_pay = true;
        finishHandler.sendEmptyMessage(0);
      }
    });
    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {

        // User cancelled the dialog
        dialog.dismiss();
        payLayout();
      }
    });

    AlertDialog dialog = builder.create();
    dialog.show();

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Intercept the back key and exit the activity.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      // Clearing the cached balance makes the next doQuery for this order, whose cache is then
      // empty, ask the server through doQueryBalance.
      conf.put(activity, cur_order.order_no + cache_balance, null);
      // Once paid, back closes the screen and reports success instead of asking to give up.
      if (finish_pay || cur_order.status(WandouOrder.TRADE_SUCCESS)) {
        finishHandler.sendEmptyMessage(0);
        return false;
      }

      // If there is no any fragment on the back stack, exit the activity.
      if (!getSupportFragmentManager().popBackStackImmediate()) {
        dialog();
      }
    }
    return false;
  }

  /**
   * costtime here is measured from log_wap_start_time, which onPaymentItemClicked and
   * startPaymentActivity set. Only RESULT_OK counts for card recharge; other codes are ignored.
   * For the two wap flows, any other code logs a fail event with reason cancel and leaves the
   * screen open.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    HashMap<String, String> infos = new HashMap<String, String>();
    // log_wap_start_time is set when the user picks a payment method.
    infos.put("costtime", "" + (System.currentTimeMillis() - log_wap_start_time));
    infos.put("oid", "" + cur_order.order_no);

    String appkey = conf.get(activity, "appkey");
    String seckey = conf.get(activity, "secretkey");

    if (requestCode == REQUEST_SHENZHOU_PAY) {
      switch (resultCode) {
        case RESULT_OK : {
          finish_pay = true;
          String note = data.getStringExtra("note");

          conf.put(activity, "note", note);

          // A note containing TIMEOUT means the charge is not credited yet; it is logged as
          // cardpay_pending, and finishPayLayout shows the waiting text.
          if (note.contains("TIMEOUT")) {
            finishPayLayout(note, "cardpay_pending");
          } else {
            finishPayLayout(note, "cardpay");
          }
          break;
        }
      }
    }

    if (requestCode == REQUEST_ALIPAYWAP_BANK_PAY) {
      switch (resultCode) {
        case RESULT_OK : {
          finish_pay = true;
          String note = null;
          conf.put(activity, "note", note);
          finishPayLayout(note, "debitcard");
          // Besides showing the result, the server is told the order finished, with payHandler as
          // the target and the debit charge type; the credit branch below does the same with
          // CREDITCARD.
          WandouPayImpl.finishOrder(payHandler, cur_order.order_no, WandouPayImpl.chargeType.DEBITCARD, appkey, seckey);
          LogEvent.upload(activity, "paysdk.order.alipay_debit_success", infos);
          break;
        }
        default : {
          infos.put("reason", "cancel");
          LogEvent.upload(activity, "paysdk.order.alipay_debit_fail", infos);
        }
      }
    }

    if (requestCode == REQUEST_ALIPAYWAP_CREDIT_PAY) {
      switch (resultCode) {
        case RESULT_OK : {
          finish_pay = true;
          String note = null;
          conf.put(activity, "note", note);
          finishPayLayout(note, "creditcard");
          WandouPayImpl.finishOrder(payHandler, cur_order.order_no, WandouPayImpl.chargeType.CREDITCARD, appkey, seckey);
          LogEvent.upload(activity, "paysdk.order.alipay_credit_success", infos);
          break;
        }
        default : {
          infos.put("reason", "cancel");
          LogEvent.upload(activity, "paysdk.order.alipay_credit_fail", infos);
        }
      }
    }
  }

  /**
   * Shows the outcome in PaymentResultFragment with finishHandler, after hiding the header. The
   * event upload sits in its own try, so a logging failure never stops the result from appearing.
   * A TIMEOUT note gives the pending text with wasSuccessful false; anything else, null included,
   * gives success and appends the note as HTML. For money 1999 the amount reads 19.99.
   */
  private void finishPayLayout(String note, String order_type) {
    try {
      HashMap<String, String> infos = new HashMap<String, String>();
      infos.put("costtime", "" + (System.currentTimeMillis() - log_wap_start_time));
      infos.put("oid", "" + cur_order.order_no);
      infos.put("order_type", order_type);
      LogEvent.upload(activity, "paysdk.order.success", infos);
    } catch (Exception e) {
      SLog.e("finishPayLayout", e);
    }

    SLog.i(TAG, "Show payment result fragment.");
    StringBuilder paymentResultBuilder = new StringBuilder();
    boolean wasSuccessful = false;
    BigDecimal d = BigDecimal.valueOf(cur_order.money);
    d = d.divide(new BigDecimal("100.00"));
    if (!TextUtils.isEmpty(note) && note.contains("TIMEOUT")) {
      paymentResultBuilder.append(
          Html.fromHtml("充值尚未到账，金额：<font color=\"red\">" + d.toPlainString() + "</font> 元"))
          .append("\n").append(Html.fromHtml("<br>运营商服务器响应太慢，请耐心等待；充值成功后，卡内余额会充入你的星云账户。<br><br>"
              + "24 小时尚未到账，请直接联系客服：<br>"
              + "电话：400 000 0000 <br>"
              + "邮件：payment@paygate.example <br><br>"
              + "注：通过右上角的反馈也可以找到客服的联系方式"));
    } else {
      wasSuccessful = true;
      paymentResultBuilder.append(
          Html.fromHtml("支付成功！金额：<font color=\"red\">" + d.toPlainString() + "</font> 元"))
          .append("\n");
      if (!TextUtils.isEmpty(note)) {
        paymentResultBuilder.append(Html.fromHtml(note));
      }
    }
    mHeaderView.setVisibility(View.GONE);
    PaymentResultFragment.showPaymentResult(getSupportFragmentManager(), finishHandler, wasSuccessful, paymentResultBuilder.toString());
  }

  /**
   * Creates payHandler only once, so the calls from onCreate and doQuery share one instance. For
   * each message, the first switch uploads an outcome event and the second switch drives the
   * screen; a code can pass through both.
   */
  private void setPayHandler() {

    if (payHandler == null) {
      payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);
          SLog.i("payHandler", msg.what + ":" + msg.obj);

          HashMap<String, String> infos = new HashMap<String, String>();
          // costtime here runs from onCreate, not from the moment a payment method was picked.
          infos.put("costtime", "" + (System.currentTimeMillis() - log_start_time));
          infos.put("oid", "" + cur_order.order_no);

          switch (msg.what) {
            case PayActivity.MSG_ALIPAY_PAY_FAILED : {
              // alipay_plugin is static; when nothing has set it, the event records "installed".
              if (alipay_plugin == null) {
                alipay_plugin = "installed";
              }

              infos.put("alipay_plugin", alipay_plugin);
              infos.put("reason", msg.obj.toString());
              LogEvent.upload(activity, "paysdk.order.alipay_fail", infos);
              break;
            }
            case PayActivity.MSG_ACCOUNT_PAY_FAILED : {
              infos.put("reason", MSG.trim(msg.obj.toString()));
              LogEvent.upload(activity, "paysdk.order.balance_fail", infos);
              break;
            }
            case PayActivity.MSG_ALIPAY_PAY_SUCCESS : {
              if (alipay_plugin == null) {
                alipay_plugin = "installed";
              }

              infos.put("alipay_plugin", alipay_plugin);
              LogEvent.upload(activity, "paysdk.order.alipay_success", infos);
              break;
            }
            case PayActivity.MSG_ACCOUNT_PAY_SUCCESS : {
              LogEvent.upload(activity, "paysdk.order.balance_success", infos);
              break;
            }
          }

          switch (msg.what) {
            case PayActivity.MSG_QUERY_ALIPAY_ACCOUNT_SUCCESS : {
              alipay_email = msg.obj + "";
              break;
            }
            case PayActivity.MSG_QUERY_ALIPAY_ACCOUNT_FAILED : {
              alipay_email = null;
              SLog.i("MSG_QUERY_ALIPAY_ACCOUNT_FAILED", msg.obj + "");
              break;
            }

            case PayActivity.MSG_QUERY_SUCCESS : {
              SLog.i(TAG, "MSG_QUERY_SUCCESS");
              // Once a payment has finished, a late balance reply is ignored so the payment list
              // is not shown again over the result.
              if (finish_pay) {
                SLog.w(TAG, "finish_pay");
                return;
              }

              // A failed dismiss is only logged and does not stop the balance from being applied.
              try {
                dismissProgressDialog();
              } catch (Exception e) {
                SLog.i(TAG, "MSG_QUERY_SUCCESS progressDialog.dismiss() " + e);
              }

              // Cached under order_no + "account_balance", which doQuery reads; onKeyDown writes null
              // under this key.
              conf.put(activity, cur_order.order_no + cache_balance, (String) msg.obj);
              // The reply must be a whole number string: "1250" gives userBalance 1250 and
              // accountMoney 12.5.
              Long d = Long.valueOf((String) msg.obj);

              userBalance = d.longValue();

              BigDecimal b = BigDecimal.valueOf(userBalance);
              b = b.divide(new BigDecimal("100.00"));
              accountMoney = b;

              SLog.i("payHandler", "d:" + d + ",user:" + userBalance + ",moeny:" + cur_order.money);

              mRetryView.setVisibility(View.GONE);
              showPaymentListFragment();
              break;
            }

            case PayActivity.MSG_ACCOUNT_PAY_SUCCESS : {

              dismissProgressDialog();
              finish_pay = true;
              // mark the order as paid
              cur_order.addStatus(WandouOrder.TRADE_SUCCESS);
              finishPayLayout(null, "balance");
              break;
            }

            case PayActivity.MSG_ACCOUNT_PAY_FAILED : {
              dismissProgressDialog();

              setToast(MSG.trans(msg.obj + ""));

              // The server says the order was already processed, so it is marked successful and
              // closed. finish_pay is left as it was, so finishHandler reports through onError
              // unless it was already set; the order's status and message carry the detail.
              if (msg.obj.toString().contains("ILLEGAL_ORDER_PROCESSED")) {
                cur_order.addStatus(WandouOrder.TRADE_SUCCESS);
                cur_order.message = "ILLEGAL_ORDER_PROCESSED";
                finishHandler.sendEmptyMessage(0);
              }

              break;
            }

            case PayActivity.MSG_ALIPAY_PAY_SUCCESS : {

              dismissProgressDialog();
              finish_pay = true;
              // Status "done" lets onCreate reopen the result for this order if the activity is
              // created again.
              conf.put(activity, cur_order.order_no + cache_status, "done");
              cur_order.addStatus(WandouOrder.TRADE_SUCCESS);
              finishPayLayout(null, "alipay");
              break;
            }

            case PayActivity.MSG_ORDER_FINISH_FAIL : {
              break;
            }

            // Credentials are reread because a login from payLayout may have replaced them.
            case PayActivity.MSG_DO_QUERY : {
              SLog.i("MSG_DO_QUERY", username + "");
              username = conf.get(activity, "username");
              wdj_auth = conf.get(activity, "wdj_auth");
              doQuery(username, wdj_auth);
              break;
            }

            // Shows the retry view. Retry posts MSG_DO_QUERY, and back-to-game asks the give-up
            // question; the listeners are set again on each failure.
            case PayActivity.MSG_QUERY_FAILED : {
              dismissProgressDialog();
              SLog.i("payHandler", msg.what + ":" + msg.obj);
              mRetryView.setVisibility(View.VISIBLE);

              findViewById(RR.id("payment_retry_button")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  payHandler.sendEmptyMessage(MSG_DO_QUERY);
                }
              });
              findViewById(RR.id("payment_retry_back_to_game_button")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  dialog();
                }
              });
              break;
            }
            default : {
              if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
              }
              SLog.i("handler", "default " + msg.what + ":" + msg.obj);
            }
          }

        }
      };
    }
  }
  private View mRetryView;

  /**
   * Non-cancelable, so the user cannot dismiss it while a request runs; mProgressDialog must
   * already exist.
   */
  private void showProgressDialog(String msg) {
    mProgressDialog.setMessage(msg);
    mProgressDialog.setIndeterminate(true);
    mProgressDialog.setCancelable(false);
    mProgressDialog.show();
  }

  /**
   * Returns whether a dialog was showing and got closed.
   */
  private boolean dismissProgressDialog() {
    if (mProgressDialog != null && mProgressDialog.isShowing()) {
      mProgressDialog.dismiss();
      return true;
    } else {
      return false;
    }

  }

  /**
   * Picks a path by the order number and the cached balance. With order_no 42 and a cache of
   * "1250", MSG_QUERY_SUCCESS is posted at once. With order_no 42 and no cache, doQueryBalance
   * runs. With order_no 0, the order is created on the server, which also returns the balance.
   * Each path ends in a query message to payHandler.
   */
  private void doQuery(String username, String wdj_auth) {

    cur_user.getUid();

    showProgressDialog("正在连接服务器，请稍后");

    setPayHandler();

    // One Message is obtained up front and filled by whichever branch or callback ends the query;
    // each path sends it once.
    final Message msg = payHandler.obtainMessage();
    // Same key as order_no + cache_balance, written by payHandler, doQueryBalance and the create
    // reply.
    String bl = conf.get(this, cur_order.order_no + "account_balance");

    if (cur_order.order_no != 0 && !TextUtils.isEmpty(bl)) {
      msg.obj = bl;
      msg.what = MSG_QUERY_SUCCESS;
      msg.sendToTarget();
      return;
    }

    if (cur_order.order_no != 0 && TextUtils.isEmpty(bl)) {
      doQueryBalance();
      return;
    }

    try {
      JSONObject content = new JSONObject();

      content.put("appkey_id", conf.get(this, "appkey"));
      content.put("uid", conf.getUser(this).getUid());
      content.put("buyerEmail", getUserEmail(this));
      content.put("wdj_auth", conf.get(this, "wdj_auth"));

      content.put("orderName", cur_order.subject);
      content.put("orderDesc", cur_order.desc);
      content.put("money", cur_order.money);
      content.put("out_trade_no", cur_order.out_trade_no);
      final Context appContext = getApplicationContext();

      final long start_time = System.currentTimeMillis();
      LogEvent.upload(this, "paysdk.order.create", new HashMap<String, String>());

      // The reply holds a "result" JSON string, which in turn holds "order" and "account" as JSON
      // strings.
      WandouPayImpl.uiPost(this, WandouPayImpl.createOneUrl, content.toString(), new NetCallBack() {

        @Override
        public void onSuccess(String response) {
          SLog.i(TAG, response);

          try {
            JSONObject result = new JSONObject(response);
            result = new JSONObject(result.getString("result"));
            // The stored order gets the server's orderId, is saved back and becomes cur_order, so
            // later queries for it take the cache or balance-query path.
            WandouOrder order = conf.getOrder(appContext);
            JSONObject order_json = new JSONObject(result.getString("order"));
            order.order_no = order_json.getLong("orderId");

            JSONObject account_json = new JSONObject(result.getString("account"));

            // Caches the balance so a later doQuery for this order skips the server.
            conf.put(appContext, order.order_no + "account_balance", account_json.getString("balance"));
            conf.saveOrder(appContext, order.toJSONString());
            cur_order = order;

            // The account from the reply is kept only when MobileSecurePayHelper reports its
            // component present; otherwise the stored value is null.
            if (MobileSecurePayHelper.isMobile_spExist(activity)) {
              conf.put(appContext, "account_alipay", account_json.optString("alipayAccount"));
            } else {
              conf.put(appContext, "account_alipay", null);
            }

            HashMap<String, String> infos = new HashMap<String, String>();
            infos.put("costtime", "" + (System.currentTimeMillis() - start_time));
            infos.put("oid", order.order_no.toString());
            LogEvent.fillPhoneInfo(appContext, infos);
            LogEvent.upload(appContext, "paysdk.order.create_success", infos);

            try {
              infos = new HashMap<String, String>();
              infos.put("oid", cur_order.order_no + "");
              infos.put("uid", cur_user.getUid() + "");
              LogEvent.upload(appContext, "paysdk.checkout", infos);
            } catch (Exception e) {
              SLog.e(TAG, "LogEvet", e);
            }

            String balance = account_json.getString("balance");

            // An empty balance is a failed query, as is a reply that can't be read.
            if (balance == null | balance.length() == 0) {
              msg.what = MSG_QUERY_FAILED;
              msg.sendToTarget();
              return;
            }
            msg.obj = balance;
            msg.what = MSG_QUERY_SUCCESS;
            msg.sendToTarget();
            return;
          } catch (Exception e) {
            SLog.e(TAG, e);
            msg.what = MSG_QUERY_FAILED;
            msg.obj = e.toString();
            msg.sendToTarget();
          }
        }

        @Override
        public void onError(Exception e) {
          SLog.e(TAG, e.getMessage());
          // This error is shown as a message besides the retry view. An exception with no message
          // only shows the retry view.
          if ((e.getMessage() + "").contains("ILLEGAL_APPKEY_NOTAUDIT")) {
            WandouPayImpl.showMessage(activity, MSG.trans(e.getMessage()));
          }

          msg.what = MSG_QUERY_FAILED;
          msg.obj = e.getMessage();
          msg.sendToTarget();
        }
      });
    } catch (Exception e) {
      // Failure to build or send the request is reported as a failed query with the stack trace.
      SLog.e(TAG, e);
      msg.what = MSG_QUERY_FAILED;
      msg.obj = SLog.getStackTrace(e);
      msg.sendToTarget();
    }
  }
  /**
   * Static timers shared by all event logging; log_start_time is set in onCreate, and
   * log_wap_start_time whenever a payment starts.
   */
  public static long log_start_time = 0;
  public static long log_wap_start_time = 0;
  public static String alipay_plugin = null;

  public static String hideAlipayAccount(String email) {
    String semail = email;

    if (semail.contains("@")) {

      String[] parts = semail.split("@");
      semail = parts[0].substring(0, Math.min(3, parts[0].length())) + "***@" + parts[1];
    } else if (semail.length() > 5) {
      semail = email.substring(0, 2) + "***" + email.substring(email.length() - 4);
    }
    return semail;
  }

  /**
   * Asks the server for the balance of an existing order. An empty result or any error is a failed
   * query, which shows the retry view.
   */
  private void doQueryBalance() {
    JSONObject content = new JSONObject();
    JSONObject user = new JSONObject();
    try {
      user.put("username", username + "");
      // The session is sent as a cookie string built from wdj_auth.
      user.put("cookie", "wdj_auth=" + wdj_auth);
      content.put("payAccountInfo", user.toString());
      content.put("appkey_id", conf.get(activity, "appkey"));

      final Context appContext = getApplicationContext();

      WandouPayImpl.uiPost(this, "https://pay.paygate.example/pay/order/balanceQuery", content.toString(),
          new NetCallBack() {

            @Override
            public void onSuccess(String response) {
              // onDestroy nulls payHandler: the screen closed while the query ran
              if (payHandler == null) {
                return;
              }
              try {
                JSONObject content = new JSONObject(response);
                String res = content.getString("result");
                if (!TextUtils.isEmpty(res)) {
                  // Caches the balance under the same key doQuery reads.
                  conf.put(appContext, cur_order.order_no + "account_balance", res);

                  Message msg = payHandler.obtainMessage();
                  msg.what = MSG_QUERY_SUCCESS;
                  msg.obj = res;
                  msg.sendToTarget();
                  return;
                }
              } catch (JSONException e) {
                SLog.e(TAG, e);
              }
              // An empty result or unreadable JSON falls through to here and reports the raw
              // response as the failure.
              payHandler.obtainMessage(MSG_QUERY_FAILED, response).sendToTarget();
            }

            @Override
            public void onError(Exception e) {
              SLog.e(TAG, e);
              if (payHandler != null) {
                payHandler.obtainMessage(MSG_QUERY_FAILED, e.toString()).sendToTarget();
              }
            }
          });
    } catch (Exception e) {
      // A failure while building the request is only logged; no message is posted.
      SLog.e(TAG, e);
    }
  }

  /**
   * Runs accountPay off the main thread. The Message is obtained when the Runnable is built, on
   * the calling thread, and sent from the worker; it carries the server reply on success or the
   * exception text on failure. It always returns null.
   */
  private String doPay(final String username, final String password,
                       final String wdj_auth) {

    final String seckey = conf.get(activity, "secretkey");

    showProgressDialog("正在支付，请稍后");
    new Thread(new Runnable() {
      Message msg = payHandler.obtainMessage();

      @Override
      public void run() {

        try {

          msg.obj = accountPay(username, password, wdj_auth, seckey);
          msg.what = MSG_ACCOUNT_PAY_SUCCESS;

        } catch (Exception e) {
          SLog.e("doPay", "MSG_ACCOUNT_PAY_FAILED", e);
          msg.obj = e.toString();
          msg.what = MSG_ACCOUNT_PAY_FAILED;
        }
        msg.sendToTarget();
      }
    }).start();
    return null;
  }

  /**
   * Builds and posts the balance payment. The password is RSA-encrypted with
   * WandouPayImpl.publicKey and the money is sent as a long. Any exception goes up to doPay, which
   * turns it into MSG_ACCOUNT_PAY_FAILED.
   */
  private String accountPay(String username, String password,
                            String wdj_auth, String seckey) throws Exception {

    String url = "https://pay.paygate.example/pay/order/balancePay";
    JSONObject content = new JSONObject();
    JSONObject user = new JSONObject();
    user.put("username", username + "");
    user.put("cookie", "wdj_auth=" + wdj_auth);
    user.put("password", Rsa.encrypt(password, WandouPayImpl.publicKey));
    content.put("payAccountInfo", user.toString());
    content.put("appkey_id", conf.get(activity, "appkey"));
    content.put("notifyUrl", cur_order.notify_url);
    content.put("orderId", cur_order.order_no);
    content.put("money", cur_order.money.longValue());
    content.put("orderDesc", cur_order.desc);
    // org.json drops a key put with a null value, so the body carries no buyer_id.
    content.put("buyer_id", null);
    content.put("orderName", cur_order.subject);
    content.put("buyerEmail", username + "");

    return WandouPayImpl.post(url, content.toString(), seckey);
  }
  private Toast toast = null;

  /**
   * A null string cancels the last toast shown; otherwise a new toast replaces the stored
   * reference.
   */
  private void setToast(String str) {
    if (str == null) {
      if (toast != null) {
        toast.cancel();
      }
      return;
    }
    toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT);
    toast.show();
  }

  /**
   * Reads the member from the stored "cur_user" JSON and returns its email, or its telephone when
   * there is no email. It returns null when the JSON is missing or unreadable.
   */
  private String getUserEmail(Context ctx) {

    try {
      String cur_user_string = conf.get(ctx, "cur_user");
      JSONObject json = new JSONObject(cur_user_string);
      String email = json.getJSONObject("member").optString("email");

      // optString yields "" for a missing email, so fall back to the telephone then
      if (!TextUtils.isEmpty(email)) {
        return email;
      }
      return json.getJSONObject("member").optString("telephone");
    } catch (Exception e) {

    }
    return null;
  }

  @Override
  public void onDestroy() {
    // Nulled first, so balance-query replies that arrive after this point are dropped.
    payHandler = null;
    SLog.i("PayActivity", "start onDestroy~~~" + cur_order.toJSONString().length());

    // Saves the order with any status added on this screen.
    conf.put(activity, "cur_order", cur_order.toJSONString());
    dismissProgressDialog();
    super.onDestroy();
  }

  /**
   * Also rejects the literal "null", which string concatenation of a null value produces, as in
   * alipay_email = msg.obj + "".
   */
  public static boolean isValidAlipayAccount(String email) {
    if (TextUtils.isEmpty(email) || email.equals("null")) {
      return false;
    }
    return true;
  }

  private PaymentListFragment mPaymentListFragment;
  private View mHeaderView;

  @Override
  public void onPaymentItemClicked(WandoujiaPayment payment) {
    // Every choice restarts the timer that onActivityResult and finishPayLayout log from.
    log_wap_start_time = System.currentTimeMillis();
    switch (payment) {
      case Alipay :
        alipay.pay(this);
        break;
      case Union_Pay :
        // Switch to the AlipayWap
        startPaymentActivity(AlipayWapActivity.class, "DEBIT_EXPRESS",
            REQUEST_ALIPAYWAP_BANK_PAY, true);
        break;
      case Credit_Card :
        // Switch to the AlipayWap
        startPaymentActivity(AlipayWapActivity.class, "OPTIMIZED_MOTO",
            REQUEST_ALIPAYWAP_CREDIT_PAY, true);
        break;
      case Recharge_Card :
        startPaymentActivity(ShenzhouActivity.class, null, REQUEST_SHENZHOU_PAY, false);
        break;
      case Game_Card :
        // The game card form replaces the list and goes on the back stack, so the back key in
        // onKeyDown pops it back to the list.
        GameCardPaymentFragment gameCardPaymentFragment = new GameCardPaymentFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(RR.id("payment_main_container"), gameCardPaymentFragment);
        transaction.addToBackStack(null);
        gameCardPaymentFragment.setPaymentHandler(this);
        transaction.commitAllowingStateLoss();
        break;
    }
  }

  /**
   * cardType is added only for a non-empty paymentType, so card recharge starts without it.
   */
  private void startPaymentActivity(Class targetClass, String paymentType,
      int requestCode, boolean needLog) {
    Intent intent = new Intent(this, targetClass);
    if (!TextUtils.isEmpty(paymentType)) {
      intent.putExtra("cardType", paymentType);
    }
    startActivityForResult(intent, requestCode);
    // The wap flows restart the timer that onActivityResult and finishPayLayout measure from.
    if (needLog) {
      log_wap_start_time = System.currentTimeMillis();
    }
  }

  @Override
  public boolean doBalancePurchaseOrNot() {
    // Compares in hundredths: a balance of 1250 covers a money of 1000 but not 1500.
    if (userBalance >= cur_order.money) {
      return true;
    }
    return false;
  }

  @Override
  public String getBalance() {
    // Returns null while the balance is 0 or below, which includes before the first successful
    // query; otherwise the plain amount, such as "12.5".
    if (userBalance > 0) {
      return accountMoney.toPlainString();
    }
    return null;
  }

  @Override
  public void doBalancePurchase(String password) {
    // An empty password only shows a toast; otherwise the stored username and wdj_auth go to
    // doPay.
    if (TextUtils.isEmpty(password)) {
      setToast("请输入账户登陆密码");
    } else {
      log_wap_start_time = System.currentTimeMillis();
      doPay(username, password, wdj_auth);
    }
  }

  /**
   * Marks the order "done" so onCreate reopens the result. The note alone decides between the
   * pending and success texts; resultCode is not read.
   */
  @Override
  public void onResultOfCardPay(int resultCode, String note) {
    finish_pay = true;
    conf.put(activity, cur_order.order_no + cache_status, "done");
    conf.put(activity, "note", note);

    if (note.contains("TIMEOUT")) {
      finishPayLayout(note, "cardpay_pending");
    } else {
      finishPayLayout(note, "cardpay");
    }
  }
}
