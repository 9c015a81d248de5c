/*
 * Opens the push popup activity with notification extras and checks what it sends to JavaScript,
 * whether it starts the app's launcher, and that it always finishes.
 */
package expo.modules.aliyunpush

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import expo.modules.HostTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AliyunPushTest : HostTest() {
  /**
   * Each extra is a string; only create() runs, so the popup's work happens in onCreate.
   */
  private fun open(vararg extras: Pair<String, String>): AliyunPopupActivity {
    val intent = Intent(activity, AliyunPopupActivity::class.java)
    extras.forEach { (key, value) -> intent.putExtra(key, value) }
    return Robolectric.buildActivity(AliyunPopupActivity::class.java, intent).create().get()
  }

  @Test
  fun moduleAnswersToItsName() {
    // The module is registered under AliyunPushNative.
    assertTrue(host.modules["AliyunPushNative"]?.first is AliyunPushModule)
  }

  @Test
  fun openedNotificationEmitsAndStartsTheLauncher() {
    val launcher = ComponentName(activity.packageName, "app.Main")
    shadowOf(activity.packageManager).apply {
      addActivityIfNotPresent(launcher)
      addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
    assertTrue(open("title" to "T", "summary" to "S", "ext" to "{\"k\":\"v\"}").isFinishing)
    // A title alone still emits, with "" for the summary and "{}" for the extra.
    open("title" to "T2")
    assertEquals(
      listOf(
        "onNotificationOpened" to mapOf("title" to "T", "summary" to "S", "extra" to "{\"k\":\"v\"}"),
        "onNotificationOpened" to mapOf("title" to "T2", "summary" to "", "extra" to "{}")
      ),
      host.jsEvents
    )
    // The first start is the launcher, brought up with FLAG_ACTIVITY_SINGLE_TOP.
    val started = shadowOf(activity.application).nextStartedActivity
    assertEquals(launcher, started.component)
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
  }

  @Test
  fun popupFinishesWithoutLauncherPushDataOrParsablePayload() {
    // With no launcher registered, the popup still emits and finishes but starts nothing.
    assertTrue(open("title" to "T").isFinishing)
    assertNull(shadowOf(activity.application).nextStartedActivity)
    // No extras at all, and an ext that isn't JSON, emit nothing, so only the first open's event
    // is counted.
    assertTrue(open().isFinishing)
    assertTrue(open("ext" to "not json").isFinishing)
    assertEquals(1, host.jsEvents.size)
  }
}
