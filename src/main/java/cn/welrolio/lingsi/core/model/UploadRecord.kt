package cn.welrolio.lingsi.core.model

import java.text.DecimalFormat

fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var v = bytes / 1024.0
    var i = 0
    // Stops at TB, so larger sizes stay in TB. Example: 1536 gives "1.5 KB".
    while (v >= 1024 && i < units.lastIndex) { v /= 1024.0; i++ }
    val df = DecimalFormat("#.##")
    return "${df.format(v)} ${units[i]}"
}
