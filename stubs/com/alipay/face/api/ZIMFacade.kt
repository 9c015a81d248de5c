// Stand-in for the face-verification SDK (the real one needs a camera and Aliyun's server), with
// only what AliyunKycModule and VerifyCallback call. It can't check a face here, so verify always
// answers with a failure built from what it was given; it never answers success.
package com.alipay.face.api

import android.content.Context
import android.os.Build
import org.json.JSONObject

class ZIMResponse(val code: Int, val reason: String?, val retMessageSub: String? = null, val videoFilePath: String? = null)

interface ZIMCallback {
  fun response(response: ZIMResponse?): Boolean
}

class ZIMFacade internal constructor() {
  fun verify(certifyId: String, useMsgBox: Boolean, extParams: Map<String, String>, callback: ZIMCallback) {
    val response = if (installedWay == null) {
      ZIMResponse(1001, "SDK not installed; certifyId $certifyId")
    } else {
      ZIMResponse(2006, "No face check here for certifyId $certifyId ($installedWay)", "extParams: $extParams")
    }
    // The callback runs at once, before verify returns, and useMsgBox is ignored; the real SDK
    // opens its camera page and answers later.
    callback.response(response)
  }

  companion object {
    /** "ipv4" or "ipv6" once install ran, else null. */
    var installedWay: String? = null

    @JvmStatic fun install(context: Context) {
      installedWay = "ipv4"
    }

    @JvmStatic fun installIPv6(context: Context) {
      installedWay = "ipv6"
    }

    @JvmStatic fun getMetaInfos(context: Context): String = JSONObject()
      .put("deviceType", "android")
      .put("deviceModel", Build.MODEL)
      .put("osVersion", Build.VERSION.RELEASE)
      .put("appName", context.packageName)
      .put("installed", installedWay != null)
      .toString()
  }
}

object ZIMFacadeBuilder {
  @JvmStatic fun create(context: Context) = ZIMFacade()
}
