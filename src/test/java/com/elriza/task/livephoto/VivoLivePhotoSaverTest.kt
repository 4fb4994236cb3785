/*
 * Tests VivoLivePhotoSaver on both storage paths. On the default SDK, a save through the channel
 * must write one JPEG holding an XMP block, the video and a text tail. With SDK_INT forced to 28,
 * it must write a padded JPEG to the cache and a padded video copy in DCIM/Camera, both ending in
 * the same id.
 */
package com.elriza.task.livephoto

import android.app.Activity
import android.os.Build
import android.os.Environment
import com.elriza.task.DartSide
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VivoLivePhotoSaverTest {
    private val sdk = Build.VERSION.SDK_INT
    private lateinit var activity: Activity

    // SOI, an APP0 segment, SOS with two bytes of scan data, EOI.
    private val cover = byteArrayOf(-1, -40, -1, -32, 0, 4, 1, 2, -1, -38, 0, 2, 0x11, 0x22, -1, -39)
    private val video = ByteArray(500) { (it % 7).toByte() }
    private lateinit var coverPath: String
    private lateinit var videoPath: String

    @Before
    fun launch() {
        activity = DartSide.launch().get()
        coverPath = DartSide.writeSource(activity, "vivo_cover.jpg", cover)
        videoPath = DartSide.writeSource(activity, "vivo_motion.mp4", video)
    }

    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    /**
     * Calls the saver directly, without the channel and its fallbacks.
     */
    private fun request(coverPath: String) =
        LivePhotoSaveRequest("a/b", coverPath, videoPath, "", "", "", "vivo", "vendor")

    @Test
    fun androidTenAndLaterSavesOneJpegWithXmpVideoAndTail() {
        val args = mapOf("packageId" to "a/b", "vendor" to "vivo", "preferredMode" to "vendor", "coverPath" to coverPath, "motionPath" to videoPath)
        val result = DartSide.call(activity, "save", args).map
        assertEquals("vendor_live_photo", result["savedFormat"])
        val debugInfo = result["debugInfo"].toString()
        assertTrue(debugInfo, debugInfo.contains("extraImageColumns=live_photo"))
        val name = Regex("displayName=([^;]+)").find(debugInfo)!!.groupValues[1]
        assertTrue(name, name.matches(Regex("IMG_\\d{8}_\\d{6}\\.jpg")))

        val saved = DartSide.savedBytes(activity, name)!!
        // The first 8 bytes, SOI and the APP0 segment, are kept as they were, and the APP1 marker
        // FF E1 follows them.
        assertArrayEquals(cover.copyOfRange(0, 8), saved.copyOfRange(0, 8))
        assertEquals(listOf(0xFF, 0xE1), listOf(saved[8].toInt() and 0xFF, saved[9].toInt() and 0xFF))
        // The APP1 length is big-endian and includes its own two bytes, so the segment ends at 10
        // plus that length.
        val app1End = 10 + ((saved[10].toInt() and 0xFF) shl 8) + (saved[11].toInt() and 0xFF)
        // The payload is the XMP namespace, a NUL, then the xmpmeta packet.
        val app1 = String(saved.copyOfRange(12, app1End), Charsets.UTF_8)
        assertTrue(app1.startsWith("http://ns.adobe.com/xap/1.0/\u0000<x:xmpmeta") && app1.endsWith("</x:xmpmeta>"))
        // The rest of the cover, from SOS through EOI, follows unchanged, and the video starts
        // right after EOI.
        assertArrayEquals(cover.copyOfRange(8, cover.size), saved.copyOfRange(app1End, app1End + 8))
        val videoEnd = app1End + 8 + video.size
        assertArrayEquals(video, saved.copyOfRange(app1End + 8, videoEnd))
        val tail = String(saved.copyOfRange(videoEnd, saved.size), Charsets.ISO_8859_1)
        // The tail is read as Latin-1, so each byte maps to one char and tail.length is its byte
        // count.
        assertTrue(tail.startsWith("vivo{") && tail.endsWith("}motionphoto00010000000000000"))
        // Item:Length covers both the video and the tail: 500 plus the tail's byte count.
        assertTrue(app1.contains("Item:Length=\"${video.size + tail.length}\""))
    }

    @Test
    fun coverThatIsNotAJpegIsRefusedAndTheChannelFallsBack() {
        val notJpeg = DartSide.writeSource(activity, "cover.png", "png".toByteArray())
        // For a non-JPEG cover, the direct save returns vivo_live_compose_failed. Through the
        // channel, with no motion photo given, the save falls back to mp4.
        assertEquals("vivo_live_compose_failed", VivoLivePhotoSaver(activity).save(request(notJpeg)).code)
        val args = mapOf("packageId" to "n1", "vendor" to "vivo", "preferredMode" to "vendor", "coverPath" to notJpeg, "motionPath" to videoPath)
        assertEquals("mp4", DartSide.call(activity, "save", args).map["savedFormat"])
    }

    @Test
    fun androidNineAndLowerWritesTheCoverAndPutsTheVideoInTheCameraFolder() {
        // SDK 28 takes the legacy path, and @After restores the real value.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        VivoLivePhotoSaver(activity).save(request(coverPath))
        // Exactly one .jpg is expected in the legacy cache folder.
        val jpegFile = File(activity.cacheDir, "elriza_live_photo/vivo_legacy").listFiles()!!.single { it.name.endsWith(".jpg") }
        assertTrue(jpegFile.name, jpegFile.name.matches(Regex("IMG_\\d{8}_\\d{6}\\.jpg")))
        val jpeg = jpegFile.readBytes()
        val camera = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
        // The video copy sits in DCIM/Camera under the JPEG's name without .jpg.
        val sidecar = File(camera, jpegFile.name.removeSuffix(".jpg")).readBytes()
        // The id is the text after the last '/' in the JPEG: 13 digits then 16, 29 in all.
        val liveId = String(jpeg, Charsets.ISO_8859_1).substringAfterLast('/')
        assertTrue(liveId, liveId.matches(Regex("\\d{13}\\d{16}")))

        // The JPEG is the cover plus 10202 bytes: zeros, then '/' and the id. With a 30-byte tail,
        // that leaves 10172 zeros.
        assertEquals(cover.size + 10202, jpeg.size)
        assertArrayEquals(cover, jpeg.copyOfRange(0, cover.size))
        val coverTail = "/$liveId".toByteArray()
        assertArrayEquals(ByteArray(10202 - coverTail.size), jpeg.copyOfRange(cover.size, jpeg.size - coverTail.size))

        // The copy is the video plus 220 bytes: 0x69 filler, then the same 30-byte tail, which
        // leaves 190 filler bytes.
        assertEquals(video.size + 220, sidecar.size)
        assertArrayEquals(video, sidecar.copyOfRange(0, video.size))
        assertArrayEquals(
            ByteArray(220 - coverTail.size) { 0x69 } + coverTail,
            sidecar.copyOfRange(video.size, sidecar.size),
        )
    }
}
