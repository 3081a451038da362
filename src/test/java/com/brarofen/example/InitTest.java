/*
 * Checks init end to end against StubServer: the appkey and secret end up in the "wdjLogin"
 * AppConf, the server's payment list decides which payments are enabled, and the log sink receives
 * one paysdk.init per host start but paysdk.new only once on the device.
 */
package com.brarofen.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarofen.SdkTest;
import com.brarofen.paysdk.WandoujiaPayment;
import com.brarofen.paysdkimpl.Config;
import com.brarofen.util.AppConf;

import java.util.concurrent.Callable;

import org.junit.Test;

public class InitTest extends SdkTest {

  @Test
  public void initStoresTheKeysReportsAndFetchesTheConfig() throws Exception {
    // The app is registered with only Shenzhou and GameCard payments, so Recharge_Card must come
    // back enabled and Alipay disabled.
    server.registerApp(APPKEY_ID, SECRET_KEY, "Shenzhou,GameCard");
    ExampleHostActivity host = startHost();
    AppConf login = new AppConf("wdjLogin");
    assertEquals(String.valueOf(APPKEY_ID), login.get(host, "appkey"));
    assertEquals(SECRET_KEY, login.get(host, "secretkey"));
    assertTrue(Config.check(host));
    WandoujiaPayment.getEnablePaymentList();
    assertTrue(WandoujiaPayment.Recharge_Card.isEnable());
    assertFalse(WandoujiaPayment.Alipay.isEnable());

    // Both counts must reach exactly one; a duplicate init or new event keeps the wait from
    // ending.
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        return events("paysdk.init") == 1 && events("paysdk.new") == 1;
      }
    });
    // a second start on the same device reports init again, but not new
    startHost();
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        return events("paysdk.init") == 2;
      }
    });
    assertEquals(1, events("paysdk.new"));
  }
}
