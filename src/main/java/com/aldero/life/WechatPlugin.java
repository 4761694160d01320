/*
 * Drives the WeChat OpenSDK from JavaScript for payment and login. Each PluginCall is parked in
 * pendingPay or pendingAuth while WeChat runs. The static handleResp reaches the plugin through
 * the instance set in load, then settles and clears that call when a response arrives. The IWXAPI
 * is created lazily from the first non-empty appId passed to any method and reused afterwards.
 * handleIntentCompat passes a WeChat callback Intent to that api.
 */
package com.aldero.life;

import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * AlderoWechat：原生微信插件。
 * 用 OpenSDK 拉起微信支付 / 微信登录；微信回调结果经 handleResp 回传给 JS。
 */
@CapacitorPlugin(name = "AlderoWechat")
public class WechatPlugin extends Plugin {

  private IWXAPI api;
  private PluginCall pendingPay;
  private PluginCall pendingAuth;
  private static WechatPlugin instance;

  private IWXAPI api(String appId) {
    // Only the first non-empty appId creates and registers the api; later calls, even with another
    // appId, reuse it. An empty appId before that leaves it null, which every method treats as not
    // installed.
    if (api == null && appId != null && !appId.isEmpty()) {
      api = WXAPIFactory.createWXAPI(getContext(), appId, true);
      api.registerApp(appId);
      // 持久化 appId
      getContext().getSharedPreferences("aldero_wx", Context.MODE_PRIVATE)
          .edit().putString("app_id", appId).apply();
    }
    return api;
  }

  @PluginMethod
  public void isInstalled(PluginCall call) {
    IWXAPI a = api(call.getString("appId", ""));
    JSObject ret = new JSObject();
    ret.put("installed", a != null && a.isWXAppInstalled());
    call.resolve(ret);
  }

  @PluginMethod
  public void pay(final PluginCall call) {
    final IWXAPI a = api(call.getString("appId", ""));
    if (a == null || !a.isWXAppInstalled()) {
      call.reject("未安装微信，无法发起微信支付");
      return;
    }
    PayReq req = new PayReq();
    req.appId = call.getString("appId", "");
    req.partnerId = call.getString("partnerId", "");
    req.prepayId = call.getString("prepayId", "");
    req.packageValue = call.getString("packageValue", "Sign=WXPay");
    req.nonceStr = call.getString("nonceStr", "");
    req.timeStamp = call.getString("timeStamp", "");
    req.sign = call.getString("sign", "");
    // The call is stored before sendReq so a response can find it. Only one pay waits at a time,
    // and a new pay replaces the stored call.
    pendingPay = call;
    boolean ok = a.sendReq(req);
    // A false return means WeChat was not opened, so the stored call is cleared and rejected at
    // once.
    if (!ok) {
      pendingPay = null;
      call.reject("拉起微信支付失败");
    }
  }

  @PluginMethod
  public void auth(final PluginCall call) {
    final IWXAPI a = api(call.getString("appId", ""));
    if (a == null || !a.isWXAppInstalled()) {
      call.reject("未安装微信，无法使用微信登录");
      return;
    }
    SendAuth.Req req = new SendAuth.Req();
    req.scope = call.getString("scope", "snsapi_userinfo");
    req.state = call.getString("state", "aldero_login");
    pendingAuth = call;
    boolean ok = a.sendReq(req);
    if (!ok) {
      pendingAuth = null;
      call.reject("拉起微信授权失败");
    }
  }

  /** 把微信回调结果回传给 JS */
  public static void handleResp(BaseResp resp) {
    WechatPlugin p = instance;
    if (p == null) return;
    if (resp instanceof PayResp) {
      PluginCall call = p.pendingPay;
      // The slot is cleared before settling, so a repeated response finds null and is ignored.
      p.pendingPay = null;
      if (call == null) return;
      if (resp.errCode == 0) {
        JSObject ret = new JSObject();
        ret.put("errCode", resp.errCode);
        ret.put("extData", ((PayResp) resp).extData);
        call.resolve(ret);
      } else if (resp.errCode == -2) {
        call.reject("用户取消支付");
      } else {
        call.reject("微信支付失败：" + resp.errStr);
      }
    } else if (resp instanceof SendAuth.Resp) {
      PluginCall call = p.pendingAuth;
      p.pendingAuth = null;
      if (call == null) return;
      SendAuth.Resp ar = (SendAuth.Resp) resp;
      if (resp.errCode == 0) {
        JSObject ret = new JSObject();
        ret.put("code", ar.code);
        ret.put("state", ar.state);
        call.resolve(ret);
      } else {
        call.reject("微信授权失败：" + resp.errStr);
      }
    }
  }

  /** 让 api 处理微信回调 Intent（不传事件 handler） */
  public static void handleIntentCompat(Intent intent) {
    WechatPlugin p = instance;
    if (p != null && p.api != null) p.api.handleIntent(intent, null);
  }

  @Override
  public void load() {
    instance = this;
  }
}
