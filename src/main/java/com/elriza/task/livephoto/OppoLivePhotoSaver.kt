/*
 * Saves an OPPO request by passing only its motion photo path and package id to
 * MotionPhotoMediaStoreSaver, together with fixed OPPO labels, so the request's cover and video
 * paths are never read here.
 */
package com.elriza.task.livephoto

import android.content.Context

// OPPO 动态照片：写入 Motion Photo JPEG，并标记相册的 o_is_live_photo 列。
class OppoLivePhotoSaver(private val context: Context) : VendorLivePhotoSaver {
    override fun save(request: LivePhotoSaveRequest): LivePhotoSaveResult {
        return MotionPhotoMediaStoreSaver(context).save(
            motionPhotoPath = request.motionPhotoPath,
            packageId = request.packageId,
            successMessage = "已保存为 OPPO 动态照片",
            savedFormat = "vendor_live_photo",
            debugSuffix = "vendor=oppo; format=motion-photo-jpeg",
            extraImageColumns = mapOf("o_is_live_photo" to "1"),
        )
    }
}
