/*
 * Builds category filter options from JSON objects, and returns null for any object that has no
 * code.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.str
import cn.welrolio.lingsi.core.json.int
import kotlinx.serialization.json.JsonObject

/**
 * 图库分类筛选项（code + name + imageCount）。
 */
data class ImageCategoryOption(
    val code: String,
    val name: String,
    val imageCount: Int,
) {
    companion object {
        fun fromJson(o: JsonObject): ImageCategoryOption? {
            val code = o.str("code") ?: return null
            // The display name is nameZh if nonempty, else nameEn if nonempty, else the code
            // itself; a missing imageCount becomes 0.
            val name = o.str("nameZh")?.takeIf { it.isNotEmpty() }
                ?: o.str("nameEn")?.takeIf { it.isNotEmpty() }
                ?: code
            return ImageCategoryOption(code = code, name = name, imageCount = o.int("imageCount") ?: 0)
        }
    }
}
