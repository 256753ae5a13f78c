/*
 * Builds a directory listing from a JSON response: the directory names, the set of shared
 * directory paths, and per-directory totals kept as PageData with no items.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.int
import cn.welrolio.lingsi.core.json.obj
import cn.welrolio.lingsi.core.json.strings
import kotlinx.serialization.json.JsonObject

/** 目录列表响应。 */
data class DirectoryList(
    val directories: List<String>,
    val sharedPaths: Set<String> = emptySet(),
    /** 各目录的文件数（服务端给出时）。 */
    val counts: Map<String, PageData<UploadRecord>> = emptyMap(),
) {
    companion object {
        fun fromJson(n: JsonObject): DirectoryList {
            // Sentinel "all" names are dropped, and if nothing remains the list falls back to the
            // default directory, e.g. ["__all__"] becomes ["默认目录"].
            val directories = n.strings("data")
                .filterNot { DirectoryName.isAll(it) }
                .ifEmpty { listOf(DirectoryName.DEFAULT) }
            // Only each total is read, and a value that is not an object counts as 0.
            val counts = n.obj("counts")?.mapValues { (_, v) -> PageData<UploadRecord>((v as? JsonObject)?.int("total") ?: 0, emptyList()) }
            return DirectoryList(directories, n.strings("sharedDirectoryPaths").toSet(), counts.orEmpty())
        }
    }
}
