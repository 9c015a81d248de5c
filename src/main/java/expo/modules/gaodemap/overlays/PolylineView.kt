/*
 * Keeps the polyline's full description in a PolylineOptions and sends every prop change through
 * update, which either reapplies the options to the live Polyline or adds one once the view sits
 * under a map. The points are kept raw and simplified again whenever the points or the tolerance
 * change, so lowering the tolerance restores detail. A texture is loaded on a background thread
 * and applied on the main thread only if its URL is still the current one.
 */
package expo.modules.gaodemap.overlays

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.net.URL
import kotlin.concurrent.thread
import kotlin.math.cos
import kotlin.math.hypot

/** A polyline on the AMap map that this view sits in; its points are simplified by the tolerance. */
class PolylineView(context: Context, appContext: AppContext) : ExpoView(context, appContext), AMap.OnPolylineClickListener {
  private val onPolylinePress by EventDispatcher()
  private val options = PolylineOptions()
  /**
   * The points as given; options holds the simplified copy.
   */
  private var points = emptyList<LatLng>()
  private var tolerance = 0.0
  /**
   * The latest requested URL, compared when a load finishes so an older, slower load can't replace
   * a newer texture.
   */
  private var textureUrl: String? = null
  private var map: AMap? = null
  internal var polyline: Polyline? = null
    private set

  /** Each point is read from a {latitude, longitude} map; anything else is skipped. */
  fun setPoints(points: List<Any>?) {
    // Entries that aren't point maps, such as "x", are dropped, and the rest keep their order.
    this.points = points.orEmpty().mapNotNull(::toLatLng)
    update { options.points = simplify(this.points, tolerance) }
  }

  fun setStrokeWidth(width: Float) = update { options.width(width) }

  /**
   * An unparseable colour skips update, so the line keeps its colour.
   */
  fun setStrokeColor(color: String?) = parseColorOrNull(color)?.let { update { options.color(it) } }

  /** Loads the image at a file: or http(s): URL off the main thread; null drops the texture. */
  fun setTexture(url: String?) {
    textureUrl = url
    if (url == null) return update { options.setCustomTexture(null) }
    // The read runs off the main thread, and the bitmap comes back through a main-looper Handler,
    // so the change is applied on the main thread.
    thread {
      // A URL that can't be read or isn't an image leaves the texture as it was.
      val bitmap = runCatching { URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull() ?: return@thread
      Handler(Looper.getMainLooper()).post {
        // If the prop changed during the load, including to null, this bitmap is discarded.
        if (url == textureUrl) update { options.setCustomTexture(BitmapDescriptorFactory.fromBitmap(bitmap)) }
      }
    }
  }

  fun setDotted(dotted: Boolean) = update { options.setDottedLine(dotted) }

  fun setGeodesic(geodesic: Boolean) = update { options.geodesic(geodesic) }

  fun setZIndex(zIndex: Float) = update { options.zIndex(zIndex) }

  fun setGradient(gradient: Boolean) = update { options.useGradient(gradient) }

  /** In metres; 0 keeps every point. */
  fun setSimplificationTolerance(tolerance: Double) {
    // Simplified from the raw points, so a point about 1.1 m off the line is dropped at 5 m and
    // returns at 0.5 m.
    this.tolerance = tolerance
    update { options.points = simplify(points, tolerance) }
  }

  /** Applies a change to the options, then to the map's polyline, adding it once the view is on a map. */
  private fun update(change: () -> Unit = {}) {
    change()
    // setOptions gives Unit, so the elvis branch runs only when there is no polyline; with no map
    // yet, nothing is added.
    polyline?.setOptions(options) ?: run { polyline = map?.addPolyline(options) }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    map = findAMap()?.also { it.addOnPolylineClickListener(this) }
    // Adds the polyline with every prop set before attaching.
    update()
  }

  override fun onDetachedFromWindow() {
    // Removed along with the listener, so a detached view sends no presses.
    polyline?.remove()
    polyline = null
    map?.removeOnPolylineClickListener(this)
    map = null
    super.onDetachedFromWindow()
  }

  override fun onPolylineClick(clicked: Polyline) {
    // Only this view's own polyline sends a press; clicks on other polylines are ignored.
    if (clicked == polyline) onPolylinePress(mapOf("id" to clicked.id))
  }
}

/** Douglas–Peucker: drops the points that lie within the tolerance (metres) of the simplified line. */
internal fun simplify(points: List<LatLng>, tolerance: Double): List<LatLng> {
  // A tolerance of zero or less, or a list of 0 to 2 points, returns the list unchanged.
  if (tolerance <= 0 || points.size < 3) return points
  val first = points.first()
  val last = points.last()
  // The interior point farthest from the chord first–last; the !! holds because there are at least
  // 3 points here.
  val farthest = (1 until points.size - 1).maxByOrNull { distanceToSegment(points[it], first, last) }!!
  // If even the farthest point is within tolerance, every interior point goes.
  if (distanceToSegment(points[farthest], first, last) <= tolerance) return listOf(first, last)
  // Splits at that point and recurses on both halves; dropLast keeps the shared point once. For
  // [A,B,C,D] split at C, [A,B,C] and [C,D] join into one list with a single C.
  return simplify(points.subList(0, farthest + 1), tolerance).dropLast(1) +
    simplify(points.subList(farthest, points.size), tolerance)
}

/** Metres from p to the segment a–b, on a flat projection around a. */
internal fun distanceToSegment(p: LatLng, a: LatLng, b: LatLng): Double {
  // Metres per degree of arc on a sphere of radius 6371 km, about 111195.
  val metresPerDegree = 6371000.0 * Math.PI / 180
  // Degrees of longitude shrink with cos(latitude), taken at a only; at 39.9° one degree is about
  // 85300 m.
  val lngScale = metresPerDegree * cos(Math.toRadians(a.latitude))
  val px = (p.longitude - a.longitude) * lngScale
  val py = (p.latitude - a.latitude) * metresPerDegree
  val bx = (b.longitude - a.longitude) * lngScale
  val by = (b.latitude - a.latitude) * metresPerDegree
  val lengthSquared = bx * bx + by * by
  val t = if (lengthSquared == 0.0) 0.0 else ((px * bx + py * by) / lengthSquared).coerceIn(0.0, 1.0)
  return hypot(px - t * bx, py - t * by)
}
