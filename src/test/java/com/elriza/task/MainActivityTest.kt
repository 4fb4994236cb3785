/*
 * Checks that the launcher intent starts MainActivity with the channel handler in place. It also
 * checks that getCapability reports the vendor, the capability level and the device fields from
 * Build.
 */
package com.elriza.task

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherStartsMainActivityWithTheChannelRegistered() {
        val activity = DartSide.launch().get()
        assertTrue(activity is MainActivity)
        val capability = DartSide.call(activity, "getCapability")
        // A registered handler answers getCapability itself, whereas a channel with no handler
        // would answer notImplemented.
        assertTrue(capability.answered && !capability.notImplemented)
        // The handler answers notImplemented for methods it does not know.
        assertTrue(DartSide.call(activity, "unknownMethod").notImplemented)
    }

    @Test
    fun getCapabilityNamesTheVendorFromBrandAndManufacturer() {
        ShadowBuild.setBrand("HONOR")
        ShadowBuild.setManufacturer("HUAWEI")
        ShadowBuild.setModel("ELZ-AN00")
        val activity = DartSide.launch().get()
        val huawei = DartSide.call(activity, "getCapability").map
        // Brand HONOR with manufacturer HUAWEI is expected to map to vendor huawei, not honor.
        assertEquals("huawei", huawei["vendor"])
        assertEquals("vendorNative", huawei["capabilityLevel"])
        assertEquals("HONOR", huawei["brand"])
        assertEquals("HUAWEI", huawei["manufacturer"])
        assertEquals("ELZ-AN00", huawei["model"])
        assertEquals(35, huawei["androidVersion"])

        // The same activity is reused, so the test expects getCapability to read Build again on
        // every call.
        ShadowBuild.setBrand("samsung")
        ShadowBuild.setManufacturer("samsung")
        val samsung = DartSide.call(activity, "getCapability").map
        assertEquals("samsung", samsung["vendor"])
        assertEquals("androidMotionPhoto", samsung["capabilityLevel"])
    }
}
