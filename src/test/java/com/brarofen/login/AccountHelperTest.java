/*
 * Tests AccountHelper after a login through the screen. Logout must empty the in-memory user and
 * the stored auth and user, tell the host, and leave the old auth refused by the server; a second
 * logout reports an error. Creating a role must send the logged-in user's uid with the role name
 * and zone the host gives.
 */
package com.brarofen.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brarofen.SdkTest;
import com.brarofen.example.ExampleHostActivity;
import com.brarofen.paydef.LoginCallBack;
import com.brarofen.util.AppConf;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

public class AccountHelperTest extends SdkTest {

  @Test
  public void logoutClearsTheStoredLogin() throws Exception {
    long uid = server.registerAccount("gus@mail.example", "Gus", "secret1");
    ExampleHostActivity host = startHost();
    loginOnScreen(host, "gus@mail.example", "secret1");
    waitForResult(host, "login:success:" + uid + ":Gus:3");

    AppConf conf = new AppConf("wdjLogin");
    String auth = conf.get(host, "wdj_auth");
    press(host, "logout");
    // Logout clears the in-memory user at once, before the host hears of it.
    assertNull(new AccountHelper().getUser());
    assertNull(conf.get(host, "wdj_auth"));
    assertNull(conf.get(host, "cur_user"));
    waitForResult(host, "login:success:" + uid + ":Gus:" + LoginActivity.MSG_NORMAL_LOGOUT_SUCCESS);
    // The auth read before logout is now refused by the server with error 10005.
    assertEquals(10005, LoginUtil.authLogin(auth).getInt("error"));

    press(host, "logout");
    // Logging out with nobody logged in reports MSG_SERVER_ERROR and the server's message as an
    // error.
    waitForResult(host, "login:error:" + LoginCallBack.MSG_SERVER_ERROR + ":未登录");
  }

  @Test
  public void createRoleReachesTheServerWithTheUsersRole() throws Exception {
    final long uid = server.registerAccount("hal@mail.example", "Hal", "secret1");
    ExampleHostActivity host = startHost();
    loginOnScreen(host, "hal@mail.example", "secret1");
    waitForResult(host, "login:success:" + uid + ":Hal:3");

    press(host, "create_role");
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        // The role is posted in the background, so the test waits for the server to record it.
        return !server.roles.isEmpty();
      }
    });
    JSONObject role = server.roles.get(0);
    assertEquals(uid, role.getLong("uid"));
    assertEquals("勇者", role.getString("roleName"));
    assertEquals("1区", role.getString("gameZone"));
  }
}
