/*
 * Checks how MSG turns exception messages into display text. trans maps a known code after the
 * colon to its text, and trim returns the bare code. For an unknown code both give the segment
 * after the first colon, cut at the next one. A message with no colon, an empty tail or null
 * passes through unchanged.
 */
package com.brarofen.paydef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MSGTest {

  @Test
  public void transGivesTheTextOfAKnownCodeInsideAMessage() {
    assertEquals("账户余额不足", MSG.trans("java.lang.Exception: ILLEGAL_BALANCE_NOTENOUGH"));
    assertEquals("ILLEGAL_BALANCE_NOTENOUGH", MSG.trim("java.lang.Exception: ILLEGAL_BALANCE_NOTENOUGH"));
  }

  @Test
  public void unknownCodesFallBackToTheTextAfterTheFirstColon() {
    assertEquals("card expired", MSG.trans("E1:card expired:x"));
    assertEquals("card expired", MSG.trim("E1:card expired:x"));
    assertEquals("no code here", MSG.trans("no code here"));
    // nothing after the colon: the message comes back unchanged
    assertEquals("E1:", MSG.trans("E1:"));
    assertNull(MSG.trans(null));
  }
}
