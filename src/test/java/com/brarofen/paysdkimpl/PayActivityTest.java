/*
 * Tests PayActivity as the example host opens it, and holds the static helpers the other pay tests
 * import. These open the pay screen, wait for a view, press back, answer dialogs, read the saved
 * order number and create orders. A host press starts the activity, which queries the stub server
 * and then shows the method list, the balance form or a retry view. Outcomes reach the host as
 * result strings such as pay:success plus the order number, or pay:error plus a code. The tests
 * cover order creation, which methods show, balance payment, refusals, cancelling with back, retry
 * after a failed query and paying earlier orders.
 */
package com.brarofen.paysdkimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brarofen.SdkTest;
import com.brarofen.example.ExampleHostActivity;
import com.brarofen.login.LoginActivity;
import com.brarofen.paydef.WandouOrder;
import com.brarofen.stub.StubServer;
import com.brarofen.util.AppConf;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PayActivityTest extends SdkTest {

  /**
   * A view that cannot be found counts as not shown.
   */
  static boolean shown(PayActivity pay, String id) {
    View view = view(pay, id);
    return view != null && view.isShown();
  }

  static String text(PayActivity pay, String id) {
    return ((TextView) view(pay, id)).getText().toString();
  }

  /** Presses pay on the host and waits for the pay screen to show the list, the balance or retry. */
  static PayActivity openPay(ExampleHostActivity host) throws Exception {
    press(host, "pay");
    final PayActivity pay = started(PayActivity.class);
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        return shown(pay, "payment_scroll_list") || shown(pay, "account_balance_view")
            || shown(pay, "payment_retry_view");
      }
    });
    return pay;
  }

  /**
   * Polls with idleUntil until the view is visible, since the pay screen switches pages after
   * server replies.
   */
  static void waitFor(final PayActivity pay, final String id) throws Exception {
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        return shown(pay, id);
      }
    });
  }

  static void backKey(PayActivity pay) {
    pay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
  }

  /**
   * Clicks a button on the latest dialog; button is one of DialogInterface's BUTTON_ constants.
   */
  static void answer(int button) {
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
  }

  /**
   * Reads the order saved under the wdjLogin configuration, not the server, so it gives the number
   * the pay screen last stored.
   */
  static long serverOrderNo(android.content.Context context) {
    return new AppConf("wdjLogin").getOrder(context).order_no;
  }

  /** Creates the host's order through its button; returns the number the order got. */
  static long createOrder(final ExampleHostActivity host) throws Exception {
    press(host, "create_order");
    // The number arrives later, and the host's order:success report follows it, so both are
    // awaited before returning.
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        return host.order.order_no != 0;
      }
    });
    waitForResult(host, "order:success:" + host.order.order_no);
    return host.order.order_no;
  }

  @Test
  public void createOrderGetsItsNumberFromTheServer() throws Exception {
    ExampleHostActivity host = startHost();
    long uid = loggedIn(host, "ivy@mail.example");
    createOrder(host);
    StubServer.Order order = server.order(host.order.order_no);
    assertEquals(uid, order.uid);
    // The default order costs 100, shown on the pay screen as 1 yuan.
    assertEquals(100, order.money);
    assertEquals("金币", order.subject);
  }

  @Test
  public void createOrderWithoutLoginAsksToRecreateAfterLogin() throws Exception {
    // Registered but not logged in: create_order goes through login, after which the host is told
    // to create the order again.
    server.registerAccount("jon@mail.example", "Jon", "secret1");
    ExampleHostActivity host = startHost();
    press(host, "create_order");
    LoginActivity login = started(LoginActivity.class);
    type(login, "jon@mail.example", "secret1");
    submit(login);
    waitForResult(host, "order:error:REQUIRE_RECREATE_ORDER");
  }

  @Test
  public void payScreenShowsTheOrderAndTheEnabledMethods() throws Exception {
    // Only the methods named in this comma list are enabled for the app.
    server.registerApp(APPKEY_ID, SECRET_KEY, "Alipay,AlipayDebit,Shenzhou,GameCard");
    ExampleHostActivity host = startHost();
    loggedIn(host, "kim@mail.example");
    server.setBalance("kim@mail.example", 50);
    PayActivity pay = openPay(host);

    // A balance of 50 is below the order's 100, so the method list shows, with a prompt reading
    // 0.5 yuan.
    assertTrue(server.order(serverOrderNo(pay)).money == 100);
    assertEquals("100 金币", text(pay, "game_purchase_item_name"));
    assertEquals("1 元", text(pay, "game_purchase_item_price"));
    assertTrue(shown(pay, "payment_scroll_list"));
    assertTrue(text(pay, "balance_not_enough_prompt").startsWith("账户余额 0.5 元"));
    assertTrue(shown(pay, "alipay_in_wandoujia_payment"));
    assertTrue(shown(pay, "game_card_in_wandoujia_payment"));
    // The credit card entry is hidden because it is missing from the enabled list.
    assertFalse(shown(pay, "credit_card_in_wandoujia_payment"));
    assertEquals("支付宝",
        ((TextView) view(pay, "alipay_in_wandoujia_payment").findViewById(com.brarofen.util.RR.id("payment_title")))
            .getText().toString());
  }

  @Test
  public void payMethodsAreEnabledByWholeName() throws Exception {
    // Enabling AlipayDebit shows the union pay entry, but not the plain Alipay entry whose name it
    // contains.
    server.registerApp(APPKEY_ID, SECRET_KEY, "AlipayDebit,GameCard");
    ExampleHostActivity host = startHost();
    loggedIn(host, "kit@mail.example");
    createOrder(host);
    new AppConf("wdjLogin").put(host, "account_alipay", "kit@alipay.example");
    PayActivity pay = openPay(host);
    assertTrue(shown(pay, "union_pay_in_wandoujia_payment"));
    assertFalse(shown(pay, "alipay_in_wandoujia_payment"));
  }

  @Test
  public void payNeedsALoginAndAnOrder() throws Exception {
    ExampleHostActivity host = startHost();
    // Without a login, pay toasts and opens the login screen. With a login but no order, a dialog
    // reports the empty order.
    press(host, "pay");
    assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    assertNotNull(started(LoginActivity.class));

    loggedIn(host, "lou@mail.example");
    host.order = null;
    press(host, "pay");
    assertEquals("订单为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test
  public void balancePayShowsTheResultThenReturnsToTheGame() throws Exception {
    ExampleHostActivity host = startHost();
    loggedIn(host, "max@mail.example");
    server.setBalance("max@mail.example", 500);
    PayActivity pay = openPay(host);
    // A balance of 500 covers the order, so the balance form shows it as 5 yuan.
    assertEquals("账户余额：5 元", text(pay, "account_balance_view"));

    // An empty password is refused with a toast straight after the click.
    view(pay, "balance_payment_button").performClick();
    assertEquals("请输入账户登陆密码", ShadowToast.getTextOfLatestToast());
    ((TextView) view(pay, "balance_payment_password_input")).setText("secret1");
    view(pay, "balance_payment_button").performClick();
    waitFor(pay, "payment_result_title");
    assertEquals("支付成功", text(pay, "payment_result_title"));
    assertTrue(text(pay, "payment_result_information").startsWith("支付成功！金额：1 元"));
    idleUntil(logged("paysdk.order.success", "\"order_type\":\"balance\""));
    // Holding the server's lock while iterating keeps logLines steady. Each success line is tab
    // separated, and its fourth field is JSON whose costtime must be under 60000.
    synchronized (server) {
      for (String line : server.logLines) {
        if (line.startsWith("paysdk.order.success\t")) {
          assertTrue(line, new JSONObject(line.split("\t")[3]).getLong("costtime") < 60000);
        }
      }
    }

    // The result page's feedback link opens HelpActivity.
    view(pay, "payment_result_feedback_link_text").performClick();
    assertNotNull(started(HelpActivity.class));

    long orderNo = serverOrderNo(pay);
    view(pay, "payment_result_back_to_game_button").performClick();
    waitForResult(host, "pay:success:" + orderNo);
    // Paying 100 from 500 marks the order paid and leaves 400.
    assertTrue(server.order(orderNo).paid);
    assertEquals(400, server.account("max@mail.example").balance);
  }

  @Test
  public void refusedBalancePaysToastAndAPaidOrderEndsInError() throws Exception {
    ExampleHostActivity host = startHost();
    loggedIn(host, "ned@mail.example");
    server.setBalance("ned@mail.example", 100);
    PayActivity pay = openPay(host);
    // The balance drops to 0 after the balance form is already showing, so the refusal comes from
    // the server as a toast.
    server.setBalance("ned@mail.example", 0);
    ((TextView) view(pay, "balance_payment_password_input")).setText("secret1");
    view(pay, "balance_payment_button").performClick();
    idleUntil(toastIs("账户余额不足"));

    // Once the server holds the order as paid, the next press ends the flow with
    // ILLEGAL_ORDER_PROCESSED to the host, plus a toast.
    server.order(serverOrderNo(pay)).paid = true;
    view(pay, "balance_payment_button").performClick();
    waitForResult(host, "pay:error:ILLEGAL_ORDER_PROCESSED");
    assertEquals("该订单已经支付成功", ShadowToast.getTextOfLatestToast());
  }

  /**
   * Compares with the latest toast only, so earlier toasts do not count.
   */
  static Callable<Boolean> toastIs(final String text) {
    return new Callable<Boolean>() {
      public Boolean call() {
        return text.equals(ShadowToast.getTextOfLatestToast());
      }
    };
  }

  @Test
  public void backAsksToGiveUpAndCancelsOnlyWhenConfirmed() throws Exception {
    ExampleHostActivity host = startHost();
    loggedIn(host, "oli@mail.example");
    PayActivity pay = openPay(host);
    backKey(pay);
    assertEquals("支付尚未完成，确定放弃?",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // Negative keeps the pay screen open; positive, below, finishes it and reports
    // USER_CANCEL_PAY.
    answer(DialogInterface.BUTTON_NEGATIVE);
    waitFor(pay, "payment_scroll_list");
    assertFalse(pay.isFinishing());

    backKey(pay);
    answer(DialogInterface.BUTTON_POSITIVE);
    waitForResult(host, "pay:error:USER_CANCEL_PAY");
    assertTrue(pay.isFinishing());
  }

  @Test
  public void failedQueryShowsRetryAndRetryQueriesAgain() throws Exception {
    ExampleHostActivity host = startHost();
    loggedIn(host, "pam@mail.example");
    // An unaudited app key makes the query fail, leaving the retry view and a dialog with the
    // server's message.
    server.auditApp(APPKEY_ID, false);
    PayActivity pay = openPay(host);
    assertTrue(shown(pay, "payment_retry_view"));
    assertEquals("APPKEY未审核，请联系豌豆荚",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

    // Retry repeats the query, which succeeds once the key is audited.
    server.auditApp(APPKEY_ID, true);
    view(pay, "payment_retry_button").performClick();
    waitFor(pay, "payment_scroll_list");
    assertFalse(shown(pay, "payment_retry_view"));
  }

  @Test
  public void payingAnExistingOrderQueriesItsBalanceAndRefusesItOncePaid() throws Exception {
    ExampleHostActivity host = startHost();
    loggedIn(host, "quinn@mail.example");
    // Each opening queries the existing order again. The first shows the list for a balance of 50;
    // after cancelling and a top-up to 100, the second shows the balance form for the same number.
    long orderNo = createOrder(host);
    server.setBalance("quinn@mail.example", 50);
    final PayActivity first = openPay(host);
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        return text(first, "balance_not_enough_prompt").startsWith("账户余额 0.5 元");
      }
    });
    backKey(first);
    answer(DialogInterface.BUTTON_POSITIVE);
    waitForResult(host, "pay:error:USER_CANCEL_PAY");
    server.setBalance("quinn@mail.example", 100);
    PayActivity pay = openPay(host);
    assertTrue(shown(pay, "account_balance_view"));
    assertEquals(orderNo, serverOrderNo(pay));
    ((TextView) view(pay, "balance_payment_password_input")).setText("secret1");
    view(pay, "balance_payment_button").performClick();
    waitFor(pay, "payment_result_back_to_game_button");
    view(pay, "payment_result_back_to_game_button").performClick();
    waitForResult(host, "pay:success:" + orderNo);

    // Once the order is paid, pressing pay reports ILLEGAL_ORDER_PROCESSED at once, and the saved
    // order carries TRADE_SUCCESS.
    press(host, "pay");
    waitForResult(host, "pay:error:ILLEGAL_ORDER_PROCESSED");
    assertTrue(new AppConf("wdjLogin").getOrder(host).status(WandouOrder.TRADE_SUCCESS));
  }

  @Test
  public void payingAnEarlierOrderPaysThatOrder() throws Exception {
    ExampleHostActivity host = startHost();
    loggedIn(host, "sal@mail.example");
    // Restoring the first order object after a second is created makes pay use the earlier number
    // and its item.
    long earlier = createOrder(host);
    WandouOrder order = host.order;
    host.order = new WandouOrder("钻石", "500 钻石", 5000L);
    createOrder(host);
    host.order = order;
    PayActivity pay = openPay(host);
    assertEquals(earlier, serverOrderNo(pay));
    assertEquals("100 金币", text(pay, "game_purchase_item_name"));
  }

  @Test
  public void anUnreachableServerWhileQueryingAnExistingOrderShowsRetry() throws Exception {
    ExampleHostActivity host = startHost();
    loggedIn(host, "tom@mail.example");
    createOrder(host);
    // With the server stopped, the query for the existing order fails into the retry view. finally
    // restarts the server even if the checks fail.
    server.stop();
    try {
      PayActivity pay = openPay(host);
      assertTrue(shown(pay, "payment_retry_view"));
    } finally {
      startServer();
    }
  }

  @Test
  public void payingAnOrderNumberWithNoStoredOrderErrs() throws Exception {
    ExampleHostActivity host = startHost();
    loggedIn(host, "ray@mail.example");
    // A number that matches no stored order ends the flow with a null error code in the result
    // string.
    host.order.order_no = 123L;
    press(host, "pay");
    waitForResult(host, "pay:error:null");
  }
}
