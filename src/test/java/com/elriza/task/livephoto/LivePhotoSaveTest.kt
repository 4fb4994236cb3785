/*
 * Tests the save and inspectImage channel methods from end to end. Fixtures are written to the
 * cache folder before each test, and every call goes through DartSide. The tests then compare the
 * bytes stored in MediaStore and the fields of the reply map. Together they pin down routing by
 * vendor and preferredMode, the fallback order of vendor, generic motion photo, then mp4, and the
 * wait for the storage permission on Android 10.
 */
package com.elriza.task.livephoto

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import com.elriza.task.DartSide
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LivePhotoSaveTest {
    private val sdk = Build.VERSION.SDK_INT
    private lateinit var activity: Activity
    private val cover = "cover-bytes".toByteArray()
    private val video = ByteArray(300) { it.toByte() }
    private val motionPhoto = "motion-photo-jpeg".toByteArray()
    private lateinit var coverPath: String
    private lateinit var videoPath: String
    private lateinit var motionPhotoPath: String

    @Before
    fun launch() {
        activity = DartSide.launch().get()
        coverPath = DartSide.writeSource(activity, "cover.jpg", cover)
        videoPath = DartSide.writeSource(activity, "motion.mp4", video)
        motionPhotoPath = DartSide.writeSource(activity, "motion_photo.jpg", motionPhoto)
    }

    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    /**
     * Passes all arguments as strings and assumes the reply arrived at once as a map. Failures
     * come back the same way, with success=false.
     */
    private fun save(vararg args: Pair<String, String>) = DartSide.call(activity, "save", mapOf(*args)).map

    /**
     * Pulls the saved file name out of the debugInfo text, where it follows displayName= and runs
     * up to the next ';'.
     */
    private fun savedName(result: Map<String, Any?>) =
        Regex("displayName=([^;]+)").find(result["debugInfo"].toString())!!.groupValues[1]

    @Test
    fun huaweiAndHonorSaveTheComposedLiveJpeg() {
        for ((vendor, message) in listOf("huawei" to "已保存为华为动态照片", "honor" to "已保存为荣耀动态照片")) {
            val result = save(
                "packageId" to "p1", "vendor" to vendor, "preferredMode" to "vendor",
                "coverPath" to coverPath, "motionPath" to videoPath,
            )
            assertEquals(message, result["message"])
            assertEquals("vendor_live_photo", result["savedFormat"])
            assertTrue(result["debugInfo"].toString().contains("vendor=$vendor; format=huawei-live-jpeg"))
            val name = savedName(result)
            // Huawei and Honor saves get a generated name (IMG_, eight digits, '_', six digits,
            // .jpg) rather than one built from packageId.
            assertTrue(name, name.matches(Regex("IMG_\\d{8}_\\d{6}\\.jpg")))
            // The expected file is the cover, 1200 zero bytes, a four-byte field, the ctrace
            // label, four zero bytes, the video, then a text tail padded to 60 bytes. With the
            // 300-byte video, the tail ends in LIVE_320.
            val tail = "v2_f14" + " ".repeat(14) + "0:500" + " ".repeat(15) + "LIVE_${video.size + 20}"
            val expected = cover + ByteArray(1200) + byteArrayOf(0xac.toByte(), 4, 0, 0) +
                "ctrace".toByteArray() + ByteArray(4) + video + tail.padEnd(60).toByteArray()
            assertArrayEquals(expected, DartSide.savedBytes(activity, name))
        }
    }

    @Test
    fun xiaomiSavesTheGivenMotionPhoto() {
        val result = save(
            "packageId" to "x1", "vendor" to "xiaomi", "preferredMode" to "vendor", "motionPhotoPath" to motionPhotoPath,
        )
        assertEquals("已保存为小米动态照片", result["message"])
        assertEquals("vendor_live_photo", result["savedFormat"])
        // Xiaomi stores the given motion photo unchanged, under MVIMG_ plus the package id.
        assertArrayEquals(motionPhoto, DartSide.savedBytes(activity, "MVIMG_x1.jpg"))
    }

    @Test
    fun motionPhotoModeAndOtherVendorsSaveTheGenericMotionPhoto() {
        // motion_photo mode wins over a vendor that has its own format. A vendor without one, such
        // as samsung, falls back to the generic motion photo.
        for ((mode, vendor) in listOf("motion_photo" to "huawei", "vendor" to "samsung")) {
            val result = save(
                "packageId" to "m-$vendor", "vendor" to vendor, "preferredMode" to mode, "motionPhotoPath" to motionPhotoPath,
            )
            assertEquals("android_motion_photo", result["savedFormat"])
            assertTrue(result["debugInfo"].toString().startsWith("saved=DCIM/Camera/MVIMG_m-$vendor.jpg;"))
            assertArrayEquals(motionPhoto, DartSide.savedBytes(activity, "MVIMG_m-$vendor.jpg"))
        }
    }

    @Test
    fun videoAndUnknownModesSaveTheMp4() {
        // A mode such as live is expected to save an mp4, just as video mode does.
        for (mode in listOf("video", "live")) {
            val result = save("packageId" to "v-$mode", "preferredMode" to mode, "motionPath" to videoPath)
            assertEquals("mp4", result["savedFormat"])
            assertTrue(result["debugInfo"].toString().startsWith("saved=Movies/Elriza/elriza_live_v-$mode.mp4;"))
            assertArrayEquals(video, DartSide.savedBytes(activity, "elriza_live_v-$mode.mp4", video = true))
        }
    }

    @Test
    fun failedVendorSaveFallsBackToMotionPhotoThenMp4() {
        // A cover path that does not exist makes the vendor step fail, so the outcome depends only
        // on the other paths given.
        val missing = activity.cacheDir.path + "/missing.jpg"
        val vendorArgs = arrayOf("packageId" to "f1", "vendor" to "huawei", "preferredMode" to "vendor", "coverPath" to missing)
        // With a motion photo, the fallback is the generic motion photo. Without one it is the
        // mp4, and with neither the reply fails with motion_missing.
        assertEquals(
            "android_motion_photo",
            save(*vendorArgs, "motionPath" to videoPath, "motionPhotoPath" to motionPhotoPath)["savedFormat"],
        )
        assertEquals("mp4", save(*vendorArgs, "motionPath" to videoPath)["savedFormat"])
        val nothing = save(*vendorArgs)
        assertEquals(false, nothing["success"])
        assertEquals("motion_missing", nothing["code"])
    }

    @Test
    fun oppoSavesItsMotionPhotoAndHasNoGenericFallback() {
        // For OPPO the vendor format is used even though preferredMode is video.
        val result = save("packageId" to "o1", "vendor" to "oppo", "preferredMode" to "video", "motionPhotoPath" to motionPhotoPath)
        assertEquals(true, result["success"])
        assertEquals("vendor_live_photo", result["savedFormat"])
        assertTrue(result["debugInfo"].toString().contains("extraImageColumns=o_is_live_photo"))
        assertArrayEquals(motionPhoto, DartSide.savedBytes(activity, "MVIMG_o1.jpg"))

        // Without a motion photo the OPPO save fails outright, and the given video is not saved as
        // an mp4 either.
        val failed = save("packageId" to "o2", "vendor" to "oppo", "preferredMode" to "vendor", "motionPath" to videoPath)
        assertEquals(false, failed["success"])
        assertEquals("oppo_live_photo_failed_no_generic_fallback", failed["code"])
        assertNull(DartSide.savedBytes(activity, "elriza_live_o2.mp4", video = true))
    }

    @Test
    fun androidTenWaitsForTheStoragePermission() {
        // SDK 29 makes the save ask for WRITE_EXTERNAL_STORAGE first, and @After restores the real
        // value.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        val args = mapOf("packageId" to "w1", "motionPath" to videoPath)
        val first = DartSide.call(activity, "save", args)
        // The first call is held unanswered while the permission request is open.
        assertFalse(first.answered)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        // A second save made while the request is open is answered at once with
        // permission_request_pending.
        assertEquals("permission_request_pending", DartSide.call(activity, "save", args).map["code"])

        // Granting the permission completes the held first call, which then saves the mp4.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("mp4", first.map["savedFormat"])

        val denied = DartSide.call(activity, "save", args)
        // The test reuses the earlier request code, expecting the new request to use the same one.
        // Denial answers the waiting call with permission_denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("permission_denied", denied.map["code"])
    }

    @Test
    fun inspectImageFindsASavedImageByNameAndUri() {
        val saved = save("packageId" to "i1", "preferredMode" to "motion_photo", "motionPhotoPath" to motionPhotoPath)
        // The content uri of the saved row is read from debugInfo, after uri= and up to the next
        // ';'.
        val uri = Regex("uri=([^;]+)").find(saved["debugInfo"].toString())!!.groupValues[1]

        val byName = DartSide.call(activity, "inspectImage", mapOf("name" to "MVIMG_i1.jpg")).map["debug"].toString()
        assertTrue(byName, byName.contains(Regex("inspectByDisplayName=_id=\\d+\\|.*_display_name=MVIMG_i1.jpg")))
        val byUri = DartSide.call(activity, "inspectImage", mapOf("path" to uri)).map["debug"].toString()
        assertTrue(byUri, byUri.contains(Regex("inspectByContentUri=_id=\\d+\\|.*_display_name=MVIMG_i1.jpg")))
        // Here the name is the media id from the uri plus .jpg, and the path is made up, with a
        // matching file name. The debug text is expected to show a match both by media id and by
        // the path's file name.
        val byId = DartSide.call(
            activity, "inspectImage",
            mapOf("name" to uri.substringAfterLast('/') + ".jpg", "path" to "/sdcard/MVIMG_i1.jpg"),
        ).map["debug"].toString()
        for (label in listOf("inspectByMediaId", "inspectByPathFileName")) {
            assertTrue(byId, byId.contains(Regex("$label=_id=\\d+\\|.*_display_name=MVIMG_i1.jpg")))
        }
        val none = DartSide.call(activity, "inspectImage", mapOf("name" to "nothing.jpg")).map["debug"].toString()
        // A name with no matching row gives the label followed by empty instead of row fields.
        assertTrue(none, none.contains("inspectByDisplayName=empty"))
    }
}
