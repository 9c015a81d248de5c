/*
 * Shared helpers for the overlays: finding the AMap that a view is mounted in, and reading colours
 * and points from props, with null for anything unusable.
 */
package expo.modules.gaodemap.overlays

import android.graphics.Color
import android.view.View
import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.LatLng

/** The AMap of the nearest ancestor map view, or null when the view sits in none. */
internal fun View.findAMap(): AMap? {
  // Walks up from the direct parent, and the first map view found wins, so a view inside two maps
  // uses the inner one.
  var ancestor = parent
  while (ancestor != null) {
    when (ancestor) {
      is MapView -> return ancestor.map
      is TextureMapView -> return ancestor.map
    }
    ancestor = ancestor.parent
  }
  return null
}

/** Null or unparseable gives null, so the caller keeps the colour it had. */
internal fun parseColorOrNull(color: String?): Int? =
  try { color?.let(Color::parseColor) } catch (_: IllegalArgumentException) { null }

/** Reads {latitude, longitude}; anything else gives null. */
internal fun toLatLng(point: Any?): LatLng? {
  // Any Number is accepted, e.g. 39.9 or 40; a missing key or a string value gives null.
  val map = point as? Map<*, *> ?: return null
  val latitude = map["latitude"] as? Number ?: return null
  val longitude = map["longitude"] as? Number ?: return null
  return LatLng(latitude.toDouble(), longitude.toDouble())
}
