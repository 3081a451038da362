package com.brarofen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.brarofen.paydef.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final AppConf conf = new AppConf("wdjLogin");

  @Test
  public void storedUserTakesNickFromUsernameAndUsernameFromEmail() {
    conf.saveUser(context, "{\"member\":{\"uid\":7,\"username\":\"Tom\",\"email\":\"tom@mail.example\"}}");
    User user = conf.getUser(context);
    assertEquals(Long.valueOf(7), user.getUid());
    assertEquals("Tom", user.getNick());
    assertEquals("tom@mail.example", user.getUsername());
  }

  @Test
  public void brokenUserIsDroppedButBrokenOrderIsKept() {
    conf.saveUser(context, "{\"member\":{\"uid\":7}}");
    assertNull(conf.getUser(context));
    assertNull(conf.get(context, "cur_user"));

    conf.saveOrder(context, "{\"order_no\":1}");
    assertNull(conf.getOrder(context));
    assertEquals("{\"order_no\":1}", conf.get(context, "cur_order"));
    assertNull(new AppConf("empty").getOrder(context));
  }
}
