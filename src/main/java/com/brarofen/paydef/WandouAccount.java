package com.brarofen.paydef;

import android.app.Activity;
import android.content.Context;

/**
 * Account entry point for login, logout, current user and role creation. Every result, logout
 * included, is delivered through a LoginCallBack.
 */
public interface WandouAccount {

	/**
	 * 应用入口登录接口
	 * 
	 * @param activity
	 *            用于启动登录账号界面
	 * @param loginCallBack
	 *            登录成功或者登录失败调用callback
	 */
	public void doLogin(Activity activity, LoginCallBack loginCallBack);

	/**
	 * 应用进入登录接口
	 * 
	 * @param activity
	 *            用于启动登录账号界面
	 * @param pickup
	 *            将使用上次登录的账号自动重新登录
	 * @param loginCallBack
	 *            登录成功或者登录失败调用callback
	 */
	public void doLogin(Activity activity, boolean pickup, LoginCallBack loginCallBack);

	/**
	 * 退出登陆接口
	 * 
	 * @param context
	 *            android context
	 * @param logoutCallBack
	 *            成功或者失败调用callback
	 */
	public void doLogout(Context context, LoginCallBack logoutCallBack);

	public User getUser();

	public void createRole(Context context, User user, String serverId, String roleId);
}
