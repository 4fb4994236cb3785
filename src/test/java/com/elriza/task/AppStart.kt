/*
 * Drives one manual run of the app under Robolectric from system properties, either a single push
 * click or a single channel call, and prints the outcome to stdout.
 */
package com.elriza.task

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The start: Robolectric plays Android and DartSide the Flutter UI. Launches MainActivity and sends
 * one call, -Dmethod with -Dargs='key=value;…', on elriza/live_photo, or with -Dpush='key=value;…'
 * opens VendorPushActivity with those extras. Run alone: mvn test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    /**
     * Turns 'a=1; b = 2;x' into {a=1, b=2}: pieces without '=' are dropped, only the first '='
     * splits, both sides are trimmed, a repeated key keeps its last value, and null gives an empty
     * map.
     */
    private fun pairs(text: String?) = text.orEmpty().split(';').filter { '=' in it }
        .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }

    @Test
    fun start() {
        // This is set before anything starts, so logs from activity creation reach the console.
        ShadowLog.stream = System.out
        val push = System.getProperty("push")
        if (push != null) {
            val intent = Intent(RuntimeEnvironment.getApplication(), VendorPushActivity::class.java)
            pairs(push).forEach { (key, value) -> intent.putExtra(key, value) }
            Robolectric.buildActivity(VendorPushActivity::class.java, intent).setup()
            return
        }
        val activity = DartSide.launch().get()
        // With no -Dmethod this asks for getCapability, and args always arrive as a string map,
        // which may be empty.
        val reply = DartSide.call(activity, System.getProperty("method", "getCapability"), pairs(System.getProperty("args")))
        println("reply: " + if (reply.notImplemented) "notImplemented" else reply.value)
    }
}
