/*
 * Checks the phone-auth module against the state recorded by the SDK helper, which it reads
 * through the module's private authHelper field. Calls go through the host as JavaScript's would,
 * while the listener tests build listeners directly and fire SDK callbacks by hand. Token requests
 * resolve with refusal results whose messages carry the requested timeout.
 */
package expo.modules.aliyunphoneauth

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import android.widget.TextView
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import expo.modules.HostTest
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

class AliyunPhoneAuthTest : HostTest() {
  /**
   * Getters, so each use reads the module and helper afresh after earlier calls.
   */
  private val module get() = module("AliyunPhoneAuth") as AliyunPhoneAuthModule
  private val helper get() = module.field<PhoneNumberAuthHelper>("authHelper")

  /**
   * The refusal text expected in results, e.g. refused("getVerifyToken", 4000).
   */
  private fun refused(call: String, timeout: Int) = "$call($timeout ms) refused: no carrier gateway here"

  @Test
  fun infoAndPrefetchCallsReachTheSdk() {
    assertEquals("stand-in-1.0", call("AliyunPhoneAuth", "getVersion"))
    assertEquals(mapOf("resultCode" to "600000", "msg" to "init success"), resolve("AliyunPhoneAuth", "initSdk", "secret"))
    assertEquals("secret", helper.sdkInfo)
    assertEquals("600024", (resolve("AliyunPhoneAuth", "checkEnvAvailable") as Map<*, *>)["resultCode"])
    // Timeouts go in as seconds and reach the SDK as milliseconds: 1.5 becomes 1500.
    val prefetch = resolve("AliyunPhoneAuth", "accelerateLoginPage", 1.5) as Map<*, *>
    assertEquals("600012", prefetch["resultCode"])
    assertTrue(prefetch["msg"].toString().contains(refused("accelerateLoginPage", 1500)))
    assertTrue((resolve("AliyunPhoneAuth", "accelerateVerify", 2.0) as Map<*, *>)["msg"].toString().contains("2000 ms"))
    // A refused token request resolves 600011 with the refusal as msg, and afterwards the helper
    // holds no token listener.
    assertEquals(mapOf("resultCode" to "600011", "msg" to refused("getVerifyToken", 4000)), resolve("AliyunPhoneAuth", "getVerifyToken", 4.0))
    assertNull(helper.tokenListener)
  }

  @Test
  fun checkEnvFailsWithoutSim() {
    // Only the SIM state changes here, and the result goes from 600024 to 600007.
    shadowOf(activity.getSystemService(TelephonyManager::class.java)).setSimState(TelephonyManager.SIM_STATE_ABSENT)
    assertEquals("600007", (resolve("AliyunPhoneAuth", "checkEnvAvailable") as Map<*, *>)["resultCode"])
  }

  @Test
  fun oneClickLoginMergesConfigsAndRegistersViews() {
    // The stored page config is merged with the call's, the call winning per key: navText A
    // becomes B, while logoHidden and customTitleText are kept.
    call("AliyunPhoneAuth", "setAuthPageConfig", mapOf("navText" to "A", "logoHidden" to true, "customTitleText" to "Hello"))
    val promise = call("AliyunPhoneAuth", "oneClickLogin", 5.0, mapOf(
      "navText" to "B", "privacyAlertDisagreeText" to "No", "customSwitchBtnText" to "Other", "customSwitchBtnColor" to "bad"
    )) as Promise
    // Read without idling the looper, so oneClickLogin settles the promise during the call.
    assertEquals(mapOf("resultCode" to "600011", "msg" to refused("getLoginToken", 5000)), promise.value)
    // Config keys reach the SDK under setter names, e.g. navText as setNavText.
    assertEquals("B", helper.uiConfig!!["setNavText"])
    assertEquals(true, helper.uiConfig!!["setLogoHidden"])
    assertEquals("Hello", (helper.authRegisterViews.getValue("title_text").view as TextView).text)
    // "bad" can't be parsed as a colour, so the switch button keeps #1ABBDC.
    assertEquals(Color.parseColor("#1ABBDC"), (helper.authRegisterViews.getValue("custom_switch_btn").view as TextView).currentTextColor)
    helper.privacyPageShowing = true
    // The disagree button on the privacy alert closes the alert.
    helper.privacyRegisterViews.getValue("disagree_btn").view!!.performClick()
    assertFalse(helper.privacyPageShowing)
  }

  @Test
  fun oneClickLoginWithBlankTitleAddsNoTitleView() {
    // A blank title, here one space, registers no custom view.
    resolve("AliyunPhoneAuth", "oneClickLogin", 1.0, mapOf("customTitleText" to " "))
    assertEquals(emptySet<String>(), helper.authRegisterViews.keys)
  }

  @Test
  fun oneClickLoginWithoutActivityResolves600002() {
    // With no current activity, oneClickLogin resolves 600002.
    host.currentActivity = null
    assertEquals("600002", (resolve("AliyunPhoneAuth", "oneClickLogin", 1.0, null) as Map<*, *>)["resultCode"])
  }

  @Test
  fun switchButtonSettlesThePromiseAndLaterResultsAreIgnored() {
    call("AliyunPhoneAuth", "initSdk", "s")
    // A fresh flag and promise, shared between the button and the listener as oneClickLogin would
    // share them.
    val holder = booleanArrayOf(false)
    val promise = Promise()
    helper.loginPageShowing = true
    // The click resolves 700001 and closes the login page.
    customSwitchInterface(holder, promise, helper).onClick(activity)
    assertEquals("700001", (promise.value as Map<*, *>)["resultCode"])
    assertFalse(helper.loginPageShowing)
    val later = Promise()
    // The flag is already set, so even a success leaves this promise unsettled.
    oneClickTokenListener(holder, module, later, helper).onTokenSuccess("{\"code\":\"600000\"}")
    assertFalse(later.isSettled)
  }

  @Test
  fun oneClickTokenListenerWaitsFor600001ThenClosesThePage() {
    call("AliyunPhoneAuth", "initSdk", "s")
    val promise = Promise()
    val listener = oneClickTokenListener(booleanArrayOf(false), module, promise, helper)
    helper.setAuthListener(listener)
    helper.loginPageShowing = true
    // 600001 leaves the promise unsettled and the page open.
    listener.onTokenSuccess("{\"code\":\"600001\"}")
    assertFalse(promise.isSettled)
    // A real result resolves with code renamed to resultCode and the other keys kept, closes the
    // page and clears the listener.
    listener.onTokenSuccess("{\"code\":\"600000\",\"token\":\"t\"}")
    assertEquals(mapOf("resultCode" to "600000", "token" to "t"), promise.value)
    assertFalse(helper.loginPageShowing)
    assertNull(helper.tokenListener)
  }

  @Test
  fun prefetchListenerResolvesVendorOnSuccess() {
    val promise = Promise()
    preLoginListener(promise).onTokenSuccess("CMCC")
    assertEquals(mapOf("resultCode" to "600000", "vendor" to "CMCC"), promise.value)
  }

  @Test
  fun parseTokenRetFallsBackAndRenamesCode() {
    // Null, blank or non-JSON text gives 600010; non-JSON text becomes the msg itself, while blank
    // text gives "unknown error".
    assertEquals(mapOf("resultCode" to "600010", "msg" to "unknown error"), module.parseTokenRet(null))
    assertEquals(mapOf("resultCode" to "600010", "msg" to "unknown error"), module.parseTokenRet(" "))
    assertEquals(mapOf("resultCode" to "600010", "msg" to "oops"), module.parseTokenRet("oops"))
    // code is renamed to resultCode, and an explicit null msg stays null.
    assertEquals(mapOf("resultCode" to "1", "msg" to null), module.parseTokenRet("{\"code\":\"1\",\"msg\":null}"))
  }

  @Test
  fun networkTypeReadsMobileAndWifiBits() {
    // With no networks the type reads "0".
    val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
    connectivity.clearAllNetworks()
    assertEquals("0", call("AliyunPhoneAuth", "getNetworkType"))
    // Networks accumulate: with only the Wi-Fi one the type reads "3", and once a cellular one is
    // added as well it reads "2".
    for ((id, transport) in listOf(1 to NetworkCapabilities.TRANSPORT_WIFI, 2 to NetworkCapabilities.TRANSPORT_CELLULAR)) {
      val capabilities = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
      connectivity.setNetworkCapabilities(ShadowNetwork.newInstance(id).also { connectivity.addNetwork(it, null) }, capabilities)
      assertEquals(if (id == 1) "3" else "2", call("AliyunPhoneAuth", "getNetworkType"))
    }
    // With a cellular network present, isCellularEnabled is true.
    assertEquals(true, call("AliyunPhoneAuth", "isCellularEnabled"))
  }

  @Test
  fun pageStateAndDeviceCallsReachTheSdk() {
    // The carrier name comes from the SIM operator name.
    shadowOf(activity.getSystemService(TelephonyManager::class.java)).setSimOperatorName("CMCC")
    assertEquals("CMCC", call("AliyunPhoneAuth", "getCurrentCarrierName"))
    call("AliyunPhoneAuth", "setLoggerEnabled", true)
    assertTrue(helper.reporter.loggerEnabled)
    call("AliyunPhoneAuth", "setCheckboxChecked", true)
    assertEquals(true, call("AliyunPhoneAuth", "queryCheckboxChecked"))
    helper.apply { loginPageShowing = true; privacyPageShowing = true; loadingShowing = true }
    call("AliyunPhoneAuth", "hideLoginLoading")
    call("AliyunPhoneAuth", "closePrivacyAlertView")
    // dismissLoginPage resolves null, and together with the two calls before it closes the page,
    // the privacy alert and the loading indicator.
    assertNull(resolve("AliyunPhoneAuth", "dismissLoginPage", true))
    assertFalse(helper.loginPageShowing || helper.privacyPageShowing || helper.loadingShowing)
    assertEquals(listOf(true, false), listOf(call("AliyunPhoneAuth", "hasSIMCard"), call("AliyunPhoneAuth", "isWWANOpen")))
  }

  @Test
  fun destroyingTheActivityClosesTheLoginPage() {
    call("AliyunPhoneAuth", "setLoggerEnabled", false)
    helper.loginPageShowing = true
    // Only the activity's lifecycle is driven here, and destroying it closes the login page.
    activityController.pause().stop().destroy()
    assertFalse(helper.loginPageShowing)
  }
}
