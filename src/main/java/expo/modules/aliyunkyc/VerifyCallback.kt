/*
 * Turns the SDK's verification response into a map and resolves the promise it was given with that
 * map.
 */
package expo.modules.aliyunkyc

import com.alipay.face.api.ZIMCallback
import com.alipay.face.api.ZIMResponse

import expo.modules.kotlin.Promise

internal class VerifyCallback(
  private val promise: Promise
) : ZIMCallback {
  override fun response(response: ZIMResponse?): Boolean {
    val resultMap = mutableMapOf<String, Any?>()

    // A null response still resolves, with code 1001 and a null reason; subMsg and videoFilePath
    // are added only when present.
    resultMap["code"] = response?.code ?: 1001
    resultMap["reason"] = response?.reason
    response?.retMessageSub?.let {
      resultMap["subMsg"] = it
    }
    response?.videoFilePath?.let {
      resultMap["videoFilePath"] = it
    }

    promise.resolve(resultMap)
    return true
  }
}
