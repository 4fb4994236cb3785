/*
 * Classifies the device vendor from Build.BRAND and Build.MANUFACTURER. It returns that vendor
 * with a capability level and the raw device fields as a map.
 */
package com.elriza.task.livephoto

import android.os.Build
import java.util.Locale

object LivePhotoCapabilityResolver {
    fun resolve(): Map<String, Any> {
        val brand = Build.BRAND.lowercase(Locale.ROOT)
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)
        // Brand and manufacturer are joined so a match in either one counts, for example "redmi
        // xiaomi". The first matching branch wins, so huawei is tested before honor.
        val signal = "$brand $manufacturer"
        val vendor = when {
            signal.contains("xiaomi") || signal.contains("redmi") -> "xiaomi"
            signal.contains("huawei") -> "huawei"
            signal.contains("honor") -> "honor"
            signal.contains("oppo") || signal.contains("oneplus") || signal.contains("realme") -> "oppo"
            signal.contains("vivo") || signal.contains("iqoo") -> "vivo"
            signal.contains("samsung") -> "samsung"
            else -> "other"
        }
        // Only samsung and other fall through to androidMotionPhoto.
        val capabilityLevel = when (vendor) {
            "huawei", "honor" -> "vendorNative"
            "xiaomi" -> "vendorNative"
            "oppo" -> "vendorNative"
            "vivo" -> "vendorNative"
            else -> "androidMotionPhoto"
        }
        return mapOf(
            "vendor" to vendor,
            "capabilityLevel" to capabilityLevel,
            "androidVersion" to Build.VERSION.SDK_INT,
            "brand" to Build.BRAND,
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
        )
    }
}
