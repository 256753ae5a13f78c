/*
 * Records one day's traffic as a date string with byte and request totals.
 */
package cn.welrolio.lingsi.core.model

data class TrafficDay(
    val date: String,
    val bytes: Long,
    val requests: Int,
)
