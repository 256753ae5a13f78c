package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.str
import cn.welrolio.lingsi.core.json.int_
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
            // Entries without a code are dropped by returning null.
            val code = str(o, "code") ?: return null
            // Name falls back nameZh, then nameEn, then code; empty strings are skipped at each
            // step.
            val name = str(o, "nameZh")?.takeIf { it.isNotEmpty() }
                ?: str(o, "nameEn")?.takeIf { it.isNotEmpty() }
                ?: code
            return ImageCategoryOption(code = code, name = name, imageCount = int_(o, "imageCount") ?: 0)
        }
    }
}
