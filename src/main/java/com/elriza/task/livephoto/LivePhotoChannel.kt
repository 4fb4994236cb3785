/*
 * Serves the Flutter method channel "elriza/live_photo" with three calls: a capability query, an
 * image inspection that returns a MediaStore debug string, and a save. A save first goes through
 * saveWithPermission. On API 29 and below, a missing storage permission makes it park the call and
 * result in the pending fields and ask the user; the host activity must then forward the answer to
 * onRequestPermissionsResult, which resumes the save. The save method tries a vendor or
 * motion-photo saver, then the generic motion-photo saver, then an MP4 fallback, and logs the
 * outcome. Failures are sent as success replies whose maps carry success=false and a code, not as
 * channel errors.
 */
package com.elriza.task.livephoto

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class LivePhotoChannel(
    private val activity: Activity,
) : MethodChannel.MethodCallHandler {
    /**
     * At most one save waits for a permission answer: these two fields are set together and
     * cleared together.
     */
    private var pendingSaveCall: MethodCall? = null
    private var pendingSaveResult: MethodChannel.Result? = null

    /**
     * getCapability and inspectImage reply at once; any unknown method name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getCapability" -> result.success(LivePhotoCapabilityResolver.resolve())
            "inspectImage" -> result.success(inspectImage(call))
            "save" -> saveWithPermission(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Returns true when the request code is this channel's, so the caller knows the callback was
     * handled; other codes return false and leave the pending save untouched.
     */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        if (requestCode != REQUEST_WRITE_STORAGE) return false
        val call = pendingSaveCall
        val result = pendingSaveResult
        // Clearing before replying lets a later save request permission again instead of being
        // rejected as pending.
        pendingSaveCall = null
        pendingSaveResult = null
        // With no stored save the callback is still claimed as handled, but there is nothing to
        // answer.
        if (call == null || result == null) return true
        // Only the first grant result is checked; an empty array gives null and counts as denied.
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            val debugInfo = "permission=WRITE_EXTERNAL_STORAGE; sdk=${Build.VERSION.SDK_INT}"
            result.success(
                LivePhotoSaveResult(
                    success = false,
                    message = "保存 Live 图需要相册/存储权限，请允许后重试",
                    code = "permission_denied",
                    debugInfo = debugInfo,
                ).toMap(),
            )
            return true
        }
        result.success(save(call).toMap())
        return true
    }

    private fun saveWithPermission(call: MethodCall, result: MethodChannel.Result) {
        // Above API 29 no write permission is requested and the save runs at once.
        if (!needsWriteStoragePermission()) {
            result.success(save(call).toMap())
            return
        }
        val permissionState = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        )
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            result.success(save(call).toMap())
            return
        }
        // A second save while a request is in flight is refused, because overwriting the stored
        // result would leave the first caller without a reply.
        if (pendingSaveResult != null) {
            result.success(
                LivePhotoSaveResult(
                    success = false,
                    message = "正在请求相册权限，请稍后重试",
                    code = "permission_request_pending",
                ).toMap(),
            )
            return
        }
        // Stored before the request so the callback can find the call and answer its result.
        pendingSaveCall = call
        pendingSaveResult = result
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            REQUEST_WRITE_STORAGE,
        )
    }

    private fun save(call: MethodCall): LivePhotoSaveResult {
        // Arguments that are missing or not a map become an empty map: path fields become empty
        // strings, vendor becomes "other" and preferredMode becomes "video".
        val args = call.arguments<Map<*, *>>().orEmpty()
        val request = LivePhotoSaveRequest(
            packageId = args["packageId"]?.toString().orEmpty(),
            coverPath = args["coverPath"]?.toString().orEmpty(),
            motionPath = args["motionPath"]?.toString().orEmpty(),
            metaPath = args["metaPath"]?.toString().orEmpty(),
            motionPhotoPath = args["motionPhotoPath"]?.toString().orEmpty(),
            precomposedPath = args["precomposedPath"]?.toString().orEmpty(),
            vendor = args["vendor"]?.toString() ?: "other",
            preferredMode = args["preferredMode"]?.toString() ?: "video",
        )
        // OPPO gets no generic fallback: a failure is rewrapped with its own code, keeping the
        // saver's message and debugInfo.
        val result = if (request.vendor == "oppo") {
            OppoLivePhotoSaver(activity).save(request).let { oppoResult ->
                if (oppoResult.success) {
                    oppoResult
                } else {
                    LivePhotoSaveResult(
                        false,
                        oppoResult.message,
                        code = "oppo_live_photo_failed_no_generic_fallback",
                        debugInfo = oppoResult.debugInfo,
                    )
                }
            }
        } else {
            // Mode "vendor" picks the saver for the vendor, and unlisted vendors use the
            // motion-photo saver. Mode "motion_photo" uses it directly, and any other mode,
            // including the default "video", yields the skip_vendor failure. For example, vendor
            // "xiaomi" with mode "video" gives skip_vendor, then a motion-photo attempt, then the
            // MP4 saver if that fails too.
            val preferredResult = when (request.preferredMode) {
                "vendor" -> when (request.vendor) {
                    "huawei" -> HuaweiLivePhotoSaver(activity).save(request)
                    "xiaomi" -> XiaomiLivePhotoSaver(activity).save(request)
                    "vivo" -> VivoLivePhotoSaver(activity).save(request)
                    "honor" -> HonorLivePhotoSaver(activity).save(request)
                    else -> AndroidMotionPhotoSaver(activity).save(request)
                }
                "motion_photo" -> AndroidMotionPhotoSaver(activity).save(request)
                else -> LivePhotoSaveResult(false, "直接进入视频回退", code = "skip_vendor")
            }
            // The first success ends the chain; when both earlier attempts fail, the MP4 saver's
            // result is returned whether or not it succeeds.
            preferredResult.let { current ->
                if (current.success) {
                    current
                } else {
                    AndroidMotionPhotoSaver(activity).save(request).let { motionPhotoResult ->
                        if (motionPhotoResult.success) motionPhotoResult else current
                    }
                }
            }.let { previous ->
                if (previous.success) {
                    previous
                } else {
                    Mp4FallbackSaver(activity).save(
                        motionPath = request.motionPath,
                        packageId = request.packageId,
                    )
                }
            }
        }
        // Every save outcome is logged, whichever branch produced it.
        Log.i(
            "ElrizaLivePhoto",
            "save result " +
                "packageId=${request.packageId}; " +
                "vendor=${request.vendor}; " +
                "preferredMode=${request.preferredMode}; " +
                "success=${result.success}; " +
                "savedFormat=${result.savedFormat}; " +
                "code=${result.code}; " +
                "message=${result.message}; " +
                "debugInfo=${result.debugInfo}",
        )
        return result
    }

    private fun needsWriteStoragePermission(): Boolean =
        Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q

    /**
     * Each lookup appends one labelled entry, and the entries are joined by "; " under the single
     * key "debug". The lookups catch their own errors, so failures show up as text in that string.
     */
    private fun inspectImage(call: MethodCall): Map<String, Any?> {
        val args = call.arguments<Map<*, *>>().orEmpty()
        val inputPath = args["path"]?.toString().orEmpty()
        val inputName = args["name"]?.toString().orEmpty()
        // A non-numeric size becomes null, which later skips the size query.
        val inputSize = args["size"]?.toString().orEmpty().toLongOrNull()
        val details = mutableListOf<String>()
        details += "inputPath=$inputPath"
        details += "inputName=$inputName"
        details += "inputSize=${inputSize ?: ""}"
        if (inputPath.startsWith("content://")) {
            details += inspectImageUri(inputPath.toUri(), label = "inspectByContentUri")
        }
        // A name whose stem parses as a number is tried as an image id; for example, "12345.jpg"
        // gives the Images content URI with id 12345.
        val possibleMediaId = inputName.substringBeforeLast('.').toLongOrNull()
        if (possibleMediaId != null) {
            details += inspectImageUri(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, possibleMediaId),
                label = "inspectByMediaId",
            )
        }
        if (inputName.isNotBlank()) {
            details += inspectImageQuery(
                label = "inspectByDisplayName",
                selection = "${MediaStore.Images.Media.DISPLAY_NAME}=?",
                selectionArgs = arrayOf(inputName),
            )
        }
        // Zero or negative sizes are not queried.
        if (inputSize != null && inputSize > 0) {
            details += inspectImageQuery(
                label = "inspectBySize",
                selection = "${MediaStore.Images.Media.SIZE}=?",
                selectionArgs = arrayOf(inputSize.toString()),
            )
        }
        // The last path segment, for example "IMG_1.jpg" from "/a/b/IMG_1.jpg", is queried only
        // when it differs from inputName, so the display-name lookup is not repeated.
        val pathDisplayName = inputPath.takeIf { it.isNotBlank() }?.let { File(it).name }.orEmpty()
        if (pathDisplayName.isNotBlank() && pathDisplayName != inputName) {
            details += inspectImageQuery(
                label = "inspectByPathFileName",
                selection = "${MediaStore.Images.Media.DISPLAY_NAME}=?",
                selectionArgs = arrayOf(pathDisplayName),
            )
        }
        return mapOf("debug" to details.joinToString("; "))
    }

    /**
     * Only the first row is reported. An empty cursor gives "label=empty", a null cursor gives
     * "label=null_cursor", and any exception gives "label.error=" with its message or class name.
     */
    private fun inspectImageUri(uri: Uri, label: String): String {
        return runCatching {
            activity.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return "$label=empty"
                reportedMediaStoreColumns(cursor.columnNames) { column ->
                    val index = cursor.getColumnIndex(column)
                    if (index < 0 || cursor.isNull(index)) null else cursor.getString(index)
                }.let { fields -> "$label=$fields" }
            } ?: "$label=null_cursor"
        }.getOrElse { error ->
            "$label.error=${error.message ?: error.javaClass.simpleName}"
        }
    }

    private fun inspectImageQuery(
        label: String,
        selection: String,
        selectionArgs: Array<String>,
    ): String {
        // Matches are sorted newest first by DATE_ADDED, so the reported row is the most recently
        // added one.
        return runCatching {
            activity.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null,
                selection,
                selectionArgs,
                "${MediaStore.Images.Media.DATE_ADDED} DESC",
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return "$label=empty"
                reportedMediaStoreColumns(cursor.columnNames) { column ->
                    val index = cursor.getColumnIndex(column)
                    if (index < 0 || cursor.isNull(index)) null else cursor.getString(index)
                }.let { fields -> "$label=$fields" }
            } ?: "$label=null_cursor"
        }.getOrElse { error ->
            "$label.error=${error.message ?: error.javaClass.simpleName}"
        }
    }

    /**
     * Keeps columns whose lowercased name equals _id, _data or o_is_live_photo, or contains any
     * listed fragment. Null values are dropped, and pairs are joined by "|" under the original
     * column name. For example, _id=5, mime_type=image/jpeg and a null width give
     * "_id=5|mime_type=image/jpeg". If nothing remains, the result is "no_reported_columns".
     */
    private fun reportedMediaStoreColumns(
        columns: Array<String>,
        valueForColumn: (String) -> String?,
    ): String {
        val interestingColumns = columns.filter { column ->
            val lower = column.lowercase()
            lower == MediaStore.MediaColumns._ID ||
                lower == MediaStore.MediaColumns.DATA ||
                lower == "o_is_live_photo" ||
                listOf(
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
                ).any(lower::contains)
        }
        return interestingColumns
            .mapNotNull { column -> valueForColumn(column)?.let { value -> "$column=$value" } }
            .ifEmpty { listOf("no_reported_columns") }
            .joinToString("|")
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to tell this channel's permission answers from
         * others.
         */
        private const val REQUEST_WRITE_STORAGE = 42_101

        /**
         * The returned handler has to be kept by the activity, which must pass its permission
         * callbacks to onRequestPermissionsResult; otherwise a parked save never gets a reply.
         */
        fun register(flutterEngine: FlutterEngine, activity: Activity): LivePhotoChannel {
            val channel = LivePhotoChannel(activity)
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "elriza/live_photo")
                .setMethodCallHandler(channel)
            return channel
        }
    }
}
