/*
 * Pairs an UploadRecord with its match metrics. fromJson needs a nested record object before it
 * reads anything else.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.double
import cn.welrolio.lingsi.core.json.int
import cn.welrolio.lingsi.core.json.obj
import kotlinx.serialization.json.JsonObject

/**
 * 相似图片。形状是 { record, hammingDistance, similarityScore }；
 * 缺少或无法解析 record 时返回 null。
 */
data class SimilarImage(
    val record: UploadRecord,
    val hammingDistance: Int,
    /** 相似度分（缺省 0）。*/
    val similarityScore: Double,
) {
    companion object {
        fun fromJson(o: JsonObject): SimilarImage? {
            val rec = o.obj("record")?.let { UploadRecord.fromJson(it) } ?: return null
            // The distance and score are read only once a record exists. Both default to zero when
            // absent.
            return SimilarImage(rec, o.int("hammingDistance") ?: 0, o.double("similarityScore") ?: 0.0)
        }
    }
}
