/*
 * Base for the module tests: each test gets a resumed activity and a host that has loaded the
 * modules from expo-module.config.json, plus helpers to call functions, read what promises
 * resolved with and reach private fields.
 */
package expo.modules

import android.app.Activity
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Loads the modules as the app does, through the Expo host stand-in, with a current activity. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
  /**
   * The controller is kept so tests can drive the activity's lifecycle on, e.g. to destroy it.
   */
  val activityController = Robolectric.buildActivity(Activity::class.java).setup()
  val activity: Activity = activityController.get()
  val host = AppContext(activity.application).apply {
    currentActivity = activity
    loadModules(File("expo-module.config.json"))
  }

  fun call(module: String, function: String, vararg args: Any?) = host.call(module, function, args.toList())

  /** Calls an async function and returns what its promise resolved with. */
  fun resolve(module: String, function: String, vararg args: Any?): Any? {
    val promise = call(module, function, *args) as Promise
    shadowOf(Looper.getMainLooper()).idle()
    // A rejection fails the test by throwing its error.
    promise.error?.let { throw it }
    return promise.value
  }

  /**
   * modules maps a name to a pair whose first element is the module; getValue throws for a name
   * that isn't loaded.
   */
  fun module(name: String) = host.modules.getValue(name).first

  /**
   * getDeclaredField searches only the object's own class, not its superclasses; the cast is
   * unchecked, so a wrong T fails only where the value is used.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
}
