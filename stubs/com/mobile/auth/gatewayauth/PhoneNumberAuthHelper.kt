// Stand-in for the carrier one-click sign-in SDK (no registry serves it, and its carrier gateway is
// not rebuilt here), with only what AliyunPhoneAuthModule calls. It reads the SIM, carrier and
// networks through Android; every token request is refused with failure JSON {"code", "msg"}.
package com.mobile.auth.gatewayauth

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import android.view.View
import org.json.JSONObject

interface TokenResultListener {
  fun onTokenSuccess(ret: String?)
  fun onTokenFailed(ret: String?)
}

interface PreLoginResultListener {
  fun onTokenSuccess(vendor: String?)
  fun onTokenFailed(vendor: String?, ret: String?)
}

fun interface CustomInterface {
  fun onClick(context: Context)
}

class AuthRegisterViewConfig private constructor(val view: View?, val rootViewId: Int, val customInterface: CustomInterface?) {
  class Builder {
    private var view: View? = null
    private var rootViewId = 0
    private var customInterface: CustomInterface? = null

    fun setView(view: View) = apply { this.view = view }
    fun setRootViewId(id: Int) = apply { rootViewId = id }
    fun setCustomInterface(customInterface: CustomInterface) = apply { this.customInterface = customInterface }

    /** A tap on the view reaches the custom interface, as on the SDK's page. */
    fun build(): AuthRegisterViewConfig {
      customInterface?.let { ci -> view?.setOnClickListener { ci.onClick(it.context) } }
      return AuthRegisterViewConfig(view, rootViewId, customInterface)
    }
  }
}

class PnsReporter {
  var loggerEnabled = false
    private set

  fun setLoggerEnable(enabled: Boolean) {
    // This only records the flag; nothing is logged, unlike the SDK, whose logger this call
    // switches on.
    loggerEnabled = enabled
  }
}

class PhoneNumberAuthHelper private constructor(private val context: Context, var tokenListener: TokenResultListener?) {
  var sdkInfo: String? = null
  var uiConfig: AuthUIConfig? = null
  var checkedScopeExpanded = false
  var dayLight = false
  var landscapeFullScreen = false
  var checkboxChecked = false
  var loginPageShowing = false
  var privacyPageShowing = false
  var loadingShowing = false
  val reporter = PnsReporter()
  /** Views registered on the login page and on the privacy alert, by key. */
  val authRegisterViews = linkedMapOf<String, AuthRegisterViewConfig>()
  val privacyRegisterViews = linkedMapOf<String, AuthRegisterViewConfig>()

  private val telephony get() = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

  val currentCarrierName: String? get() = telephony.simOperatorName

  /** NETWORK_TYPE_MOBILE and NETWORK_TYPE_WIFI bits for the networks that are up. */
  val networkType: Int get() {
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return connectivity.allNetworks.mapNotNull { connectivity.getNetworkCapabilities(it) }.fold(0) { type, caps ->
      type or (if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) NETWORK_TYPE_MOBILE else 0) or
        (if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) NETWORK_TYPE_WIFI else 0)
    }
  }

  private fun json(code: String, msg: String) = JSONObject().put("code", code).put("msg", msg).toString()

  private fun refused(call: String, timeout: Int) = json("600011", "$call($timeout ms) refused: no carrier gateway here")

  fun setAuthSDKInfo(info: String) {
    sdkInfo = info
  }

  fun setAuthListener(listener: TokenResultListener?) {
    tokenListener = listener
  }

  fun checkEnvAvailable(type: Int) {
    when {
      telephony.simState != TelephonyManager.SIM_STATE_READY -> tokenListener?.onTokenFailed(json("600007", "No SIM card ready"))
      networkType and NETWORK_TYPE_MOBILE == 0 -> tokenListener?.onTokenFailed(json("600008", "Mobile data is off"))
      else -> tokenListener?.onTokenSuccess(json("600024", "Environment available for type $type"))
    }
  }

  fun accelerateLoginPage(timeout: Int, listener: PreLoginResultListener) =
    listener.onTokenFailed(currentCarrierName, refused("accelerateLoginPage", timeout))

  fun accelerateVerify(timeout: Int, listener: PreLoginResultListener) =
    listener.onTokenFailed(currentCarrierName, refused("accelerateVerify", timeout))

  /**
   * This fails at once through the listener and shows no page; the real call opens the carrier's
   * authorization page and delivers the token only after the user agrees.
   */
  fun getLoginToken(context: Context, timeout: Int) = tokenListener?.onTokenFailed(refused("getLoginToken", timeout))

  fun getVerifyToken(timeout: Int) = tokenListener?.onTokenFailed(refused("getVerifyToken", timeout))

  fun expandAuthPageCheckedScope(expand: Boolean) {
    checkedScopeExpanded = expand
  }

  fun setAuthUIConfig(config: AuthUIConfig) {
    uiConfig = config
  }

  fun addAuthRegistViewConfig(key: String, config: AuthRegisterViewConfig) {
    authRegisterViews[key] = config
  }

  fun removeAuthRegisterViewConfig() = authRegisterViews.clear()

  fun addPrivacyAuthRegistViewConfig(key: String, config: AuthRegisterViewConfig) {
    privacyRegisterViews[key] = config
  }

  fun removePrivacyAuthRegisterViewConfig() = privacyRegisterViews.clear()

  fun setAuthPageUseDayLight(dayLight: Boolean) {
    this.dayLight = dayLight
  }

  fun keepAuthPageLandscapeFullSreen(fullScreen: Boolean) {
    landscapeFullScreen = fullScreen
  }

  /**
   * This only clears a flag, since no page was ever opened; the real call closes the authorization
   * page.
   */
  fun quitLoginPage() {
    loginPageShowing = false
  }

  fun quitPrivacyPage() {
    privacyPageShowing = false
  }

  fun hideLoginLoading() {
    loadingShowing = false
  }

  fun setProtocolChecked(checked: Boolean) {
    checkboxChecked = checked
  }

  fun queryCheckBoxIsChecked() = checkboxChecked

  companion object {
    const val NETWORK_TYPE_MOBILE = 1
    const val NETWORK_TYPE_WIFI = 2

    /**
     * This is a fixed string, not the SDK's own version as the real call returns.
     */
    @JvmStatic fun getVersion(): String? = "stand-in-1.0"

    @JvmStatic fun getInstance(context: Context, listener: TokenResultListener?) = PhoneNumberAuthHelper(context, listener)
  }
}
