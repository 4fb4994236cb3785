/*
 * Saves a Xiaomi live photo by delegating fully to AndroidMotionPhotoSaver, then rewriting only
 * the fields of the returned result.
 */
package com.elriza.task.livephoto

import android.content.Context

/**
 * 小米动态照片保存实现。
 *
 * 复用 [AndroidMotionPhotoSaver] 生成并写入 Motion Photo JPEG，
 * 再改写结果里的提示、分类和调试信息。
 */
class XiaomiLivePhotoSaver(
    private val context: Context
) : VendorLivePhotoSaver {

    override fun save(request: LivePhotoSaveRequest): LivePhotoSaveResult {
        // File generation and the gallery write both happen in this call. This class adds nothing
        // to the file itself.
        val result = AndroidMotionPhotoSaver(context).save(request)
        // On success, the message and format are replaced and the vendor tag is appended to the
        // debug info.
        if (result.success) {
            return result.copy(
                message = "已保存为小米动态照片",
                savedFormat = "vendor_live_photo",
                debugInfo = result.debugInfo + "; vendor=xiaomi; format=motion-photo-jpeg"
            )
        }

        // Failures keep the delegate's code and message, using defaults only for a null code or a
        // blank message.
        return result.copy(
            code = result.code ?: "xiaomi_motion_photo_failed",
            message = result.message.ifBlank { "小米动态照片保存失败" }
        )
    }
}
