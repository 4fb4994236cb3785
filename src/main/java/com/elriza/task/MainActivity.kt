/*
 * Hosts the Flutter UI and registers the Live photo channel once the engine is configured.
 * Permission results go to that channel first.
 */
package com.elriza.task

import com.elriza.task.livephoto.LivePhotoChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

// Flutter 桥接页面：FlutterActivity 负责创建 Flutter 引擎并展示 Flutter UI。
class MainActivity : FlutterActivity() {
    /**
     * Stays null until configureFlutterEngine runs, so permission results arriving earlier fall
     * straight through to super.
     */
    private var livePhotoChannel: LivePhotoChannel? = null

    // 引擎配置完成后注册 Live 图通道。
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        livePhotoChannel = LivePhotoChannel.register(flutterEngine, this)
    }

    // 权限结果回调：先交给 Live 图通道处理，未被处理时再交给父类。
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        val consumed = livePhotoChannel?.onRequestPermissionsResult(requestCode, grantResults) ?: false
        if (!consumed) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
