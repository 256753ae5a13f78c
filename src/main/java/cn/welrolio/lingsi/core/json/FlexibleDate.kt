/*
 * Turns a date string into epoch milliseconds by trying, in order, a raw number of 12 or more
 * digits, an ISO timestamp with offset, then zone-less patterns read as Asia/Shanghai time; null
 * means nothing matched.
 */
package cn.welrolio.lingsi.core.json

import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Locale
import java.util.TimeZone

/**
 * 灵活日期解析(顺序:数字时间戳 → ISO → 无时区格式)。
 */
object FlexibleDate {

    /** 解析为毫秒时间戳;全部无法解析返回 null。 */
    fun parse(text: String): Long? {
        val t = text.trim()
        if (t.isEmpty()) return null
        // 纯数字 + 至少 12 位才按 epoch ms(避免短串误吃）
        if (t.length >= 12) t.toLongOrNull()?.let { return it }
        // ISO 8601（含时区）
        runCatching {
            // Requires an offset such as "+08:00"; a string without one throws and falls through.
            OffsetDateTime.parse(t).toInstant()
        }.getOrNull()?.let { return it.toEpochMilli() }
        // 无时区格式，按 Asia/Shanghai 解读(lenient 关)
        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
        )
        val tz = TimeZone.getTimeZone("Asia/Shanghai")
        // Longer patterns come first because parse accepts a matching prefix, so "yyyy-MM-dd"
        // would drop the time.
        for (p in patterns) {
            val fmt = SimpleDateFormat(p, Locale.US).apply {
                timeZone = tz; isLenient = false
            }
            runCatching { fmt.parse(t)?.time }.getOrNull()?.let { return it }
        }
        return null
    }
}
