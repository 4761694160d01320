/*
 * Starts MainActivity under Robolectric through Page and checks its startup, back key and
 * teardown. The bridge loads its local page and registers the three plugins, and location is
 * requested only when missing. The page may keep the back key, and destroying the screen detaches
 * the map view.
 */
package com.aldero.life;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import com.amap.api.maps.MapView;
import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsTheBridgeWithThePageAndTheThreePlugins() {
    // Two fresh activities in a row must each load the page and register all three plugins.
    for (int start = 0; start < 2; start++) {
      Bridge bridge = new Page().activity.getBridge();
      assertNotNull(bridge);
      assertEquals(bridge.getLocalUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
      for (String plugin : new String[] {"AlderoWechat", "AlderoAlipay", "AmapNative"}) {
        assertNotNull(plugin, bridge.getPlugin(plugin));
      }
    }
  }

  @Test
  public void asksForLocationOnlyWhenNeitherIsGranted() {
    ShadowActivity.PermissionsRequest request = shadowOf(new Page().activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
        request.requestedPermissions);

    // Granting coarse location alone is enough for the next activity to request nothing.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    assertNull(shadowOf(new Page().activity).getLastRequestedPermission());
  }

  @Test
  public void backKeyStaysWhenThePageClaimsIt() {
    Page page = new Page();
    page.activity.onBackPressed();
    // The evaluateJavascript callback receives a JSON-encoded string, hence the quotes: "1" keeps
    // the activity open and "0" lets it finish.
    ValueCallback<String> answer = shadowOf(page.webView()).getLastEvaluatedJavascriptCallback();
    assertTrue(shadowOf(page.webView()).getLastEvaluatedJavascript().contains("window.__aidHandleBack"));
    answer.onReceiveValue("\"1\"");
    assertFalse(page.activity.isFinishing());
    answer.onReceiveValue("\"0\"");
    assertTrue(page.activity.isFinishing());
  }

  @Test
  public void destroyingTheScreenRemovesTheMap() throws Exception {
    Page page = new Page();
    page.call("AmapNative", "create", Page.options("{\"width\":100,\"height\":100}"));
    ViewGroup parent = (ViewGroup) page.webView().getParent();
    // The map view is added as the last child of the WebView's parent.
    View map = parent.getChildAt(parent.getChildCount() - 1);
    assertTrue(map instanceof MapView);
    // A run through pause, resume, stop and destroy must end with the map detached.
    page.controller.pause().resume().pause().stop().destroy();
    assertNull(map.getParent());
  }
}
