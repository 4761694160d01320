/*
 * Shows a native AMap MapView beside the Capacitor WebView and lets JavaScript drive it. create
 * builds the view once, setFrame moves or hides it, moveCamera, setMarkers and setPolyline draw on
 * it, and clear or destroy remove content or the view itself. Positions arrive as CSS pixels plus
 * a device pixel ratio, and px rounds them to physical pixels. Every method reads its arguments
 * first and then touches the map only inside runOnUiThread, so all view and overlay state changes
 * on the UI thread. Before create, or after destroy, the drawing methods resolve without doing
 * anything.
 */
package com.aldero.life;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AmapNative：原生高德地图插件。
 *
 * MapView 是 Android 原生 View，加到 Capacitor WebView 的父容器中，按 JS 传入的位置和尺寸摆放。
 * 本插件提供：create / setFrame / setMarkers / setPolyline / moveCamera / clear / destroy。
 * 坐标由 JS 传入 CSS 像素和 dpr，这里换算成原生 px。
 */
@CapacitorPlugin(name = "AmapNative")
public class AmapPlugin extends Plugin {

  /**
   * Set in load and read by the static hooks below; each hook does nothing until a map exists.
   */
  private static AmapPlugin instance; // 供 MainActivity 的 onResume/onPause 转发给 MapView

  private MapView mapView;
  private AMap aMap;
  /**
   * Polylines added by setPolyline, kept so the next setPolyline can remove only its own lines and
   * leave markers in place.
   */
  private final List<Polyline> lines = new ArrayList<>();
  /**
   * Becomes true once setApiKey succeeds by either route and is never reset, so the key is applied
   * at most once per plugin instance, even across destroy and a new create.
   */
  private boolean keySet = false;

  public static void onHostResume() {
    if (instance != null && instance.mapView != null) instance.mapView.onResume();
  }
  public static void onHostPause() {
    if (instance != null && instance.mapView != null) instance.mapView.onPause();
  }
  /**
   * dispose nulls mapView, so any later dispose call, such as the one in handleOnDestroy, finds
   * nothing and returns.
   */
  public static void onHostDestroy() {
    if (instance != null) instance.dispose();
  }

  /**
   * Multiplies by dpr and rounds, treating a non-positive dpr as 1; for example, 100 at dpr 2.75
   * gives 275, and 100 at dpr 0 gives 100.
   */
  private int px(double v, double dpr) { return (int) Math.round(v * (dpr > 0 ? dpr : 1)); }

  @PluginMethod
  public void create(PluginCall call) {
    String key = call.getString("key", "");
    double x = call.getDouble("x", 0.0);
    double y = call.getDouble("y", 0.0);
    double width = call.getDouble("width", 0.0);
    double height = call.getDouble("height", 0.0);
    double dpr = call.getDouble("dpr", 1.0);

    getActivity().runOnUiThread(() -> {
      try {
        // A second create returns the current status and ignores the new key and frame; an
        // existing map is moved with setFrame.
        if (mapView != null) { call.resolve(status()); return; }
        // 设置 Key；直接调用失败时再用反射调 setApiKey
        if (key != null && !key.isEmpty() && !keySet) {
          try {
            MapsInitializer.setApiKey(key);
            keySet = true;
          } catch (Throwable ignore) {
            try {
              // Reached only when the direct call throws. If this also fails, keySet stays false,
              // status reports keyApplied as false, and the map is still created.
              MapsInitializer.class.getMethod("setApiKey", String.class).invoke(null, key);
              keySet = true;
            } catch (Throwable ignore2) { /* 忽略，继续创建地图 */ }
          }
        }
        mapView = new MapView(getActivity());
        mapView.onCreate(null);
        aMap = mapView.getMap();
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);

        // 铺到 WebView 所在容器，尺寸无效时铺满
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            px(width, dpr) > 0 ? px(width, dpr) : FrameLayout.LayoutParams.MATCH_PARENT,
            px(height, dpr) > 0 ? px(height, dpr) : FrameLayout.LayoutParams.MATCH_PARENT
        );
        // A width of 0 rounds to 0 and so fills the container. Margins place the top-left corner,
        // so x 10 at dpr 3 gives a leftMargin of 30.
        lp.leftMargin = px(x, dpr);
        lp.topMargin = px(y, dpr);
        mapView.setLayoutParams(lp);

        // The map becomes a sibling of the WebView in the WebView's parent, so its margins are
        // measured in that container, not in the page.
        ViewGroup parent = (ViewGroup) getBridge().getWebView().getParent();
        parent.addView(mapView);
        call.resolve(status());
      } catch (Throwable e) {
        call.reject("高德原生地图创建失败：" + e.getMessage());
      }
    });
  }

  private JSObject status() {
    JSObject s = new JSObject();
    s.put("ready", aMap != null);
    s.put("keyApplied", keySet);
    return s;
  }

  @PluginMethod
  public void setFrame(PluginCall call) {
    double x = call.getDouble("x", 0.0);
    double y = call.getDouble("y", 0.0);
    double width = call.getDouble("width", 0.0);
    double height = call.getDouble("height", 0.0);
    double dpr = call.getDouble("dpr", 1.0);
    boolean visible = call.getBoolean("visible", true);
    getActivity().runOnUiThread(() -> {
      if (mapView == null) { call.resolve(); return; }
      ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mapView.getLayoutParams();
      lp.leftMargin = px(x, dpr);
      lp.topMargin = px(y, dpr);
      // Unlike create, there is no MATCH_PARENT fallback here: a width or height of 0 gives a
      // zero-sized view.
      lp.width = px(width, dpr);
      lp.height = px(height, dpr);
      mapView.setLayoutParams(lp);
      // GONE hides the map without destroying it, so its overlays and camera stay for when it is
      // shown again.
      mapView.setVisibility(visible ? View.VISIBLE : View.GONE);
      call.resolve();
    });
  }

  @PluginMethod
  public void moveCamera(PluginCall call) {
    double lat = call.getDouble("latitude", 0.0);
    double lng = call.getDouble("longitude", 0.0);
    float zoom = call.getFloat("zoom", 14f);
    getActivity().runOnUiThread(() -> {
      if (aMap == null) { call.resolve(); return; }
      aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
      call.resolve();
    });
  }

  @PluginMethod
  public void setMarkers(PluginCall call) {
    JSArray markers = call.getArray("markers");
    getActivity().runOnUiThread(() -> {
      if (aMap == null) { call.resolve(); return; }
      // aMap.clear removes every overlay, polylines included, so the tracked lines are dropped
      // too; setPolyline has to run after setMarkers, or the route just drawn disappears.
      aMap.clear();
      lines.clear();
      if (markers != null) {
        for (int i = 0; i < markers.length(); i++) {
          try {
            JSONObject m = markers.getJSONObject(i);
            double lat = m.optDouble("latitude", 0.0);
            double lng = m.optDouble("longitude", 0.0);
            String label = m.optString("label", "");
            // Since both coordinates default to 0, this also drops entries whose coordinates are
            // missing.
            if (lat == 0.0 && lng == 0.0) continue;
            aMap.addMarker(new MarkerOptions()
                .position(new LatLng(lat, lng))
                .title(label)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
          } catch (Throwable ignore) { /* 跳过坏 marker */ }
        }
      }
      call.resolve();
    });
  }

  @PluginMethod
  public void setPolyline(PluginCall call) {
    JSArray polylines = call.getArray("polyline");
    getActivity().runOnUiThread(() -> {
      if (aMap == null) { call.resolve(); return; }
      // Only lines from earlier setPolyline calls are removed; markers stay.
      for (Polyline l : lines) l.remove();
      lines.clear();
      if (polylines != null) {
        for (int i = 0; i < polylines.length(); i++) {
          try {
            JSONObject p = polylines.getJSONObject(i);
            JSONArray pts = p.optJSONArray("points");
            if (pts == null) continue;
            List<LatLng> points = new ArrayList<>();
            for (int k = 0; k < pts.length(); k++) {
              JSONObject pt = pts.getJSONObject(k);
              points.add(new LatLng(pt.optDouble("latitude", 0.0), pt.optDouble("longitude", 0.0)));
            }
            // A line needs at least two points. Entries with fewer points, or with no points
            // array, are skipped, and a malformed entry is dropped by the catch without stopping
            // the loop.
            if (points.size() < 2) continue;
            int color = parseCssColor(p.optString("color", "#1E74E8FF"));
            float width = (float) p.optDouble("width", 5.0);
            PolylineOptions po = new PolylineOptions()
                .addAll(points)
                .width(width)
                .color(color)
                .setDottedLine(p.optBoolean("dottedLine", false));
            lines.add(aMap.addPolyline(po));
          } catch (Throwable ignore) { /* 跳过坏线段 */ }
        }
      }
      call.resolve();
    });
  }

  // "#RRGGBB" 或 "#RRGGBBAA" → ARGB int
  private int parseCssColor(String css) {
    try {
      // The '#' is stripped and the length picks the format: '#1E74E8FF' leaves 8 digits, with
      // alpha FF last, and comes back as ARGB with alpha 255.
      String c = css == null ? "" : css.trim().replace("#", "");
      if (c.length() == 6) {
        int r = Integer.parseInt(c.substring(0, 2), 16);
        int g = Integer.parseInt(c.substring(2, 4), 16);
        int b = Integer.parseInt(c.substring(4, 6), 16);
        return Color.rgb(r, g, b);
      }
      if (c.length() == 8) {
        int r = Integer.parseInt(c.substring(0, 2), 16);
        int g = Integer.parseInt(c.substring(2, 4), 16);
        int b = Integer.parseInt(c.substring(4, 6), 16);
        int a = Integer.parseInt(c.substring(6, 8), 16);
        return Color.argb(a, r, g, b);
      }
    } catch (Throwable ignore) { /* 回落到默认色 */ }
    // Any other length, or a bad hex digit, ends here with the same opaque blue as the default
    // color.
    return Color.parseColor("#1E74E8");
  }

  @PluginMethod
  public void clear(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (aMap != null) aMap.clear();
      lines.clear();
      call.resolve();
    });
  }

  @PluginMethod
  public void destroy(PluginCall call) {
    getActivity().runOnUiThread(() -> { dispose(); call.resolve(); });
  }

  /**
   * Detaches the view before onDestroy, then nulls both fields, so a later create builds a fresh
   * map and the drawing methods see no map.
   */
  private void dispose() {
    try {
      if (mapView != null) {
        ViewGroup parent = (ViewGroup) mapView.getParent();
        if (parent != null) parent.removeView(mapView);
        mapView.onDestroy();
        mapView = null;
        aMap = null;
      }
    } catch (Throwable ignore) { /* ignore */ }
  }

  @Override
  protected void handleOnDestroy() {
    dispose();
    super.handleOnDestroy();
  }

  @Override
  public void load() {
    instance = this;
  }
}
