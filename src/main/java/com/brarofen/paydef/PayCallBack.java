package com.brarofen.paydef;

/**
 * 支付的回调接口
 * 
 *
 */
public interface PayCallBack {
	/**
	 * 支付成功回调
	 * 
	 * @param user
	 * @param wandouOrder
	 */
	public void onSuccess(User user, WandouOrder wandouOrder);
	
	/**
	 * 支付失败回调
	 * 
	 * @param user
	 * @param wandouOrder
	 */
	public void onError(User user, WandouOrder wandouOrder);
}
