package com.brarofen;

import com.brarofen.stub.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test class under Robolectric against the stand-in server, started once for the class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
  protected static final long APPKEY_ID = 100000001L;
  protected static final String SECRET_KEY = "example-secret-key";
  protected static StubServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    server = StubServer.start();
    server.registerApp(APPKEY_ID, SECRET_KEY, "Alipay,AlipayDebit,AlipayCredit,Shenzhou,GameCard");
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }
}
