/*
 * Mounts overlay views through the host inside a TextureMapView set as the activity's content,
 * then checks the map objects they create, how they follow prop updates and the press events they
 * send.
 */
package expo.modules.gaodemap.overlays

import android.graphics.Color
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.PolylineOptions
import expo.modules.HostTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MapOverlayTest : HostTest() {
  /**
   * Set as the content view, so it is attached to the window before any overlay is added.
   */
  private val mapView = TextureMapView(activity).also(activity::setContentView)

  /**
   * Props go in before addView, so the overlay reaches the map with all of them at once.
   */
  private fun <T> mount(name: String, props: Map<String, Any?>): T {
    val view = host.createView(name, activity)
    props.forEach { (prop, value) -> host.setProp(view, prop, value) }
    mapView.addView(view)
    @Suppress("UNCHECKED_CAST") return view as T
  }

  private fun point(latitude: Double, longitude: Double) = mapOf("latitude" to latitude, "longitude" to longitude)

  @Test
  fun circleFollowsPropsAndSendsPressesInside() {
    val view = mount<CircleView>("CircleView", mapOf("center" to point(39.9, 116.4), "radius" to 500.0, "fillColor" to "#FF0000"))
    // The unparseable fill leaves red in place, and the Double 4.0 ends up as 4f.
    host.setProp(view, "fillColor", "not a colour")
    host.setProp(view, "strokeWidth", 4.0)
    val circle = view.circle!!
    assertEquals(listOf(LatLng(39.9, 116.4), 500.0, Color.RED, 4f), listOf(circle.center, circle.radius, circle.fillColor, circle.strokeWidth))
    // 39.95 lies about 5.5 km north, outside the 500 m radius, so only the second tap, about 111 m
    // north, is reported.
    view.onMapClick(LatLng(39.95, 116.4))
    view.onMapClick(LatLng(39.901, 116.4))
    assertEquals(listOf("onCirclePress" to point(39.901, 116.4)), host.jsEvents)
    // A null center removes the circle.
    host.setProp(view, "center", null)
    assertNull(view.circle)
  }

  @Test
  fun polylineSkipsBadPointsSimplifiesAndSendsItsOwnPresses() {
    // "x" is skipped; the middle point sits about 1.1 m off the straight line between the ends.
    val points = listOf(point(39.9, 116.3), "x", point(39.90001, 116.35), point(39.9, 116.4))
    val view = mount<PolylineView>("PolylineView", mapOf("points" to points, "strokeColor" to "#0000FF", "simplificationTolerance" to 5.0))
    val polyline = view.polyline!!
    // At 5 m tolerance the middle point is dropped.
    assertEquals(listOf(LatLng(39.9, 116.3), LatLng(39.9, 116.4)), polyline.points)
    assertEquals(Color.BLUE, polyline.options.color)
    host.setProp(view, "simplificationTolerance", 0.5)
    // At 0.5 m the middle point is back, on the same polyline object, which was updated rather
    // than replaced.
    assertEquals(3, polyline.points.size)
    // A click on another polyline on the same map sends nothing.
    view.onPolylineClick(mapView.map.addPolyline(PolylineOptions()))
    view.onPolylineClick(polyline)
    assertEquals(listOf("onPolylinePress" to mapOf("id" to polyline.id)), host.jsEvents)
  }
}
