/*
 * Takes the host activity and an order, answering through OrderCallBack or PayCallBack.
 */
package com.brarofen.paydef;

import android.app.Activity;

/**
 * Payment entry point: create an order, then pay it.
 */
public interface WandouPay {

	public void createOrder(Activity activity, WandouOrder order, OrderCallBack callBack);

	public void pay(Activity activity, WandouOrder order, PayCallBack callBack);
}
