/*
 * Holds one immutable snapshot of the files list: loaded records, filters, loading flags and
 * selected record ids.
 */
package cn.welrolio.lingsi.feature.files

import cn.welrolio.lingsi.core.model.DirectoryName
import cn.welrolio.lingsi.core.model.UploadRecord

data class FilesState(
    val records: List<UploadRecord> = emptyList(),
    val directories: List<String> = listOf(DirectoryName.DEFAULT),
    val sharedPaths: Set<String> = emptySet(),
    val total: Int = 0,
    val directory: String = DirectoryName.ALL,
    val keyword: String = "",
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasLoaded: Boolean = false,
    val selecting: Boolean = false,
    val selection: Set<Int> = emptySet(),
    val error: String? = null
) {
    /**
     * True while fewer records are loaded than total, e.g. 20 of 45; an empty list with total 0
     * gives false.
     */
    val canLoadMore: Boolean
        get() = records.size < total

    /**
     * Keeps list order; selected ids not among the loaded records are skipped.
     */
    val selectedRecords: List<UploadRecord>
        get() = records.filter { it.id in selection }
}
