// The start: plays an Expo app and its JavaScript under Robolectric (the Android host). It loads
// the modules through the Expo host stand-in, runs the calls in the JSON file named by -Dcalls and
// prints each result. See README.md for the command.
package example

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.LatLng
import expo.modules.aliyunpush.AliyunPopupActivity
import expo.modules.gaodemap.overlays.CircleView
import expo.modules.gaodemap.overlays.PolylineView
import expo.modules.gaodemap.overlays.distanceToSegment
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Runs as one Robolectric test, so the activity, application and main looper exist; each call in
 * the file is one step, and a step that throws prints its error instead of stopping the run.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
  /**
   * setup() takes the activity through create, start and resume, so modules and views get a live
   * current activity.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * One host serves the whole run, so every call shares its loaded modules and its list of events
   * sent to JavaScript.
   */
  private val host = AppContext(activity.application).apply {
    currentActivity = activity
    loadModules(File("expo-module.config.json"))
  }

  /** JSON as JavaScript hands it to the bridge: objects as maps, arrays as lists, numbers as Double. */
  private fun js(value: Any?): Any? = when (value) {
    // JSONObject.NULL is a sentinel object, not null, so it is matched first; values convert
    // recursively, e.g. {"r":5} becomes a map of r to 5.0.
    JSONObject.NULL -> null
    is JSONObject -> value.keys().asSequence().associateWith { js(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { js(value.get(it)) }
    is Number -> value.toDouble()
    else -> value
  }

  private fun json(value: Any?) = JSONObject.wrap(value).toString()

  @Test
  fun run() {
    // Without -Dcalls, getProperty gives null and File throws before any call runs.
    val calls = JSONArray(File(System.getProperty("calls")).readText())
    for (i in 0 until calls.length()) {
      val call = calls.getJSONObject(i)
      println("> $call")
      // The key picks the kind: "module" first, then "view", else "notification"; getJSONObject
      // throws when that is absent too, and the error prints like any other.
      val result = try {
        when {
          call.has("module") -> function(call)
          call.has("view") -> view(call)
          else -> notification(call.getJSONObject("notification"))
        }
      } catch (e: Exception) {
        "error: ${e.message}"
      }
      println("  $result")
    }
  }

  private fun function(call: JSONObject): String {
    // A missing "args" becomes an empty list.
    val args = js(call.optJSONArray("args") ?: JSONArray()) as List<*>
    val result = host.call(call.getString("module"), call.getString("function"), args)
    if (result !is Promise) return "returned ${json(result)}"
    // idle() runs the tasks queued on the main looper, so a promise settled from posted work can
    // be read; one that is still unsettled prints as pending.
    shadowOf(Looper.getMainLooper()).idle()
    return when {
      !result.isSettled -> "promise pending"
      result.error != null -> "promise rejected: ${result.error?.message}"
      else -> "promise resolved ${json(result.value)}"
    }
  }

  /**
   * Mounts one overlay in a fresh map view, sets its props, optionally simulates a tap, then
   * describes the overlay and the events sent since.
   */
  private fun view(call: JSONObject): String {
    val mapView = TextureMapView(activity).also(activity::setContentView)
    val view = host.createView(call.getString("view"), activity)
    (js(call.optJSONObject("props") ?: JSONObject()) as Map<*, *>).forEach { (name, value) ->
      host.setProp(view, name as String, value)
    }
    // Attached only after all props are set, so the overlay is added to the map with its full
    // options at once.
    mapView.addView(view)
    val tap = call.optJSONObject("tap")?.let { LatLng(it.getDouble("latitude"), it.getDouble("longitude")) }
    // Counted first, so drop(events) keeps only the events this call caused.
    val events = host.jsEvents.size
    val overlay = when (view) {
      is CircleView -> view.circle?.let {
        // A circle with no center skips this block and prints as nothing; otherwise the tap goes
        // in as a map click.
        tap?.let(view::onMapClick)
        "circle center=${it.center} radius=${it.radius} fill=#%08X stroke=#%08X width=${it.strokeWidth} z=${it.zIndex}"
          .format(it.fillColor, it.strokeColor)
      }
      is PolylineView -> view.polyline?.let {
        // AMap reports a click on a polyline when the tap lands near it, here within 20 m.
        if (tap != null && it.points.zipWithNext().any { (a, b) -> distanceToSegment(tap, a, b) <= 20 }) {
          // zipWithNext pairs neighbouring points, so three points give two segments; a line of
          // one point has no pairs and is never clicked.
          view.onPolylineClick(it)
        }
        val o = it.options
        "polyline points=${it.points} width=${o.width} color=#%08X dotted=${o.isDottedLine} geodesic=${o.isGeodesic} z=${o.zIndex} gradient=${o.isUseGradient}"
          .format(o.color)
      }
      else -> null
    }
    return "map holds ${overlay ?: "nothing"}; JavaScript got ${host.jsEvents.drop(events)}"
  }

  private fun notification(payload: JSONObject): String {
    // The app's launcher activity, which the popup opens.
    val launcher = ComponentName(activity.packageName, "example.MainActivity")
    shadowOf(activity.packageManager).apply {
      addActivityIfNotPresent(launcher)
      addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
    val intent = Intent(activity, AliyunPopupActivity::class.java)
    // Values go in as their string form, so a nested ext object arrives as JSON text.
    payload.keys().forEach { intent.putExtra(it, payload.get(it).toString()) }
    val events = host.jsEvents.size
    // Only create() runs, so the popup does its work in onCreate.
    val popup = Robolectric.buildActivity(AliyunPopupActivity::class.java, intent).create().get()
    // Gives the next recorded start not yet read, or null when nothing was started.
    val started = shadowOf(activity.application).nextStartedActivity
    return "JavaScript got ${host.jsEvents.drop(events)}; started ${started?.component?.className}" +
      " flags=0x%x; popup finished=${popup.isFinishing}".format(started?.flags ?: 0)
  }
}
