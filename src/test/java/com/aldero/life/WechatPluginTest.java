/*
 * Tests the AlderoWechat plugin end to end under Robolectric. A fake com.tencent.mm package is
 * installed so the SDK treats WeChat as present, and pay and auth calls are posted without
 * waiting. WeChat's answer is then delivered by starting WXPayEntryActivity or WXEntryActivity
 * with the SDK's own message intent. Each test follows the order post, launch, answer, then reads
 * the settled call by its callbackId.
 */
package com.aldero.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.aldero.life.wxapi.WXEntryActivity;
import com.aldero.life.wxapi.WXPayEntryActivity;
import com.getcapacitor.JSObject;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WechatPluginTest {

  private final Page page = new Page();
  private final Application app = RuntimeEnvironment.getApplication();
  private final JSObject options = new JSObject().put("appId", "wx123");
  /**
   * Carries every field a pay request uses, whereas options holds only appId.
   */
  private final JSObject order = new JSObject().put("appId", "wx123").put("partnerId", "1900000109")
      .put("prepayId", "wx_prepay").put("nonceStr", "n0nce").put("timeStamp", "1700000000").put("sign", "s1gn");

  @Before
  public void forgetTheStartsOfMainActivity() {
    // The Page field is built before this runs, so starts made during setup are dropped and
    // startedActivity sees only those a test causes.
    shadowOf(app).clearNextStartedActivities();
  }

  /** The WeChat stand-in: a com.tencent.mm package as the SDK checks it, able to take pay requests. */
  private void installWeChat() throws Exception {
    // The SDK's private signature constant is read by reflection so the fake package carries the
    // signature the SDK compares against.
    Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
    signature.setAccessible(true);
    PackageInfo info = new PackageInfo();
    info.packageName = "com.tencent.mm";
    info.signatures = new Signature[] {new Signature((String) signature.get(null))};
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = info.packageName;
    info.applicationInfo.metaData = new Bundle();
    // The metadata gives a pay-capable SDK version and a pay entry class, so the fake WeChat can
    // take pay requests.
    info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.PAY_SUPPORTED_SDK_INT);
    info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  private Intent startedActivity() throws Exception {
    // Polls with Page.await until an activity start is queued, failing once its tries run out.
    return Page.await("activity started", () -> shadowOf(app).getNextStartedActivity());
  }

  /** WeChat answers as it does on a device: the SDK's own message intent, with WeChat's token. */
  private void weChatAnswers(Class<? extends Activity> entry, BaseResp resp) throws Exception {
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = app.getPackageName();
    args.targetClassName = entry.getName();
    args.bundle = new Bundle();
    resp.toBundle(args.bundle);
    assertTrue(MMessageActV2.send(app, args));
    Intent intent = startedActivity();
    intent.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
    // The entry activity finishes whether or not it handled the intent, so only the page's answer
    // read afterwards shows the response went through.
    assertTrue(Robolectric.buildActivity(entry, intent).setup().get().isFinishing());
  }

  @Test
  public void isInstalledAsksTheSdk() throws Exception {
    // installed follows whether the SDK sees the package: false before installWeChat, true after.
    assertFalse(page.call("AlderoWechat", "isInstalled", options).getJSObject("data").getBoolean("installed"));
    installWeChat();
    assertTrue(page.call("AlderoWechat", "isInstalled", options).getJSObject("data").getBoolean("installed"));
  }

  @Test
  public void payAndAuthAreRejectedWithoutWeChat() throws Exception {
    assertFalse(page.call("AlderoWechat", "pay", options).getBoolean("success"));
    assertFalse(page.call("AlderoWechat", "auth", options).getBoolean("success"));
  }

  @Test
  public void payIsSettledByWeChatsAnswer() throws Exception {
    installWeChat();
    // Even with WeChat present, a pay call carrying only appId is rejected.
    assertFalse("not launched", page.call("AlderoWechat", "pay", options).getBoolean("success"));
    // post rather than call, because the answer comes only after WeChat has answered and is read
    // later with answer(callbackId).
    String callbackId = page.post("AlderoWechat", "pay", order);
    assertEquals("com.tencent.mm", startedActivity().getComponent().getPackageName());
    // errCode defaults to 0, which settles the call as success, and extData comes back unchanged.
    PayResp paid = new PayResp();
    paid.extData = "order-1";
    weChatAnswers(WXPayEntryActivity.class, paid);
    JSObject answer = page.answer(callbackId);
    assertTrue(answer.getBoolean("success"));
    assertEquals(0, answer.getJSObject("data").getInt("errCode"));
    assertEquals("order-1", answer.getJSObject("data").getString("extData"));

    for (int errCode : new int[] {BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM}) {
      callbackId = page.post("AlderoWechat", "pay", order);
      // Takes this launch off the queue so the startedActivity inside weChatAnswers finds the
      // SDK's message intent.
      startedActivity();
      PayResp failed = new PayResp();
      failed.errCode = errCode;
      weChatAnswers(WXPayEntryActivity.class, failed);
      answer = page.answer(callbackId);
      assertFalse(answer.getBoolean("success"));
      assertNotNull(answer.getJSObject("error").getString("message"));
    }
  }

  @Test
  public void authIsSettledByWeChatsAnswer() throws Exception {
    installWeChat();
    String callbackId = page.post("AlderoWechat", "auth", options);
    startedActivity();
    SendAuth.Resp login = new SendAuth.Resp();
    login.code = "code-1";
    login.state = "aldero_login";
    weChatAnswers(WXEntryActivity.class, login);
    JSObject data = page.answer(callbackId).getJSObject("data");
    // Code and state from the login answer reach the page unchanged, and a denied login below
    // rejects the call.
    assertEquals("code-1", data.getString("code"));
    assertEquals("aldero_login", data.getString("state"));

    callbackId = page.post("AlderoWechat", "auth", options);
    startedActivity();
    SendAuth.Resp denied = new SendAuth.Resp();
    denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
    weChatAnswers(WXEntryActivity.class, denied);
    assertFalse(page.answer(callbackId).getBoolean("success"));
  }

  @Test
  public void callbackIntentGoesToThePluginsApi() throws Exception {
    Intent[] handled = new Intent[1];
    // Records the intent passed to handleIntent and returns false from boolean methods and null
    // from the rest.
    IWXAPI api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
        (proxy, method, args) -> {
          if (method.getName().equals("handleIntent")) handled[0] = (Intent) args[0];
          return method.getReturnType() == boolean.class ? false : null;
        });
    // Replaces the private api field of the registered plugin instance, which the static
    // handleIntentCompat uses to pass the intent on.
    Field field = WechatPlugin.class.getDeclaredField("api");
    field.setAccessible(true);
    field.set(page.activity.getBridge().getPlugin("AlderoWechat").getInstance(), api);
    Intent intent = new Intent();
    WechatPlugin.handleIntentCompat(intent);
    assertSame(intent, handled[0]);
  }
}
