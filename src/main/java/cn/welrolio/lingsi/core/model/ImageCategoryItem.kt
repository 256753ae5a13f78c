/*
 * Builds an image classification entry from JSON, with its labels kept as name and score pairs in
 * source order.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.arr
import cn.welrolio.lingsi.core.json.date
import cn.welrolio.lingsi.core.json.double
import cn.welrolio.lingsi.core.json.int
import cn.welrolio.lingsi.core.json.str
import kotlinx.serialization.json.JsonObject

data class ImageCategoryItem(
    val id: Int,
    val fileName: String,
    val imageUrl: String?,
    val uploadTime: Long?,
    val labels: List<Pair<String, Double>>,   // (显示名, score)
) {
    companion object {
        fun fromJson(o: JsonObject): ImageCategoryItem {
            // Prefers resultId, then uploadId; an entry with neither gets id 0.
            val id = (o.int("resultId") ?: o.int("uploadId") ?: 0)
            val fileName = o.str("fileName") ?: "-"
            val imageUrl = o.str("imageUrl")?.takeIf { it.isNotEmpty() }
            val uploadTime = o.date("uploadTime")
            val labels = o.arr("labels")?.mapNotNull { el ->
                val label = el as? JsonObject ?: return@mapNotNull null
                runCatching {
                    // An empty nameZh falls back to nameEn, then code; an empty nameEn is kept as
                    // is, and with none of the three the name is empty.
                    val name = label.str("nameZh")?.takeIf { it.isNotEmpty() }
                        ?: label.str("nameEn") ?: label.str("code") ?: ""
                    // A missing score becomes 0.0; label entries that are not objects are skipped.
                    name to (label.double("score") ?: 0.0)
                }.getOrNull()
            } ?: emptyList()
            return ImageCategoryItem(id, fileName, imageUrl, uploadTime, labels)
        }
    }
}
