/*
 * Copies an existing motion-photo JPEG into the shared image collection under DCIM/Camera through
 * MediaStore and reports the outcome as a LivePhotoSaveResult instead of throwing. save inserts a
 * row, streams the file bytes into it, clears the pending flag on Android 10 and later, then
 * optionally writes caller-supplied extra columns and requests a media scan. After a successful
 * write, describeSavedImage and querySavedImageColumns read the row back to build a
 * semicolon-separated debug string. A null output stream, or any exception after the insert,
 * deletes the inserted row.
 */
package com.elriza.task.livephoto

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.util.Locale

class MotionPhotoMediaStoreSaver(private val context: Context) {
    /**
     * Each failure it detects comes back as success=false with a distinct code. Only the success
     * path fills savedFormat, and it uses the caller's message and format.
     */
    fun save(
        motionPhotoPath: String,
        packageId: String,
        displayNameOverride: String? = null,
        successMessage: String = "已保存为动态照片",
        savedFormat: String = "android_motion_photo",
        debugSuffix: String? = null,
        extraImageColumns: Map<String, String> = emptyMap(),
    ): LivePhotoSaveResult
    {
        val motionPhotoFile = File(motionPhotoPath)
        if (!motionPhotoFile.exists()) {
            return LivePhotoSaveResult(
                success = false,
                message = "动态照片文件不存在",
                code = "motion_photo_missing",
                debugInfo = "source=$motionPhotoPath; exists=false",
            )
        }

        val resolver = context.contentResolver
        // With no override, a packageId of "abc" gives "MVIMG_abc.jpg", and the title below
        // becomes "MVIMG_abc".
        val displayName = displayNameOverride ?: "MVIMG_$packageId.jpg"
        val title = displayName.substringBeforeLast('.')
        val relativePath = Environment.DIRECTORY_DCIM + "/Camera"
        // The legacy path is computed on every SDK level because the media scan and the debug text
        // also use it, not only the pre-Q DATA column.
        val legacyFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/$displayName")
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.TITLE, title)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
                // The row stays pending, so other apps cannot see it, until the copy finishes and
                // the flag is reset to 0 further down.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            } else {
                // Before Q the DATA column fixes the file location, so the Camera directory is
                // created before the insert.
                legacyFile.parentFile?.mkdirs()
                put(MediaStore.Images.Media.DATA, legacyFile.absolutePath)
            }
        }

        // A SecurityException from insert maps to the permission-denied code. A null Uri falls
        // through to the elvis below and maps to insert_failed.
        val uri = try {
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } catch (e: SecurityException) {
            return LivePhotoSaveResult(
                success = false,
                message = "保存 Live 图需要相册/存储权限，请允许后重试",
                code = "media_store_permission_denied",
                debugInfo = "insert=image; sdk=${Build.VERSION.SDK_INT}; error=${e.message}",
            )
        }
            ?: return LivePhotoSaveResult(
                success = false,
                message = "无法创建动态照片媒体记录",
                code = "media_store_insert_failed",
            )

        return try {
            // The return inside this elvis leaves save itself, not just the try expression. The
            // row is deleted first so no empty record remains.
            resolver.openOutputStream(uri)?.use { output ->
                FileInputStream(motionPhotoFile).use { input -> input.copyTo(output) }
            } ?: return LivePhotoSaveResult(
                success = false,
                message = "无法写入动态照片文件",
                code = "output_stream_failed",
            ).also { resolver.delete(uri, null, null) }
            // This must run after the copy. If the method exits before it, the row stays pending,
            // though the catch below deletes it on exceptions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(
                    uri,
                    ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) },
                    null,
                    null,
                )
            }
            // Failures here only appear in the debug text and never turn the save into a failure.
            val extraColumnResult = updateExtraImageColumns(resolver, uri, extraImageColumns)
            // The legacy absolute path is scanned on all SDK levels.
            val scanRequested = requestMediaScan(legacyFile)
            // listOfNotNull drops the extra-columns segment when the map is empty, and drops
            // debugSuffix when it is null.
            val debugDetails = listOfNotNull(
                describeSavedImage(
                    uri = uri.toString(),
                    displayName = displayName,
                    relativePath = relativePath,
                    legacyPath = legacyFile.absolutePath,
                    sourceBytes = motionPhotoFile.length(),
                ),
                if (extraImageColumns.isNotEmpty()) {
                    "extraImageColumns=${extraImageColumns.keys.joinToString(",")}; " +
                        "extraColumnUpdateCount=${extraColumnResult.count}" +
                        (extraColumnResult.error?.let { "; extraColumnUpdateError=$it" } ?: "")
                } else {
                    null
                },
                "mediaScanRequested=$scanRequested",
                querySavedImageColumns(uri = uri, label = "rowColumns"),
                querySavedImageColumns(
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    label = "rowByNameColumns",
                    selection = "${MediaStore.Images.Media.DISPLAY_NAME}=?",
                    selectionArgs = arrayOf(displayName),
                ),
                debugSuffix,
            ).joinToString("; ")
            LivePhotoSaveResult(
                success = true,
                message = successMessage,
                savedFormat = savedFormat,
                debugInfo = debugDetails,
            )
        } catch (error: Exception) {
            // Covers exceptions from the copy, the pending update or the debug queries. The row is
            // removed before reporting motion_photo_save_failed.
            resolver.delete(uri, null, null)
            LivePhotoSaveResult(
                success = false,
                message = error.message ?: "动态照片保存失败",
                code = "motion_photo_save_failed",
                debugInfo = "source=$motionPhotoPath; sourceBytes=${motionPhotoFile.length()}; uri=$uri; sdk=${Build.VERSION.SDK_INT}",
            )
        }
    }

    /**
     * Starts with the values the method intended to write, then appends what MediaStore actually
     * stored, prefixed "row", so the two can be compared.
     */
    private fun describeSavedImage(
        uri: String,
        displayName: String,
        relativePath: String,
        legacyPath: String,
        sourceBytes: Long,
    ): String {
        val parts = mutableListOf(
            "saved=$relativePath/$displayName",
            "legacyPath=$legacyPath",
            "uri=$uri",
            "displayName=$displayName",
            "mime=image/jpeg",
            "relativePath=$relativePath",
            "sourceBytes=$sourceBytes",
            "sdk=${Build.VERSION.SDK_INT}",
        )
        val projection = mutableListOf(
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.SIZE,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            projection += MediaStore.Images.Media.RELATIVE_PATH
        }
        // Query failures are turned into a queryError entry instead of propagating, so debug text
        // never breaks a successful save.
        val error = runCatching {
            context.contentResolver.query(Uri.parse(uri), projection.toTypedArray(), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.stringValue(MediaStore.Images.Media.DISPLAY_NAME)?.let { parts += "rowDisplayName=$it" }
                    cursor.stringValue(MediaStore.Images.Media.MIME_TYPE)?.let { parts += "rowMime=$it" }
                    cursor.stringValue(MediaStore.Images.Media.SIZE)?.let { parts += "rowBytes=$it" }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        cursor.stringValue(MediaStore.Images.Media.RELATIVE_PATH)?.let { parts += "rowRelativePath=$it" }
                    }
                }
            }
        }.exceptionOrNull()
        error?.let { parts += "queryError=${it.message ?: it.javaClass.simpleName}" }
        return parts.joinToString("; ")
    }

    /**
     * Returns null both when the column is absent from the cursor (index -1) and when its value is
     * SQL NULL, so callers skip either case.
     */
    private fun Cursor.stringValue(columnName: String): String? {
        val index = getColumnIndex(columnName)
        return if (index >= 0 && !isNull(index)) getString(index) else null
    }

    /**
     * Queries with a null projection, so every column is returned, and reports only the first row.
     * The result is "label=empty", "label=null_cursor" or "label.error=…" when nothing usable
     * comes back.
     */
    private fun querySavedImageColumns(
        uri: Uri,
        label: String,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
    ): String {
        return runCatching {
            context.contentResolver.query(uri, null, selection, selectionArgs, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return@use "$label=empty"
                // Kept columns are joined with "|", for example
                // "rowColumns=_id=42|_display_name=MVIMG_abc.jpg". If all are filtered or null,
                // the result is "no_reported_columns".
                cursor.columnNames
                    .filter(::shouldReportColumn)
                    .mapNotNull { column ->
                        val index = cursor.getColumnIndex(column)
                        if (index >= 0 && !cursor.isNull(index)) "$column=${cursor.getString(index)}" else null
                    }
                    .ifEmpty { listOf("no_reported_columns") }
                    .joinToString("|")
                    .let { "$label=$it" }
            } ?: "$label=null_cursor"
        }.getOrElse { error ->
            "$label.error=${error.message ?: error.javaClass.simpleName}"
        }
    }

    private fun updateExtraImageColumns(
        resolver: ContentResolver,
        uri: Uri,
        extraImageColumns: Map<String, String>,
    ): ExtraColumnUpdateResult {
        // An empty map skips the update and yields count 0 with no error.
        if (extraImageColumns.isEmpty()) return ExtraColumnUpdateResult()
        return runCatching {
            resolver.update(
                uri,
                ContentValues().apply {
                    // Numeric strings are stored as Int, so "1" becomes 1 while "true" or "1.5"
                    // stays a String.
                    extraImageColumns.forEach { (key, value) ->
                        value.toIntOrNull()?.let { put(key, it) } ?: put(key, value)
                    }
                },
                null,
                null,
            )
        }.map { count ->
            ExtraColumnUpdateResult(count = count)
        }.getOrElse { error ->
            ExtraColumnUpdateResult(error = error.message ?: error.javaClass.simpleName)
        }
    }

    /**
     * Matching is done on the lower-cased name. The first three names are always reported; any
     * other column is reported when it contains one of the fragments.
     */
    private fun shouldReportColumn(column: String): Boolean {
        val normalized = column.lowercase(Locale.ROOT)
        // These names need explicit checks because "_id", "o_is_live_photo" and "_data" contain no
        // listed fragment.
        if (normalized == MediaStore.Images.ImageColumns._ID ||
            normalized in privateColumnsForQuery() ||
            normalized == MediaStore.Images.ImageColumns.DATA
        ) {
            return true
        }
        val reportedFragments = listOf(
            "display",
            "title",
            "mime",
            "size",
            "relative",
            "bucket",
            "owner",
            "date",
            "duration",
            "orientation",
            "media_type",
            "live",
            "motion",
            "special",
            "oplus",
            "oppo",
        )
        // For example, "date_added" matches "date" and "_size" matches "size", while "width"
        // matches nothing and is dropped.
        return reportedFragments.any { normalized.contains(it) }
    }

    private fun privateColumnsForQuery(): Set<String> =
        setOf(
            "o_is_live_photo",
        )

    /**
     * The result is true when scanFile returns without throwing. No callback is passed, so it does
     * not show that the scan completed.
     */
    private fun requestMediaScan(path: File): Boolean {
        return runCatching {
            MediaScannerConnection.scanFile(context, arrayOf(path.absolutePath), arrayOf("image/jpeg"), null)
        }.isSuccess
    }

    /**
     * Carries either the updated-row count or an error message. The defaults (0, null) describe
     * the skipped empty-map case.
     */
    private data class ExtraColumnUpdateResult(
        val count: Int = 0,
        val error: String? = null,
    )
}
