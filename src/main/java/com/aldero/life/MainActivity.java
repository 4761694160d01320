/*
 * Hosts the Capacitor bridge and registers the three native plugins before the bridge starts. It
 * asks for location permission when neither location permission is granted. It forwards its
 * lifecycle to the map plugin, so the native map resumes, pauses and is disposed with the screen.
 * The back key is first offered to the web page, and default back handling runs only when the page
 * does not claim it.
 */
package com.aldero.life;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // 在 super.onCreate 之前注册原生插件（AlderoWechat / AlderoAlipay / AmapNative）
    registerPlugin(WechatPlugin.class);
    registerPlugin(AlipayPlugin.class);
    registerPlugin(AmapPlugin.class);
    super.onCreate(savedInstanceState);
    askLocationPermission();
  }

  // 精确和粗略定位都未授权时，请求定位权限
  private void askLocationPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
    boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    boolean coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    if (!fine && !coarse) {
      ActivityCompat.requestPermissions(this,
        new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 1001);
    }
  }

  // 系统返回键：优先交给页面上注册的处理函数（window.__aidHandleBack）
  // —— 页面已处理则不退出；否则按系统默认返回。
  @Override
  public void onBackPressed() {
    Bridge bridge = getBridge();
    if (bridge != null) {
      WebView wv = bridge.getWebView();
      if (wv != null) {
        // evaluateJavascript returns at once and delivers the value later, so the method returns
        // right away and the decision is made in the callback.
        wv.evaluateJavascript(
          "(function(){try{return (window.__aidHandleBack && window.__aidHandleBack()) ? '1' : '0';}catch(e){return '0';}})()",
          value -> {
            // value 形如 "\"1\"" / "\"0\""；为 1 说明页面已处理，消费掉事件不退出
            if ("\"1\"".equals(value)) return;
            finishByBack();
          }
        );
        return;
      }
    }
    finishByBack();
  }

  private void finishByBack() {
    // Calls the inherited handler directly; calling onBackPressed here would run the page check
    // again.
    super.onBackPressed();
  }

  // 原生地图随 Activity 生命周期同步
  @Override
  public void onResume() {
    super.onResume();
    AmapPlugin.onHostResume();
  }

  @Override
  public void onPause() {
    AmapPlugin.onHostPause();
    super.onPause();
  }

  @Override
  public void onDestroy() {
    AmapPlugin.onHostDestroy();
    super.onDestroy();
  }
}
