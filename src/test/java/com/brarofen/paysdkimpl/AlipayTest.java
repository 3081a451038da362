/*
 * Drives the Alipay payment paths of PayActivity against the stub server SdkTest provides. The WAP
 * path opens AlipayWapActivity, which loads a gateway URL in a WebView and checks the callback URL
 * the server hands back. The plugin path goes through Alipay's handler and MobileSecurePayer. Each
 * test starts the example host, logs in, opens the pay screen and records the saved order number.
 * It then checks result pages, toasts, dialogs and the server's order and log records. The shadow
 * WebView loads nothing, so callbacks are passed straight to its WebViewClient, and activity
 * results are handed to the pay screen by hand.
 */
package com.brarofen.paysdkimpl;

import static com.brarofen.paysdkimpl.PayActivityTest.openPay;
import static com.brarofen.paysdkimpl.PayActivityTest.serverOrderNo;
import static com.brarofen.paysdkimpl.PayActivityTest.text;
import static com.brarofen.paysdkimpl.PayActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.brarofen.SdkTest;
import com.brarofen.alipay.MobileSecurePayer;
import com.brarofen.example.ExampleHostActivity;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AlipayTest extends SdkTest {
  /**
   * Set by openPayScreen; every test reads it after that call.
   */
  private PayActivity pay;
  /**
   * Number of the order saved for this login, used to look the order up on the server.
   */
  private long orderNo;

  /**
   * Must run before any payment step, since later server lookups use orderNo.
   */
  private void openPayScreen(String email) throws Exception {
    ExampleHostActivity host = startHost();
    loggedIn(host, email);
    pay = openPay(host);
    orderNo = serverOrderNo(pay);
  }

  /**
   * The one-element array hands the WebView back to the caller alongside the returned activity,
   * and the anonymous Callable reads it through the same array.
   */
  private AlipayWapActivity openWap(String email, final WebView[] page) throws Exception {
    // The merchant is registered before the pay screen opens. Its id is the same one the plugin
    // order info below carries as partner and seller.
    server.registerMerchant("YOUR_ALIPAY_PARTNER_ID", "YOUR_ALIPAY_MD5_KEY");
    openPayScreen(email);
    view(pay, "union_pay_in_wandoujia_payment").performClick();
    AlipayWapActivity wap = started(AlipayWapActivity.class);
    page[0] = (WebView) view(wap, "alipaywap_webview");
    // The URL is loaded after the click rather than during it, so the helper idles until the
    // WebView has a last loaded URL.
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        return shadowOf(page[0]).getLastLoadedUrl() != null;
      }
    });
    return wap;
  }

  @Test
  public void wapPayLoadsTheGatewayPageAndAPaidCallbackFinishesTheOrder() throws Exception {
    WebView[] page = new WebView[1];
    AlipayWapActivity wap = openWap("zoe@mail.example", page);
    String url = shadowOf(page[0]).getLastLoadedUrl();
    assertTrue(url.startsWith("http://wappaygw.alipay.com/service/rest.htm?"));
    // The gateway URL must carry the token the server last issued for this WAP request.
    assertTrue(url.contains(server.lastWapToken()));

    // payWap yields the signed callback URL for that token. Handing it to the WebViewClient makes
    // the activity verify it and finish with RESULT_OK.
    String callback = server.payWap(server.lastWapToken());
    shadowOf(page[0]).getWebViewClient().shouldOverrideUrlLoading(page[0], callback);
    assertTrue(wap.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(wap).getResultCode());

    // The WAP activity's result is delivered by hand. RESULT_OK leads the pay screen to its
    // success page and to finishing the order on the server as DEBITCARD.
    shadowOf(pay).receiveResult(new Intent(pay, AlipayWapActivity.class), Activity.RESULT_OK, null);
    waitFor(pay, "payment_result_title");
    assertEquals("支付成功", text(pay, "payment_result_title"));
    // The server side finishes later than the result page appears, so this is polled.
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        return "DEBITCARD".equals(server.order(orderNo).finishedAs);
      }
    });
  }

  @Test
  public void wapCallbackWithABadSignatureCancelsAndBackGoesBackInThePage() throws Exception {
    WebView[] page = new WebView[1];
    AlipayWapActivity wap = openWap("abe@mail.example", page);
    // With canGoBack true, back steps the WebView back one page instead of closing the activity.
    shadowOf(page[0]).setCanGoBack(true);
    wap.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertEquals(1, shadowOf(page[0]).getGoBackInvocations());
    assertFalse(wap.isFinishing());

    // Only the hex signature is swapped for a wrong value, so the rest of the callback is intact
    // and only the signature check can reject it.
    String callback = server.payWap(server.lastWapToken()).replaceAll("sign=[0-9a-f]+", "sign=0123");
    shadowOf(page[0]).getWebViewClient().shouldOverrideUrlLoading(page[0], callback);
    // A failed signature shows a toast and leaves the activity's result at RESULT_CANCELED.
    assertEquals("支付宝签名验证失败", ShadowToast.getTextOfLatestToast());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(wap).getResultCode());
  }

  @Test
  public void pluginPayRunsAsFarAsThePlaceholderKeysAllow() throws Exception {
    openPayScreen("bea@mail.example");
    view(pay, "alipay_in_wandoujia_payment").performClick();
    // Without the plugin package installed, the click shows an install dialog instead of paying.
    assertEquals("请先安装支付宝安全支付服务",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

    PackageInfo plugin = new PackageInfo();
    plugin.packageName = "com.alipay.android.app";
    // Once a package under the plugin's name is installed, the click goes on to sign the order.
    // Signing fails with an IllegalArgumentException whose text ends up in a toast.
    shadowOf(pay.getPackageManager()).installPackage(plugin);
    view(pay, "alipay_in_wandoujia_payment").performClick();
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.lang.IllegalArgumentException: RSA sign failed"));
  }

  @Test
  public void pluginAnswersAreCheckedAndReportedAsFailures() throws Exception {
    openPayScreen("cal@mail.example");
    // Reflection reaches the pay screen's alipay field to get the Handler that MobileSecurePayer
    // reports to.
    Field field = PayActivity.class.getDeclaredField("alipay");
    field.setAccessible(true);
    Alipay alipay = (Alipay) field.get(pay);
    PackageInfo plugin = new PackageInfo();
    plugin.packageName = "com.alipay.android.app";
    shadowOf(pay.getPackageManager()).installPackage(plugin);
    // the order info as Alipay.pay hands it over, with a stand-in merchant signature: the
    // placeholder key signs nothing
    String orderInfo = "partner=\"YOUR_ALIPAY_PARTNER_ID\"&seller=\"YOUR_ALIPAY_PARTNER_ID\"&out_trade_no=\""
        + orderNo + "\"&subject=\"金币\"&body=\"100 金币\"&total_fee=\"1\"&notify_url=\""
        + WandouPayImpl.alipay_notify_url + "\"&sign=\"c2lnbg%3D%3D\"&sign_type=\"RSA\"";

    // With no answer queued, the payer's result comes back as 6001, which the handler logs as
    // ALIPAY_FAILED with that code.
    new MobileSecurePayer().pay(orderInfo, alipay.mHandler, 1, pay);
    idleUntil(logged("paysdk.order.alipay_fail", "ALIPAY_FAILED,6001"));

    // answerNext queues a 9000 success answer for the next pay call. The answer still fails the
    // handler's signature check, so it logs ALIPAY_RSA_ERROR and shows a dialog.
    MobileSecurePayer.answerNext("9000", "支付成功");
    new MobileSecurePayer().pay(orderInfo, alipay.mHandler, 1, pay);
    idleUntil(logged("paysdk.order.alipay_fail", "ALIPAY_RSA_ERROR"));
    assertEquals("签名验证失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // Neither answer pays the order on the server.
    assertFalse(server.order(orderNo).paid);
  }
}
