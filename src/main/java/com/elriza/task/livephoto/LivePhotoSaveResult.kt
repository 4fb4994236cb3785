/*
 * Holds the outcome of a save: a success flag and user message, plus an optional saved format,
 * error code and debug text.
 */
package com.elriza.task.livephoto

data class LivePhotoSaveResult(
    val success: Boolean,
    val message: String,
    val savedFormat: String? = null,
    val code: String? = null,
    val debugInfo: String? = null,
) {
    /**
     * Keys match the property names, and unset optional values stay in the map as null entries.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "success" to success,
        "message" to message,
        "savedFormat" to savedFormat,
        "code" to code,
        "debugInfo" to debugInfo,
    )
}
