/*
 * Tests LoginActivity through the example host against StubServer: a login on the screen, an
 * automatic login from the stored auth, refused passwords that end in a captcha, empty fields and
 * the back key, a login that offers the stored token, and the forgot-password web page. Results
 * are read from the host's results list, saved state from the "wdjLogin" AppConf, and messages
 * from the latest toast.
 */
package com.brarofen.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarofen.SdkTest;
import com.brarofen.example.ExampleHostActivity;
import com.brarofen.util.AppConf;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends SdkTest {
  /**
   * Every test reads and writes the login state under the same "wdjLogin" name the SDK uses.
   */
  private final AppConf conf = new AppConf("wdjLogin");

  @Test
  public void loginScreenLogsInAndSavesTheAccount() throws Exception {
    long uid = server.registerAccount("ann@mail.example", "Ann", "secret1");
    ExampleHostActivity host = startHost();
    loginOnScreen(host, "ann@mail.example", "secret1");
    waitForResult(host, "login:success:" + uid + ":Ann:3");

    // A successful login saves the account name, the auth, and the server's login JSON as cur_user
    // with the member's uid and a token.
    assertEquals("ann@mail.example", conf.get(host, "username"));
    String auth = conf.get(host, "wdj_auth");
    assertEquals(32, auth.length());
    JSONObject saved = new JSONObject(conf.get(host, "cur_user"));
    assertEquals(uid, saved.getJSONObject("member").getLong("uid"));
    assertEquals(40, saved.getString("token").length());
    // AccountHelper reports the same uid as the saved login.
    assertEquals(uid, (long) new AccountHelper().getUser().getUid());
  }

  @Test
  public void autoLoginUsesTheStoredAuthOrOpensTheScreen() throws Exception {
    long uid = server.registerAccount("bob@mail.example", "Bob", "secret1");
    // Logs in directly through LoginUtil to get a valid auth and login JSON, and stores both as a
    // previous run would have.
    JSONObject login = LoginUtil.login("bob@mail.example", "secret1");
    ExampleHostActivity host = startHost();
    conf.put(host, "wdj_auth", login.getString("wdj_auth"));
    conf.saveUser(host, login.toString());
    press(host, "login");
    // With a stored auth the host's login button succeeds without opening the login screen.
    waitForResult(host, "login:success:" + uid + ":Bob:3");

    new AccountHelper().doLogout(host, null);
    conf.put(host, "wdj_auth", "revoked-auth");
    // With an auth the server refuses, doLogin falls back to opening the login screen.
    new AccountHelper().doLogin(host, false, null);
    assertNotNull(started(LoginActivity.class));
  }

  @Test
  public void refusedPasswordShowsTheServersMessageThenTheCaptcha() throws Exception {
    long uid = server.registerAccount("cat@mail.example", "Cat", "secret1");
    ExampleHostActivity host = startHost();
    press(host, "login");
    final LoginActivity login = started(LoginActivity.class);
    // Each wrong password shows the server's message as a toast and empties the password field.
    for (int i = 0; i < 3; i++) {
      type(login, "cat@mail.example", "wrong1");
      submit(login);
      assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
      assertEquals("", ((TextView) view(login, "password")).getText().toString());
    }
    type(login, "cat@mail.example", "secret1");
    // After three refusals even the right password is turned away until the captcha is given, and
    // the captcha row is shown.
    submit(login);
    assertEquals("请输入图形验证码", ShadowToast.getTextOfLatestToast());
    assertEquals(View.VISIBLE, view(login, "checkCodeLine").getVisibility());
    // The captcha image loads in the background, so the test waits for its drawable.
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        return ((ImageView) view(login, "checkCodeImg")).getDrawable() != null;
      }
    });

    type(login, "cat@mail.example", "secret1");
    ((TextView) view(login, "checkCode")).setText(server.captcha());
    submit(login);
    waitForResult(host, "login:success:" + uid + ":Cat:3");
  }

  @Test
  public void emptyFieldsToastAndBackCancels() throws Exception {
    ExampleHostActivity host = startHost();
    press(host, "login");
    LoginActivity login = started(LoginActivity.class);
    // With both fields empty the screen only toasts; submit is not used, as the button is never
    // disabled here.
    view(login, "login").performClick();
    assertEquals("请输入账户名和密码", ShadowToast.getTextOfLatestToast());

    login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertTrue(login.isFinishing());
    // Going back from the login screen reports code 0 with USER_CANCEL_LOGIN to the host.
    waitForResult(host, "login:error:0:USER_CANCEL_LOGIN");
  }

  @Test
  public void loginWithConfirmOffersTheStoredToken() throws Exception {
    long uid = server.registerAccount("dan@mail.example", "Dan", "secret1");
    ExampleHostActivity host = startHost();
    loginOnScreen(host, "dan@mail.example", "secret1");
    waitForResult(host, "login:success:" + uid + ":Dan:3");
    // Cleared so the wait below can only pass on the new login's result.
    host.results.clear();

    press(host, "login_confirm");
    LoginActivity login = started(LoginActivity.class);
    // The stored account is offered: its email is filled in and the password shows as a six-star
    // mask.
    assertEquals("******", ((TextView) view(login, "password")).getText().toString());
    assertEquals("dan@mail.example", ((TextView) view(login, "email")).getText().toString());
    submit(login);
    waitForResult(host, "login:success:" + uid + ":Dan:3");
  }

  @Test
  public void forgotPasswordPageReturnsToLogin() throws Exception {
    ExampleHostActivity host = startHost();
    press(host, "login");
    LoginActivity login = started(LoginActivity.class);
    view(login, "forgot_password").performClick();
    WebView page = (WebView) view(login, "webview");
    assertEquals("https://account.brarofen.com/web/forgetpassword", shadowOf(page).getLastLoadedUrl());

    // A load of the SDK close address is handed to the page's client, which takes the screen back
    // to the login form.
    shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://account.brarofen.com/sdk/close");
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        return view(login, "login") != null;
      }
    });
    view(login, "forgot_password").performClick();
    // The back key on the web page returns to the login form as well, instead of closing the
    // screen.
    login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertNull(view(login, "webview"));
    assertNotNull(view(login, "login"));
  }
}
