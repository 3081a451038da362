/*
 * Callback for login results: onSuccess receives the user and a login type, onError a numeric code
 * and message.
 */
package com.brarofen.paydef;

public interface LoginCallBack {
	public static final int MSG_CANCELED = 0x00;
	public static final int MSG_NETWORK_ERROR = 0x01;
	public static final int MSG_SERVER_ERROR = 0x02;
	public static final int NORMAL_LOGIN = 3;
	public static final int REGISTER_LOGIN = 4;

	public void onSuccess(User u, int loginType);
	public void onError(int code, String errorMsg);
}
