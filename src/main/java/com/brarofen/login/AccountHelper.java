/*
 * Keeps the login state in two static fields, logined and loginJson, and runs the sign-in,
 * sign-out and role-creation flows. doLogin and doLogout first register the caller's callback
 * through setHandler. They then do their network work on a new thread and post the result as a
 * Message to the shared MyNewHandler, which handles it on the handler's own thread. The handler
 * updates the static state, saves the user in the "wdjLogin" preferences and calls the callback; a
 * failed auth login opens LoginActivity instead. setHandler must run before doAuthLogin, because
 * every background result is sent through the static handler it creates.
 */
package com.brarofen.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.brarofen.paydef.LoginCallBack;
import com.brarofen.paydef.User;
import com.brarofen.paydef.WandouAccount;
import com.brarofen.paysdkimpl.Config;
import com.brarofen.paysdkimpl.LogEvent;
import com.brarofen.paysdkimpl.WandouPayImpl;
import com.brarofen.util.AppConf;
import com.brarofen.util.SLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class AccountHelper implements WandouAccount
{
	protected static final String TAG = "AccountHelper";
	/**
	 * Written on the handler thread and read by callers on other threads; getUser and curUser
	 * return a user only when this is true and loginJson is set.
	 */
	private volatile static boolean logined = false;
	private static String loginJson = null;
	/**
	 * Uses the same preference name as the static code below, so instance and handler read and
	 * write the same stored values.
	 */
	private AppConf conf = new AppConf("wdjLogin", Context.MODE_PRIVATE);

	@Override
	public void createRole(final Context act, final User user, final String gameZone,
			final String roleName) {
		final String appkey = conf.get(act, "appkey");
		final String seckey = conf.get(act, "secretkey");
		final String wdj_auth =conf.get(act, "wdj_auth");
		// fails fast when no app key is stored
		appkey.length();
		// A no-argument Handler binds to the calling thread's Looper, so createRole must be called
		// on a thread that has one; it only logs the outcome.
		Handler createRoleHandler = new Handler() {
			public void handleMessage(Message msg) {
				SLog.w("role",msg.what+":"+msg.obj);
			}
		};
		new Thread(new Runnable() {
			public void run() {
				Message msg = createRoleHandler.obtainMessage();
				try {
					JSONObject param = new JSONObject();
					param.put("appkey_id", appkey);
					param.put("uid", user.getUid());
					param.put("roleName", roleName);
					param.put("gameZone", gameZone);
					param.put("wdj_auth",wdj_auth);
					String url = "https://pay.brarofen.com/pay/account/role/create";
					SLog.w("role",url);
					// The caller gets no callback: success becomes what 1 with a "SUCCESS,"
					// prefix, any exception becomes what -1 with its text, and both are only
					// logged.
					String ret = WandouPayImpl.post(url, param.toString(),seckey);
					SLog.w("createRole", ret);
					msg.what = 1;
					msg.obj = "SUCCESS," + ret;
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e.toString();
				}
				msg.sendToTarget();
			}
		}).start();

	}

	@Override
	public User getUser() {
		// Reads only in-memory state, unlike curUser, which reloads from preferences; in a fresh
		// process this returns null until the handler sets loginJson.
		if (loginJson == null ) {
			return null;
		}
		if (!logined) return null;
		try {
			JSONObject loginInfo = new JSONObject(loginJson);
			User user = new User();
			// member.uid and member.username are required, and a missing one is logged and yields
			// null; token is optional and becomes an empty string when absent.
			user.setUid(loginInfo.getJSONObject("member").getLong("uid"));
			user.setNick(loginInfo.getJSONObject("member").getString("username"));
			user.setToken(loginInfo.optString("token"));
			return user;
		} catch (Exception e) {
			SLog.e("loginHelperHandler",e);
		}
		return null;
	}
	
	private static User curUser(Context ctx) {

		AppConf conf = new AppConf("wdjLogin", Context.MODE_PRIVATE);
		// Lazily loads the saved user once; the result still counts only after logined has been
		// set by a success message.
		if (loginJson == null )
		loginJson=conf.get(ctx, "cur_user");
		if (loginJson == null || !logined) {
			return null;
		}
		try {
			JSONObject loginInfo = new JSONObject(loginJson);
			User user = new User();
			user.setUid(loginInfo.getJSONObject("member").getLong("uid"));
			user.setNick(loginInfo.getJSONObject("member").getString("username"));
			user.setToken(loginInfo.optString("token"));
			return user;
		} catch (Exception e) {
			SLog.e("loginHelperHandler",e);
		}
		return null;
	}

	@Override
	public void doLogout(Context act, LoginCallBack callback) {
		// Captured before the stored values are cleared, so the success message can report which
		// user signed out.
		final User user = conf.getUser(act);
		final String wdj_auth = conf.get(act, "wdj_auth");
		setHandler(act, callback);
		// Local state is cleared before the server answers, so even a failed logout leaves the
		// user signed out on the device.
		logined = false;
		conf.put(act, "wdj_auth", null);
		conf.put(act, "cur_user", null);
		loginJson = null;
		logined = false;
		final Handler handler = accountHelperHandler;
		new Thread(new Runnable() {
			public void run() {
				// Starts as a failure; arg1 tells the callback whether the server refused
				// (MSG_SERVER_ERROR) or the request threw (MSG_NETWORK_ERROR).
				Message msg = handler.obtainMessage(LoginActivity.MSG_NORMAL_LOGOUT_FAILED);
				try {
					JSONObject logoutInfo = LoginUtil.logout(wdj_auth);
					// optInt gives 0 when returnCode is absent, which LoginUtil.logout leaves out
					// whenever error is non-zero, so that case takes the server-error branch.
					if (logoutInfo.optInt(LoginUtil.returnCode) == LoginUtil.LOGIN_OUT_SUCCESS) {
						msg.what = LoginActivity.MSG_NORMAL_LOGOUT_SUCCESS;
						msg.obj = user;
					} else {
						msg.arg1 = LoginCallBack.MSG_SERVER_ERROR;
						msg.obj = logoutInfo.optString("msg");
					}
				} catch (Exception e) {
					SLog.e("AccountHelper",e.toString(),e);
					msg.arg1 = LoginCallBack.MSG_NETWORK_ERROR;
					msg.obj = e.toString();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public void doLogin(Activity act, LoginCallBack callback) {
		// Start time for the handler's "costtime" analytics value.
		log_start_time=System.currentTimeMillis();
		conf.put(act, "confirm_login", null);
		setHandler(act, callback);
		// Already signed in: the callback runs synchronously on the calling thread, and nothing is
		// sent over the network.
		if (logined) {
			SLog.i("AccountHelper","logined:"+logined);
			if (callback != null) {
				callback.onSuccess(getUser(), LoginCallBack.NORMAL_LOGIN);
			}
		} else {
			String wdj_auth = conf.get(act, "wdj_auth");
			// No saved auth: the failure message carries a null obj, so the handler uploads no
			// failure event but still opens LoginActivity.
			if (wdj_auth == null) {
				SLog.i("AccountHelper","auth is null send msg");
				accountHelperHandler.sendEmptyMessage(LoginActivity.MSG_AUTH_LOGIN_FAILED);
			} else {
				SLog.i("AccountHelper","doAuthLogin:"+wdj_auth.length());
				doAuthLogin(wdj_auth);
			}
		}
	}

	@Override
	public void doLogin(Activity act, boolean confirm,
			LoginCallBack callback) {
		// With confirm set, the auth attempt is skipped and LoginActivity always opens; the
		// "confirm_login" flag set here is cleared again by the non-confirm path.
		if (confirm) {
			setHandler(act, callback);
			conf.put(act, "confirm_login", "true");
			Intent intent = new Intent();
			intent.setClass(act, LoginActivity.class);
			act.startActivity(intent);
		} else {
			doLogin(act, callback);
		}
	}

	public static void doAuthLogin(final String wdj_auth) {
		new Thread(new Runnable() {
			public void run() {
				Handler handler = accountHelperHandler;
				// failed unless the server accepts the auth, so a refusal also falls back to the login screen
				Message msg = handler.obtainMessage(LoginActivity.MSG_AUTH_LOGIN_FAILED);
				try {
					JSONObject loginInfo = LoginUtil.authLogin(wdj_auth);
					// authLogin adds returnCode only on success, so a refusal makes getInt throw;
					// the catch below then sends the exception text, and the handler uploads a
					// failure event.
					if (loginInfo!=null && loginInfo.getInt(LoginUtil.returnCode) == LoginUtil.LOGIN_SUCCESS) {
						SLog.i("AccountHelper","authLogin OK:"+loginInfo.getJSONObject("member").getString("email"));
						msg.what = LoginActivity.MSG_AUTH_LOGIN_SUCCESS;
						msg.obj = loginInfo.toString();
					}
				} catch (Exception e) {
					SLog.e("AccountHelper",e.toString(),e);
					msg.what = LoginActivity.MSG_AUTH_LOGIN_FAILED;
					msg.obj = e.toString();
				}
				handler.sendMessage(msg);
			}
		}).start();

	}

	/**
	 * The first call creates the handler on the calling thread's Looper and keeps the application
	 * context; later calls keep the handler and replace its context, callback and class references
	 * with the new ones.
	 */
	public void setHandler(Context act, LoginCallBack call) {
		usercallback = call;
		if (accountHelperHandler == null) {
			accountHelperHandler = new MyNewHandler(act, call);
		} else {
			accountHelperHandler.act = new WeakReference<Context>(act);
			accountHelperHandler.call = new WeakReference<LoginCallBack>(call);
			accountHelperHandler.cls = new WeakReference<Class<?>>(act.getClass());
		}
	}

	/**
	 * Shared by every instance and by the static doAuthLogin; usercallback is the callback the
	 * handler actually invokes.
	 */
	public static MyNewHandler accountHelperHandler = null;
	public static LoginCallBack usercallback = null;

	private static long log_start_time =0;

	static class MyNewHandler extends Handler {
		WeakReference <Context> act;
		WeakReference<Class<?>> cls;
		WeakReference <LoginCallBack> call;
		MyNewHandler(Context activity, LoginCallBack callback) {
			act = new WeakReference<Context>(activity.getApplicationContext());
			call = new WeakReference<LoginCallBack>(callback);
			cls = new WeakReference<Class<?>>(activity.getClass());
		}
		public void handleMessage(android.os.Message msg) {
			HashMap<String,String> infos = new HashMap<String,String>();
			// Example: with log_start_time 1000 and a current time of 3500 this stores "2500"; if
			// doLogin never ran, the start is 0 and the value is the whole current time.
			infos.put("costtime", "" + (System.currentTimeMillis() - log_start_time));
			// The weak reference may have been cleared, so the handler falls back to the
			// application context from Config, and it drops the message if that is null as well.
			if (act.get()==null) {
				act=new WeakReference<Context>(Config.getApplicationContext());
			}
			if (act.get()==null) {
				SLog.e("AccountHelper","act.get() is null");
				return;
			}
			// This first switch only updates state and uploads analytics; the callbacks are made
			// in the second switch below.
			switch (msg.what) {
			case LoginActivity.MSG_AUTH_LOGIN_SUCCESS:
				loginJson = msg.obj.toString();
				logined = true;
				infos.put("login_type", "auth");
				LogEvent.upload(act.get(),"paysdk.user.login_success",infos);
				break;
			case LoginActivity.MSG_AUTH_LOGIN_FAILED:
				if (msg.obj!=null ) {
					infos.put("reason", "AUTH_LOGIN_FAILED" + msg.obj);
					infos.put("login_type", "auth");
					LogEvent.upload(act.get(),"paysdk.user.login_fail",infos);
				}
                break;
			}
			// a failed auth login falls back to the interactive login screen
			if (msg.what == LoginActivity.MSG_AUTH_LOGIN_FAILED) {
				// A failed auth login returns here, so usercallback is not called for it, and the
				// user continues in LoginActivity.
				if (act != null) {
					Context context = act.get();
					Intent intent = new Intent();
					intent.setClass(context, LoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (context != null)
						context.startActivity(intent);
					return;
				}
			}
			LoginCallBack callback = usercallback;
			AppConf conf = new AppConf("wdjLogin", Context.MODE_PRIVATE);
			switch (msg.what) {
			
			// An auth success reaches this case too, so its JSON is saved to preferences and the
			// callback receives it as a normal login.
			case LoginActivity.MSG_AUTH_LOGIN_SUCCESS:
			case LoginActivity.MSG_NORMAL_LOGIN_SUCCESS:
				loginJson = msg.obj.toString();
				logined = true;
				conf.saveUser(act.get(), loginJson);
				SLog.i("AccountHelper","LoginSuccess:"+curUser(act.get()));
				if (callback != null) {
					// curUser re-reads the loginJson set just above, so the callback gets the same
					// user that was saved.
					callback.onSuccess(curUser(act.get()), LoginCallBack.NORMAL_LOGIN);
				} else {
					SLog.e("AccountHelper","callback null");
				}
				break;
			case LoginActivity.MSG_REGISTER_LOGIN_SUCCESS:
				loginJson = msg.obj.toString();
				logined = true;
				conf.saveUser(act.get(), loginJson);
				if (callback != null) {
					callback.onSuccess(curUser(act.get()), LoginCallBack.REGISTER_LOGIN);
				} else {
					SLog.e("AccountHelper","callback null");
				}
				break;
			case LoginActivity.MSG_NORMAL_LOGOUT_SUCCESS:
				if (callback != null) {
					// On logout success, MSG_NORMAL_LOGOUT_SUCCESS is passed where a login type is
					// expected.
					callback.onSuccess((User) msg.obj, LoginActivity.MSG_NORMAL_LOGOUT_SUCCESS);
				}
				break;
			case LoginActivity.MSG_NORMAL_LOGOUT_FAILED:
				if (callback != null) {
					callback.onError(msg.arg1, (String) msg.obj);
				}
				break;
			case LoginActivity.MSG_USER_CANCELED:
				SLog.e("AccountHelper","MSG_USER_CANCELED");
				// Cancelling clears only the in-memory state; the saved user and auth in
				// preferences are left as they were.
				logined = false;
				loginJson = null;
				if (callback != null) {
					callback.onError(0,"USER_CANCEL_LOGIN");
				} else {
					SLog.e("AccountHelper","callback null");
				}
				break;
			default:
				SLog.i("AccountHelper","default:"+msg.what+":"+msg.obj);

				break;
			}

		}
	};

}
