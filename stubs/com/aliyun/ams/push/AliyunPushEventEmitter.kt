// Stand-in for the push SDK's JavaScript event bridge (no registry serves it): events reach
// JavaScript through the Expo host stand-in that was started last.
package com.aliyun.ams.push

import expo.modules.kotlin.AppContext

object AliyunPushEvent {
  const val ON_NOTIFICATION_OPENED = "onNotificationOpened"
}

class AliyunPushEventEmitter private constructor() {
  fun sendEvent(name: String, params: Map<String, Any>) {
    AppContext.current?.sendEvent(name, params)
  }

  companion object {
    private val instance = AliyunPushEventEmitter()

    @JvmStatic fun getInstance() = instance
  }
}
