/*
 * Builds a Huawei-style Live JPEG in an app cache file and saves that file through
 * MotionPhotoMediaStoreSaver. The JPEG is the cover image with the motion video and a fixed-layout
 * text tail appended. saveHuaweiFamily checks that both source files exist, composes the file, and
 * turns any thrown exception into a failed result. The vendor name and success message are
 * parameters so other savers can reuse the same path.
 */
package com.elriza.task.livephoto

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HuaweiLivePhotoSaver(private val context: Context) : VendorLivePhotoSaver {
    override fun save(request: LivePhotoSaveRequest): LivePhotoSaveResult {
        return saveHuaweiFamily(
            request = request,
            vendorName = "huawei",
            successMessage = "已保存为华为动态照片",
        )
    }

    fun saveHuaweiFamily(
        request: LivePhotoSaveRequest,
        vendorName: String,
        successMessage: String,
    ): LivePhotoSaveResult {
        val cover = File(request.coverPath)
        val motion = File(request.motionPath)
        // The cover is checked before the motion video, so when both are missing only the cover
        // error is returned.
        if (!cover.exists()) {
            return LivePhotoSaveResult(
                success = false,
                message = "Live 图封面不存在",
                code = "huawei_cover_missing",
                debugInfo = "cover=${request.coverPath}; exists=false",
            )
        }
        if (!motion.exists()) {
            return LivePhotoSaveResult(
                success = false,
                message = "Live 图动态视频不存在",
                code = "huawei_motion_missing",
                debugInfo = "motion=${request.motionPath}; exists=false",
            )
        }

        val outputDir = File(context.cacheDir, "elriza_live_photo/huawei").apply { mkdirs() }
        // Every character other than a letter, digit, underscore or hyphen becomes an underscore,
        // so "pkg.1/a" gives "pkg_1_a". The same id always maps to the same cache file, which
        // FileOutputStream truncates and rewrites on each save.
        val safePackageId = request.packageId.replace(Regex("[^A-Za-z0-9_-]"), "_")
        val output = File(outputDir, "huawei_$safePackageId.jpg")
        return try {
            composeHuaweiLiveJpeg(cover, motion, output)
            MotionPhotoMediaStoreSaver(context).save(
                motionPhotoPath = output.absolutePath,
                packageId = request.packageId,
                displayNameOverride = "IMG_${timestamp()}.jpg",
                successMessage = successMessage,
                savedFormat = "vendor_live_photo",
                debugSuffix = "vendor=$vendorName; format=huawei-live-jpeg; sourceCoverBytes=${cover.length()}; sourceMotionBytes=${motion.length()}",
            )
        } catch (error: Exception) {
            LivePhotoSaveResult(
                success = false,
                message = error.message ?: "华为动态照片生成失败",
                code = "huawei_live_compose_failed",
                debugInfo = "cover=${cover.absolutePath}; motion=${motion.absolutePath}; output=${output.absolutePath}",
            )
        }
    }

    private fun composeHuaweiLiveJpeg(cover: File, motion: File, output: File) {
        // 输出结构：JPEG 封面 + 1200 字节填充 + ctrace 标记 + 动态视频 + LIVE_<字节数> 尾部。
        FileOutputStream(output).use { out ->
            cover.inputStream().use { it.copyTo(out) }
            out.write(ByteArray(1200))
            out.write(byteArrayOf(0xac.toByte(), 0x04, 0x00, 0x00))
            out.write("ctrace".toByteArray(Charsets.US_ASCII))
            out.write(byteArrayOf(0, 0, 0, 0))
            motion.inputStream().use { it.copyTo(out) }
            out.write(huaweiLiveTail(motion.length()))
        }
    }

    /**
     * Builds exactly 60 ASCII bytes: a 40-character fixed header, then LIVE_ followed by the
     * motion length plus 20. For example, a 1000-byte motion gives "LIVE_1020", which is padded
     * with 11 spaces; anything past 60 characters is cut off.
     */
    private fun huaweiLiveTail(motionBytes: Long): ByteArray {
        val prefix = "v2_f14"
        val suffix = "0:500"
        val live = "LIVE_${motionBytes + 20L}"
        val source = prefix + " ".repeat(14) + suffix + " ".repeat(15) + live
        return source.padEnd(60, ' ').take(60).toByteArray(Charsets.US_ASCII)
    }

    private fun timestamp(): String {
        return SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    }
}
