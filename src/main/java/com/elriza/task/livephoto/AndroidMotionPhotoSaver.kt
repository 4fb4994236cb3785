/*
 * Saves a Live photo by passing its ready-made motion photo path and package id straight to
 * MotionPhotoMediaStoreSaver.
 */
package com.elriza.task.livephoto

import android.content.Context

// 通用保存方式：直接把 Motion Photo 文件写入 MediaStore。
class AndroidMotionPhotoSaver(private val context: Context) : VendorLivePhotoSaver {
    override fun save(request: LivePhotoSaveRequest): LivePhotoSaveResult {
        return MotionPhotoMediaStoreSaver(context).save(request.motionPhotoPath, request.packageId)
    }
}
