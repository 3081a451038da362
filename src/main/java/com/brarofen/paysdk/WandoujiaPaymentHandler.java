/*
 * Callbacks the payment screens use to report a chosen method, card-payment results and balance
 * purchases.
 */
package com.brarofen.paysdk;

public interface WandoujiaPaymentHandler {
  void onPaymentItemClicked(WandoujiaPayment payment);
  
  void onResultOfCardPay(int resultCode, String note);

  void doBalancePurchase(String order_no);
  
  boolean doBalancePurchaseOrNot();
  
  String getBalance();

}
