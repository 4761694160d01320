package com.aldero.life;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** MainActivity as Robolectric starts it, and its page's side of the bridge. */
final class Page {
  private static int lastCallbackId;

  final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  final MainActivity activity = controller.get();

  WebView webView() {
    return activity.getBridge().getWebView();
  }

  /** Sends a plugin call the way the page's androidBridge.postMessage does; returns its callbackId. */
  String post(String pluginId, String methodName, JSObject options) {
    String callbackId = String.valueOf(++lastCallbackId);
    JSObject message = new JSObject();
    message.put("type", "message");
    message.put("callbackId", callbackId);
    message.put("pluginId", pluginId);
    message.put("methodName", methodName);
    message.put("options", options);
    ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return callbackId;
  }

  interface Check<T> {
    T found() throws Exception;
  }

  /** Runs the main looper until check finds what the plugins' own threads bring about. */
  static <T> T await(String what, Check<T> check) throws Exception {
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      T found = check.found();
      if (found != null) return found;
      Thread.sleep(10);
    }
    throw new AssertionError("no " + what);
  }

  /** Waits for the window.Capacitor.fromNative({...}) the call's answer evaluates in the WebView. */
  JSObject answer(String callbackId) throws Exception {
    String prefix = "window.Capacitor.fromNative(";
    return await("answer to call " + callbackId, () -> {
      String script = shadowOf(webView()).getLastEvaluatedJavascript();
      if (script == null || !script.startsWith(prefix)) return null;
      JSObject result = new JSObject(script.substring(prefix.length(), script.length() - 1));
      return callbackId.equals(result.getString("callbackId")) ? result : null;
    });
  }

  JSObject call(String pluginId, String methodName, JSObject options) throws Exception {
    return answer(post(pluginId, methodName, options));
  }

  static JSObject options(String json) throws Exception {
    return new JSObject(json);
  }
}
