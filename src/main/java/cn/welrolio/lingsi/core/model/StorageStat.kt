/*
 * Holds cloud storage usage parsed from a JSON object, with the server's keys matching the field
 * names; absent keys leave the limit, remaining and percent fields null.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.bool
import cn.welrolio.lingsi.core.json.double
import cn.welrolio.lingsi.core.json.long

import kotlinx.serialization.json.JsonObject

/** 云空间用量。 */
data class StorageStat(
    val totalSize: Long,
    val maxStorageSize: Long?,
    val remainingSize: Long?,
    val usagePercent: Double?,
    val overQuota: Boolean,
) {
    companion object {
        /**
         * Only totalSize and overQuota get fallbacks, so an object with just totalSize 500 gives
         * totalSize 500, three nulls and overQuota false.
         */
        fun fromJson(o: JsonObject): StorageStat = StorageStat(
            totalSize = o.long("totalSize") ?: 0L,
            maxStorageSize = o.long("maxStorageSize"),
            remainingSize = o.long("remainingSize"),
            usagePercent = o.double("usagePercent"),
            overQuota = o.bool("overQuota") ?: false,
        )
    }
}
