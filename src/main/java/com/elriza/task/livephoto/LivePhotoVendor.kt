/*
 * Lists device makers by name, with OTHER as the catch-all value.
 */
package com.elriza.task.livephoto

enum class LivePhotoVendor {
    XIAOMI,
    HUAWEI,
    HONOR,
    OPPO,
    VIVO,
    OTHER,
}
