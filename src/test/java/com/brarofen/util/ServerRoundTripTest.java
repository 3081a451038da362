package com.brarofen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brarofen.SdkTest;
import com.brarofen.login.LoginUtil;
import com.brarofen.paysdkimpl.WandouPayImpl;

import org.json.JSONObject;
import org.junit.Test;

public class ServerRoundTripTest extends SdkTest {

  @Test
  public void loginKeepsTheCookieAndFetchesTheTokenWithIt() throws Exception {
    long uid = server.registerAccount("tom@mail.example", "Tom", "secret1");
    JSONObject login = LoginUtil.login("tom@mail.example", "secret1");
    assertEquals(LoginUtil.LOGIN_SUCCESS, login.getInt(LoginUtil.returnCode));
    assertEquals(uid, login.getJSONObject("member").getLong("uid"));
    assertEquals(32, login.getString("wdj_auth").length());
    assertFalse(login.getString("token").startsWith("ErrorToken"));
    assertEquals(0, LoginUtil.authLogin(login.getString("wdj_auth")).getInt("error"));
  }

  @Test
  public void signedPostsAreAnsweredAndBadSignaturesRefused() throws Exception {
    String content = new JSONObject().put("appkey_id", APPKEY_ID).toString();
    String res = WandouPayImpl.post(WandouPayImpl.configUrl, content, SECRET_KEY);
    assertTrue(new JSONObject(new JSONObject(res).getString("result")).getString("payMethod").contains("GameCard"));
    try {
      WandouPayImpl.post(WandouPayImpl.configUrl, content, "wrong-secret");
      fail();
    } catch (Exception e) {
      assertEquals("ILLEGAL_SIGN_NOTEQUALS", e.getMessage());
    }
  }
}
