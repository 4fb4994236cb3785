/*
 * Tests call launch first and then call with the returned activity. writeSource puts inputs in the
 * cache folder, and savedBytes reads the stored output back from MediaStore, so a test can compare
 * bytes from end to end.
 */
package com.elriza.task

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.io.File

/** Plays the launcher and the Dart side of the app for the tests and the start. */
object DartSide {
    const val CHANNEL = "elriza/live_photo"

    /** Resolves the launcher activity from the manifest and starts it, as a launcher does. */
    fun launch(): ActivityController<out Activity> {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        // setup runs create, start and resume, so the stub's onCreate has already built the engine
        // and called configureFlutterEngine when this returns.
        return Robolectric.buildActivity(activityClass, intent).setup()
    }

    /**
     * The activity must extend FlutterActivity. The stub messenger runs the handler on this
     * thread, so the reply is filled on return unless the handler holds it back, and answered
     * shows which case happened.
     */
    fun call(activity: Activity, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        (activity as FlutterActivity).flutterEngine!!.dartExecutor.binaryMessenger
            .send(CHANNEL, MethodCall(method, arguments), reply)
        return reply
    }

    /** Writes a source file into the app's cache folder and gives its path. */
    fun writeSource(context: Context, name: String, bytes: ByteArray): String =
        File(context.cacheDir, name).apply { writeBytes(bytes) }.path

    /** Bytes of the newest MediaStore row with this name in the collection, or null. */
    fun savedBytes(context: Context, displayName: String, video: Boolean = false): ByteArray? {
        val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Sorting by _ID descending picks the newest row when several share a name. If no row
        // matches, null is returned before any stream is opened.
        val id = context.contentResolver.query(
            collection, arrayOf(MediaStore.MediaColumns._ID), "${MediaStore.MediaColumns.DISPLAY_NAME}=?",
            arrayOf(displayName), "${MediaStore.MediaColumns._ID} DESC",
        )?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: return null
        return context.contentResolver.openInputStream(ContentUris.withAppendedId(collection, id))!!
            .use { it.readBytes() }
    }

    /**
     * Failures also arrive through success, as a map with success=false and a code. answered stays
     * false while the handler keeps the result pending.
     */
    class Reply : MethodChannel.Result {
        var value: Any? = null
        var notImplemented = false
        var answered = false

        /**
         * This throws if value is null or not a map, so read it only once answered is true.
         */
        @Suppress("UNCHECKED_CAST")
        val map get() = value as Map<String, Any?>

        override fun success(result: Any?) {
            value = result
            answered = true
        }

        override fun notImplemented() {
            notImplemented = true
            answered = true
        }
    }
}
