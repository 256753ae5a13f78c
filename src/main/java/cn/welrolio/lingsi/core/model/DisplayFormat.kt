/*
 * Formats epoch milliseconds as China-locale date strings and as a countdown to an expiry time.
 */
package cn.welrolio.lingsi.core.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** 时间/日期格式化（展示层）。 */
object DisplayFormat {
    fun dateTime(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(millis))

    fun date(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(millis))

    /** 过期倒计时文案。 */
    fun expiry(millis: Long, now: Long = System.currentTimeMillis()): String {
        if (millis < now) return "已过期（${date(millis)}）"
        // Whole days are truncated, so 36 hours left gives 1 day, and anything under 24 hours
        // reads as expiring today.
        val days = TimeUnit.MILLISECONDS.toDays(millis - now)
        return if (days < 1) "今天过期"
        else if (days < 60) "$days 天后过期"
        else "${date(millis)} 过期"
    }
}
