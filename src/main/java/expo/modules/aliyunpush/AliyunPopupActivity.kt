/*
 * Handles taps on system push notifications routed through the Aliyun push SDK. It sends the
 * title, summary and extras to JavaScript as a notification-opened event, opens the app's launcher
 * activity, and then closes itself. Intents that carry no push data, or whose payload cannot be
 * parsed, are only logged before the activity finishes.
 */
package expo.modules.aliyunpush

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.alibaba.sdk.android.push.AndroidPopupActivity
import com.aliyun.ams.push.AliyunPushEvent
import com.aliyun.ams.push.AliyunPushEventEmitter
import org.json.JSONObject

/**
 * 推送通知打开接收Activity
 */
class AliyunPopupActivity : AndroidPopupActivity() {

    companion object {
        private const val TAG = "AliyunPopupActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 不设置 setContentView
    }

    /**
     * 系统通知打开回调
     */
    override fun onSysNoticeOpened(title: String, summary: String, extMap: MutableMap<String, String>) {
        Log.i(TAG, "onSysNoticeOpened title=$title summary=$summary extras=$extMap")

        // 发事件到 JS（复用 AliyunPushEventEmitter）
        try {
            // The extras map becomes one JSON string, so the event carries only strings; for
            // example {id=7} is sent as {"id":"7"}.
            val extraJson = JSONObject(extMap).toString()
            AliyunPushEventEmitter.getInstance().sendEvent(
                AliyunPushEvent.ON_NOTIFICATION_OPENED,
                mapOf<String, Any>(
                    "title" to title,
                    "summary" to summary,
                    "extra" to extraJson
                )
            )
        } catch (e: Exception) {
            // A failed emit is only logged, so the launch below still runs.
            Log.e(TAG, "Failed to emit onNotificationOpened from popup", e)
        }

        // 跳转到主 Activity
        try {
            // This is null when the package has no launcher activity, and then the code only
            // finishes.
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) {
                // SINGLE_TOP reuses the main activity if it is already on top, instead of stacking
                // a new copy.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(launchIntent)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch main activity from popup", e)
        }

        // finish 自己
        finish()
    }

    override fun onNotPushData(intent: Intent) {
        super.onNotPushData(intent)
        Log.w(TAG, "onNotPushData: received non-push intent")
        finish()
    }

    override fun onParseFailed(intent: Intent) {
        super.onParseFailed(intent)
        Log.e(TAG, "onParseFailed: failed to parse push payload")
        finish()
    }
}
