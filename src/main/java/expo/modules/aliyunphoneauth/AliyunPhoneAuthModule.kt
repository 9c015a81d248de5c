/*
 * Bridges JavaScript calls to a single, lazily created PhoneNumberAuthHelper: environment checks,
 * login-page and verify prefetching, one-click login, verify tokens and a few status queries.
 * Calls that start work go through getOrCreateHelper. Calls that only act on an existing page read
 * authHelper directly and do nothing when it is still null. Page styling comes from a map kept by
 * setAuthPageConfig, merged with the per-call map in oneClickLogin and turned into an AuthUIConfig
 * key by key by buildAuthUIConfig. Extra views are built on the spot and registered with the
 * helper. Results go back through listener objects that receive the caller's promise and are
 * installed on the helper just before each request. Timeouts arrive in seconds and are converted
 * to whole milliseconds.
 */
package expo.modules.aliyunphoneauth

import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.mobile.auth.gatewayauth.AuthRegisterViewConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AliyunPhoneAuthModule : Module() {
  /**
   * Shared by every exported function and by the lifecycle callback; it stays null until the first
   * call that goes through getOrCreateHelper.
   */
  private var authHelper: PhoneNumberAuthHelper? = null
  /**
   * Guards against registering HelperLifecycleCallbacks more than once on the Application.
   */
  private var lifecycleCallbackRegistered = false

  private fun getCurrentActivity(): Activity? {
    return appContext.currentActivity
  }

  /**
   * Throws IllegalStateException when the React context is gone; the exception propagates out of
   * the calling function instead of returning a helper. Once created, the same helper instance is
   * returned for the life of the module.
   */
  private fun getOrCreateHelper(): PhoneNumberAuthHelper {
    // The application context, not an activity, is passed to getInstance and cast to Application
    // below, so the helper and the callback do not hold a single activity.
    val context = appContext.reactContext?.applicationContext
      ?: throw IllegalStateException("Application context not available")
    if (authHelper == null) {
      authHelper = PhoneNumberAuthHelper.getInstance(context, null)
    }
    if (!lifecycleCallbackRegistered) {
      // The flag is set before registering, so the hook is installed at most once per module
      // instance even if later calls reach this branch.
      lifecycleCallbackRegistered = true
      (context as Application).registerActivityLifecycleCallbacks(HelperLifecycleCallbacks())
    }
    return authHelper!!
  }

  /**
   * Written only by setAuthPageConfig and never cleared; oneClickLogin reads it as the base config
   * on every call.
   */
  private var storedConfig: Map<String, Any?>? = null

  override fun definition() = ModuleDefinition {
    Name("AliyunPhoneAuth")

    // MARK: SDK Info

    Function("getVersion") {
      // A null version from the SDK is reported to JavaScript as the string "unknown".
      return@Function PhoneNumberAuthHelper.getVersion() ?: "unknown"
    }

    // Resolves immediately with a fixed success map once setAuthSDKInfo returns, without waiting
    // for any SDK callback.
    AsyncFunction("initSdk") { secretInfo: String, promise: Promise ->
      getOrCreateHelper().setAuthSDKInfo(secretInfo)
      promise.resolve(mapOf("resultCode" to "600000", "msg" to "init success"))
    }

    // MARK: Env Check

    AsyncFunction("checkEnvAvailable") { promise: Promise ->
      val helper = getOrCreateHelper()
      // The listener is replaced right before the request, so the result of checkEnvAvailable is
      // delivered to this call's promise.
      helper.setAuthListener(tokenResultListener(helper, promise, this@AliyunPhoneAuthModule))
      helper.checkEnvAvailable(2)
    }

    // MARK: Prefetch

    AsyncFunction("accelerateLoginPage") { timeout: Double, promise: Promise ->
      val helper = getOrCreateHelper()
      // Seconds become milliseconds by truncation: 2.5 gives 2500 and 2.9999 gives 2999.
      helper.accelerateLoginPage((timeout * 1000).toInt(), preLoginListener(promise))
    }

    // MARK: setAuthPageConfig

    Function("setAuthPageConfig") { config: Map<String, Any?> ->
      storedConfig = config
    }

    // MARK: oneClickLogin

    AsyncFunction("oneClickLogin") { timeout: Double, config: Map<String, Any?>?, promise: Promise ->
      val activity = getCurrentActivity()
      // Resolves rather than rejects, so JavaScript reads the failure from resultCode the same way
      // it reads SDK results.
      if (activity == null) {
        promise.resolve(mapOf("resultCode" to "600002", "msg" to "No activity available"))
        return@AsyncFunction
      }

      val helper = getOrCreateHelper()
      // Same seconds-to-milliseconds truncation as the prefetch calls, for example 5.0 becomes
      // 5000.
      val timeoutMs = (timeout * 1000).toInt()

      // When both maps exist, keys from the per-call map win. For example, a stored config of
      // {navText "A", logoHidden true} and a call config of {navText "B"} merge to navText "B"
      // with logoHidden true. The merged map is not written back to storedConfig.
      val mergedConfig = if (config != null && storedConfig != null) {
        storedConfig!! + config
      } else {
        // With only one map present that map is used; with neither, mergedConfig is null and the
        // default page style is left in place.
        config ?: storedConfig
      }

      mergedConfig?.let { cfg ->
        cfg["expandAuthPageCheckedScope"]?.let { if (it is Boolean) helper.expandAuthPageCheckedScope(it) }
        // expandAuthPageCheckedScope is applied only when its value is a real Boolean; every other
        // key is handled by buildAuthUIConfig.
        val authUIConfig = buildAuthUIConfig(cfg)
        helper.setAuthUIConfig(authUIConfig)
      }

      // Registered views are removed before any new ones are added, so views from an earlier call
      // are not shown again when this call's config leaves them out.
      helper.removeAuthRegisterViewConfig()
      // Converts the dp values below to pixels; on a density of 3.0, 80dp becomes 240px.
      val density = activity.resources.displayMetrics.density

      // Custom title
      val titleText = mergedConfig?.get("customTitleText") as? String
      // A blank or non-string customTitleText means no title view is added.
      if (titleText != null && titleText.isNotBlank()) {
        val titleView = TextView(activity).apply {
          text = titleText
          setTextColor(Color.parseColor("#1A1A1A"))
          textSize = 20f
          typeface = android.graphics.Typeface.DEFAULT_BOLD
          gravity = Gravity.CENTER
          layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
          ).apply {
            // The title sits 80dp below the top of the root view, for example 220px when density
            // is 2.75.
            topMargin = (80 * density).toInt()
          }
        }
        helper.addAuthRegistViewConfig("title_text",
          AuthRegisterViewConfig.Builder()
            .setView(titleView)
            .setRootViewId(0)
            .build()
        )
      }

      // Below privacy agreement "不同意" button
      helper.removePrivacyAuthRegisterViewConfig()
      // Privacy-dialog views are cleared the same way as the page views above, before the optional
      // disagree button is built.
      val privacyDisagreeText = mergedConfig?.get("privacyAlertDisagreeText") as? String
      if (privacyDisagreeText != null && privacyDisagreeText.isNotBlank()) {
        // Reads the same privacyAlertBtnHeight key that buildAuthUIConfig uses for the dialog
        // button, defaulting to 44, so the disagree text can be placed under that button.
        val btnHeight = (mergedConfig?.get("privacyAlertBtnHeight") as? Number)?.toInt() ?: 44
        val disagreeView = TextView(activity).apply {
          text = privacyDisagreeText
          setTextColor(Color.parseColor("#999999"))
          textSize = 14f
          gravity = Gravity.CENTER
          layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (36 * density).toInt()
          ).apply {
            // Offset is button height plus 45dp. With the default 44 at density 3.0 this gives (44
            // + 45) * 3 = 267px, and the view itself is 36 * 3 = 108px tall.
            topMargin = ((btnHeight + 45) * density).toInt()
          }
        }
        // Registered under root view id 2, unlike the page views, which use 0; the click behavior
        // comes from oneClickCustomInterface with the same helper.
        helper.addPrivacyAuthRegistViewConfig("disagree_btn",
          AuthRegisterViewConfig.Builder()
            .setView(disagreeView)
            .setRootViewId(2)
            .setCustomInterface(oneClickCustomInterface(helper))
            .build()
        )
      }

      // Custom switch button
      val customBtnHolder = booleanArrayOf(false)
      // One-element array, so the same mutable flag is shared by customSwitchInterface and
      // oneClickTokenListener below; both receive this exact array.
      val customSwitchText = mergedConfig?.get("customSwitchBtnText") as? String
      if (customSwitchText != null && customSwitchText.isNotBlank()) {
        // A missing or non-string color falls back to the default hex.
        val colorStr = mergedConfig?.get("customSwitchBtnColor") as? String ?: "#1ABBDC"
        // An unparseable color string also falls back to the default hex instead of throwing.
        val txtColor = try { Color.parseColor(colorStr) } catch (_: Exception) { Color.parseColor("#1ABBDC") }
        val txtSize = (mergedConfig?.get("customSwitchBtnSize") as? Number)?.toFloat() ?: 14f
        // Distance from the bottom of the root view, in dp; the default is 55, which is 165px at
        // density 3.0.
        val offsetYB = (mergedConfig?.get("customSwitchBtnOffsetYB") as? Number)?.toInt() ?: 55

        val customBtn = TextView(activity).apply {
          text = customSwitchText
          setTextColor(txtColor)
          textSize = txtSize
          gravity = Gravity.CENTER
          layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
          ).apply {
            // Anchored to the bottom, so the position does not depend on the page's height.
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            bottomMargin = (offsetYB * density).toInt()
          }
        }
        helper.addAuthRegistViewConfig("custom_switch_btn",
          AuthRegisterViewConfig.Builder()
            .setView(customBtn)
            .setRootViewId(0)
            .setCustomInterface(customSwitchInterface(customBtnHolder, promise, helper))
            .build()
        )
      }

      helper.setAuthPageUseDayLight(true)
      helper.keepAuthPageLandscapeFullSreen(true)

      // The token listener is set after all views are registered and just before getLoginToken. It
      // gets the shared switch flag, the module, the promise and the helper.
      helper.setAuthListener(oneClickTokenListener(customBtnHolder, this@AliyunPhoneAuthModule, promise, helper))
      helper.getLoginToken(activity, timeoutMs)
    }

    // MARK: dismissLoginPage

    AsyncFunction("dismissLoginPage") { _: Boolean, promise: Promise ->
      authHelper?.quitLoginPage()
      // Resolves with null even when no helper exists yet; the boolean argument is ignored.
      promise.resolve(null)
    }

    // MARK: Verify

    AsyncFunction("accelerateVerify") { timeout: Double, promise: Promise ->
      getOrCreateHelper().accelerateVerify((timeout * 1000).toInt(), accelerateVerifyListener(promise))
    }

    AsyncFunction("getVerifyToken") { timeout: Double, promise: Promise ->
      val helper = getOrCreateHelper()
      // As with checkEnvAvailable, the listener is replaced before each request so this promise
      // receives the verify token result.
      helper.setAuthListener(verifyTokenListener(helper, promise, this@AliyunPhoneAuthModule))
      helper.getVerifyToken((timeout * 1000).toInt())
    }

    // MARK: Checkbox

    Function("setCheckboxChecked") { isChecked: Boolean ->
      authHelper?.setProtocolChecked(isChecked)
    }

    // Reports false when no helper has been created yet.
    Function("queryCheckboxChecked") { authHelper?.queryCheckBoxIsChecked() ?: false }

    // MARK: Loading

    Function("hideLoginLoading") { authHelper?.hideLoginLoading() }

    // Like hideLoginLoading, returns null without creating a helper when none exists.
    Function("closePrivacyAlertView") { authHelper?.quitPrivacyPage() }

    // MARK: Logging

    Function("setLoggerEnabled") { enabled: Boolean -> getOrCreateHelper().reporter?.setLoggerEnable(enabled) }

    // MARK: Environment Info

    Function("getCurrentCarrierName") { getOrCreateHelper().currentCarrierName ?: "" }

    Function("getNetworkType") {
      // networkType is treated as a bit mask. The mobile bit is tested first, so a value with both
      // the mobile and wifi bits set reports "2"; with neither bit set it reports "0".
      val type = getOrCreateHelper().networkType
      when {
        (type and PhoneNumberAuthHelper.NETWORK_TYPE_MOBILE) != 0 -> "2"
        (type and PhoneNumberAuthHelper.NETWORK_TYPE_WIFI) != 0 -> "3"
        else -> "0"
      }
    }

    Function("hasSIMCard") {
      true
    }

    Function("isCellularEnabled") {
      // True whenever the mobile bit is set in networkType, regardless of the wifi bit.
      val type = getOrCreateHelper().networkType
      (type and PhoneNumberAuthHelper.NETWORK_TYPE_MOBILE) != 0
    }

    Function("isWWANOpen") { false }
  }

  /** Closes the login page when the activity that opened it (the current one) is destroyed. */
  private inner class HelperLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    /**
     * Compares by identity with the activity that is current at the moment of destruction, so
     * destroying any other activity leaves the login page open.
     */
    override fun onActivityDestroyed(activity: Activity) {
      if (activity === getCurrentActivity()) authHelper?.quitLoginPage()
    }

    /**
     * The remaining callbacks are required by ActivityLifecycleCallbacks and do nothing.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
  }

  // MARK: - Standalone helpers

  fun parseTokenRet(json: String?, fallbackCode: String = "600010", fallbackMsg: String = "unknown error"): Map<String, Any?> {
    // A null input yields the fallback code and message.
    json ?: return mapOf("resultCode" to fallbackCode, "msg" to fallbackMsg)
    // A blank string is treated like null.
    if (json.isBlank()) return mapOf("resultCode" to fallbackCode, "msg" to fallbackMsg)
    return try {
      // JSONObject.get returns nested objects and arrays as JSONObject or JSONArray, so nested
      // values are not turned into maps.
      val obj = org.json.JSONObject(json)
      val map = mutableMapOf<String, Any?>()
      for (key in obj.keys()) {
        // Explicit JSON nulls (JSONObject.NULL) become Kotlin null in the map.
        map[key] = if (obj.isNull(key)) null else obj.get(key)
      }
      // Renames code to resultCode only when resultCode is absent. For example,
      // {"code":"600000","token":"t"} becomes {resultCode "600000", token "t"}; if both keys
      // exist, both are kept unchanged.
      if (map.containsKey("code") && !map.containsKey("resultCode")) {
        map["resultCode"] = map.remove("code")
      }
      map
    } catch (_: Exception) {
      // Text that is not valid JSON keeps the fallback code, but the raw input becomes msg instead
      // of fallbackMsg.
      mapOf("resultCode" to fallbackCode, "msg" to json)
    }
  }

  private fun parseColor(hex: String?): Int? {
    // Null and blank strings return null, so callers skip the setter rather than passing a default
    // color.
    if (hex.isNullOrBlank()) return null
    return try {
      // Accepts the formats Color.parseColor understands, such as #RRGGBB and #AARRGGBB; anything
      // else throws IllegalArgumentException, which becomes null.
      Color.parseColor(hex)
    } catch (_: IllegalArgumentException) {
      null
    }
  }

  private fun parseGravity(alignment: String?): Int {
    // Matching ignores case, so "LEFT" and "left" both give Gravity.LEFT; unknown values and null
    // give CENTER.
    return when (alignment?.lowercase()) {
      "left" -> Gravity.LEFT
      "right" -> Gravity.RIGHT
      "center" -> Gravity.CENTER
      else -> Gravity.CENTER
    }
  }

  private fun parsePrivacyItem(obj: Any?): Pair<String, String>? {
    // Returns null unless the value is a map whose name and url are both strings; the caller then
    // skips that privacy item.
    val map = obj as? Map<*, *> ?: return null
    val name = map["name"] as? String ?: return null
    val url = map["url"] as? String ?: return null
    return name to url
  }

  /**
   * Each key is applied only when present with the expected type, so a wrong type, such as the
   * string "20" for numberSize, is silently ignored. Numbers are truncated with toInt, so 14.7
   * becomes 14. Animation pairs need exactly two strings after non-strings are filtered out: ["a",
   * 1, "b"] is accepted as ("a", "b"). Corner radii drop non-numbers and are skipped when nothing
   * remains.
   */
  private fun buildAuthUIConfig(config: Map<String, Any?>): AuthUIConfig {
    val builder = AuthUIConfig.Builder()

    (config["statusBarHidden"] as? Boolean)?.let { builder.setStatusBarHidden(it) }
    // Color keys throughout go through parseColor, so invalid or blank hex strings leave the SDK
    // default in place.
    parseColor(config["statusBarColor"] as? String)?.let { builder.setStatusBarColor(it) }
    (config["lightStatusBar"] as? Boolean)?.let { builder.setLightColor(it) }

    (config["navHidden"] as? Boolean)?.let { builder.setNavHidden(it) }
    parseColor(config["navColor"] as? String)?.let { builder.setNavColor(it) }
    (config["navText"] as? String)?.let { builder.setNavText(it) }
    parseColor(config["navTextColor"] as? String)?.let { builder.setNavTextColor(it) }
    (config["navTextSize"] as? Number)?.let { builder.setNavTextSizeDp(it.toInt()) }
    (config["navReturnImgPath"] as? String)?.let { builder.setNavReturnImgPath(it) }
    (config["navReturnHidden"] as? Boolean)?.let { builder.setNavReturnHidden(it) }

    parseColor(config["webNavColor"] as? String)?.let { builder.setWebNavColor(it) }
    parseColor(config["webNavTextColor"] as? String)?.let { builder.setWebNavTextColor(it) }
    (config["webNavTextSize"] as? Number)?.let { builder.setWebNavTextSizeDp(it.toInt()) }
    (config["webNavReturnImgPath"] as? String)?.let { builder.setWebNavReturnImgPath(it) }
    parseColor(config["webViewStatusBarColor"] as? String)?.let { builder.setWebViewStatusBarColor(it) }

    (config["logoImgPath"] as? String)?.let { builder.setLogoImgPath(it) }
    (config["logoHidden"] as? Boolean)?.let { builder.setLogoHidden(it) }
    (config["logoWidth"] as? Number)?.let { builder.setLogoWidth(it.toInt()) }
    (config["logoHeight"] as? Number)?.let { builder.setLogoHeight(it.toInt()) }
    (config["logoOffsetY"] as? Number)?.let { builder.setLogoOffsetY(it.toInt()) }

    (config["sloganText"] as? String)?.let { builder.setSloganText(it) }
    parseColor(config["sloganTextColor"] as? String)?.let { builder.setSloganTextColor(it) }
    (config["sloganTextSize"] as? Number)?.let { builder.setSloganTextSizeDp(it.toInt()) }
    (config["sloganHidden"] as? Boolean)?.let { builder.setSloganHidden(it) }
    (config["sloganOffsetY"] as? Number)?.let { builder.setSloganOffsetY(it.toInt()) }
    (config["sloganOffsetYB"] as? Number)?.let { builder.setSloganOffsetY_B(it.toInt()) }

    parseColor(config["numberColor"] as? String)?.let { builder.setNumberColor(it) }
    (config["numberSize"] as? Number)?.let { builder.setNumberSizeDp(it.toInt()) }
    (config["numberOffsetY"] as? Number)?.let { builder.setNumFieldOffsetY(it.toInt()) }
    (config["numberOffsetYB"] as? Number)?.let { builder.setNumFieldOffsetY_B(it.toInt()) }

    (config["loginBtnText"] as? String)?.let { builder.setLogBtnText(it) }
    // In this login-button group, autoHideLoginLoading is inverted before use: true calls
    // setHiddenLoading(false).
    parseColor(config["loginBtnTextColor"] as? String)?.let { builder.setLogBtnTextColor(it) }
    (config["loginBtnTextSize"] as? Number)?.let { builder.setLogBtnTextSizeDp(it.toInt()) }
    (config["loginBtnBgImgPath"] as? String)?.let { builder.setLogBtnBackgroundPath(it) }
    (config["autoHideLoginLoading"] as? Boolean)?.let { builder.setHiddenLoading(!it) }
    (config["loginBtnWidth"] as? Number)?.let { builder.setLogBtnWidth(it.toInt()) }
    (config["loginBtnHeight"] as? Number)?.let { builder.setLogBtnHeight(it.toInt()) }
    (config["loginBtnOffsetY"] as? Number)?.let { builder.setLogBtnOffsetY(it.toInt()) }
    (config["loginBtnOffsetYB"] as? Number)?.let { builder.setLogBtnOffsetY_B(it.toInt()) }
    (config["loginBtnMarginLeftAndRight"] as? Number)?.let { builder.setLogBtnMarginLeftAndRight(it.toInt()) }
    (config["logBtnToastHidden"] as? Boolean)?.let { builder.setLogBtnToastHidden(it) }

    (config["changeBtnText"] as? String)?.let { builder.setSwitchAccText(it) }
    parseColor(config["changeBtnTextColor"] as? String)?.let { builder.setSwitchAccTextColor(it) }
    (config["changeBtnTextSize"] as? Number)?.let { builder.setSwitchAccTextSizeDp(it.toInt()) }
    (config["changeBtnHidden"] as? Boolean)?.let { builder.setSwitchAccHidden(it) }
    (config["changeBtnOffsetY"] as? Number)?.let { builder.setSwitchOffsetY(it.toInt()) }
    (config["changeBtnOffsetYB"] as? Number)?.let { builder.setSwitchOffsetY_B(it.toInt()) }

    (config["checkboxHidden"] as? Boolean)?.let { builder.setCheckboxHidden(it) }
    (config["checkboxChecked"] as? Boolean)?.let { builder.setPrivacyState(it) }
    (config["checkboxWidth"] as? Number)?.let { builder.setCheckBoxWidth(it.toInt()) }
    (config["checkboxHeight"] as? Number)?.let { builder.setCheckBoxHeight(it.toInt()) }
    (config["uncheckedImgPath"] as? String)?.let { builder.setUncheckedImgPath(it) }
    (config["checkedImgPath"] as? String)?.let { builder.setCheckedImgPath(it) }

    // Each of the three privacy slots is set only when both its name and url are strings.
    parsePrivacyItem(config["privacyOne"])?.let { builder.setAppPrivacyOne(it.first, it.second) }
    parsePrivacyItem(config["privacyTwo"])?.let { builder.setAppPrivacyTwo(it.first, it.second) }
    parsePrivacyItem(config["privacyThree"])?.let { builder.setAppPrivacyThree(it.first, it.second) }
    val baseColor = parseColor(config["privacyTextColor"] as? String)
    val linkColor = parseColor(config["privacyLinkColor"] as? String)
    // Both colors are passed when both parse. If only one parses, it is used for the base text and
    // the links alike; for example, only a link color of #FF0000 makes all privacy text red.
    if (baseColor != null && linkColor != null) {
      builder.setAppPrivacyColor(baseColor, linkColor)
    } else if (baseColor != null) {
      builder.setAppPrivacyColor(baseColor, baseColor)
    } else if (linkColor != null) {
      builder.setAppPrivacyColor(linkColor, linkColor)
    }
    // The per-item colors below are separate keys, applied after the shared base and link colors.
    parseColor(config["privacyOneColor"] as? String)?.let { builder.setPrivacyOneColor(it) }
    parseColor(config["privacyTwoColor"] as? String)?.let { builder.setPrivacyTwoColor(it) }
    parseColor(config["privacyThreeColor"] as? String)?.let { builder.setPrivacyThreeColor(it) }
    parseColor(config["privacyOperatorColor"] as? String)?.let { builder.setPrivacyOperatorColor(it) }
    (config["privacyTextSize"] as? Number)?.let { builder.setPrivacyTextSizeDp(it.toInt()) }
    (config["privacyAlignment"] as? String)?.let { builder.setProtocolGravity(parseGravity(it)) }
    (config["privacyPreText"] as? String)?.let { builder.setPrivacyBefore(it) }
    (config["privacySufText"] as? String)?.let { builder.setPrivacyEnd(it) }
    (config["vendorPrivacyPrefix"] as? String)?.let { builder.setVendorPrivacyPrefix(it) }
    (config["vendorPrivacySuffix"] as? String)?.let { builder.setVendorPrivacySuffix(it) }
    (config["privacyOffsetY"] as? Number)?.let { builder.setPrivacyOffsetY(it.toInt()) }
    (config["privacyOffsetYB"] as? Number)?.let { builder.setPrivacyOffsetY_B(it.toInt()) }
    (config["privacyMargin"] as? Number)?.let { builder.setPrivacyMargin(it.toInt()) }
    (config["protocolShakePath"] as? String)?.let { builder.setProtocolShakePath(it) }

    (config["authPageActIn"] as? List<*>)?.filterIsInstance<String>()?.let { if (it.size == 2) builder.setAuthPageActIn(it[0], it[1]) }
    (config["authPageActOut"] as? List<*>)?.filterIsInstance<String>()?.let { if (it.size == 2) builder.setAuthPageActOut(it[0], it[1]) }

    (config["pageBackgroundPath"] as? String)?.let { builder.setPageBackgroundPath(it) }

    (config["dialogWidth"] as? Number)?.let { builder.setDialogWidth(it.toInt()) }
    (config["dialogHeight"] as? Number)?.let { builder.setDialogHeight(it.toInt()) }
    (config["dialogOffsetX"] as? Number)?.let { builder.setDialogOffsetX(it.toInt()) }
    (config["dialogOffsetY"] as? Number)?.let { builder.setDialogOffsetY(it.toInt()) }
    (config["dialogBottom"] as? Boolean)?.let { builder.setDialogBottom(it) }
    (config["dialogAlpha"] as? Number)?.let { builder.setDialogAlpha(it.toFloat()) }
    (config["tapAuthPageMaskClosePage"] as? Boolean)?.let { builder.setTapAuthPageMaskClosePage(it) }

    (config["privacyAlertIsNeedShow"] as? Boolean)?.let { builder.setPrivacyAlertIsNeedShow(it) }
    (config["privacyAlertIsNeedAutoLogin"] as? Boolean)?.let { builder.setPrivacyAlertIsNeedAutoLogin(it) }

    (config["privacyAlertCornerRadiusArray"] as? List<*>)?.filterIsInstance<Number>()?.map { it.toInt() }?.toIntArray()?.let { if (it.isNotEmpty()) builder.setPrivacyAlertCornerRadiusArray(it) }
    // A color that fails to parse leaves the dialog background at the SDK default.
    parseColor(config["privacyAlertBackgroundColor"] as? String)?.let { builder.setPrivacyAlertBackgroundColor(it) }
    (config["privacyAlertAlpha"] as? Number)?.let { builder.setPrivacyAlertAlpha(it.toFloat()) }

    (config["privacyAlertMaskAlpha"] as? Number)?.let { builder.setPrivacyAlertMaskAlpha(it.toFloat()) }
    parseColor(config["privacyAlertMaskColor"] as? String)?.let { builder.setPrivacyAlertMaskColor(it) }
    (config["privacyAlertMaskIsNeedShow"] as? Boolean)?.let { builder.setPrivacyAlertMaskIsNeedShow(it) }
    (config["tapPrivacyAlertMaskCloseAlert"] as? Boolean)?.let { builder.setTapPrivacyAlertMaskCloseAlert(it) }

    (config["privacyAlertTitleContent"] as? String)?.let { builder.setPrivacyAlertTitleContent(it) }
    // The dialog title alignment a few keys further down uses parseGravity, so unknown strings
    // center the title.
    parseColor(config["privacyAlertTitleColor"] as? String)?.let { builder.setPrivacyAlertTitleColor(it) }
    (config["privacyAlertTitleTextSize"] as? Number)?.let { builder.setPrivacyAlertTitleTextSize(it.toInt()) }
    parseColor(config["privacyAlertTitleBackgroundColor"] as? String)?.let { builder.setPrivacyAlertTitleBackgroundColor(it) }
    (config["privacyAlertTitleAlignment"] as? String)?.let { builder.setPrivacyAlertTitleAlignment(parseGravity(it)) }
    (config["privacyAlertTitleOffsetY"] as? Number)?.let { builder.setPrivacyAlertTitleOffsetY(it.toInt()) }

    (config["privacyAlertContentTextSize"] as? Number)?.let { builder.setPrivacyAlertContentTextSize(it.toInt()) }
    // The content background, base and link colors are three independent keys, each skipped when
    // its value does not parse.
    parseColor(config["privacyAlertContentBackgroundColor"] as? String)?.let { builder.setPrivacyAlertContentBackgroundColor(it) }
    parseColor(config["privacyAlertContentBaseColor"] as? String)?.let { builder.setPrivacyAlertContentBaseColor(it) }
    parseColor(config["privacyAlertContentColor"] as? String)?.let { builder.setPrivacyAlertContentColor(it) }
    (config["privacyAlertContentAlignment"] as? String)?.let { builder.setPrivacyAlertContentAlignment(parseGravity(it)) }

    (config["privacyAlertBtnContent"] as? String)?.let { builder.setPrivacyAlertBtnContent(it) }
    // The button height key read a few lines below is the same one oneClickLogin uses to place the
    // disagree view.
    parseColor(config["privacyAlertBtnTextColor"] as? String)?.let { builder.setPrivacyAlertBtnTextColor(it) }
    (config["privacyAlertBtnTextSize"] as? Number)?.let { builder.setPrivacyAlertBtnTextSize(it.toInt()) }
    (config["privacyAlertBtnBgImgPath"] as? String)?.let { builder.setPrivacyAlertBtnBackgroundImgPath(it) }
    (config["privacyAlertBtnWidth"] as? Number)?.let { builder.setPrivacyAlertBtnWidth(it.toInt()) }
    (config["privacyAlertBtnHeight"] as? Number)?.let { builder.setPrivacyAlertBtnHeigth(it.toInt()) }
    (config["privacyAlertBtnHorizontalMargin"] as? Number)?.let { builder.setPrivacyAlertBtnHorizontalMargin(it.toInt()) }
    (config["privacyAlertBtnVerticalMargin"] as? Number)?.let { builder.setPrivacyAlertBtnVerticalMargin(it.toInt()) }
    (config["privacyAlertBtnOffsetY"] as? Number)?.let { builder.setPrivacyAlertBtnOffsetY(it.toInt()) }

    (config["privacyAlertContentHorizontalMargin"] as? Number)?.let { builder.setPrivacyAlertContentHorizontalMargin(it.toInt()) }
    (config["privacyAlertContentVerticalMargin"] as? Number)?.let { builder.setPrivacyAlertContentVerticalMargin(it.toInt()) }
    (config["privacyAlertContentMarginTop"] as? Number)?.let { builder.setPrivacyAlertContentMarginTop(it.toInt()) }
    (config["privacyAlertContentMarginBottom"] as? Number)?.let { builder.setPrivacyAlertContentMarginBottom(it.toInt()) }

    (config["privacyAlertCloseBtnShow"] as? Boolean)?.let { builder.setPrivacyAlertCloseBtnShow(it) }
    (config["privacyAlertCloseImgPath"] as? String)?.let { builder.setPrivacyAlertCloseImagPath(it) }

    // These dialog link colors are separate from the page-level privacy colors set earlier.
    parseColor(config["privacyAlertOperatorColor"] as? String)?.let { builder.setPrivacyAlertOperatorColor(it) }
    parseColor(config["privacyAlertOneColor"] as? String)?.let { builder.setPrivacyAlertOneColor(it) }
    parseColor(config["privacyAlertTwoColor"] as? String)?.let { builder.setPrivacyAlertTwoColor(it) }
    parseColor(config["privacyAlertThreeColor"] as? String)?.let { builder.setPrivacyAlertThreeColor(it) }
    (config["privacyAlertPreText"] as? String)?.let { builder.setPrivacyAlertBefore(it) }
    (config["privacyAlertSufText"] as? String)?.let { builder.setPrivacyAlertEnd(it) }

    (config["privacyAlertWidth"] as? Number)?.let { builder.setPrivacyAlertWidth(it.toInt()) }
    (config["privacyAlertHeight"] as? Number)?.let { builder.setPrivacyAlertHeight(it.toInt()) }
    (config["privacyAlertOffsetX"] as? Number)?.let { builder.setPrivacyAlertOffsetX(it.toInt()) }
    (config["privacyAlertOffsetY"] as? Number)?.let { builder.setPrivacyAlertOffsetY(it.toInt()) }

    // The builder is created fresh for each call, so keys left out of this config are not carried
    // over from an earlier login page.
    return builder.create()
  }
}
