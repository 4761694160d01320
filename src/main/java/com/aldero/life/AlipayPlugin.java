/*
 * Hands a pre-signed Alipay order string from JavaScript to the Alipay SDK and returns the SDK's
 * outcome to the calling PluginCall. The blocking payV2 call runs on a new thread. Both the result
 * map and any thrown error are posted back to the main looper before the call is settled, so each
 * call is resolved or rejected exactly once.
 */
package com.aldero.life;

import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

/**
 * AlderoAlipay：原生支付宝支付。
 * JS 侧传入已签名的 orderStr，这里在后台线程调起支付宝 SDK，结果回主线程返回给 JS。
 */
@CapacitorPlugin(name = "AlderoAlipay")
public class AlipayPlugin extends Plugin {

  @PluginMethod
  public void pay(final PluginCall call) {
    final String orderStr = call.getString("orderStr", "");
    if (orderStr == null || orderStr.isEmpty()) {
      call.reject("缺少 orderStr");
      return;
    }
    // payV2 blocks until the Alipay flow ends, so it runs on a thread of its own rather than the
    // thread that delivered the plugin call; each pay starts a new thread.
    new Thread(() -> {
      try {
        PayTask alipay = new PayTask(getActivity());
        Map<String, String> result = alipay.payV2(orderStr, true);
        String resultStatus = result.get("resultStatus");
        String memo = result.get("memo");
        String tradeResult = result.get("result");

        // 回主线程 resolve
        new Handler(Looper.getMainLooper()).post(() -> {
          JSObject ret = new JSObject();
          // Missing map entries become empty strings, so JS always receives all three fields.
          ret.put("resultStatus", resultStatus == null ? "" : resultStatus);
          ret.put("memo", memo == null ? "" : memo);
          ret.put("result", tradeResult == null ? "" : tradeResult);
          // 9000=订单支付成功；6001=用户取消；其它按失败
          ret.put("success", "9000".equals(resultStatus));
          ret.put("canceled", "6001".equals(resultStatus));
          call.resolve(ret);
        });
      } catch (Throwable e) {
        new Handler(Looper.getMainLooper())
            .post(() -> call.reject("支付宝支付异常：" + e.getMessage()));
      }
    }).start();
  }
}
