/*
 * Tests RegisterActivity, opened from the login screen through the host. Fields are filled and
 * submitted, and each outcome is read from the screen's result, its toast or its views; a
 * successful register is passed back to the login screen by hand, which then logs the new account
 * in. A taken email, a short password, an unchecked agreement, repeated failures leading to the
 * captcha, and the agreement page are covered too.
 */
package com.brarofen.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarofen.SdkTest;
import com.brarofen.example.ExampleHostActivity;
import com.brarofen.util.AppConf;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends SdkTest {
  /**
   * Set by openRegister so tests can reach the host and the login screen behind the register
   * screen.
   */
  private ExampleHostActivity host;
  private LoginActivity login;

  private RegisterActivity openRegister() throws Exception {
    host = startHost();
    press(host, "login");
    login = started(LoginActivity.class);
    view(login, "register").performClick();
    // The login screen's register button opens the register screen as a new activity.
    return started(RegisterActivity.class);
  }

  private static void fill(RegisterActivity register, String email, String nick, String password) {
    ((TextView) view(register, "email")).setText(email);
    ((TextView) view(register, "nick")).setText(nick);
    ((TextView) view(register, "password")).setText(password);
  }

  /** Presses register and waits for the server's answer. */
  private static void submit(final RegisterActivity register) throws Exception {
    view(register, "register").performClick();
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        // A success finishes the screen while a failure re-enables the button, so the wait ends on
        // either one.
        return register.isFinishing() || view(register, "register").isEnabled();
      }
    });
  }

  @Test
  public void newAccountIsRegisteredThenLoggedIn() throws Exception {
    server.registerAccount("old@mail.example", "Old", "secret1");
    // A previously saved login of another account is stored first, so the registration must log in
    // the new account in its place.
    new AppConf("wdjLogin").saveUser(RuntimeEnvironment.getApplication(),
        LoginUtil.login("old@mail.example", "secret1").toString());
    RegisterActivity register = openRegister();
    fill(register, "eve@mail.example", "Eve", "secret1");
    submit(register);
    assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
    long uid = server.account("eve@mail.example").uid;

    Intent result = shadowOf(register).getResultIntent();
    // Robolectric does not deliver the register screen's result by itself, so the test hands the
    // result intent to the login screen.
    shadowOf(login).receiveResult(new Intent(login, RegisterActivity.class), Activity.RESULT_OK, result);
    // A login after registering reaches the host with code 4, where a screen login gives 3.
    waitForResult(host, "login:success:" + uid + ":Eve:4");
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        synchronized (server) {
          return !server.logins.isEmpty();
        }
      }
    });
    synchronized (server) {
      assertEquals(uid, server.logins.get(0).getLong("uid"));
      // The server's login record carries the new uid and the same auth that was saved on the
      // device.
      assertEquals(new AppConf("wdjLogin").get(host, "wdj_auth"), server.logins.get(0).getString("wdj_auth"));
    }
  }

  @Test
  public void badInputAndTakenEmailsAreTold() throws Exception {
    server.registerAccount("taken@mail.example", "Old", "secret1");
    RegisterActivity register = openRegister();
    fill(register, "new@mail.example", "New", "12345");
    submit(register);
    // A five-character password is turned away on the screen with a toast.
    assertEquals("请输入至少六位密码", ShadowToast.getTextOfLatestToast());

    fill(register, "new@mail.example", "New", "123456");
    ((CheckBox) view(register, "user_agreement_ok")).setChecked(false);
    submit(register);
    // With the agreement box unchecked the register is refused with a toast.
    assertEquals("请勾选同意最终用户条款", ShadowToast.getTextOfLatestToast());

    ((CheckBox) view(register, "user_agreement_ok")).setChecked(true);
    fill(register, "taken@mail.example", "New", "123456");
    submit(register);
    // A taken email shows the server's message after the screen's failure prefix.
    assertEquals("注册失败 该邮箱已被注册", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void repeatedFailuresAskForTheCaptcha() throws Exception {
    server.registerAccount("taken@mail.example", "Old", "secret1");
    final RegisterActivity register = openRegister();
    // Four refusals of the taken email lead the screen to ask for the captcha.
    for (int i = 0; i < 4; i++) {
      fill(register, "taken@mail.example", "New", "123456");
      submit(register);
    }
    assertEquals("请输入图形验证码", ShadowToast.getTextOfLatestToast());
    assertEquals(android.view.View.VISIBLE, view(register, "checkCodeLine").getVisibility());
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        return ((ImageView) view(register, "checkCodeImg")).getDrawable() != null;
      }
    });
    fill(register, "fay@mail.example", "Fay", "123456");
    ((TextView) view(register, "checkCode")).setText(server.captcha());
    submit(register);
    assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
  }

  @Test
  public void agreementPageOpensAndReturns() throws Exception {
    RegisterActivity register = openRegister();
    fill(register, "gil@mail.example", "Gil", "secret1");
    view(register, "user_agreement").performClick();
    // The agreement page replaces the form, and its note text begins with the agreement title.
    assertEquals(true, ((TextView) view(register, "note")).getText().toString().startsWith("用户协议"));
    view(register, "back").performClick();
    assertNull(view(register, "note"));
    assertNotNull(view(register, "register"));
    // Going back restores the form with what was typed before the agreement page opened.
    assertEquals("gil@mail.example", ((TextView) view(register, "email")).getText().toString());
  }
}
