/*
 * Login screen that switches between a native login form and a forgot-password web page, and
 * reports the outcome to AccountHelper. Clicks collect the form fields and start a background
 * thread (doLogin or doAuthLogin). That thread posts a coded Message to loginHandler, which
 * updates the UI on the main thread. Shared state lives in conf under layout_key, "username",
 * "confirm_login" and "cur_user", plus the static need_captcha flag. A finished login, or any
 * unmatched code, is forwarded to AccountHelper.accountHelperHandler before the activity closes;
 * onCreate must wire that handler first.
 */
package com.brarofen.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarofen.paysdkimpl.HelpActivity;
import com.brarofen.paysdkimpl.LogEvent;
import com.brarofen.util.AppConf;
import com.brarofen.util.RR;
import com.brarofen.util.SLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends Activity {
	private static final String TAG = "LoginActivity";
	/**
	 * Key in conf whose non-null value means the forgot-password page was showing; onCreate and
	 * the back key read it to pick a layout.
	 */
	private static final String layout_key = "login_layout";
	/**
	 * Stored under layout_key and also used as the layout resource name for the forgot-password
	 * page.
	 */
	private static final String layout_forgot = "webview_layout";

	public final String url_codeImg = "http://account-http.brarofen.com/v1/seccode/";

	/**
	 * Passed to setResult and used as doLogin's type, which selects between the normal and
	 * register message codes.
	 */
	public static final int RESULT_NORMAL_LOGIN = 1024;
	public static final int RESULT_REGISTER_LOGIN = 1025;

	/**
	 * Codes for loginHandler, which also forwards them unchanged to accountHelperHandler; -1 marks
	 * a network or parse failure, and 0 is the initial value a worker thread sets before it knows
	 * the outcome.
	 */
	public static final int MSG_NORMAL_LOGIN_SUCCESS = 0x1;
	public static final int MSG_NORMAL_LOGIN_FAILED = 0x2;
	public static final int MSG_REGISTER_LOGIN_SUCCESS = 0x3;
	public static final int MSG_REGISTER_LOGIN_FAILED = 0x4;
	public static final int MSG_NORMAL_LOGOUT_SUCCESS = 0x5;
	public static final int MSG_NORMAL_LOGOUT_FAILED = 0x6;
	public static final int MSG_USER_CANCELED = 0x7;
	public static final int MSG_AUTH_LOGIN_SUCCESS = 0x8;
	public static final int MSG_AUTH_LOGIN_FAILED = 0x9;
	public static final int MSG_GETIMG = 10;
	public static final int MSG_BACK_LOGIN_LAYOUT = 11;
	public static final int MSG_BACK_FORGOT_LAYOUT = 12;

	public static final String SP_NAME = "wdjLogin";

	public static final String KEY_SAVE_LOGIN = "save_login";
	public static final String KEY_AUTH = "wdj_auth";

	/**
	 * Snapshots of the form fields, refreshed before a login attempt or a switch to the web page.
	 */
	private String username, nick, password, seccode;

	private AppConf conf = new AppConf(SP_NAME, Context.MODE_PRIVATE);
	private Bitmap codeImage;

	private Activity activity = this;

	/**
	 * Static, so once a captcha error arrives every later instance of this activity shows the
	 * captcha row in login_layout.
	 */
	private static boolean need_captcha = false;
	/**
	 * Lets the "******" placeholder be wiped only on the first focus of the password field.
	 */
	private boolean need_clean_password = true;

	/**
	 * Set in onCreate; each logged "costtime" is the current time minus this value, in
	 * milliseconds.
	 */
	private long log_start_time = 0;
	private AccountHelper helper = new AccountHelper();

	/**
	 * Handler created during construction on the main thread, so worker threads post here to touch
	 * views. Each message re-enables the buttons first. Failure, -1, image and layout codes return
	 * early. Success codes break out of the switch, and so does any code with no case (for example
	 * 0 from doLogin with an unknown type). Both paths reach the forwarding block at the end.
	 */
	private Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			SLog.i("Login", msg.obj + "");
			buttons(true);
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_NORMAL_LOGIN_FAILED:
			case MSG_REGISTER_LOGIN_FAILED: {
				try {
					// Clearing confirm_login makes the next click use the typed password. Removing
					// the focus listener stops it wiping the field again.
					conf.put(activity, "confirm_login", null);
					findViewById(RR.getItemId("password")).setOnFocusChangeListener(null);
					((EditText) findViewById(RR.getItemId("password"))).setText("");
					// msg.obj is the server reply as a JSON string; if it is not JSON or lacks
					// "msg" or "error", the catch shows the raw text instead.
					JSONObject json = new JSONObject(msg.obj.toString());
					setToast(json.getString("msg"));

					// Either of these server error codes turns the captcha on. need_captcha is
					// static, so a new instance of this activity shows the captcha line again from
					// login_layout.
					if (json.getInt("error") == 10001 || json.getInt("error") == 10004) {
						setToast(json.getString("msg"));
						need_captcha = true;
						showCheckCodeImg();
					}

					HashMap<String, String> infos = new HashMap<String, String>();
					infos.put("costtime", ((System.currentTimeMillis() - log_start_time)) + "");
					infos.put("reason", json.getInt("error") + ":" + json.getString("msg"));
					infos.put("login_type", "normal");
					LogEvent.fillPhoneInfo(activity, infos);
					LogEvent.upload(activity, "paysdk.user.login_fail", infos);
				} catch (Exception e) {
					SLog.e("loginHandler", e);
					setToast("出现错误:" + msg.obj);
				}
				return;
			}
			// Reached from a worker's catch block: msg.obj is the exception from a login, or
			// "NETWORK_ERROR" from the captcha download. Only text containing "SSL" is logged as
			// an event.
			case -1: {
				if (msg.obj.toString().contains("SSL")) {
					setToast("无法建立https安全连接");
					SLog.e(TAG, msg.obj.toString());
					HashMap<String, String> infos = new HashMap<String, String>();
					infos.put("costtime", ((System.currentTimeMillis() - log_start_time)) + "");
					infos.put("reason", "https safe login failed");
					infos.put("login_type", "normal");
					LogEvent.fillPhoneInfo(activity, infos);
					LogEvent.upload(activity, "paysdk.user.login_fail", infos);
				} else {
					setToast("登陆失败！请确认网络已经连接。");
				}
				return;
			}
			// The worker has already stored the bitmap through setCodeImg before sending this, so
			// getCodeImg returns the new image.
			case MSG_GETIMG: {
				setToast(null);
				ImageView imageView = (ImageView) activity.findViewById(RR.getItemId("checkCodeImg"));
				imageView.setImageBitmap(getCodeImg());
				return;
			}
			case MSG_BACK_LOGIN_LAYOUT: {
				login_layout();
				return;
			}
			case MSG_BACK_FORGOT_LAYOUT: {
				forgot_password_layout();
				return;
			}
			// Outcome of the login started by onActivityResult after registration.
			case MSG_REGISTER_LOGIN_SUCCESS: {
				setToast("登陆成功！");
				try {
					JSONObject json = new JSONObject(msg.obj.toString());
					// A reply missing member.email or wdj_auth throws; the error is shown, but the
					// flow still continues to store cur_user and finish.
					save_auth(json.getJSONObject("member").getString("email"),
							json.getString(KEY_AUTH));
				} catch (Exception e) {
					SLog.e("loginHandler", e);
					setToast("出现错误:" + msg.obj);
				}
				// Stores the whole login response JSON as the current user before the events,
				// which take their uid from it.
				conf.put(activity, "cur_user", msg.obj.toString());
				try {
					HashMap<String, String> infos = new HashMap<String, String>();
					// A missing member.uid skips both events but does not stop the result being
					// forwarded.
					Long uid = new JSONObject(msg.obj.toString()).getJSONObject("member").getLong("uid");
					infos.put("uid", uid.toString());
					infos.put("costtime", ((System.currentTimeMillis() - log_start_time)) + "");
					infos.put("login_type", "register");
					try {
						infos.put("uid", uid.toString());
						LogEvent.upload(activity, "paysdk.user.login_success", infos);
						if (LogEvent.isNewUser(activity, uid)) {
							LogEvent.fillPhoneInfo(activity, infos);
							LogEvent.upload(activity, "paysdk.user.new", infos);
						}
					} catch (Exception e) {
						SLog.e(TAG, "isNewUser", e);
					}
				} catch (Exception e) {
					SLog.e(TAG, e);
				}

				// Set before finish so the result reaches the activity that started this one.
				activity.setResult(RESULT_REGISTER_LOGIN);
				break;
			}
			case MSG_NORMAL_LOGIN_SUCCESS: {
				setToast("登陆成功！");
				try {
					JSONObject json = new JSONObject(msg.obj.toString());
					save_auth(json.getJSONObject("member").getString("email"),
							json.getString(KEY_AUTH));
				} catch (Exception e) {
					SLog.e("loginHandler", e);
					setToast("出现错误:" + msg.obj);
				}
				activity.setResult(RESULT_NORMAL_LOGIN);
				conf.put(activity, "cur_user", msg.obj.toString());
				HashMap<String, String> infos = new HashMap<String, String>();
				infos.put("costtime", ((System.currentTimeMillis() - log_start_time)) + "");
				infos.put("login_type", "normal");
				try {
					Long uid = new JSONObject(msg.obj.toString()).getJSONObject("member").getLong("uid");
					infos.put("uid", uid.toString());
					LogEvent.upload(activity, "paysdk.user.login_success", infos);
					if (LogEvent.isNewUser(activity, uid)) {
						LogEvent.fillPhoneInfo(activity, infos);
						LogEvent.upload(activity, "paysdk.user.new", infos);
					}
				} catch (Exception e) {
					SLog.e(TAG, "isNewUser", e);
				}
				break;
			}
			}

			// Reached only through a break or an unmatched code. It clears any toast, hands the
			// same what/obj to accountHelperHandler, then closes this screen.
			setToast(null);
			Message m = AccountHelper.accountHelperHandler.obtainMessage();
			m.what = msg.what;
			m.obj = msg.obj;
			m.sendToTarget();
			activity.finish();
			return;
		}
	};

	/**
	 * Synchronized because the download thread writes the bitmap while the main thread reads it.
	 */
	private synchronized Bitmap getCodeImg() {
		return codeImage;
	}

	private synchronized void setCodeImg(Bitmap codeImg) {
		this.codeImage = codeImg;
	}

	/**
	 * Records the layout in conf so a recreated activity reopens this page; the back key and the
	 * web client's close URLs return to login_layout.
	 */
	private void forgot_password_layout() {
		conf.put(LoginActivity.this, layout_key, layout_forgot);
		setContentView(RR.getLayoutId(layout_forgot));

		View helpview = findViewById(RR.getItemId("help_textview"));
		helpview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, HelpActivity.class);
				activity.startActivity(intent);
			}
		});
		WebView webView = (WebView) findViewById(RR.getItemId("webview"));
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true); // 启用js
		webView.setWebViewClient(new MyWebViewClient());
		webView.loadUrl("https://account.brarofen.com/web/forgetpassword");

		webView.requestFocus(View.FOCUS_DOWN);
		// Focusing the WebView on touch down or up lets its page fields receive keyboard input.
		// Returning false leaves the touch to the WebView itself.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
	}

	/**
	 * findViewById returns null when the current content view has no such button, for example
	 * while the web page layout is showing, hence the checks.
	 */
	public void buttons(boolean bool) {
		View v = findViewById(RR.getItemId("login"));
		if (v != null)
			v.setEnabled(bool);
		v = findViewById(RR.getItemId("register"));
		if (v != null)
			v.setEnabled(bool);

	}

	/**
	 * Builds the login form. It clears layout_key, restores the saved username, sets up the
	 * saved-token path and the show-password toggle, and shows the captcha row when need_captcha
	 * is set.
	 */
	private void login_layout() {
		SLog.i(TAG, "login_layout");
		conf.put(activity, layout_key, null);
		activity.setContentView(RR.getLayoutId("mini_login_layout"));

		TextView tv = (TextView) findViewById(RR.getItemId("forgot_password"));
		int id = RR.getIdentifier("forgot_password", "string");
		tv.setText(Html.fromHtml(getString(id)));
		// Saves the typed email in conf so login_layout puts it back in the field after the user
		// leaves the web page.
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView tv = (TextView) findViewById(RR.getItemId("email"));
				if (tv != null)
					conf.put(activity, "username", tv.getText().toString());
				username = textString(RR.getItemId("email"));
				password = textString(RR.getItemId("password"));
				seccode = textString(RR.getItemId("checkCode"));
				forgot_password_layout();
			}
		});

		// Saved-token path: when confirm_login is set and the stored wdj_auth has at least 4
		// characters, the password shows a "******" placeholder. The first focus on that field
		// clears it, shows the show-password controls and clears confirm_login. With a shorter or
		// absent token, the flag is simply cleared.
		String confirm = conf.get(activity, "confirm_login");
		if (confirm != null && confirm.length() > 0) {
			EditText et = (EditText) findViewById(RR.getItemId("password"));
			String wdj_auth = conf.get(activity, "wdj_auth");
			SLog.i(TAG, confirm);
			if (wdj_auth != null && wdj_auth.length() >= 4) {
				et.setText("******");
				View v = activity.findViewById(RR.getItemId("login"));
				v.requestFocus();
				et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus && need_clean_password) {
							((TextView) v).setText(null);
							need_clean_password = false;
							v = findViewById(RR.getItemId("show_password_text"));
							v.setVisibility(View.VISIBLE);
							v = findViewById(RR.getItemId("show_password"));
							v.setVisibility(View.VISIBLE);

							conf.put(activity, "confirm_login", null);
						}
					}
				});
			} else {
				conf.put(activity, "confirm_login", null);
			}
		}

		View v = activity.findViewById(RR.getItemId("register"));
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent it = new Intent();
				it.setClass(activity, RegisterActivity.class);
				// Request code 0; the registration result arrives in onActivityResult.
				activity.startActivityForResult(it, 0);
			}
		});

		v = activity.findViewById(RR.getItemId("login"));
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses the stored token only while confirm_login is set and the email field still
				// equals the saved username. If the user types a different email, the normal
				// password login runs instead.
				String confirm = conf.get(activity, "confirm_login");
				String show_username = conf.get(activity, "username");
				boolean same = ((TextView) findViewById(RR.getItemId("email"))).getText().toString()
						.equals(show_username);

				if (confirm != null && confirm.length() > 0 && same) {
					String wdj_auth = conf.get(activity, KEY_AUTH);
					doAuthLogin(wdj_auth);
					return;
				}
				username = textString(RR.getItemId("email"));
				password = textString(RR.getItemId("password"));
				seccode = textString(RR.getItemId("checkCode"));
				SLog.i("login", "email:" + username + ",checkCode:" + seccode);
				// Captcha text under 2 characters is sent as null; for example "" or "a" becomes
				// null.
				if (null != seccode && seccode.length() < 2) {
					seccode = null;
				}
				if (null == username || null == password) {
					return;
				}
				if (username.length() != 0 && password.length() != 0) {
					setToast("正在连接服务器...");
					doLogin(username, password, seccode, RESULT_NORMAL_LOGIN);
				} else {
					setToast("请输入账户名和密码");
				}
			}
		});

		CheckBox cb = (CheckBox) findViewById(RR.getItemId("show_password"));

		// Hides the show-password controls only when confirm_login holds exactly "true".
		if ("true".equals(conf.get(this, "confirm_login"))) {
			cb.setVisibility(View.GONE);
			v = findViewById(RR.getItemId("show_password_text"));
			v.setVisibility(View.GONE);
		}

		// Applies plain-text display when the checkbox starts out checked, since the listener
		// below fires only on later changes.
		if (cb.isChecked()) {
			EditText ev = (EditText) findViewById(RR.getItemId("password"));
			ev.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}

		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EditText tv = (EditText) findViewById(RR.getItemId("password"));
				if (isChecked) {
					tv.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					tv.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
		v = findViewById(RR.getItemId("show_password_text"));
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) findViewById(RR.getItemId("show_password"));
				cb.setChecked(!cb.isChecked());
			}
		});
		String show_username = conf.get(activity, "username");
		((TextView) findViewById(RR.getItemId("email"))).setText(show_username);

		// Failures here are only logged, so the login form still works without the captcha row.
		if (need_captcha) {
			try {
				SLog.i(TAG, "showImg");
				showCheckCodeImg();
			} catch (Exception e) {
				SLog.e(TAG, e);
			}
		}

		// Each tap downloads a fresh captcha image on a new thread.
		v = findViewById(RR.getItemId("checkCodeImg"));
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setToast("正在切换图形验证码");
				showCheckCodeImg();
			}
		});
	}

	/**
	 * Order matters: the start time is set first for costtime, and requestWindowFeature must
	 * precede any setContentView call in the layout methods. The AccountHelper handler is rebuilt
	 * if null and then pointed at this activity through a weak reference.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		SLog.i(TAG, "start onCreate~~~");
		log_start_time = System.currentTimeMillis();
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (AccountHelper.accountHelperHandler == null) {
			SLog.e(TAG, "accountHelperHandler is reseting");
			helper.setHandler(this, AccountHelper.usercallback);
		}
		AccountHelper.accountHelperHandler.act = new WeakReference<Context>(activity);

		if (conf.get(this, layout_key) == null) {
			login_layout();
		} else {
			forgot_password_layout();
		}
	}

	/**
	 * Shows the captcha row, then fetches the image on a new thread. Success posts MSG_GETIMG;
	 * failure posts -1 with "NETWORK_ERROR", which lacks "SSL" and so shows the generic network
	 * toast.
	 */
	private void showCheckCodeImg() {
		findViewById(RR.getItemId("checkCodeLine")).setVisibility(View.VISIBLE);
		(new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = loginHandler.obtainMessage();
				msg.what = MSG_GETIMG;
				try {
					setCodeImg(LoginUtil.urlBitMap(url_codeImg));
					msg.obj = "";
				} catch (Exception e) {
					SLog.e("", e);
					msg.what = -1;
					msg.obj = "NETWORK_ERROR";
				}
				loginHandler.sendMessage(msg);
			}
		})).start();
	}

	/**
	 * RESULT_OK from RegisterActivity carries the new username and password; logging in with type
	 * RESULT_REGISTER_LOGIN routes the outcome to the register message codes.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		SLog.i(TAG, "onActivityResult");
		if (resultCode == RESULT_OK) {
			setToast("注册成功！开始登录 " + data.getStringExtra("username"));
			String username = data.getStringExtra("username");
			String password = data.getStringExtra("password");
			SLog.i("regLogin", username);
			((TextView) findViewById(RR.getItemId("email"))).setText(username);
			((TextView) findViewById(RR.getItemId("password"))).setText(password);
			doLogin(username, password, null, RESULT_REGISTER_LOGIN);
		}
	}

	/**
	 * Handles only the first back press, not auto-repeats. From the web page it returns to the
	 * login form. From the login form it logs a cancel event, finishes and sends
	 * MSG_USER_CANCELED. Every other key returns true without calling super, so it is treated as
	 * handled here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		SLog.i(TAG, "onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (conf.get(LoginActivity.this, layout_key) != null) {
				conf.put(LoginActivity.this, layout_key, null);
				login_layout();
				return false;
			} else {
				HashMap<String, String> infos = new HashMap<String, String>();
				infos.put("costtime", ((System.currentTimeMillis() - log_start_time)) + "");
				infos.put("reason", "USER_CANCEL_LOGIN");
				infos.put("login_type", "normal");
				LogEvent.upload(activity, "paysdk.user.login_fail", infos);
				activity.finish();
				Message m = AccountHelper.accountHelperHandler.obtainMessage();
				m.what = MSG_USER_CANCELED;
				m.obj = "USER_CANCEL_LOGIN";
				m.sendToTarget();
				return false;
			}
		}
		return true;
	}

	/**
	 * A URL containing "sdk/close" posts MSG_BACK_LOGIN_LAYOUT and returns true. The exact home
	 * address compared below also posts it but returns false. Every other URL returns true, which
	 * tells the WebView that the app handled the navigation.
	 */
	public class MyWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			SLog.w(TAG, "shouldOverrideUrlLoading" + url);
			if (url.contains("sdk/close")) {
				Message msg = loginHandler.obtainMessage();
				msg.what = MSG_BACK_LOGIN_LAYOUT;
				msg.sendToTarget();
			}
			if (url.equals("http://www.brarofen.com/")) {
				Message msg = loginHandler.obtainMessage();
				msg.what = MSG_BACK_LOGIN_LAYOUT;
				msg.sendToTarget();
				return false;
			}
			return true;
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			SLog.i("WebView", "onPageStarted " + url);
		}

		public void onPageFinished(WebView view, String url) {
			SLog.i("WebView", "onPageFinished " + url);
		}
	}

	/**
	 * Worker thread maps error 0 to MSG_NORMAL_LOGIN_SUCCESS and any other error to
	 * MSG_NORMAL_LOGIN_FAILED. An exception becomes -1 with the exception as obj. Buttons are
	 * disabled until loginHandler re-enables them.
	 */
	private void doAuthLogin(String wdj_auth) {
		buttons(false);
		(new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = loginHandler.obtainMessage();
				msg.what = 0;
				try {
					JSONObject json = LoginUtil.authLogin(wdj_auth);
					msg.obj = json.toString();
					if (json.getInt("error") == 0) {
						msg.what = MSG_NORMAL_LOGIN_SUCCESS;
					} else {
						msg.what = MSG_NORMAL_LOGIN_FAILED;
					}
				} catch (Exception e) {
					SLog.e("login", e);
					msg.what = -1;
					msg.obj = e;
				}
				msg.sendToTarget();
			}
		})).start();
	}

	/**
	 * Saves the email as "username" before the request, so the field is prefilled next time even
	 * if the login fails. msg.obj briefly holds type, then the reply string, or the exception on
	 * failure. A type matching neither result code leaves what at 0.
	 */
	private void doLogin(final String email, final String password, final String captcha, final int type) {
		conf.put(activity, "username", email);

		buttons(false);
		(new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = loginHandler.obtainMessage();
				msg.what = 0;
				try {
					msg.obj = type;
					JSONObject json = LoginUtil.login(email, password, captcha);
					msg.obj = json.toString();
					if (json.getInt("error") == 0) {
						if (type == RESULT_REGISTER_LOGIN) {
							msg.what = MSG_REGISTER_LOGIN_SUCCESS;
						} else if (type == RESULT_NORMAL_LOGIN) {
							msg.what = MSG_NORMAL_LOGIN_SUCCESS;
						}
					} else {
						if (type == RESULT_REGISTER_LOGIN) {
							msg.what = MSG_REGISTER_LOGIN_FAILED;
						} else if (type == RESULT_NORMAL_LOGIN) {
							msg.what = MSG_NORMAL_LOGIN_FAILED;
						}
					}
				} catch (Exception e) {
					SLog.e("login", e);
					msg.what = -1;
					msg.obj = e;
				}
				msg.sendToTarget();
			}
		})).start();
	}

	/**
	 * Reads the "username" key from the SP_NAME preferences, the same key save_auth writes.
	 */
	private String read_username() {
		SharedPreferences settings = activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		return settings.getString("username", null);
	}

	/**
	 * commit writes both keys synchronously; loginHandler calls this on every successful login
	 * with member.email and wdj_auth from the reply.
	 */
	private void save_auth(String username, String wdj_auth) throws Exception {
		SharedPreferences settings = activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("username", username);
		editor.putString("wdj_auth", wdj_auth);
		editor.commit();
	}

	private String textString(int id) {
		return ((TextView) findViewById(id)).getText().toString();
	}

	private void setTextString(int id, String str) {
		((TextView) findViewById(id)).setText(str);
	}

	private Toast toast = null;

	/**
	 * Cancels the previous toast so only one shows at a time; null only cancels. The toast appears
	 * at the top centre, offset 50 pixels down.
	 */
	private void setToast(String str) {
		if (toast != null) {
			toast.cancel();
		}
		if (str == null)
			return;
		toast = Toast.makeText(activity.getApplicationContext(), str, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);

		toast.show();
	}

	@Override
	public void onDestroy() {
		SLog.i(TAG, "start onDestroy~~~");
		super.onDestroy();
	}
}
