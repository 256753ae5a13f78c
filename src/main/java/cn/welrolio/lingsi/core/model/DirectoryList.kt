package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.strings
import kotlinx.serialization.json.JsonObject

/** 目录列表响应。 */
data class DirectoryList(
    val directories: List<String>,
    val sharedPaths: Set<String> = emptySet(),
) {
    companion object {
        fun fromJson(n: JsonObject): DirectoryList {
            // All-directory sentinels are dropped; if nothing remains, the list holds just the
            // default directory, so it is never empty.
            val raw = n.strings("data")
                .filterNot { DirectoryName.isAll(it) }
                .ifEmpty { listOf(DirectoryName.DEFAULT) }
            return DirectoryList(raw, n.strings("sharedDirectoryPaths").toSet())
        }
    }
}
