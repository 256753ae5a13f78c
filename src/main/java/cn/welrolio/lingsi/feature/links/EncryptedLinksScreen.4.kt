/*
 * Shows a paged list of encrypted links fetched through the container's repository. While the
 * first page is loading it shows a spinner, and an empty result shows a hint text instead. All
 * screen state lives in remembered Compose state: the loaded rows, the server total, the last
 * fetched page, the open row menu, the dialog targets and the error text. The first page loads
 * once on entry, and later pages are appended when the last row is composed. A saved edit reloads
 * from page one, while a delete removes the row locally and any failure fills error.
 */
package cn.welrolio.lingsi.feature.links

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.core.model.EncryptedLink
import cn.welrolio.lingsi.core.ui.ConfirmDialog
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.SubScreen
import kotlinx.coroutines.launch

/*
 * Lists the encrypted links, loading further pages as the list is scrolled,
 * and offers editing and deleting them.
 */
@Composable
fun EncryptedLinksScreen(nav: NavController) {
    val container = LocalContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null means the first page has not arrived yet, unlike an empty list. If that first load
    // fails, links stays null and the spinner remains behind the error dialog.
    var links by remember { mutableStateOf<List<EncryptedLink>?>(null) }
    var total by remember { mutableIntStateOf(0) }
    // Holds the last page number fetched, so the next request asks for page + 1.
    var page by remember { mutableIntStateOf(1) }
    var loadingMore by remember { mutableStateOf(false) }
    // Stores a row index rather than an id, so at most one row's menu is open at a time.
    var menuFor by remember { mutableStateOf<Int?>(null) }
    var editing by remember { mutableStateOf<EncryptedLink?>(null) }
    var pendingDelete by remember { mutableStateOf<EncryptedLink?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Loads the first page again and replaces the list with it.
    suspend fun reload() {
        container.encryptedLinkRepo.list(1)
            .onSuccess {
                links = it.items
                total = it.total
                page = 1
            }
            .onFailure { error = it.message }
    }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    SubScreen("加密链接", { nav.popBackStack() }) {
        val list = links
        when {
            list == null -> CircularProgressIndicator(modifier = Modifier.padding(24.dp))
            list.isEmpty() -> Text(
                "还没有加密链接，可在图片或视频的详情页创建。",
                modifier = Modifier.padding(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                itemsIndexed(list, key = { _, item -> item.id }) { index, item ->
                    // Fetch the next page once the last row is composed.
                    if (index == list.lastIndex && list.size < total && !loadingMore) {
                        LaunchedEffect(index) {
                            loadingMore = true
                            container.encryptedLinkRepo.list(page + 1)
                                .onSuccess {
                                    // Builds the new list from the list captured in this
                                    // composition plus the fetched items.
                                    links = list + it.items
                                    total = it.total
                                    page += 1
                                }
                                .onFailure { error = it.message }
                            loadingMore = false
                        }
                    }
                    LinkRow(
                        link = item,
                        context = context,
                        menuOpen = menuFor == index,
                        onOpenMenu = { menuFor = index },
                        onDismissMenu = { menuFor = null },
                        onEdit = { menuFor = null; editing = item },
                        onDelete = { menuFor = null; pendingDelete = item },
                    )
                }
                // Adds a spinner row under the list while a further page is loading.
                if (loadingMore) item { CircularProgressIndicator(modifier = Modifier.padding(8.dp)) }
            }
        }
    }

    editing?.let { link ->
        EditEncryptedLinkDialog(
            link = link,
            onDismiss = { editing = null },
            onSaved = { scope.launch { reload() } },
        )
    }

    pendingDelete?.let { link ->
        ConfirmDialog(
            title = "删除这个加密链接？",
            message = "链接立即失效，原文件不受影响。",
            confirmText = "删除",
            onDismiss = { pendingDelete = null },
            onConfirm = {
                scope.launch {
                    container.encryptedLinkRepo.delete(link.id)
                        .onSuccess {
                            // Deletes locally instead of refetching, and lowers total so the size
                            // < total check for more pages stays in step.
                            links = links?.filter { it.id != link.id }
                            total -= 1
                        }
                        .onFailure { error = it.humanMessage("删除失败") }
                }
            },
        )
    }

    // Dismissing the dialog sets error back to null.
    ErrorDialog(error, onDismiss = { error = null })
}
