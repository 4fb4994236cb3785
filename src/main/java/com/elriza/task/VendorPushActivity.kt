/*
 * Opens when a vendor push notification is tapped, both on first launch and on each later intent
 * delivered to it. It logs the payload, title and content extras, then checks the gttask and
 * gtaction extras. Both steps catch their own exceptions and only log them, so a malformed intent
 * cannot stop the activity from starting.
 */
package com.elriza.task

import android.content.Intent
import android.os.Bundle
import android.util.Log
import io.flutter.embedding.android.FlutterActivity

// 接收厂商推送通知点击的页面：记录推送数据并检查点击上报参数。
class VendorPushActivity : FlutterActivity() {

    companion object {
        private const val TAG = "VendorPushActivity"
    }

    // Activity 生命周期：先调用 super，再处理 Intent。
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 处理通过 Intent 传递的推送数据
        intent?.let { handlePushIntent(it) }
        // The possibly null intent is passed on as is; reportPushClick checks for null itself and
        // returns false in that case.
        reportPushClick(intent)
    }

    // 传给 activity 的消息
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handlePushIntent(intent)
        reportPushClick(intent)
    }

    private fun handlePushIntent(intent: Intent) {
        try {
            // 获取传递的推送数据
            val payload = intent.getStringExtra("payload")
            val title = intent.getStringExtra("title")
            val content = intent.getStringExtra("content")

            Log.d(TAG, "收到厂商推送点击:")
            Log.d(TAG, "payload = $payload")
            Log.d(TAG, "title = $title")
            Log.d(TAG, "content = $content")
        } catch (e: Exception) {
            Log.e(TAG, "处理推送Intent异常", e)
        }
    }

    /**
     * Returns true only when gttask and gtaction are both present and gtaction parses as an Int.
     * For example, "7" gives true, while "abc" or a missing gttask gives false. The outcome is
     * logged in every case.
     */
    private fun reportPushClick(intent: Intent?): Boolean {
        var reported = false
        if (intent != null) {
            try {
                // 获取推送任务ID和动作ID
                val taskid = intent.getStringExtra("gttask")
                val actionidStr = intent.getStringExtra("gtaction")
                // 检查 1.参数非空 2.是否转换为Int
                if (taskid != null && actionidStr != null) {
                    Log.d(TAG, "开始上报厂商推送点击数据")
                    Log.d(TAG, "taskid = $taskid")
                    Log.d(TAG, "gtaction = $actionidStr")
                    val actionid = actionidStr.toIntOrNull()
                    if (actionid != null) {
                        Log.d(TAG, "厂商推送点击事件: actionid = $actionid")
                        reported = true
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "上报厂商推送点击异常", e)
            }
        }
        Log.d(TAG, "厂商推送点击上报结果: $reported")
        return reported
    }
}
