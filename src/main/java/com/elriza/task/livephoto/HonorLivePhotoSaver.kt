package com.elriza.task.livephoto

import android.content.Context

class HonorLivePhotoSaver(private val context: Context) : VendorLivePhotoSaver {
    override fun save(request: LivePhotoSaveRequest): LivePhotoSaveResult {
        // Honor reuses the Huawei file layout; only the vendor tag in debugInfo and the success
        // message differ.
        return HuaweiLivePhotoSaver(context).saveHuaweiFamily(
            request = request,
            vendorName = "honor",
            successMessage = "已保存为荣耀动态照片",
        )
    }
}
