/*
 * Contract for turning a LivePhotoSaveRequest into a LivePhotoSaveResult.
 */
package com.elriza.task.livephoto

interface VendorLivePhotoSaver {
    fun save(request: LivePhotoSaveRequest): LivePhotoSaveResult
}
