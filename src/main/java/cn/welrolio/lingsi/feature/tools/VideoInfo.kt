/*
 * Describes a video and scales its size down for a preset, keeping both sides even.
 */
package cn.welrolio.lingsi.feature.tools

/** 视频信息（名称 / 时长 / 分辨率 / 体积）。 */
data class VideoInfo(
    val name: String,
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val size: Long?,
) {
    /** 按预设短边等比目标分辨率（偶数像素）；原片短边不高于目标或无短边时返回 null（不放大）。 */
    fun scaledSize(preset: LocalMediaPreset): Pair<Int, Int>? {
        val t = preset.shortSide ?: return null
        val minSide = minOf(width, height)
        // An equal short side also returns null, so a 720p source stays at its size under P720.
        if (minSide <= t) return null
        // For 1920x1080 under P720, f = 720/1080, which gives (1280, 720).
        val f = t.toDouble() / minSide
        return evenScaledSize(f, width) to evenScaledSize(f, height)
    }

    /** 等比缩放后向下取到偶数。 */
    private fun evenScaledSize(f: Double, value: Int): Int {
        val scaled = Math.round(value * f).toInt()
        // Integer halving floors odd results, so 853 becomes 852.
        return scaled / 2 * 2
    }
}
