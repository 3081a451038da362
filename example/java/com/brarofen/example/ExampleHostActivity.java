/*
 * Builds a vertical column with a status line and six buttons, after Config.init has returned the
 * SDK version shown in that line. Each button forwards to AccountHelper or WandouPayImpl with this
 * activity as host. The three callback objects turn every outcome into a colon-separated string,
 * which report appends to results and shows in the status line. Tests find the buttons by tag and
 * read results, while onResume and onPause bracket the screen's visible time for LogReporter.
 */
package com.brarofen.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarofen.log.LogReporter;
import com.brarofen.login.AccountHelper;
import com.brarofen.paydef.LoginCallBack;
import com.brarofen.paydef.OrderCallBack;
import com.brarofen.paydef.PayCallBack;
import com.brarofen.paydef.User;
import com.brarofen.paydef.WandouOrder;
import com.brarofen.paysdkimpl.Config;
import com.brarofen.paysdkimpl.WandouPayImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The example host, a game's screen: it initialises the SDK and offers the calls a game makes,
 * each behind a button tagged with its name.
 */
public class ExampleHostActivity extends Activity {
  /**
   * The app key and secret passed to Config.init; ExampleStart.startServer registers the same
   * pair, so the two must change together.
   */
  public static final long APPKEY_ID = 100000001L;
  public static final String SECRET_KEY = "example-secret-key";

  private final AccountHelper account = new AccountHelper();
  private final WandouPayImpl pay = new WandouPayImpl();
  /**
   * Set in onCreate from what Config.init returns, and printed by ExampleStart.
   */
  public String version;
  /** What the game sells next. */
  public WandouOrder order = new WandouOrder("金币", "100 金币", 100L);
  /** What the SDK's callbacks reported, newest last. */
  public final List<String> results = new ArrayList<String>();
  private LinearLayout layout;
  private TextView status;

  /**
   * One object serves login, account switch and logout; a success with uid 7, nick "ann" and login
   * type 1 reports "login:success:7:ann:1".
   */
  private final LoginCallBack loginCallBack = new LoginCallBack() {
    public void onSuccess(User user, int loginType) {
      report("login:success:" + user.getUid() + ":" + user.getNick() + ":" + loginType);
    }

    public void onError(int code, String errorMsg) {
      report("login:error:" + code + ":" + errorMsg);
    }
  };

  private final OrderCallBack orderCallBack = new OrderCallBack() {
    public void onSuccess(WandouOrder wandouOrder) {
      report("order:success:" + wandouOrder.order_no);
    }

    // The order may arrive null, which reports "order:error:null" instead of throwing.
    public void onError(WandouOrder wandouOrder) {
      report("order:error:" + (wandouOrder == null ? null : wandouOrder.message));
    }
  };

  private final PayCallBack payCallBack = new PayCallBack() {
    public void onSuccess(User user, WandouOrder wandouOrder) {
      report("pay:success:" + wandouOrder.order_no);
    }

    public void onError(User user, WandouOrder wandouOrder) {
      report("pay:error:" + (wandouOrder == null ? null : wandouOrder.message));
    }
  };

  /**
   * Relies on status, which onCreate creates before any button exists to start a call.
   */
  private void report(String result) {
    results.add(result);
    status.setText(result);
  }

  /**
   * The tag, not the label, is what findViewWithTag in ExampleStart matches, so renaming a tag
   * breaks the clicks that look it up.
   */
  private void button(String tag, String text, View.OnClickListener listener) {
    Button button = new Button(this);
    button.setTag(tag);
    button.setText(text);
    button.setOnClickListener(listener);
    layout.addView(button);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs before any view exists, so the version is known for the status line and every button
    // acts on an initialised SDK.
    version = Config.init(this, APPKEY_ID, SECRET_KEY);
    layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    status = new TextView(this);
    status.setText("SDK " + version);
    layout.addView(status);
    // The anonymous listeners need the activity itself; inside them this would be the listener.
    final Activity host = this;
    button("login", "登录", new View.OnClickListener() {
      public void onClick(View v) {
        account.doLogin(host, loginCallBack);
      }
    });
    button("login_confirm", "切换账号", new View.OnClickListener() {
      public void onClick(View v) {
        // The extra true picks the three-argument doLogin; the same callback reports its outcome.
        account.doLogin(host, true, loginCallBack);
      }
    });
    button("create_order", "创建订单", new View.OnClickListener() {
      public void onClick(View v) {
        pay.createOrder(host, order, orderCallBack);
      }
    });
    button("pay", "购买", new View.OnClickListener() {
      public void onClick(View v) {
        pay.pay(host, order, payCallBack);
      }
    });
    button("create_role", "创建角色", new View.OnClickListener() {
      public void onClick(View v) {
        // Passes the user the helper holds at the moment of the click, with a fixed zone and role
        // name.
        account.createRole(host, account.getUser(), "1区", "勇者");
      }
    });
    button("logout", "注销", new View.OnClickListener() {
      public void onClick(View v) {
        account.doLogout(host, loginCallBack);
        // Recorded right after doLogout returns, whatever the callback reports later.
        report("logout");
      }
    });
    setContentView(layout);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Called after super.onResume, and onPause calls LogReporter before super.onPause, so the
    // reporter's span sits inside the activity's resumed state.
    LogReporter.onResume(this);
  }

  @Override
  protected void onPause() {
    LogReporter.onPause(this);
    super.onPause();
  }
}
