package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.date
import cn.welrolio.lingsi.core.json.int
import cn.welrolio.lingsi.core.json.parseJson
import cn.welrolio.lingsi.core.json.str
import cn.welrolio.lingsi.core.json.strings
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 相册 — 封装多张图片为一个作品集。
 *
 * @property id 后端 galleryId
 * @property title 标题
 * @property bannerUrl 横幅 / 封面图（可空）
 * @property description 简介（可空）
 * @property announcement 公告（可空）
 * @property images 图片链接列表（已解析）
 * @property imageCount 图片数量（缺省时取 images.size）
 * @property createTime 创建时间
 * @property galleryUrl 相册页面 URL（可空）
 */
data class Gallery(
    val id: String,
    val title: String,
    val bannerUrl: String?,
    val description: String?,
    val announcement: String?,
    val images: List<String>,
    val imageCount: Int,
    val createTime: Long?,
    val galleryUrl: String?,
) {
    /**
     * 列表卡片渲染用的封面 URL：优先用 [bannerUrl]，否则取 [images] 第一张。
     */
    val coverUrl: String? get() = bannerUrl ?: images.firstOrNull()

    companion object {
        fun fromJson(obj: JsonObject): Gallery? {
            // galleryId is the only required field. The images list below accepts a real array or
            // a string holding one. Anything else, including a string that isn't an array, gives
            // an empty list.
            val id = obj.str("galleryId") ?: return null
            // 后端 images 既可能是 JsonArray 也可能是 JSON 字符串
            val rawImages: List<String> = (obj["images"] as? JsonArray)?.let { obj.strings("images") }
                ?: (obj.str("images")?.let { parseJson(it) } as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.content }
                ?: emptyList()
            // A backend imageCount is kept even if it disagrees with the parsed list. The list
            // size is used only when the count is missing, so three images and no imageCount gives
            // 3. An empty or missing title falls back to "未命名图集".
            return Gallery(
                id = id,
                title = obj.str("title")?.takeIf { it.isNotEmpty() } ?: "未命名图集",
                bannerUrl = obj.str("bannerUrl")?.ifEmpty { null },
                description = obj.str("description")?.ifEmpty { null },
                announcement = obj.str("announcement")?.ifEmpty { null },
                images = rawImages,
                imageCount = obj.int("imageCount") ?: rawImages.size,
                createTime = obj.date("createTime"),
                galleryUrl = obj.str("galleryUrl")?.ifEmpty { null },
            )
        }
    }
}
