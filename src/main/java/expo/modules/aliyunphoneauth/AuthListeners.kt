/*
 * Turns the phone-auth SDK's callbacks into resolved promises for the module: every outcome,
 * failures included, resolves with a map whose resultCode carries the outcome. The one-click
 * listener and the custom switch button share a one-element BooleanArray; the button sets it after
 * settling the promise, and the listener then ignores every later result. Listeners held by the
 * helper are cleared from it once they have settled their promise.
 */
package expo.modules.aliyunphoneauth

import com.mobile.auth.gatewayauth.CustomInterface
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.TokenResultListener

import expo.modules.kotlin.Promise

/**
 * Success and failure both resolve the parsed result, then the helper's listener is cleared so a
 * later result can't reach this promise.
 */
internal fun tokenResultListener(helper: PhoneNumberAuthHelper, promise: Promise, module: AliyunPhoneAuthModule) =
  object : TokenResultListener {
    override fun onTokenSuccess(ret: String?) = settle(ret)

    override fun onTokenFailed(ret: String?) = settle(ret)

    private fun settle(ret: String?) {
      promise.resolve(module.parseTokenRet(ret))
      helper.setAuthListener(null)
    }
  }

/**
 * Verification results settle and clean up exactly as token results do.
 */
internal fun verifyTokenListener(helper: PhoneNumberAuthHelper, promise: Promise, module: AliyunPhoneAuthModule) =
  tokenResultListener(helper, promise, module)

/**
 * Resolves without touching the helper; success carries the vendor string the SDK passed, which
 * may be null.
 */
internal fun preLoginListener(promise: Promise) = object : PreLoginResultListener {
  override fun onTokenSuccess(vendor: String?) {
    promise.resolve(mapOf("resultCode" to "600000", "vendor" to vendor))
  }

  // 600012 is the SDK's code for a failed prefetch.
  override fun onTokenFailed(vendor: String?, ret: String?) {
    promise.resolve(mapOf("resultCode" to "600012", "vendor" to vendor, "msg" to ret))
  }
}

/**
 * Accelerated verification resolves exactly like the login-page prefetch.
 */
internal fun accelerateVerifyListener(promise: Promise) = preLoginListener(promise)

/**
 * 600001 only says the login page is up, so it waits for the next result. Once the custom switch
 * button has settled the promise (customBtnHolder[0]), later results resolve nothing.
 */
internal fun oneClickTokenListener(
  customBtnHolder: BooleanArray,
  module: AliyunPhoneAuthModule,
  promise: Promise,
  helper: PhoneNumberAuthHelper
) = object : TokenResultListener {
  override fun onTokenSuccess(ret: String?) = settle(ret)

  override fun onTokenFailed(ret: String?) = settle(ret)

  private fun settle(ret: String?) {
    val result = module.parseTokenRet(ret)
    // Checked before resolving, so after the switch button, or on the 600001 notice, the promise
    // and the page are left alone.
    if (customBtnHolder[0] || result["resultCode"] == "600001") return
    promise.resolve(result)
    // The page closes and the listener is cleared only once a result has resolved the promise.
    helper.quitLoginPage()
    helper.setAuthListener(null)
  }
}

/** 700001 is the SDK's code for switching to another login method. */
internal fun customSwitchInterface(customBtnHolder: BooleanArray, promise: Promise, helper: PhoneNumberAuthHelper) =
  CustomInterface {
    // Set first, so oneClickTokenListener ignores every token result from here on.
    customBtnHolder[0] = true
    promise.resolve(mapOf("resultCode" to "700001", "msg" to "switch to another login method"))
    helper.quitLoginPage()
  }

/** The privacy alert's disagree button closes the alert. */
internal fun oneClickCustomInterface(helper: PhoneNumberAuthHelper) = CustomInterface { helper.quitPrivacyPage() }
