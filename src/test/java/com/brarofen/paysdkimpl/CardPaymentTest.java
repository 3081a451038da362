/*
 * Covers paying by recharge card in ShenzhouActivity and by game card on the pay screen itself,
 * both against the stub server. A card is typed in and submitted, and the test waits until the
 * server holds it for the order. Then settleCard decides between success and refusal, and the
 * client's polling reports the outcome. Recharge cards report through the Shenzhou activity's
 * result intent, game cards directly on the pay screen. The opening helpers set pay and orderNo,
 * which every wait and server lookup relies on. Bad input, refused cards, cards worth less than
 * the order and a poll that never settles are each checked by toast or dialog text.
 */
package com.brarofen.paysdkimpl;

import static com.brarofen.paysdkimpl.PayActivityTest.openPay;
import static com.brarofen.paysdkimpl.PayActivityTest.serverOrderNo;
import static com.brarofen.paysdkimpl.PayActivityTest.text;
import static com.brarofen.paysdkimpl.PayActivityTest.toastIs;
import static com.brarofen.paysdkimpl.PayActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.brarofen.SdkTest;
import com.brarofen.example.ExampleHostActivity;
import com.brarofen.paydef.WandouOrder;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CardPaymentTest extends SdkTest {
  /**
   * Set by the opening helpers before any card is entered.
   */
  private PayActivity pay;
  /**
   * Number of the order saved for this login, used for every server lookup.
   */
  private long orderNo;

  /**
   * Logs a new account in on a fresh host and opens the recharge card page for the host's default
   * order.
   */
  private ShenzhouActivity openRechargeCard(String email) throws Exception {
    ExampleHostActivity host = startHost();
    loggedIn(host, email);
    return openRechargeCard(host);
  }

  /**
   * Also sets pay and orderNo. It waits until the card number field can be found, since the page's
   * views are not there right after the start.
   */
  private ShenzhouActivity openRechargeCard(ExampleHostActivity host) throws Exception {
    pay = openPay(host);
    orderNo = serverOrderNo(pay);
    view(pay, "recharge_card_in_wandoujia_payment").performClick();
    final ShenzhouActivity shenzhou = started(ShenzhouActivity.class);
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        return view(shenzhou, "recharge_card_no_input") != null;
      }
    });
    return shenzhou;
  }

  /**
   * Validation runs on the click itself, so a toast for bad input can be read at once. Answers
   * from the server need idleUntil.
   */
  private static void payWithCard(Activity screen, String sn, String password) {
    ((TextView) view(screen, "recharge_card_no_input")).setText(sn);
    ((TextView) view(screen, "recharge_card_password_input")).setText(password);
    view(screen, "recharge_card_purchase_at_once_button").performClick();
  }

  /**
   * The server records the card only once the client submits it, so settleCard must not run before
   * this returns.
   */
  private void waitForCardSubmitted() throws Exception {
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        return server.order(orderNo).card != null;
      }
    });
  }

  /**
   * Copies the Shenzhou result code and intent into the pay screen's result by hand, then waits
   * for the result page.
   */
  private void returnToPay(ShenzhouActivity shenzhou) throws Exception {
    shadowOf(pay).receiveResult(new Intent(pay, ShenzhouActivity.class), shadowOf(shenzhou).getResultCode(),
        shadowOf(shenzhou).getResultIntent());
    waitFor(pay, "payment_result_title");
  }

  /**
   * Condition for idleUntil: true once the activity has called finish.
   */
  private static Callable<Boolean> finishing(final Activity activity) {
    return new Callable<Boolean>() {
      public Boolean call() {
        return activity.isFinishing();
      }
    };
  }

  @Test
  public void rechargeCardPaysOnceTheCardSettles() throws Exception {
    ShenzhouActivity shenzhou = openRechargeCard("una@mail.example");
    payWithCard(shenzhou, "12345678901234567", "123456789012345678");
    waitForCardSubmitted();
    // The default face value is submitted as 1000, ten times the default order of 100. The note
    // reports it as 10 yuan, so money counts hundredths of a yuan.
    assertEquals(1000, server.order(orderNo).cardMoney);
    server.settleCard(orderNo, true);
    idleUntil(finishing(shenzhou));
    assertTrue(shadowOf(shenzhou).getResultIntent().getStringExtra("note").contains(">10</font> 元已充入"));

    returnToPay(shenzhou);
    assertEquals("支付成功", text(pay, "payment_result_title"));
    assertTrue(text(pay, "payment_result_information").contains("10 元已充入"));
  }

  @Test
  public void rechargeCardThatNeverSettlesTimesOut() throws Exception {
    final ShenzhouActivity shenzhou = openRechargeCard("val@mail.example");
    payWithCard(shenzhou, "12345678901234567", "123456789012345678");
    // Waits for the first poll so the timer is running before its counter is moved.
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        return shenzhou.timer_count > 0;
      }
    });
    // skip to the last of the 60 polls
    shenzhou.timer_count = ShenzhouActivity.loop_times - 1;
    // When the last poll still finds the card unsettled, the activity finishes with note TIMEOUT,
    // and the pay screen shows the not-yet-credited title.
    idleUntil(finishing(shenzhou));
    assertEquals("TIMEOUT", shadowOf(shenzhou).getResultIntent().getStringExtra("note"));
    returnToPay(shenzhou);
    assertEquals("充值尚未到账", text(pay, "payment_result_title"));
  }

  @Test
  public void rechargeCardInputAndRefusalsAreTold() throws Exception {
    ExampleHostActivity host = startHost();
    loggedIn(host, "wes@mail.example");
    // A 5000 order is more than the default 1000 face value, so the first purchase is refused at
    // once with a toast.
    host.order = new WandouOrder("钻石", "500 钻石", 5000L);
    ShenzhouActivity shenzhou = openRechargeCard(host);
    payWithCard(shenzhou, "12345678901234567", "123456789012345678");
    assertEquals("充值卡面值金额不足", ShadowToast.getTextOfLatestToast());
    // The fifty face value is submitted as 5000, covering the order, so the following checks reach
    // card length and the agreement box.
    view(shenzhou, "recharge_card_fifty").performClick();
    // A two-digit card number is rejected before the agreement is looked at.
    payWithCard(shenzhou, "12", "123456789012345678");
    assertEquals("请输入完整的卡号和密码", ShadowToast.getTextOfLatestToast());
    ((CheckBox) view(shenzhou, "recharge_card_payment_agreement_check")).setChecked(false);
    payWithCard(shenzhou, "12345678901234567", "123456789012345678");
    assertEquals("请同意并勾选条款协议", ShadowToast.getTextOfLatestToast());

    ((CheckBox) view(shenzhou, "recharge_card_payment_agreement_check")).setChecked(true);
    // A card number the server refuses comes back as a toast with the failure prefix and the
    // server's text.
    payWithCard(shenzhou, "CARD-1234", "123456789012345678");
    idleUntil(toastIs("充值失败:充值卡号错误"));
    payWithCard(shenzhou, "12345678901234567", "123456789012345678");
    waitForCardSubmitted();
    assertEquals(5000, server.order(orderNo).cardMoney);
    // A refused settlement is also reported by toast with the failure prefix.
    server.settleCard(orderNo, false);
    idleUntil(toastIs("充值失败:充值卡支付失败"));
  }

  /**
   * Game card fields live on the pay screen itself, not in a separate activity.
   */
  private static void payWithGameCard(PayActivity pay, String value, String sn, String password) {
    ((TextView) view(pay, "game_card_value_input")).setText(value);
    ((TextView) view(pay, "game_card_no_input")).setText(sn);
    ((TextView) view(pay, "game_card_password_input")).setText(password);
    view(pay, "game_card_purchase_at_once_button").performClick();
  }

  /** Opens the game card page for the host's order, or for this one when given; returns the host. */
  private ExampleHostActivity openGameCard(String email, WandouOrder order) throws Exception {
    ExampleHostActivity host = startHost();
    loggedIn(host, email);
    if (order != null) {
      host.order = order;
    }
    pay = openPay(host);
    orderNo = serverOrderNo(pay);
    view(pay, "game_card_in_wandoujia_payment").performClick();
    waitFor(pay, "game_card_selector");
    return host;
  }

  /**
   * Looks only at the latest dialog, and the null check covers the time before any dialog has
   * appeared.
   */
  private static Callable<Boolean> dialogSays(final String message) {
    return new Callable<Boolean>() {
      public Boolean call() {
        return ShadowAlertDialog.getLatestAlertDialog() != null
            && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
      }
    };
  }

  @Test
  public void gameCardPaysOnceTheCardSettles() throws Exception {
    ExampleHostActivity host = openGameCard("xia@mail.example", null);
    ((Spinner) view(pay, "game_card_selector")).setSelection(1);
    payWithGameCard(pay, "10", "123456789", "987654321");
    waitForCardSubmitted();
    assertEquals("SNDACARD", server.order(orderNo).cardType);
    server.settleCard(orderNo, true);
    waitFor(pay, "payment_result_title");
    assertEquals("支付成功", text(pay, "payment_result_title"));
    assertTrue(text(pay, "payment_result_information").contains("10 元已充入"));
    view(pay, "payment_result_back_to_game_button").performClick();
    // Closing the result page reports pay:success with the order number to the host.
    waitForResult(host, "pay:success:" + orderNo);

    // paying the card-paid order again shows its result, and closing it reports success again
    host.results.clear();
    host.order.order_no = orderNo;
    press(host, "pay");
    pay = started(PayActivity.class);
    waitFor(pay, "payment_result_back_to_game_button");
    view(pay, "payment_result_back_to_game_button").performClick();
    waitForResult(host, "pay:success:" + orderNo);
  }

  @Test
  public void gameCardWorthLessThanTheOrderGoesToTheBalance() throws Exception {
    // A 10 yuan card against a 5000 order: after settling, the payment fails with a dialog, the
    // order stays unpaid, and the 1000 is credited to the account balance instead.
    openGameCard("zoe@mail.example", new WandouOrder("钻石", "500 钻石", 5000L));
    payWithGameCard(pay, "10", "123456789", "987654321");
    waitForCardSubmitted();
    server.settleCard(orderNo, true);
    idleUntil(dialogSays("支付失败：充值卡金额不足支付本订单"));
    assertFalse(server.order(orderNo).paid);
    assertEquals(1000, server.account("zoe@mail.example").balance);
  }

  @Test
  public void gameCardInputErrorsAndRefusalsShowADialog() throws Exception {
    openGameCard("yan@mail.example", null);
    // Each bad field gets its own dialog, checked in turn: a short card number, a short password,
    // then the face value, where a leading zero makes 010 invalid.
    payWithGameCard(pay, "10", "12", "987654321");
    idleUntil(dialogSays("请输入争取的卡号"));
    payWithGameCard(pay, "10", "123456789", "98");
    idleUntil(dialogSays("请输入正确的密码"));
    payWithGameCard(pay, "010", "123456789", "987654321");
    idleUntil(dialogSays("请输入正确的面值"));
    // A card number the server refuses also ends in a dialog carrying the server's text.
    payWithGameCard(pay, "10", "CARD-1234", "987654321");
    idleUntil(dialogSays("充值卡号错误"));

    payWithGameCard(pay, "10", "123456789", "987654321");
    waitForCardSubmitted();
    server.settleCard(orderNo, false);
    // A refused settlement shows the failure prefix and reason in a dialog.
    idleUntil(dialogSays("充值失败:充值卡支付失败"));
  }
}
