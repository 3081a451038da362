/*
 * Base class for the SDK's Robolectric tests. One StubServer per test class is started before its
 * tests and stopped after them, and before every test the SDK's login, pay and log statics are set
 * back by reflection to their starting values and the server's received log lines are cleared. The
 * helpers drive the example host and the login screen, wait on conditions through
 * ExampleStart.idleUntil, and count the log lines the server received by event name.
 */
package com.brarofen;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.brarofen.example.ExampleHostActivity;
import com.brarofen.example.ExampleStart;
import com.brarofen.log.LogReporter;
import com.brarofen.login.AccountHelper;
import com.brarofen.login.LoginActivity;
import com.brarofen.login.RegisterActivity;
import com.brarofen.paysdkimpl.PayActivity;
import com.brarofen.stub.StubServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test class under Robolectric against the stand-in server, started once for the class,
 * and gives each test a fresh SDK: the statics a process would start with.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
  protected static final long APPKEY_ID = ExampleHostActivity.APPKEY_ID;
  protected static final String SECRET_KEY = ExampleHostActivity.SECRET_KEY;
  /**
   * Static, so it is shared by every test of a class; tests read its accounts, roles and log
   * lines.
   */
  protected static StubServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    server = ExampleStart.startServer("Alipay,AlipayDebit,AlipayCredit,Shenzhou,GameCard");
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  /**
   * Sets a static field by name, private ones too; a renamed field makes getDeclaredField throw
   * NoSuchFieldException and fails every test.
   */
  private static void set(Class<?> type, String field, Object value) throws Exception {
    Field f = type.getDeclaredField(field);
    f.setAccessible(true);
    f.set(null, value);
  }

  /**
   * Without this, a login, a cached log or a captcha request left by one test would carry into the
   * next. reportAdapter is set to the adapter ReportAdapterFactory makes for 2, and reportPolicy
   * to 1.
   */
  @Before
  public void freshSdk() throws Exception {
    set(AccountHelper.class, "logined", false);
    set(AccountHelper.class, "loginJson", null);
    set(AccountHelper.class, "accountHelperHandler", null);
    set(PayActivity.class, "finish_pay", false);
    set(LoginActivity.class, "need_captcha", false);
    set(RegisterActivity.class, "need_captcha", false);
    set(LogReporter.class, "logCache", null);
    set(LogReporter.class, "logMerged", false);
    set(LogReporter.class, "reportAdapter", com.brarofen.log.ReportAdapterFactory.getReportAdapter(2));
    set(LogReporter.class, "reportPolicy", 1);
    set(LogReporter.class, "reportOnlyWifi", false);
    set(LogReporter.class, "firstLaunch", true);
    set(LogReporter.class, "lastReportTime", 0L);
    set(com.brarofen.log.Config.class, "genericSharedPrefs", null);
    // The list is locked on the server here as in events, so it is not cleared while it is being
    // read under that lock.
    synchronized (server) {
      server.logLines.clear();
    }
  }

  protected static void idleUntil(Callable<Boolean> condition) throws Exception {
    ExampleStart.idleUntil(condition);
  }

  protected static ExampleHostActivity startHost() throws Exception {
    return ExampleStart.startHost();
  }

  protected static <T extends Activity> T started(Class<T> type) throws Exception {
    return ExampleStart.started(type);
  }

  /** Presses the host's button with this tag. */
  protected static void press(Activity host, String tag) {
    // Host buttons are found by their view tag, not by id.
    host.getWindow().getDecorView().findViewWithTag(tag).performClick();
  }

  protected static View view(Activity activity, String id) {
    // Ids are resolved by name through RR, so the name must exist as an id resource.
    return activity.findViewById(com.brarofen.util.RR.id(id));
  }

  protected static void type(LoginActivity login, String email, String password) {
    ((TextView) view(login, "email")).setText(email);
    ((TextView) view(login, "password")).setText(password);
  }

  /** Presses the screen's login button and waits until the screen is done with the answer. */
  protected static void submit(final LoginActivity login) throws Exception {
    // The wait ends once the button is enabled again, which is how this helper tells the screen
    // has handled the answer.
    view(login, "login").performClick();
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        return view(login, "login").isEnabled();
      }
    });
  }

  protected static void waitForResult(final ExampleHostActivity host, final String result) throws Exception {
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        return host.results.contains(result);
      }
    });
  }

  /** Logs the account in through the host's login button and the login screen. */
  protected static void loginOnScreen(ExampleHostActivity host, String email, String password) throws Exception {
    press(host, "login");
    LoginActivity login = started(LoginActivity.class);
    type(login, email, password);
    submit(login);
  }

  /** Registers the account on the server and logs it in through the host; returns its uid. */
  protected static long loggedIn(ExampleHostActivity host, String email) throws Exception {
    long uid = server.registerAccount(email, "Player", "secret1");
    loginOnScreen(host, email, "secret1");
    // The expected result carries the server's uid, the nick "Player" given at registration and a
    // trailing code 3.
    waitForResult(host, "login:success:" + uid + ":Player:3");
    return uid;
  }

  /** How many log lines of this event, holding this text, the sink received. */
  protected static int events(String event, String text) {
    int count = 0;
    synchronized (server) {
      for (String line : server.logLines) {
        // The tab after the name keeps "paysdk.init" from also counting a line for an event such
        // as "paysdk.initx".
        if (line.startsWith(event + "\t") && line.contains(text)) {
          count++;
        }
      }
    }
    return count;
  }

  protected static int events(String event) {
    // An empty text matches every line, since every string contains "".
    return events(event, "");
  }

  /**
   * Meant for idleUntil: true once at least one matching line has arrived.
   */
  protected static Callable<Boolean> logged(final String event, final String text) {
    return new Callable<Boolean>() {
      public Boolean call() {
        return events(event, text) > 0;
      }
    };
  }
}
