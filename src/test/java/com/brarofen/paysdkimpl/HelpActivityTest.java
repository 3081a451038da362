/*
 * Checks the feedback screen, reached from the pay screen's help link or from the login screen's
 * help text. fill types the problem, mobile and QQ fields and presses submit. Local checks answer
 * with a toast at once, while a submission goes to the stub server. The server keeps each feedback
 * as a JSON object, with order_id when sent from the pay screen and without it from login.
 */
package com.brarofen.paysdkimpl;

import static com.brarofen.paysdkimpl.PayActivityTest.openPay;
import static com.brarofen.paysdkimpl.PayActivityTest.serverOrderNo;
import static com.brarofen.paysdkimpl.PayActivityTest.toastIs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.brarofen.SdkTest;
import com.brarofen.example.ExampleHostActivity;
import com.brarofen.login.LoginActivity;
import com.brarofen.util.AppConf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HelpActivityTest extends SdkTest {

  /**
   * Follows the pay screen's help link, so the order saved for this login is the one the feedback
   * refers to.
   */
  private HelpActivity openHelp(String email) throws Exception {
    ExampleHostActivity host = startHost();
    loggedIn(host, email);
    PayActivity pay = openPay(host);
    view(pay, "payment_help").performClick();
    return started(HelpActivity.class);
  }

  private static void fill(HelpActivity help, String problem, String mobile, String qq) {
    ((TextView) view(help, "payment_problem_description")).setText(problem);
    ((TextView) view(help, "customer_contact_information_mobile")).setText(mobile);
    ((TextView) view(help, "customer_contact_information_qq")).setText(qq);
    view(help, "feed_back_submit_button").performClick();
  }

  @Test
  public void feedbackReachesTheServerAndTheScreenCloses() throws Exception {
    HelpActivity help = openHelp("sue@mail.example");
    fill(help, "支付后没有到账", "13800138000", "123456");
    // A successful submit toasts thanks and finishes the screen. The last stored feedback holds
    // the typed fields and the locally saved order number.
    idleUntil(toastIs("您的反馈已经成功提交，谢谢！"));
    assertTrue(help.isFinishing());
    JSONObject feedback = server.feedbacks.get(server.feedbacks.size() - 1);
    assertEquals("支付后没有到账", feedback.getString("problem"));
    assertEquals("13800138000", feedback.getString("mobile"));
    assertEquals("123456", feedback.getString("qq"));
    assertEquals(serverOrderNo(help), feedback.getLong("order_id"));
  }

  @Test
  public void feedbackFromTheLoginScreenGoesOutWithoutAnOrder() throws Exception {
    ExampleHostActivity host = startHost();
    loggedIn(host, "vic@mail.example");
    // Pressing login on a logged-in host still opens the login screen, whose forgot-password view
    // leads on to the help link.
    press(host, "login_confirm");
    LoginActivity login = started(LoginActivity.class);
    view(login, "forgot_password").performClick();
    view(login, "help_textview").performClick();
    fill(started(HelpActivity.class), "忘记密码", "13800138000", "123456");
    idleUntil(toastIs("您的反馈已经成功提交，谢谢！"));
    // Without a pay flow there is no order, so the key is absent rather than empty.
    assertFalse(server.feedbacks.get(server.feedbacks.size() - 1).has("order_id"));
  }

  @Test
  public void badFieldsAndRefusalsAreTold() throws Exception {
    HelpActivity help = openHelp("tim@mail.example");
    // A one-character problem, a 10-digit mobile and a 2-digit QQ are each rejected in turn, with
    // a toast read right after the click.
    fill(help, "无", "13800138000", "123456");
    assertEquals("请填写完整的问题信息", ShadowToast.getTextOfLatestToast());
    fill(help, "支付后没有到账", "1380013800", "123456");
    assertEquals("请填写正确的手机号", ShadowToast.getTextOfLatestToast());
    fill(help, "支付后没有到账", "13800138000", "12");
    assertEquals("请填写正确的QQ号", ShadowToast.getTextOfLatestToast());

    // Overwriting the stored auth value makes the server refuse the user cookie, and its code is
    // shown after the failure prefix.
    new AppConf("wdjLogin").put(help, "wdj_auth", "expired");
    fill(help, "支付后没有到账", "13800138000", "123456");
    idleUntil(toastIs("提交失败：ILLEGAL_USER_COOKIE"));
  }
}
