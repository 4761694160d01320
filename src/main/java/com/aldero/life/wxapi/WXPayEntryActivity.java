/*
 * Receives WeChat's answer to a pay request. WeChat starts this activity with its response; the
 * activity hands the intent to an IWXAPI built from the appId that WechatPlugin saved, passes the
 * response on to WechatPlugin.handleResp and finishes.
 */
package com.aldero.life.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.aldero.life.WechatPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

  private IWXAPI api;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String appId = getSharedPreferences("aldero_wx", MODE_PRIVATE).getString("app_id", "");
    api = WXAPIFactory.createWXAPI(this, appId);
    handle(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    handle(intent);
  }

  // An intent that is not WeChat's answer brings no response, so the activity finishes at once.
  private void handle(Intent intent) {
    if (!api.handleIntent(intent, this)) finish();
  }

  @Override
  public void onReq(BaseReq req) {}

  @Override
  public void onResp(BaseResp resp) {
    WechatPlugin.handleResp(resp);
    finish();
  }
}
