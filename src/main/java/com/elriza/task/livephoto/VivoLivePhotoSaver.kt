/*
 * Turns a cover JPEG and a motion video into a vivo live photo, then hands the result to
 * MotionPhotoMediaStoreSaver for the gallery. save checks that both inputs exist, then branches on
 * API level. From Android 10 it builds one cache JPEG: an XMP APP1 segment goes just before the
 * scan data, and the video plus a vivo JSON tail are appended after the image. On Android 9 and
 * below it copies the cover into the cache and the video into DCIM/Camera; each is padded and ends
 * in a tail carrying one shared live id. Failures come back as an unsuccessful LivePhotoSaveResult
 * with a vivo-specific code.
 */
package com.elriza.task.livephoto

import android.content.Context
import android.os.Build
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlin.random.Random

/**
 * vivo 动态照片保存。
 *
 * Android 10 及以上：合成单个 JPEG（JPEG 头部 + XMP + 封面其余部分 + MP4 + vivo 元数据），
 * 再用 [MotionPhotoMediaStoreSaver] 落到相册。
 *
 * Android 9 及以下：分别生成带 vivo 尾部的封面 JPEG 和动态视频文件。
 */
class VivoLivePhotoSaver(
    private val context: Context
) : VendorLivePhotoSaver {

    override fun save(request: LivePhotoSaveRequest): LivePhotoSaveResult {
        val cover = File(request.coverPath)
        val motion = File(request.motionPath)

        // Inputs are checked before the version branch, so both paths can assume the files exist.
        // A missing file returns a result instead of throwing.
        if (!cover.exists()) {
            return LivePhotoSaveResult(
                success = false,
                message = "Live 图封面不存在",
                code = "vivo_cover_missing",
                debugInfo = "cover=${request.coverPath}; exists=false"
            )
        }
        if (!motion.exists()) {
            return LivePhotoSaveResult(
                success = false,
                message = "Live 图动态视频不存在",
                code = "vivo_motion_missing",
                debugInfo = "motion=${request.motionPath}; exists=false"
            )
        }

        // API 28 and below take the two-file legacy format. Everything newer falls through to the
        // single-JPEG path.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return saveLegacyVivoLivePhoto(
                request = request,
                cover = cover,
                motion = motion
            )
        }

        val outputDir = File(context.cacheDir, "elriza_live_photo/vivo").apply { mkdirs() }
        // Every character other than letters, digits, underscore and hyphen becomes an underscore,
        // so com.demo.app gives vivo_com_demo_app.jpg. The same package therefore reuses and
        // overwrites one cache file.
        val safePackage = request.packageId.replace(Regex("[^A-Za-z0-9_-]"), "_")
        val motionPhotoJpeg = File(outputDir, "vivo_$safePackage.jpg")
        val displayName = "IMG_${timestamp()}"
        // modernLivePhotoId returns a fixed string, so every modern save carries the same id in
        // the file tail and in the live_photo column.
        val motionPhotoId = modernLivePhotoId()

        // Any exception thrown while composing or saving, including the non-JPEG cover check,
        // becomes a vivo_live_compose_failed result.
        return try {
            composeModernVivoLivePhoto(
                cover = cover,
                output = motionPhotoJpeg,
                video = motion,
                motionPhotoId = motionPhotoId
            )
            // The id passed as the live_photo image column is the same value written into the file
            // tail.
            MotionPhotoMediaStoreSaver(context).save(
                motionPhotoPath = motionPhotoJpeg.absolutePath,
                packageId = request.packageId,
                displayNameOverride = "$displayName.jpg",
                successMessage = "已保存为 vivo 动态照片，相册可能需要几秒识别",
                savedFormat = "vendor_live_photo",
                debugSuffix = "vendor=vivo; format=vivo-modern-single-jpg; " +
                        "liveId=$motionPhotoId; project=${Build.PRODUCT}; " +
                        "sourceCoverBytes=${cover.length()}; sourceMotionBytes=${motion.length()}",
                extraImageColumns = mapOf("live_photo" to motionPhotoId)
            )
        } catch (err: Exception) {
            LivePhotoSaveResult(
                success = false,
                message = err.message ?: "vivo 动态照片生成失败",
                code = "vivo_live_compose_failed",
                debugInfo = "cover=${cover.absolutePath}; motion=${motion.absolutePath}; " +
                        "output=${motionPhotoJpeg.absolutePath}"
            )
        }
    }

    private fun composeModernVivoLivePhoto(
        cover: File,
        output: File,
        video: File,
        motionPhotoId: String
    ) {
        // Both files are read fully into memory. The tail is built before writing because its size
        // is needed for the XMP length.
        val coverBytes = cover.readBytes()
        if (!isJpeg(coverBytes)) throw IllegalArgumentException("Live 图封面必须是 JPEG 格式")

        val videoBytes = video.readBytes()
        val tailPayload = vivoTail(motionPhotoId)
        // Item:Length covers everything after the image, video plus tail: a 1,000,000-byte video
        // and a 400-byte tail give 1000400.
        val xmpSegment = vivoXmp((videoBytes.size + tailPayload.size).toLong())
        // The XMP segment is inserted just before the SOS marker, after all existing header
        // segments. findJpegScanStart throws if no SOS is found.
        val insertAt = findJpegScanStart(coverBytes)

        FileOutputStream(output).use { out ->
            // JPEG 头部 -> XMP -> 封面其余部分，
            // 末尾追加 MP4 和 vivo camera 元数据。
            out.write(coverBytes.copyOfRange(0, insertAt))
            out.write(xmpSegment)
            // This slice still ends with the cover's EOI, because isJpeg demanded FF D9 as the
            // last two bytes. As a result, the video and tail land after the image data.
            out.write(coverBytes.copyOfRange(insertAt, coverBytes.size))
            out.write(videoBytes)
            out.write(tailPayload)
        }
    }

    private fun saveLegacyVivoLivePhoto(
        request: LivePhotoSaveRequest,
        cover: File,
        motion: File
    ): LivePhotoSaveResult {
        // The cover copy goes to the cache for MediaStore insertion. The motion file is written
        // directly under DCIM/Camera, with no extension and the same display name as the cover.
        val outputDir = File(context.cacheDir, "elriza_live_photo/vivo_legacy").apply { mkdirs() }
        val displayName = "IMG_${timestamp()}"
        // One liveId goes into both tails and into the live_photo column, linking the cover and
        // the sidecar.
        val liveId = legacyLivePhotoId()
        // - IMG_xxx.jpg：封面 JPEG，正文后用 0x00 填充，再追加 vivo marker。
        // - IMG_xxx：动态视频，正文后用 0x69 填充，再追加 vivo marker。
        val coverJpeg = File(outputDir, "$displayName.jpg")
        val motionSidecar = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/$displayName")
            .apply { parentFile?.mkdirs() }

        return try {
            // The cover is zero-filled so that fill plus tail total 10202 bytes. The motion file
            // is filled with 0x69 up to 220 bytes.
            appendLegacyVivoTail(
                source = cover,
                output = coverJpeg,
                liveId = liveId,
                minTailBytes = 10202,
                fillByte = 0x00
            )
            appendLegacyVivoTail(
                source = motion,
                output = motionSidecar,
                liveId = liveId,
                minTailBytes = 220,
                fillByte = 0x69
            )

            // Only the cover JPEG goes through MediaStore. The sidecar has already been written in
            // place before this call.
            MotionPhotoMediaStoreSaver(context).save(
                motionPhotoPath = coverJpeg.absolutePath,
                packageId = request.packageId,
                displayNameOverride = "$displayName.jpg",
                successMessage = "已保存为 vivo 动态照片，相册可能需要几秒识别",
                savedFormat = "vendor_live_photo",
                debugSuffix = "vendor=vivo; format=legacy-vivo-live-photo-pair; " +
                        "sidecar=$displayName$liveId; sourceCoverBytes=${cover.length()}; " +
                        "sourceMotionBytes=${motion.length()}",
                extraImageColumns = mapOf("live_photo" to liveId)
            )
        } catch (err: Exception) {
            LivePhotoSaveResult(
                success = false,
                message = err.message ?: "vivo 动态照片生成失败",
                code = "vivo_legacy_live_compose_failed",
                debugInfo = "cover=${cover.absolutePath}; motion=${motion.absolutePath}; " +
                        "jpeg=${coverJpeg.absolutePath}${motionSidecar.absolutePath}"
            )
        }
    }

    private fun composeVivoLiveJpeg(cover: File, output: File, liveId: String) {
        val coverBytes = cover.readBytes()
        if (!isJpeg(coverBytes)) throw IllegalArgumentException("Live 图封面必须是 JPEG 格式")

        FileOutputStream(output).use { out ->
            // 去掉原始 JPEG 的 EOI 后重新写入 EOI，再把 vivo marker 追加到末尾。
            out.write(coverBytes.copyOfRange(0, coverBytes.size - 2))
            out.write(0xFF)
            out.write(0xD9)
            out.write(vivoTail(liveId))
        }
    }

    /**
     * Only the video item's Length varies. The primary image item is declared with Length 0, and
     * both paddings are 0.
     */
    private fun vivoXmp(videoLength: Long): ByteArray {
        val xmp = """
            <x:xmpmeta xmlns:x="adobe:ns:meta/" x:xmptk="Adobe XMP Core 5.1.0-jc003">
              <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
                <rdf:Description rdf:about=""
                    xmlns:GCamera="http://ns.google.com/photos/1.0/camera/"
                    xmlns:VCamera="http://ns.vivo.com/photos/1.0/camera/"
                    xmlns:Container="http://ns.google.com/photos/1.0/container/"
                    xmlns:Item="http://ns.google.com/photos/1.0/container/item/"
                  GCamera:MotionPhoto="1"
                  GCamera:MotionPhotoVersion="1"
                  GCamera:MotionPhotoPresentationTimestampUs="0"
                  VCamera:VMotionPhotoVersion="1"
                  VCamera:VMotionPhotoSource="1"
                  VCamera:VMediaKitVersion="1.0.0.5">
                  <Container:Directory>
                    <rdf:Seq>
                      <rdf:li rdf:parseType="Resource">
                        <Container:Item
                          Item:Mime="image/jpeg"
                          Item:Semantic="Primary"
                          Item:Length="0"
                          Item:Padding="0"/>
                      </rdf:li>
                      <rdf:li rdf:parseType="Resource">
                        <Container:Item
                          Item:Mime="video/mp4"
                          Item:Semantic="MotionPhoto"
                          Item:Length="$videoLength"
                          Item:Padding="0"/>
                      </rdf:li>
                    </rdf:Seq>
                  </Container:Directory>
                </rdf:Description>
              </rdf:RDF>
            </x:xmpmeta>
            """.trimIndent()

        return buildApp1XmpSegment(xmp)
    }

    /**
     * Produces FF E1, a big-endian length, the XMP namespace with a NUL terminator, then the UTF-8
     * XMP. The length counts its own two bytes plus the data but not the marker. A 28-byte
     * namespace plus NUL plus a 2000-byte payload give 2029, so length 2031 is written as 07 EF.
     */
    private fun buildApp1XmpSegment(xmp: String): ByteArray {
        val namespace = "http://ns.adobe.com/xap/1.0/".toByteArray(Charsets.ISO_8859_1)
        val payload = xmp.toByteArray(Charsets.UTF_8)
        val segmentData = ByteArray(namespace.size + 1 + payload.size).also { bytes ->
            System.arraycopy(namespace, 0, bytes, 0, namespace.size)
            bytes[namespace.size] = 0
            System.arraycopy(payload, 0, bytes, namespace.size + 1, payload.size)
        }
        val segmentLength = segmentData.size + 2
        // A segment length field is 16 bits, so XMP too large for one APP1 segment is rejected.
        if (segmentLength > 0xFFFF) throw IllegalArgumentException("xmp segment is too large")
        return byteArrayOf(0xFF.toByte(), 0xE1.toByte(), (segmentLength shr 8).toByte(), segmentLength.toByte()) + segmentData
    }

    private fun vivoTail(liveId: String): ByteArray {
        // The JSON is framed by the literal vivo before it and the live id after it. Model and
        // product come from the running device.
        val json = """vivo{"com.android.camera.joint.fullview.orientation":0,"com.android.camera.fisheye":-1,"com.android.camera.takenmodel":"${Build.MODEL}","com.android.camera.watermarkVersion":null,"com.android.camera.camerafacing":"1","com.android.camera.moduleid":"portrait","version":2104,"com.android.camera.livephoto":"$liveId","com.android.camera.project":"${Build.PRODUCT}","com.android.camera.joint.fullview":false}$liveId"""
        val prefix = "".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // ISO-8859-1 gives one byte per character, and characters outside Latin-1 in Build.MODEL
        // or PRODUCT become question marks.
        return json.toByteArray(Charsets.ISO_8859_1) + prefix
    }

    private fun appendLegacyVivoTail(
        source: File,
        output: File,
        liveId: String,
        minTailBytes: Int,
        fillByte: Int
    ) {
        val payload = legacyVivoTail(liveId)
        // Fill tops up the tail so that fill plus payload equals minTailBytes, e.g. a 40-byte
        // payload with 220 gives 180 fill bytes. A payload longer than minTailBytes gets no fill
        // rather than a negative count.
        val fillCount = (minTailBytes - payload.size).coerceAtLeast(0)

        FileOutputStream(output).use { out ->
            source.inputStream().use { input ->
                input.copyTo(out)
            }
            repeat(fillCount) {
                out.write(fillByte)
            }
            out.write(payload)
        }
    }

    private fun legacyVivoTail(liveId: String): ByteArray {
        val prefix = "".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // The legacy tail starts with a slash followed by the live id.
        return "/$liveId".toByteArray(Charsets.ISO_8859_1) + prefix
    }

    /**
     * Requires SOI as the first two bytes and EOI as the last two. A cover shorter than 4 bytes,
     * or with data after EOI, is rejected.
     */
    private fun isJpeg(bytes: ByteArray): Boolean {
        return bytes.size >= 4 &&
                bytes[0].toUnsignedInt() == 0xFF &&
                bytes[1].toUnsignedInt() == 0xD8 &&
                bytes[bytes.size - 2].toUnsignedInt() == 0xFF &&
                bytes[bytes.size - 1].toUnsignedInt() == 0xD9
    }

    /**
     * Walks marker segments from just after SOI and returns the index of the FF before SOS. Non-FF
     * bytes are stepped over one at a time, and runs of FF fill are skipped. Markers 01 and D0–D7
     * have no length; others are skipped by their big-endian length, which includes its own two
     * bytes. For example, FF E0 00 10 at index 2 moves offset to 20.
     */
    private fun findJpegScanStart(bytes: ByteArray): Int {
        var offset = 2
        while (offset + 4 < bytes.size) {
            if (bytes[offset].toUnsignedInt() != 0xFF) {
                offset++
                continue
            }

            while (offset < bytes.size && bytes[offset].toUnsignedInt() == 0xFF) {
                offset++
            }
            if (offset >= bytes.size) break

            val marker = bytes[offset].toUnsignedInt()
            // This points at the last FF of the run, so the full SOS marker stays after the
            // inserted XMP.
            val markerOffset = offset - 1
            offset++
            if (marker == 0xDA) return markerOffset
            // Reaching EOI, a length below 2, or a segment running past the end stops the walk and
            // falls through to the throw.
            if (marker == 0xD9) break
            if (marker == 0x01 || marker in 0xD0..0xD7) continue

            if (offset + 2 > bytes.size) break
            val length = (bytes[offset].toUnsignedInt() shl 8) + bytes[offset + 1].toUnsignedInt()
            if (length < 2) break
            offset += length
            if (offset > bytes.size) break
        }
        throw IllegalArgumentException("无法定位 JPEG 扫描段")
    }

    private fun modernLivePhotoId(): String {
        return "motionphoto00010000000000000"
    }

    private fun legacyLivePhotoId(): String {
        // Each random byte taken modulo 100 becomes two digits, e.g. 0xC8 (200) gives 00. The id
        // is therefore a millisecond timestamp followed by 16 digits.
        val suffix = Random.nextBytes(8).joinToString("") { byte ->
            String.format("%02d", byte.toUnsignedInt() % 100)
        }
        return System.currentTimeMillis().toString() + suffix
    }

    private fun timestamp(): String {
        // Second resolution in the default time zone, so saves within the same second share a
        // display name.
        return java.text.SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
            .format(java.util.Date())
    }

    private fun Byte.toUnsignedInt(): Int = toInt() and 0xFF
}
