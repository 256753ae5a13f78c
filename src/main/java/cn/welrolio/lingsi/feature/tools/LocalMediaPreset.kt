/*
 * Lists the transcode presets: video presets cap the short side and set a bitrate, while AUDIO has
 * neither.
 */
package cn.welrolio.lingsi.feature.tools

/** 本地视频转码预设（1080/720/540 短边上限与码率 + 提取音频 M4A）。 */
enum class LocalMediaPreset(val label: String, val shortSide: Int?, val bitrate: Int?) {
    P1080("1080p", 1080, 5_000_000),
    P720("720p", 720, 2_500_000),
    P540("540p", 540, 1_200_000),
    AUDIO("提取音频（M4A）", null, null);

    val audioOnly: Boolean get() = shortSide == null

    /** 输出文件名：去原扩展 + 按预设后缀（音频 .m4a / 视频 _标签.mp4），空名用 "video"。 */
    fun outputName(source: String): String {
        // With no dot the whole name stays, so "clip.mov" becomes "clip_720p.mp4" and ".mp4"
        // becomes "video_720p.mp4".
        val base = source.substringBeforeLast('.').ifEmpty { "video" }
        return if (audioOnly) "$base.m4a" else "${base}_$label.mp4"
    }
}
