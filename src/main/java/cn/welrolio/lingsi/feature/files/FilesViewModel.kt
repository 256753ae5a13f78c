package cn.welrolio.lingsi.feature.files

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.FileChange
import cn.welrolio.lingsi.core.model.DirectoryName
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.network.batchDelete
import cn.welrolio.lingsi.core.network.batchMove
import cn.welrolio.lingsi.core.network.delete
import cn.welrolio.lingsi.core.network.directories
import cn.welrolio.lingsi.core.network.history
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Files listing. Owns the directory + keyword filters, paging, and the batch selection.
 *
 * It collects [AppContainer.fileChanges] so a change made elsewhere updates the visible
 * list in place.
 */
class FilesViewModel(
    private val container: AppContainer,
    /** When true the list is images-only. */
    private val imagesOnly: Boolean = false,
) : ViewModel() {

    private val _state = MutableStateFlow(FilesState())
    val state: StateFlow<FilesState> = _state.asStateFlow()

    private var page = 1
    /**
     * Starting at -1 makes the first onAppear treat any other generation as new and do a full
     * load.
     */
    private var loadedGeneration = -1
    private var seenUploads = -1
    private var token = 0
    private var searchJob: Job? = null

    init {
        // One collector for the lifetime of the VM keeps changes in sync.
        viewModelScope.launch {
            container.fileChanges.collect { applyChange(it) }
        }
    }

    /**
     * Sync with the outer upload `generation`. A new generation resets the state (keeping
     * only the directory and keyword) and reloads directories and files; newly completed
     * uploads only reload the files.
     */
    fun onAppear(generation: Int, completedUploads: Int) {
        if (generation != loadedGeneration) {
            loadedGeneration = generation
            seenUploads = completedUploads
            // Everything else, including selection, paging flags and errors, returns to defaults.
            _state.update { FilesState(directory = it.directory, keyword = it.keyword) }
            loadDirectories()
            reload()
        } else if (completedUploads != seenUploads) {
            seenUploads = completedUploads
            reload()
        }
    }

    /** Directory list for the chip row, together with the shared paths. */
    fun loadDirectories() {
        viewModelScope.launch {
            runCatching { container.api.directories() }.onSuccess { result ->
                _state.update { s ->
                    s.copy(
                        directories = result.directories,
                        sharedPaths = result.sharedPaths,
                        // A persisted directory the server tree no longer knows falls
                        // back to the all-directories view.
                        directory = if (!DirectoryName.isAll(s.directory) &&
                            s.directory !in result.directories
                        ) DirectoryName.ALL else s.directory,
                    )
                }
            }
        }
    }

    fun setDirectory(directory: String) {
        // Reselecting the current directory does not reload.
        if (directory == _state.value.directory) return
        _state.update { it.copy(directory = directory) }
        reload()
    }

    /**
     * Keyword search is debounced, since the list filters server-side and every keystroke
     * would otherwise be a network round-trip. Empty input clears immediately.
     */
    fun setKeyword(keyword: String) {
        _state.update { it.copy(keyword = keyword) }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Cancelling the previous job means only the last keystroke within 350 ms triggers a
            // reload.
            if (keyword.isNotEmpty()) delay(350)
            reload()
        }
    }

    fun reload() {
        // Each reload bumps the token, so only the most recent reload or loadMore result may write
        // records. Older replies are discarded when they finish.
        val current = ++token
        _state.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            // The filters are read when the coroutine runs, so a directory or keyword set in
            // between is the one that is queried.
            val s = _state.value
            runCatching { container.api.history(1, PAGE_SIZE, s.directory, s.keyword) }
                .onSuccess { result ->
                    if (current != token) return@onSuccess // a newer request superseded this one
                    page = 1
                    // Keep only the selected IDs that are still in the fresh first page.
                    val visibleIds = result.items.map { it.id }.toSet()
                    _state.update {
                        it.copy(
                            isLoading = false,
                            records = filter(result.items),
                            total = result.total,
                            hasLoaded = true,
                            selection = it.selection.intersect(visibleIds),
                        )
                    }
                }
                .onFailure { err ->
                    // A superseded request must not write its error over the
                    // newer one's state.
                    if (current != token || err is CancellationException) return@onFailure
                    _state.update { it.copy(isLoading = false, error = err.message) }
                }
        }
    }

    fun loadMore() {
        val s = _state.value
        if (!s.canLoadMore || s.isLoadingMore || s.isLoading) return
        // The token is read here but not bumped, so a reload that starts while this page is
        // loading makes the page's result be dropped instead of being appended to the fresh list.
        val current = token
        _state.update { it.copy(isLoadingMore = true) }
        viewModelScope.launch {
            runCatching { container.api.history(page + 1, PAGE_SIZE, s.directory, s.keyword) }
                .onSuccess { result ->
                    if (current != token) {
                        _state.update { it.copy(isLoadingMore = false) }
                        return@onSuccess
                    }
                    // The page counter advances only on success, so a failed page is requested
                    // again on the next loadMore.
                    page++
                    _state.update {
                        val known = it.records.map { r -> r.id }.toHashSet()
                        // Rows already loaded are skipped by id. If the server list shifted
                        // between pages, for example after an upload elsewhere, the same record
                        // can appear twice. With 50 loaded and 3 repeats in a page of 50, the list
                        // grows to 97.
                        val merged = it.records + filter(result.items).filterNot { r -> r.id in known }
                        // An empty page means the server has nothing left, so the
                        // total falls back to what is loaded.
                        it.copy(isLoadingMore = false, records = merged, total = if (result.items.isEmpty()) merged.size else result.total)
                    }
                }
                .onFailure { err -> _state.update { it.copy(isLoadingMore = false, error = err.message) } }
        }
    }

    private fun filter(records: List<UploadRecord>): List<UploadRecord> =
        if (imagesOnly) records.filter { it.isImage && !it.isViolation } else records

    fun clearError() = _state.update { it.copy(error = null) }

    // Selection.
    fun setSelecting(on: Boolean) = _state.update { it.copy(selecting = on, selection = if (on) it.selection else emptySet()) }
    fun toggle(id: Int) = _state.update { it.copy(selection = if (id in it.selection) it.selection - id else it.selection + id) }
    /**
     * Only the loaded records are selected, not the whole server total.
     */
    fun selectAll() = _state.update { it.copy(selection = it.records.mapTo(mutableSetOf()) { r -> r.id }) }
    fun invertSelection() = _state.update {
        val all = it.records.mapTo(mutableSetOf()) { r -> r.id }
        // Selected ids that are no longer among the loaded records drop out of the inverted set.
        it.copy(selection = all - it.selection)
    }

    /** React to a change made elsewhere. */
    private fun applyChange(change: FileChange) {
        when (change) {
            is FileChange.Deleted -> remove(setOf(change.id))
            is FileChange.Updated -> _state.update { s ->
                val record = change.record
                // The record stops belonging here when it now lives in another
                // directory than the filtered one.
                val leaves = !DirectoryName.isAll(s.directory) && DirectoryName.display(record.dir ?: "") != DirectoryName.display(s.directory)
                if (leaves) {
                    val remaining = s.records.filterNot { it.id == record.id }
                    s.copy(
                        records = remaining,
                        // Only a row that was in this view leaves the total.
                        total = (s.total - (s.records.size - remaining.size)).coerceAtLeast(0),
                    )
                } else {
                    s.copy(records = s.records.map { r -> if (r.id == record.id) record else r })
                }
            }
        }
    }

    private fun remove(ids: Set<Int>) {
        _state.update {
            val remaining = it.records.filterNot { r -> r.id in ids }
            // `total` counts the *server* set, but only rows actually on screen
            // can be removed.
            val removedFromView = it.records.size - remaining.size
            it.copy(
                records = remaining,
                total = (it.total - removedFromView).coerceAtLeast(0),
                selection = it.selection - ids,
            )
        }
    }

    // --- Batch operations -----------------------------------------------------------------

    suspend fun delete(ids: Set<Int>): String {
        // A single file goes through the single-item delete.
        if (ids.size == 1) {
            container.api.delete(ids.first())
            remove(ids)
            return "已删除"
        }
        // A null server message falls back to the default text.
        val message = container.api.batchDelete(ids.toList()) ?: "已删除"
        remove(ids)
        return message
    }

    suspend fun move(ids: Set<Int>, target: String): String {
        val message = container.api.batchMove(ids.toList(), target) ?: "已移动"
        val s = _state.value
        // In the all-directories view the moved rows stay and get relabelled. A move into the
        // directory already filtered changes nothing on screen.
        if (DirectoryName.isAll(s.directory)) {
            // All-directories view: relabel in place.
            _state.update { st -> st.copy(records = st.records.map { if (it.id in ids) it.copy(dir = target) else it }) }
        } else if (DirectoryName.display(target) != DirectoryName.display(s.directory)) {
            // Moved out of the filtered directory: drop them here.
            remove(ids)
        }
        return message
    }

    private companion object {
        const val PAGE_SIZE = 50
    }
}
