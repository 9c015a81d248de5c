// Stand-in for the push SDK's base activity for opened notifications (no registry serves the SDK).
// The notification's payload is read from the intent's extras: "title", "summary" and "ext", a
// JSON object of string values. An intent with none of them is not push data; an "ext" that isn't
// a JSON object can't be parsed.
package com.alibaba.sdk.android.push

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import org.json.JSONException
import org.json.JSONObject

abstract class AndroidPopupActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val title = intent.getStringExtra("title")
    val summary = intent.getStringExtra("summary")
    val ext = intent.getStringExtra("ext")
    if (title == null && summary == null && ext == null) return onNotPushData(intent)
    val extMap = try {
      JSONObject(ext ?: "{}").let { json -> json.keys().asSequence().associateWithTo(mutableMapOf()) { json.getString(it) } }
    } catch (e: JSONException) {
      return onParseFailed(intent)
    }
    onSysNoticeOpened(title.orEmpty(), summary.orEmpty(), extMap)
  }

  protected abstract fun onSysNoticeOpened(title: String, summary: String, extMap: MutableMap<String, String>)

  protected open fun onNotPushData(intent: Intent) {}

  protected open fun onParseFailed(intent: Intent) {}
}
