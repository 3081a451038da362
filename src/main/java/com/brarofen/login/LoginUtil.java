/*
 * Wraps the HTTP calls that AccountHelper and the login screen make: password login, a session
 * check by auth cookie, logout, token fetch and image download. Each call builds a new
 * CookieStore. The session lives in a wdj_auth cookie, which login reads from the response and
 * which authLogin and logout send back. Replies are JSON whose "error" field is 0 on success, and
 * only then is the returnCode key added with one of the constants below, so callers must treat a
 * missing returnCode as a failure.
 */
package com.brarofen.login;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.brarofen.util.HttpUtil;
import com.brarofen.util.MD5;
import com.brarofen.util.SLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

public class LoginUtil {
	public static final String returnCode = "returnCode";
	/**
	 * Only LOGIN_SUCCESS and LOGIN_OUT_SUCCESS are ever written into a reply by this class.
	 */
	public static final int LOGIN_SUCCESS = 1;
	public static final int LOGIN_ERROR_COOKIE = 2;
	public static final int LOGIN_ERROR_USERNOTFOUND = 3;
	public static final int LOGIN_ERROR_PASSWORD = 4;
	public static final int LOGIN_ERROR_CAPTCHA = 5;
	public static final int LOGIN_ERROR_NEEDCAPTCHA = 6;
	public static final int LOGIN_ERROR_NEEDUSER = 7;
	public static final int LOGIN_ERROR_NEEDPASSWORD = 8;
	public static final int LOGIN_ERROR_INTERNET = 9;
	public static final int LOGIN_ERROR_SERVER = 10;
	public static final int LOGIN_ERROR_UTIL = 11;
	public static final int LOGIN_OUT_SUCCESS = 12;
	public static final int LOGIN_USER_CANCEL = 13;
	
		
	private final static String loginUrl = "https://account.brarofen.com/v1/wandoujia/login.json";
	private final static String onlineUrl = "https://account.brarofen.com/v1/wandoujia/online.json";
	private final static String logoutUrl = "https://account.brarofen.com/v1/wandoujia/logout.json";
	private final static String tokenUrl = "https://pay.brarofen.com/api/uid/token";
	private final static String checkTokenUrl = "https://pay.brarofen.com/api/uid/check";
	/**
	 * Login without a captcha; the seccode parameter is then null.
	 */
	public static JSONObject login(String username, String password)
			throws Exception {
		return login(username, password, null);
	}
	static boolean loginOut(JSONObject loginInfo) {
		return true;
	}

	public static JSONObject login(String username, String password,
			String captcha) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", username);
		// The password is sent only as its MD5.get hash.
		params.put("password", MD5.get(password));
		params.put("seccode", captcha);

		CookieStore cookieStore = new BasicCookieStore();
		String loginResult = HttpUtil.post(loginUrl, params, cookieStore);
		Log.i("LoginResult", loginResult);
		JSONObject loginInfo = new JSONObject(loginResult);
		// With a non-zero error the reply is returned as parsed, with no returnCode, wdj_auth or
		// token added.
		if (loginInfo.getInt("error") == 0) {
			loginInfo.put(returnCode, LOGIN_SUCCESS);
			Log.i("cookies:", "size:"+cookieStore.getCookies().size());
			// A success without any cookie throws, because the session could not be kept for later
			// calls.
			if (cookieStore.getCookies().size() == 0) throw new Exception("Your device is not support cookie!");
			for (Cookie cookie : cookieStore.getCookies()) {
				Log.i("cookies:", cookie.getName());
				// Only the wdj_auth cookie is copied; if the server set none, the result has no
				// wdj_auth key.
				if(cookie.getName().equals("wdj_auth")) {
					loginInfo.put("wdj_auth", cookie.getValue());
				}
			}
			// Uses the same store, so the token request carries the session cookies from the login
			// response.
			LoginUtil.addToken(loginInfo, cookieStore);
		}
		Log.i("loginInfo","error:"+loginInfo.optInt("error"));
		return loginInfo;
	}


	static JSONObject logout(String wdj_auth) throws Exception {
		CookieStore cookieStore = new BasicCookieStore();
		// The domain and "/" path let the cookie store match this cookie to the request host, so
		// the server sees the session.
		BasicClientCookie cookie = new BasicClientCookie("wdj_auth", wdj_auth);
		cookie.setDomain(".brarofen.com");
        cookie.setPath("/");
        cookieStore.addCookie(cookie);
		
		String str = HttpUtil.post(LoginUtil.logoutUrl, null, cookieStore);
		JSONObject loginInfo = new JSONObject(str);
		if (loginInfo.getInt("error")==0) {
			loginInfo.put(returnCode, LOGIN_OUT_SUCCESS);
		}
		return loginInfo;
	}

	public static JSONObject authLogin(String wdj_auth) throws Exception {
		// A null auth is rejected before any network call; doAuthLogin then reports this as a
		// failure.
		if (wdj_auth == null) throw new Exception("wdj_auth is null");
		CookieStore cookieStore = new BasicCookieStore();
		BasicClientCookie cookie = new BasicClientCookie("wdj_auth", wdj_auth);
        cookie.setDomain(".brarofen.com");
        cookie.setPath("/");
        cookieStore.addCookie(cookie);
		
		String str = HttpUtil.post(onlineUrl, null, cookieStore);
		JSONObject loginInfo = new JSONObject(str);
		if (loginInfo.getInt("error") == 0) {
			SLog.i("authLogin","OK:"+loginInfo);
			// The token is fetched before returnCode is set, using the store that holds the auth
			// cookie.
			LoginUtil.addToken(loginInfo,cookieStore);
			loginInfo.put(returnCode, LOGIN_SUCCESS);
		}
		// The auth value is put back into the result whether or not the check succeeded.
		loginInfo.put("wdj_auth", wdj_auth);
		return loginInfo;
	}

	public static void addToken(JSONObject loginInfo,CookieStore cookieStore) {
		try {
			// The whole response body is taken as the token; any exception is only logged, so the
			// login still succeeds without a token key.
			String token=HttpUtil.post(tokenUrl, null, cookieStore);
			SLog.w("LoginToken","length:"+token.length());
			// a response containing spaces is an error message, not a token
			if (!token.contains(" ")) {
				loginInfo.put("token",token);
			} else
				loginInfo.put("token","ErrorToken:"+token.substring(0,Math.min(token.length(),256)));
		} catch (Exception e) {
			SLog.e("LoginUtil",e);
		}
	}

	/**
	 * Blocking network read, so it must run off the main thread; BitmapFactory returns null when
	 * the data cannot be decoded.
	 */
	public static Bitmap urlBitMap(String url) throws IOException {
		URL myFileUrl = new URL(url);
		Bitmap bitmap = null;
		HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
		conn.setDoInput(true);
		conn.connect();
		InputStream is = conn.getInputStream();
		try {
			bitmap = BitmapFactory.decodeStream(is);
		} finally {
			is.close();
			conn.disconnect();
		}
		return bitmap;
	}
}
