package com.brarofen.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brarofen.SdkTest;
import com.brarofen.example.ExampleHostActivity;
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

    press(host, "logout");
    assertNull(new AccountHelper().getUser());
    AppConf conf = new AppConf("wdjLogin");
    assertNull(conf.get(host, "wdj_auth"));
    assertNull(conf.get(host, "cur_user"));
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
        return !server.roles.isEmpty();
      }
    });
    JSONObject role = server.roles.get(0);
    assertEquals(uid, role.getLong("uid"));
    assertEquals("勇者", role.getString("roleName"));
    assertEquals("1区", role.getString("gameZone"));
  }
}
