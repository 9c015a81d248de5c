/*
 * Exposes a face-verification SDK to JavaScript as an Expo module named AliyunKyc. install and
 * getMetaInfo work from the application context. The two config setters turn maps into JSON
 * strings held on the module instance, and verify reads them later, so configs only apply to
 * verify calls made after they are set. verify needs a current activity, builds extra parameters
 * from the stored configs and the mode map, starts the SDK flow on the UI thread, and hands the
 * promise to VerifyCallback to resolve.
 */
package expo.modules.aliyunkyc

import android.app.Activity

import com.alipay.face.api.ZIMFacade
import com.alipay.face.api.ZIMFacadeBuilder

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.json.JSONObject

class AliyunKycModule : Module() {

  internal var storedTxtConfig: String? = null
  internal var storedUiConfig: String? = null

  private val currentActivity: Activity?
    get() = appContext.currentActivity

  /**
   * Maps become JSON object text and strings pass through unchanged; anything else, including
   * null, yields null, which clears the stored config.
   */
  internal fun toJson(value: Any?): String? {
    return when (value) {
      null -> null
      is Map<*, *> -> JSONObject(value).toString()
      is String -> value
      else -> null
    }
  }

  override fun definition() = ModuleDefinition {
    Name("AliyunKyc")

    Function("install") { ipv6: Boolean? ->
      val context = appContext.reactContext?.applicationContext
        ?: throw IllegalStateException("Application context not available")
      if (ipv6 == true) {
        ZIMFacade.installIPv6(context)
      } else {
        ZIMFacade.install(context)
      }
    }

    AsyncFunction("getMetaInfo") { promise: Promise ->
      val context = appContext.reactContext?.applicationContext
        ?: throw IllegalStateException("Application context not available")
      promise.resolve(ZIMFacade.getMetaInfos(context))
    }

    Function("setCustomUIConfig") { config: Map<String, Any?> ->
      storedUiConfig = toJson(config)
    }

    Function("setCustomTxtConfig") { config: Map<String, Any?> ->
      storedTxtConfig = toJson(config)
    }

    AsyncFunction("verify") { certifyId: String, mode: Map<String, Any?>?, promise: Promise ->
      val activity = currentActivity
      // A missing activity resolves the promise rather than rejecting it, using the same code and
      // reason keys that VerifyCallback produces, so callers check one result shape.
      if (activity == null) {
        // Return error instead of throwing
        promise.resolve(
          mapOf(
            "code" to 1001,
            "reason" to "No activity available"
          )
        )
        return@AsyncFunction
      }

      // The verification flow is started on the UI thread; the callback resolves the promise
      activity.runOnUiThread {
        val zimFacade = ZIMFacadeBuilder.create(activity)
        val extParams = HashMap<String, String>()
        storedUiConfig?.let { extParams["customUIConfig"] = it }
        storedTxtConfig?.let { extParams["customTxtConfig"] = it }
        // Mode entries are written after the configs, so a mode key named customUIConfig or
        // customTxtConfig replaces the stored value; null values are skipped. For example 3.0
        // becomes "3", while 2.5 stays "2.5".
        mode?.forEach { (key, value) ->
          if (value != null) {
            // JavaScript numbers arrive as Double; whole ones are written without ".0".
            extParams[key] = if (value is Double && value % 1.0 == 0.0) value.toLong().toString() else value.toString()
          }
        }
        zimFacade.verify(certifyId, true, extParams, VerifyCallback(promise))
      }
    }
  }
}
