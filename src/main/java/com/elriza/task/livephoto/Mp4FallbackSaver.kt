/*
 * Copies a motion video file into the shared video collection through MediaStore and reports the
 * outcome as a LivePhotoSaveResult. save first checks that the source exists. It then builds a
 * MediaStore row, which uses a relative path and a pending flag on Android Q and later, or an
 * absolute DATA path on older versions. It inserts the row, streams the file into it and clears
 * the pending flag. A failure after the insert deletes the row and returns an error code. On
 * success, describeSavedVideo reads the new row back and adds its columns to the debug text.
 */
package com.elriza.task.livephoto

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

class Mp4FallbackSaver(private val context: Context) {
    /**
     * A missing source returns before MediaStore is touched; otherwise the name comes from
     * packageId, so "abc" becomes elriza_live_abc.mp4.
     */
    fun save(motionPath: String, packageId: String): LivePhotoSaveResult {
        val source = File(motionPath)
        if (!source.exists()) {
            return LivePhotoSaveResult(
                success = false,
                message = "动态视频文件不存在",
                code = "motion_missing",
                debugInfo = "source=$motionPath; exists=false",
            )
        }
        val resolver = context.contentResolver
        // Used as RELATIVE_PATH only on Q and later, but it appears in the debug text on every
        // version.
        val relativeDir = Environment.DIRECTORY_MOVIES + "/Elriza"
        val fileName = "elriza_live_$packageId.mp4"
        // On pre-Q versions this absolute file becomes the DATA column; on Q and later it only
        // shows up in the debug text.
        val legacyDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        val legacyTarget = File(legacyDirectory, "Elriza/$fileName")
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativeDir)
                // A pending row stays hidden from other apps until IS_PENDING is reset to 0 after
                // the copy; skipping that reset would leave the video invisible.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            } else {
                // The parent folder is created first because the pre-Q insert points DATA at a
                // file inside it.
                legacyTarget.parentFile?.mkdirs()
                put(MediaStore.MediaColumns.DATA, legacyTarget.absolutePath)
            }
        }
        // A SecurityException becomes a permission-denied result, and a null Uri becomes
        // media_store_insert_failed; in both cases no file data has been written.
        val uri = try {
            resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        } catch (error: SecurityException) {
            return LivePhotoSaveResult(
                false,
                "保存视频需要相册/存储权限，请允许后重试",
                code = "media_store_permission_denied",
                debugInfo = "insert=video; sdk=${Build.VERSION.SDK_INT}; error=${error.message}",
            )
        } ?: return LivePhotoSaveResult(
            false,
            "无法创建视频媒体记录",
            code = "media_store_insert_failed",
        )
        return try {
            // use closes both streams; if no output stream can be opened, the inserted row is
            // deleted so no empty entry is left behind.
            resolver.openOutputStream(uri)?.use { output ->
                source.inputStream().use { input -> input.copyTo(output) }
            } ?: return LivePhotoSaveResult(
                false,
                "无法写入视频文件",
                code = "output_stream_failed",
            ).also { resolver.delete(uri, null, null) }
            // Clearing the pending flag only after the full copy publishes a complete file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(
                    uri,
                    ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                    null,
                    null,
                )
            }
            // Success reports savedFormat "mp4", with a message saying the photo was saved as a
            // video instead.
            LivePhotoSaveResult(
                true,
                "当前设备不支持动态照片，已保存为视频",
                "mp4",
                debugInfo = describeSavedVideo(
                    uri = uri.toString(),
                    displayName = fileName,
                    relativePath = relativeDir,
                    legacyPath = legacyTarget.absolutePath,
                    sourceBytes = source.length(),
                ),
            )
        } catch (error: Exception) {
            // Any exception during the copy or the pending update removes the partial row; the
            // message falls back to a default text when the exception has none.
            resolver.delete(uri, null, null)
            LivePhotoSaveResult(
                false,
                error.message ?: "视频保存失败",
                code = "mp4_save_failed",
                debugInfo = "source=$motionPath; sourceBytes=${source.length()}; uri=$uri; sdk=${Build.VERSION.SDK_INT}",
            )
        }
    }

    /**
     * Builds "key=value" pairs from the intended values, then adds row-prefixed pairs read back
     * from MediaStore, so a gap between intended and stored values shows in the text.
     */
    private fun describeSavedVideo(
        uri: String,
        displayName: String,
        relativePath: String,
        legacyPath: String,
        sourceBytes: Long,
    ): String {
        val details = mutableListOf(
            "saved=$relativePath/$displayName",
            "legacyPath=$legacyPath",
            "uri=$uri",
            "displayName=$displayName",
            "mime=video/mp4",
            "relativePath=$relativePath",
            "sourceBytes=$sourceBytes",
            "sdk=${Build.VERSION.SDK_INT}",
        )
        // The RELATIVE_PATH column exists only from Q, so it is requested only there.
        val projection = buildList {
            add(MediaStore.MediaColumns.DISPLAY_NAME)
            add(MediaStore.MediaColumns.MIME_TYPE)
            add(MediaStore.MediaColumns.SIZE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(MediaStore.MediaColumns.RELATIVE_PATH)
            }
        }.toTypedArray()
        // runCatching keeps a failed read-back from turning a finished save into an error; the
        // failure is only recorded as queryError.
        runCatching {
            context.contentResolver.query(Uri.parse(uri), projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Returns null for an absent column or a null value, and such fields are then
                    // left out of the details.
                    fun read(name: String): String? {
                        val index = cursor.getColumnIndex(name)
                        return if (index >= 0 && !cursor.isNull(index)) cursor.getString(index) else null
                    }
                    read(MediaStore.MediaColumns.DISPLAY_NAME)?.let { details += "rowDisplayName=$it" }
                    read(MediaStore.MediaColumns.MIME_TYPE)?.let { details += "rowMime=$it" }
                    read(MediaStore.MediaColumns.SIZE)?.let { details += "rowBytes=$it" }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        read(MediaStore.MediaColumns.RELATIVE_PATH)?.let { details += "rowRelativePath=$it" }
                    }
                }
            }
        }.onFailure { error ->
            details += "queryError=${error.message ?: error.javaClass.simpleName}"
        }
        // For packageId 42 the text starts "saved=Movies/Elriza/elriza_live_42.mp4;
        // legacyPath=...".
        return details.joinToString("; ")
    }
}
