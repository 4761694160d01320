/*
 * Drives the AlderoAlipay plugin's pay method through the real bridge. It runs once against the
 * unshadowed SDK and once with the SDK's result step shadowed to return a chosen map. The tests
 * check how resultStatus, result and memo in that map become the success, canceled, result and
 * memo fields the page receives, and that a throw inside the SDK reaches the page as a failed
 * call.
 */
package com.aldero.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class AlipayPluginTest {

  /**
   * Alipay's answer where a test needs a paid or canceled one. PayTask's own bytecode can't be
   * instrumented by Robolectric, so this shadows the SDK 15.8.40 class that payV2 ends in, which
   * turns the SDK's raw result into the map payV2 returns; a null answer throws.
   */
  @Implements(className = "com.alipay.sdk.m.y.o")
  public static class ShadowPayResult {
    /**
     * Static because Robolectric calls the shadowed static method with no reference to the test,
     * so the test sets it before each pay call.
     */
    static Map<String, String> answer;
    static Thread thread;

    @Implementation
    protected static Map<String, String> a(@ClassName("com.alipay.sdk.m.w.a") Object context, String raw) {
      // Recorded so the test can show that payV2 ran away from the main looper's thread.
      thread = Thread.currentThread();
      if (answer == null) throw new IllegalStateException("sdk down");
      return answer;
    }
  }

  private final Page page = new Page();

  private JSObject pay(String orderStr) throws Exception {
    return page.call("AlderoAlipay", "pay", new JSObject().put("orderStr", orderStr));
  }

  @Test
  public void theSdksOwnAnswerReachesThePage() throws Exception {
    // An empty orderStr is rejected as a failed call, while the non-empty one below reaches the
    // SDK and comes back as data with success and canceled both false.
    assertFalse(pay("").getBoolean("success"));
    JSObject data = pay("app_id=2021000000000000&biz_content=%7B%7D&sign=x").getJSObject("data");
    assertEquals("5000", data.getString("resultStatus"));
    assertFalse(data.getBoolean("success"));
    assertFalse(data.getBoolean("canceled"));
    assertEquals("", data.getString("result"));
    assertFalse(data.getString("memo").isEmpty());
  }

  @Test
  @Config(shadows = ShadowPayResult.class)
  public void paidCanceledAndFailedAnswers() throws Exception {
    Map<String, String> answer = new HashMap<>();
    answer.put("resultStatus", "9000");
    answer.put("result", "{\"alipay_trade_app_pay_response\":{}}");
    ShadowPayResult.answer = answer;
    JSObject data = pay("order-1").getJSObject("data");
    assertNotSame(Looper.getMainLooper().getThread(), ShadowPayResult.thread);
    assertTrue(data.getBoolean("success"));
    assertFalse(data.getBoolean("canceled"));
    assertEquals("", data.getString("memo"));
    // The answer map has no memo key, which becomes an empty memo, while result passes through
    // unchanged.
    assertEquals(answer.get("result"), data.getString("result"));

    answer.put("resultStatus", "6001");
    data = pay("order-1").getJSObject("data");
    assertFalse(data.getBoolean("success"));
    assertTrue(data.getBoolean("canceled"));

    ShadowPayResult.answer = null;
    assertFalse(pay("order-1").getBoolean("success"));
  }
}
