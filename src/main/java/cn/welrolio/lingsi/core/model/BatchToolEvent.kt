/*
 * Turns the data payload of one server-sent event into a progress snapshot for a batch tool run.
 * Every field is nullable, so events that carry only some of the keys still parse.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.double
import cn.welrolio.lingsi.core.json.int
import cn.welrolio.lingsi.core.json.long
import cn.welrolio.lingsi.core.json.parseObject
import cn.welrolio.lingsi.core.json.str

data class BatchToolEvent(
    val current: Int?,
    val total: Int?,
    val url: String?,
    val recordUrl: String?,
    val originalSize: Long?,
    val compressedSize: Long?,
    val compressionRate: Double?,
    val message: String?,
) {
    companion object {
        fun parse(event: SseEvent): BatchToolEvent? {
            // Yields null instead of an event when the payload is not a JSON object, so callers
            // must skip such events.
            val n = parseObject(event.data) ?: return null
            // An empty recordUrl is stored as null, so callers can test for its absence with a
            // single null check.
            return BatchToolEvent(
                current = n.int("current"),
                total = n.int("total"),
                url = n.str("url"),
                recordUrl = n.str("recordUrl")?.takeIf { it.isNotEmpty() },
                originalSize = n.long("originalSize"),
                compressedSize = n.long("compressedSize"),
                compressionRate = n.double("compressionRate"),
                message = n.str("message"),
            )
        }
    }
}
