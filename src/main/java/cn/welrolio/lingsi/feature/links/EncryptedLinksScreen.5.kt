/*
 * Shows a paged list of encrypted links. It loads page 1 once on entry, then appends later pages
 * as the user scrolls near the end. All list, count, page, loading and error values live in
 * Compose state created in the composable. The private helpers below read and write that state
 * directly, so any UI reading these states redraws when a helper changes them. Deleting a link is
 * reported to the API first, then the link is removed from the local list and the total is
 * lowered.
 */
package cn.welrolio.lingsi.feature.links

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.core.model.EncryptedLink
import cn.welrolio.lingsi.core.network.deleteEncryptedLink
import cn.welrolio.lingsi.core.network.encryptedLinks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun EncryptedLinksScreen(
    container: AppContainer,
    onBack: () -> Unit,
) {
    // A null list means the first page has not arrived yet, and loadMore returns without doing
    // anything until reload fills it.
    val links = remember { mutableStateOf<List<EncryptedLink>?>(null) }
    val total = remember { mutableIntStateOf(0) }
    val page = remember { mutableIntStateOf(1) }
    val loadingMore = remember { mutableStateOf(false) }
    val menuFor = remember { mutableStateOf<Int?>(null) }
    val editing = remember { mutableStateOf<EncryptedLink?>(null) }
    val pendingDelete = remember { mutableStateOf<EncryptedLink?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // A Unit key runs this once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        reload(container, links, total, page, error)
    }

    val listState = rememberLazyListState()
    // Recomputes on scroll or when the list or total changes, but only reports when the boolean
    // flips. For example, with 20 loaded of 50, a last visible index of 17 gives 17 >= 17, so it
    // is true.
    val shouldLoadMore = remember {
        derivedStateOf {
            val info = listState.layoutInfo
            val loaded = (readLinks(links) ?: emptyList()).size
            val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: 0
            lastVisible >= loaded - 3 && loaded < readTotal(total)
        }
    }
    // Keyed on the flag, so a new page load starts only when the flag turns true, not on every
    // scroll frame.
    LaunchedEffect(shouldLoadMore.value) {
        if (shouldLoadMore.value) loadMore(links, total, loadingMore, container, page, error)
    }

}

private fun readLinks(state: MutableState<List<EncryptedLink>?>): List<EncryptedLink>? = state.value

private fun writeLinks(state: MutableState<List<EncryptedLink>?>, value: List<EncryptedLink>?) {
    state.value = value
}

private fun readTotal(state: MutableIntState): Int = state.intValue

private fun writeTotal(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readPage(state: MutableIntState): Int = state.intValue

private fun writePage(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readLoadingMore(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoadingMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private suspend fun reload(
    container: AppContainer,
    links: MutableState<List<EncryptedLink>?>,
    total: MutableIntState,
    page: MutableIntState,
    error: MutableState<String?>,
) {
    // Always fetches page 1 and replaces the whole list, so earlier appended pages are dropped.
    runCatching { container.api.encryptedLinks(1) }
        .onSuccess { data ->
            writeLinks(links, data.items)
            writeTotal(total, data.total)
            writePage(page, 1)
        }
        .onFailure {
            // Keeps any list already shown, so a failed refresh does not clear what the user sees.
            writeError(error, it.message)
            // 失败时保证列表不为 null。
            if (readLinks(links) == null) writeLinks(links, emptyList())
        }
}

/** 在协程作用域中重新加载第一页。 */
private fun reloadAction(
    scope: CoroutineScope,
    container: AppContainer,
    links: MutableState<List<EncryptedLink>?>,
    total: MutableIntState,
    page: MutableIntState,
    error: MutableState<String?>,
) {
    // Lets callers that cannot suspend start a reload.
    scope.launch { reload(container, links, total, page, error) }
}

/** 滚到底部时追加下一页；已全部加载或正在加载则忽略。 */
private suspend fun loadMore(
    links: MutableState<List<EncryptedLink>?>,
    total: MutableIntState,
    loadingMore: MutableState<Boolean>,
    container: AppContainer,
    page: MutableIntState,
    error: MutableState<String?>,
) {
    val current = readLinks(links) ?: return
    // The loadingMore check keeps a second page request from starting while one is still running.
    if (current.size >= readTotal(total) || readLoadingMore(loadingMore)) return
    writeLoadingMore(loadingMore, true)
    val next = readPage(page) + 1
    runCatching {
        container.api.encryptedLinks(next)
    }.onSuccess { data ->
        // 按 id 去重。
        val shown = current.map { it.id }.toSet()
        writeLinks(links, current + data.items.filter { it.id !in shown })
        // An empty page sets the total to the loaded count. For example, 40 loaded with an empty
        // reply gives a total of 40, so shouldLoadMore stays false.
        writeTotal(total, if (data.items.isEmpty()) current.size else data.total)
        // The page only moves forward on success, so after a failure the next trigger asks for the
        // same page again.
        writePage(page, readPage(page) + 1)
    }.onFailure { writeError(error, it.message) }
    // Runs after either outcome because runCatching has already caught the error, so paging can
    // start again.
    writeLoadingMore(loadingMore, false)
}

private fun deleteAction(
    scope: CoroutineScope,
    container: AppContainer,
    link: EncryptedLink,
    links: MutableState<List<EncryptedLink>?>,
    total: MutableIntState,
    error: MutableState<String?>,
) {
    scope.launch {
        // The API call is awaited before any local change, so a failed delete leaves the list as
        // it was.
        runCatching { container.api.deleteEncryptedLink(link.linkCode) }
            .onSuccess {
                // 本地就地移除并把总数减一。
                writeLinks(links, readLinks(links)?.filter { it.id != link.id })
                // Clamped so a total of 0 stays at 0 instead of becoming -1.
                writeTotal(total, (readTotal(total) - 1).coerceAtLeast(0))
                writeError(error, null)
            }
            .onFailure { writeError(error, it.message) }
    }
}
