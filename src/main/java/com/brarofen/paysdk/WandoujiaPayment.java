/*
 * Lists the five payment methods the payment screen can offer, each tying a method name string to
 * the icon, title and description resource ids it looks up through RR. isEnable decides whether a
 * method is offered. On first use it loads a comma-separated list of enabled method names from the
 * stored "sdk_config" entry of "paysdk.init". That list is cached in one static field shared by
 * all constants.
 */
package com.brarofen.paysdk;

import android.text.TextUtils;

import com.brarofen.util.AppConf;
import com.brarofen.util.RR;
import com.brarofen.util.SLog;

import org.json.JSONException;
import org.json.JSONObject;

public enum WandoujiaPayment {
  Alipay {
    @Override
    public String payMethodName() {
      return "Alipay";
    }

    @Override
    public int iconId() {
      return RR.drawable("alipay_icon");
    }

    @Override
    public int titleId() {
      return RR.string("alipay_one_key_purchase_title");
    }

    @Override
    public int descriptionId() {
      return RR.string("alipay_one_key_purchase_description");
    }
  }, 

  Union_Pay {
    @Override
    public String payMethodName() {
      return "AlipayDebit";
    }

    @Override
    public int iconId() {
      return RR.drawable("union_pay_icon");
    }

    @Override
    public int titleId() {
      return RR.string("union_pay_purchase_title");
    }

    @Override
    public int descriptionId() {
      return RR.string("union_pay_purchase_description");
    }
  }, 

  Credit_Card {
    @Override
    public String payMethodName() {
      return "AlipayCredit";
    }

    @Override
    public int iconId() {
      return RR.drawable("credit_card_icon");
    }

    @Override
    public int titleId() {
      return RR.string("credit_card_purchase_title");
    }

    @Override
    public int descriptionId() {
      return RR.string("credit_card_purchase_description");
    }
  }, 

  Recharge_Card {
    @Override
    public String payMethodName() {
      return "Shenzhou";
    }

    @Override
    public int iconId() {
      return RR.drawable("recharge_card_icon");
    }

    @Override
    public int titleId() {
      return RR.string("recharge_card_purchase_title");
    }

    @Override
    public int descriptionId() {
      return RR.string("recharge_card_purchase_description");
    }
  }, Game_Card {
    @Override
    public String payMethodName() {
      return "GameCard";
    }

    @Override
    public int iconId() {
      return RR.drawable("game_card");
    }

    @Override
    public int titleId() {
      return RR.string("game_card_purchase_title");
    }

    @Override
    public int descriptionId() {
      return RR.string("game_card_purchase_description");
    }
  };
  
  /**
   * Comma-separated names of the enabled methods. It stays null until a stored config is found and
   * parsed, so each isEnable call retries the lookup until then.
   */
  private static String sEnablePaymentList;
  
  /**
   * Key matched against the enabled list; it can differ from the constant's own name, e.g.
   * Union_Pay uses "AlipayDebit".
   */
  public abstract String payMethodName();
  public abstract int iconId();
  public abstract int titleId();
  public abstract int descriptionId();

  /**
   * Example: with the list "Alipay,GameCard" the wrapped text ",Alipay,GameCard," contains
   * ",GameCard,", so Game_Card is enabled. Union_Pay's ",AlipayDebit," is not found, because the
   * commas stop "Alipay" from matching as a prefix.
   */
  public boolean isEnable() {
    /**
     * 如果支付列表还没有获取到，就进行一次获取动作
     */
    if (sEnablePaymentList == null) getEnablePaymentList();
    // With no list, every method counts as enabled. Otherwise a method is enabled when its name
    // is one of the comma-separated names, whole.
    return TextUtils.isEmpty(sEnablePaymentList) ? true : ("," + sEnablePaymentList + ",")
        .contains("," + payMethodName() + ",");
  }
  
  /**
   * Leaves the cache untouched when no config is stored, and sets it to null when the stored
   * config can't be parsed.
   */
  public static void getEnablePaymentList() {
    String result = AppConf.get("paysdk.init", "sdk_config");
    if (!TextUtils.isEmpty(result)) {
      SLog.w("SDK config init before payment list shows.", result);
      sEnablePaymentList = getResultFromJson(result);
    }
  }

  /**
   * Expects an outer object whose "result" field is a string holding a second JSON object, and
   * returns that inner object's "payMethod" string. Returns null when either parse or the lookup
   * fails.
   */
  private static String getResultFromJson(String result) {
    JSONObject json = null;
    try {
      json = new JSONObject(result);
      json = new JSONObject(json.getString("result"));
    } catch (Exception e) {
      json = null;
    }
    if (json == null)   return null;
    try {
      return json.getString("payMethod");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
    
  }
}
