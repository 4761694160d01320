/*
 * Exercises the AmapNative plugin through the bridge: placing a map view beside the WebView from
 * page coordinates scaled by dpr, drawing and clearing polylines, and the calls made after
 * destroy. Every call must answer with success even when nothing is drawn, and the plugin's
 * private mapView and lines fields are read to see the effect.
 */
package com.aldero.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Polyline;
import com.getcapacitor.JSObject;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmapPluginTest {

  private final Page page = new Page();

  /**
   * Fails the test on any unsuccessful call and returns its data, or an empty object when the
   * answer carries none.
   */
  private JSObject call(String method, String options) throws Exception {
    JSObject answer = page.call("AmapNative", method, Page.options(options));
    assertTrue(method, answer.getBoolean("success"));
    return answer.getJSObject("data", new JSObject());
  }

  /**
   * Reads the field from the plugin instance the bridge holds under AmapNative, so a view
   * recreated after destroy is seen.
   */
  private Object field(String name) throws Exception {
    Field field = AmapPlugin.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(page.activity.getBridge().getPlugin("AmapNative").getInstance());
  }

  @SuppressWarnings("unchecked")
  private List<Polyline> lines() throws Exception {
    return (List<Polyline>) field("lines");
  }

  private static void assertFrame(View view, int left, int top, int width, int height) {
    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    assertEquals(left, lp.leftMargin);
    assertEquals(top, lp.topMargin);
    assertEquals(width, lp.width);
    assertEquals(height, lp.height);
  }

  @Test
  public void createPlacesTheMapBesideTheWebViewOnce() throws Exception {
    // Frame values are multiplied by dpr: x 10, y 20, width 100 and height 50 at dpr 2 give
    // margins 20 and 40 and a size of 200 by 100.
    JSObject status = call("create", "{\"key\":\"k\",\"x\":10,\"y\":20,\"width\":100,\"height\":50,\"dpr\":2}");
    assertTrue(status.getBoolean("ready"));
    assertTrue(status.getBoolean("keyApplied"));
    MapView map = (MapView) field("mapView");
    assertSame(page.webView().getParent(), map.getParent());
    assertFrame(map, 20, 40, 200, 100);

    // A second create returns the first status, keeps the same view and ignores its new frame.
    assertEquals(status.toString(), call("create", "{\"x\":1,\"width\":5}").toString());
    assertSame(map, field("mapView"));
    assertFrame(map, 20, 40, 200, 100);
  }

  @Test
  public void setFrameMovesResizesAndHides() throws Exception {
    call("create", "{}");
    MapView map = (MapView) field("mapView");
    // At dpr 3 the frame 1, 2, 3, 4 becomes 3, 6, 9, 12, and visible false hides the view with
    // GONE.
    call("setFrame", "{\"x\":1,\"y\":2,\"width\":3,\"height\":4,\"dpr\":3,\"visible\":false}");
    assertFrame(map, 3, 6, 9, 12);
    assertEquals(View.GONE, map.getVisibility());
    // The earlier dpr 3 is not kept: with no dpr, x or y given, margins are 0, the size is 3 by 4,
    // and the view is visible again.
    call("setFrame", "{\"width\":3,\"height\":4}");
    assertFrame(map, 0, 0, 3, 4);
    assertEquals(View.VISIBLE, map.getVisibility());
  }

  @Test
  public void polylinesKeepLinesOfTwoPointsUntilMarkersOrClear() throws Exception {
    call("create", "{}");
    String two = "[{\"latitude\":30,\"longitude\":120},{\"latitude\":31,\"longitude\":121}]";
    // Of five entries, the one with a single point and the one with no points are dropped, leaving
    // three lines.
    call("setPolyline", "{\"polyline\":[{\"points\":" + two + ",\"color\":\"#FF0000\",\"width\":7,\"dottedLine\":true},"
        + "{\"points\":[{\"latitude\":30,\"longitude\":120}]},{\"color\":\"#FF0000\"},"
        + "{\"points\":" + two + ",\"color\":\"#00FF0080\"},{\"points\":" + two + ",\"color\":\"#12\"}]}");
    List<Polyline> lines = lines();
    assertEquals(3, lines.size());
    assertEquals(0xFFFF0000, lines.get(0).getColor());
    assertEquals(7f, lines.get(0).getWidth(), 0f);
    assertTrue(lines.get(0).isDottedLine());
    assertEquals(2, lines.get(0).getPoints().size());
    // The page's #RRGGBBAA color 00FF0080 becomes ARGB 0x8000FF00, width falls back to 5, and the
    // unparsable #12 falls back to 0xFF1E74E8.
    assertEquals(0x8000FF00, lines.get(1).getColor());
    assertEquals(5f, lines.get(1).getWidth(), 0f);
    assertEquals(0xFF1E74E8, lines.get(2).getColor());

    call("setPolyline", "{\"polyline\":[{\"points\":" + two + "}]}");
    assertEquals(1, lines().size());
    // Setting markers removes the lines, and a marker with only a label still lets the call
    // succeed.
    call("setMarkers", "{\"markers\":[{\"latitude\":30,\"longitude\":120,\"label\":\"a\"},{\"label\":\"none\"}]}");
    assertTrue(lines().isEmpty());
    call("setPolyline", "{\"polyline\":[{\"points\":" + two + "}]}");
    call("moveCamera", "{\"latitude\":30,\"longitude\":120,\"zoom\":12}");
    call("clear", "{}");
    assertTrue(lines().isEmpty());
  }

  @Test
  public void drawingDoesNothingWithoutAMap() throws Exception {
    String line = "{\"polyline\":[{\"points\":[{\"latitude\":30,\"longitude\":120},{\"latitude\":31,\"longitude\":121}]}]}";
    call("setPolyline", line);
    call("setFrame", "{\"width\":3}");
    assertTrue(lines().isEmpty());

    call("create", "{\"width\":100,\"height\":100}");
    MapView map = (MapView) field("mapView");
    call("destroy", "{}");
    assertNull(map.getParent());
    assertNull(field("mapView"));
    // After destroy every drawing call still succeeds and keeps no lines.
    for (String method : new String[] {"setFrame", "moveCamera", "setMarkers", "setPolyline", "clear"}) call(method, line);
    assertTrue(lines().isEmpty());

    // A fresh create builds a new view that, with no frame given, fills its parent at margins 0.
    call("create", "{\"dpr\":2}");
    assertNotSame(map, field("mapView"));
    assertFrame((View) field("mapView"), 0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }
}
