package com.brarofen.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brarofen.paysdk.WandoujiaPayment;
import com.brarofen.paysdkimpl.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDKConfTest {
  private static final String CONFIG =
      "{\"resultStatus\":\"SUCCESS\",\"result\":\"{\\\"payMethod\\\":\\\"Alipay,GameCard\\\",\\\"debug\\\":\\\"true\\\"}\"}";

  @Test
  public void payMethodListOpensTheNamedMethodsOnly() {
    SDKConf conf = new SDKConf(CONFIG);
    assertTrue(conf.isOpen(SDKConf.payMethod.GameCard));
    assertFalse(conf.isOpen(SDKConf.payMethod.Shenzhou));
    assertTrue(conf.isDebug());
  }

  @Test
  public void methodsOpenByWholeName() {
    SDKConf conf = new SDKConf(CONFIG.replace("Alipay,GameCard", "AlipayDebit,Shenzhou"));
    assertFalse(conf.isOpen(SDKConf.payMethod.Alipay));
    assertTrue(conf.isOpen(SDKConf.payMethod.AlipayDebit));
    assertTrue(conf.isOpen(SDKConf.payMethod.Shenzhou));
  }

  @Test
  public void brokenConfigOpensEveryMethod() {
    SDKConf conf = new SDKConf("{\"result\":\"not json\"}");
    assertTrue(conf.isOpen(SDKConf.payMethod.Shenzhou));
    assertFalse(conf.isDebug());
    assertNull(conf.payMethod());
  }

  @Test
  public void paymentsFollowTheStoredConfig() {
    Context context = RuntimeEnvironment.getApplication();
    Config.init(context, 1L, "secret");
    new AppConf("paysdk.init").put(context, "sdk_config", CONFIG);
    WandoujiaPayment.getEnablePaymentList();
    assertTrue(WandoujiaPayment.Game_Card.isEnable());
    assertFalse(WandoujiaPayment.Credit_Card.isEnable());
  }
}
