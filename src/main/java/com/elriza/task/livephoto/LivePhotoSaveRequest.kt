/*
 * Input for VendorLivePhotoSaver.save, holding a package id, several file paths, and vendor and
 * preferred-mode strings.
 */
package com.elriza.task.livephoto

data class LivePhotoSaveRequest(
    val packageId: String,
    val coverPath: String,
    val motionPath: String,
    val metaPath: String,
    val motionPhotoPath: String,
    val precomposedPath: String,
    val vendor: String,
    val preferredMode: String,
)
