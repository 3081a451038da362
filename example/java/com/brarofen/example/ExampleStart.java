/*
 * Test helpers that run ExampleHostActivity under Robolectric. startServer registers the host's
 * app key with StubServer, startHost builds the activity and waits for the SDK config, and started
 * catches the next activity the app launches and brings it up. idleUntil is the shared wait loop:
 * it drains the main looper and tears down finished activities that started created, which are
 * tracked in the static activities list. The start test chains these helpers and prints the
 * enabled payment methods and the texts of the first login screen.
 */
package com.brarofen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarofen.paysdk.WandoujiaPayment;
import com.brarofen.paysdkimpl.Config;
import com.brarofen.stub.StubServer;
import com.brarofen.util.AppConf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example host under Robolectric against the stand-in server and prints what it shows
 * (README: mvn test -Dtest=ExampleStart). Its helpers drive the host for the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

  /** The stand-in server with the example's app registered. */
  public static StubServer startServer(String payMethods) throws Exception {
    // payMethods is a comma-separated list such as "Alipay,AlipayDebit,Shenzhou,GameCard", the one
    // the start test uses; the caller stops the returned server.
    StubServer server = StubServer.start();
    server.registerApp(ExampleHostActivity.APPKEY_ID, ExampleHostActivity.SECRET_KEY, payMethods);
    return server;
  }

  /**
   * Controllers that started brought up, so idleUntil can pause, stop and destroy each once its
   * activity finishes; startHost empties it for every new host.
   */
  private static final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();

  /**
   * Runs the main looper until the condition holds, for 15 seconds at most, and destroys the
   * started activities that finished, as Android does.
   */
  public static void idleUntil(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 15000;
    while (true) {
      // Idling first runs whatever was posted back to the main thread, so the condition sees it on
      // this same pass.
      shadowOf(Looper.getMainLooper()).idle();
      for (Iterator<ActivityController<?>> it = activities.iterator(); it.hasNext();) {
        ActivityController<?> activity = it.next();
        if (activity.get().isFinishing()) {
          it.remove();
          // Removed through the iterator before the teardown, since the list is being walked.
          activity.pause().stop().destroy();
        }
      }
      if (condition.call()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      // The short sleep lets threads off the main looper, such as network posts, make progress
      // between passes.
      Thread.sleep(20);
    }
  }

  /** The host, once Config.init has stored the pay config. */
  public static ExampleHostActivity startHost() throws Exception {
    activities.clear();
    // setup drives create, start and resume, so onCreate has called Config.init by the time it
    // returns.
    ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        // The wait ends once the value stored under this name and key is non-null.
        return AppConf.get("paysdk.init", "sdk_config") != null;
      }
    });
    return host;
  }

  /** The activity the app was last asked to start, which must be of this type, created and shown. */
  public static <T extends Activity> T started(final Class<T> type) throws Exception {
    // A one-slot array, because the anonymous Callable can only capture final locals yet must hand
    // the intent out.
    final Intent[] intent = new Intent[1];
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        // getNextStartedActivity removes the intent it returns, so each call to started consumes
        // one launch.
        intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent[0] != null;
      }
    });
    if (!intent[0].getComponent().getClassName().equals(type.getName())) {
      throw new AssertionError("started " + intent[0].getComponent().getClassName());
    }
    // Built with the launching intent so the activity sees its extras, then tracked for teardown.
    ActivityController<T> activity = Robolectric.buildActivity(type, intent[0]).setup();
    activities.add(activity);
    return activity.get();
  }

  /** The visible texts and hints of a screen, one per line. */
  public static String texts(View view) {
    // A hidden or gone view contributes nothing, and neither do its children.
    if (view.getVisibility() != View.VISIBLE) {
      return "";
    }
    StringBuilder texts = new StringBuilder();
    // Buttons are TextViews too, so their labels appear; an empty field with hint "phone" gives "
    // [phone]".
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      if (text.getText().length() > 0) {
        texts.append("  ").append(text.getText()).append("\n");
      } else if (text.getHint() != null) {
        texts.append("  [").append(text.getHint()).append("]\n");
      }
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts.append(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return texts.toString();
  }

  @Test
  public void start() throws Exception {
    StubServer server = startServer("Alipay,AlipayDebit,Shenzhou,GameCard");
    try {
      ExampleHostActivity host = startHost();
      System.out.println("Init: SDK " + host.version + ", Config.check " + Config.check(host));
      System.out.println("Payment methods the config enables:");
      // Its return value is unused; it runs before the loop reads each payment's isEnable.
      WandoujiaPayment.getEnablePaymentList();
      for (WandoujiaPayment payment : WandoujiaPayment.values()) {
        System.out.println("  " + payment + (payment.isEnable() ? "" : " (off)"));
      }
      // Clicks the button tagged login, which calls AccountHelper.doLogin.
      host.getWindow().getDecorView().findViewWithTag("login").performClick();
      Activity login = started(com.brarofen.login.LoginActivity.class);
      System.out.println("A first login opens " + login.getClass().getSimpleName() + ":");
      System.out.print(texts(login.getWindow().getDecorView()));
    } finally {
      // Stopped even when a wait times out, so the server does not outlive a failed run.
      server.stop();
    }
  }
}
