/*
 * Exercises WandouOrder's JSON round trip and its status bit set. toJSONString output is read back
 * by fromJSONString on a blank order, and status(mask) holds only when every bit of the mask is
 * set.
 */
package com.brarofen.paydef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WandouOrderTest {

  @Test
  public void jsonRoundTripKeepsTheFieldsAndStatus() throws Exception {
    WandouOrder order = new WandouOrder("Gold", "100 gold coins", 150L);
    order.order_no = 42L;
    order.out_trade_no = "game-7";
    order.addStatus(WandouOrder.TRADE_PENDING | WandouOrder.TRADE_SUCCESS);

    WandouOrder copy = new WandouOrder(null, null, null);
    // The copy starts with all fields null, so every value asserted below must come from the JSON.
    copy.fromJSONString(order.toJSONString());

    assertEquals("Gold", copy.subject);
    assertEquals("100 gold coins", copy.desc);
    assertEquals(Long.valueOf(150), copy.money);
    assertEquals(Long.valueOf(42), copy.order_no);
    assertEquals("game-7", copy.out_trade_no);
    assertTrue(copy.status(WandouOrder.TRADE_SUCCESS));
    // A buyer_email never set on the source order comes back as an empty string, not null.
    assertEquals("", copy.buyer_email);
  }

  @Test
  public void anOrderWithoutMoneyCannotBeRead() {
    try {
      // Writing an order whose money is null succeeds. Reading that JSON back is what throws
      // JSONException, so fail() is reached only if the read accepts it.
      new WandouOrder(null, null, null).fromJSONString(new WandouOrder("a", "b", null).toJSONString());
      fail();
    } catch (JSONException expected) {
    }
  }

  @Test
  public void statusNeedsEveryBitAndRemoveClearsOnlyItsOwn() {
    WandouOrder order = new WandouOrder("a", "b", 1L);
    // An empty mask asks for no bits, so it holds even on a fresh order.
    assertTrue(order.status(0));
    order.addStatus(0x06);
    // 0x06 sets bits 0x02 and 0x04. 0x0C also needs 0x08, which is unset, so the check is false.
    assertFalse(order.status(0x0C));
    order.removeStatus(0x02);
    // Removing 0x02 leaves 0x04 in place.
    assertTrue(order.status(0x04));
    assertFalse(order.status(0x02));
  }
}
