package com.brarofen.paydef;

/**
 * 创建订单回调
 * 
 *
 */
public interface OrderCallBack {
	
	/**
	 * 创建订单成功回调
	 * 
	 * @param wandouOrder
	 */
	public void onSuccess(WandouOrder wandouOrder);
	
	/**
	 * 创建订单失败回调
	 * @param wandouOrder
	 */
	public void onError(WandouOrder wandouOrder);
	

}
