/*
 * Checks which push-click intents VendorPushActivity reports as successful, reading the outcome
 * from the last log line under its tag.
 */
package com.elriza.task

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class VendorPushActivityTest {
    private fun click(vararg extras: Pair<String, String>) =
        Intent(RuntimeEnvironment.getApplication(), VendorPushActivity::class.java).apply {
            extras.forEach { (key, value) -> putExtra(key, value) }
        }

    /**
     * Relies on the activity logging the report result as its last message for each intent, and
     * throws if nothing was logged.
     */
    private fun lastReport() = ShadowLog.getLogsForTag("VendorPushActivity").last().msg

    @Test
    fun clickIsReportedOnlyWithTaskAndNumericAction() {
        val controller = Robolectric.buildActivity(
            VendorPushActivity::class.java,
            click("gttask" to "t1", "gtaction" to "3", "payload" to "{\"id\":7}"),
        ).setup()
        assertEquals("厂商推送点击上报结果: true", lastReport())
        assertTrue(ShadowLog.getLogsForTag("VendorPushActivity").any { it.msg == "payload = {\"id\":7}" })

        // newIntent reuses the running activity and triggers a new report. A non-numeric gtaction
        // such as 3a fails.
        controller.newIntent(click("gttask" to "t1", "gtaction" to "3a"))
        assertEquals("厂商推送点击上报结果: false", lastReport())
        // A missing gttask fails even with a valid action.
        controller.newIntent(click("gtaction" to "3"))
        assertEquals("厂商推送点击上报结果: false", lastReport())
        // Multi-digit actions such as 12 pass.
        controller.newIntent(click("gttask" to "t2", "gtaction" to "12"))
        assertEquals("厂商推送点击上报结果: true", lastReport())
    }
}
