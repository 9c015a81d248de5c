/*
 * Keeps a CircleOptions as the full description of the circle and mirrors each prop change onto
 * the live Circle when one exists. The circle is added only once the view is attached under a map
 * and has a center; detaching or clearing the center removes it, and a later attach or center adds
 * it again from the options. Taps come from the map click listener, which is registered on attach
 * and removed on detach.
 */
package expo.modules.gaodemap.overlays

import android.content.Context
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

/**
 * A circle on the AMap map that this view sits in. AMap has no circle click, so the view listens
 * for map clicks and sends onCirclePress when its circle contains the tapped point.
 */
class CircleView(context: Context, appContext: AppContext) : ExpoView(context, appContext), AMap.OnMapClickListener {
  private val onCirclePress by EventDispatcher()
  /**
   * Holds every prop, so the circle can be rebuilt after removal with nothing lost.
   */
  private val options = CircleOptions()
  private var map: AMap? = null
  internal var circle: Circle? = null
    private set

  fun updateCenter(center: Map<String, Any>?) {
    val latLng = toLatLng(center)
    options.center(latLng)
    // A null or malformed center removes the circle, and options now holds null, so addCircle adds
    // nothing until a valid center arrives.
    if (latLng == null) {
      circle?.remove()
      circle = null
    } else {
      circle?.center = latLng
    }
    // Covers the first valid center: with no circle yet, one is added if the view is already on a
    // map.
    addCircle()
  }

  /**
   * Without a circle only the options change, and they are used at the next add.
   */
  fun updateRadius(radius: Double) {
    options.radius(radius)
    circle?.radius = radius
  }

  fun updateFillColor(fillColor: String?) {
    parseColorOrNull(fillColor)?.let { options.fillColor(it); circle?.fillColor = it }
  }

  fun updateStrokeColor(strokeColor: String?) {
    parseColorOrNull(strokeColor)?.let { options.strokeColor(it); circle?.strokeColor = it }
  }

  fun updateStrokeWidth(strokeWidth: Float) {
    options.strokeWidth(strokeWidth)
    circle?.strokeWidth = strokeWidth
  }

  fun updateZIndex(zIndex: Float) {
    options.zIndex(zIndex)
    circle?.zIndex = zIndex
  }

  /** Adds the circle once the view is on a map and has a center. */
  private fun addCircle() {
    if (circle == null && options.center != null) circle = map?.addCircle(options)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // With no map ancestor, map stays null, so no circle is added and no taps are heard.
    map = findAMap()?.also { it.addOnMapClickListener(this) }
    addCircle()
  }

  override fun onDetachedFromWindow() {
    circle?.remove()
    circle = null
    map?.removeOnMapClickListener(this)
    map = null
    super.onDetachedFromWindow()
  }

  override fun onMapClick(latLng: LatLng) {
    // With no circle nothing is sent. For radius 500 at latitude 39.9, a tap at 39.901 (about 111
    // m away) is inside, and one at 39.95 (about 5.5 km away) is not.
    if (circle?.contains(latLng) == true) {
      onCirclePress(mapOf("latitude" to latLng.latitude, "longitude" to latLng.longitude))
    }
  }
}
