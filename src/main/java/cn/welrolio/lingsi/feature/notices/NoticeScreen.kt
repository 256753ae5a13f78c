/*
 * Lists the active notices, fetched once from the API, each in a card with its level-coloured
 * title, optional date range, content and optional link button. Loading, failure and an empty
 * result are each shown through the private Hint composable instead of the list.
 */
package cn.welrolio.lingsi.feature.notices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.core.model.Notice
import cn.welrolio.lingsi.core.network.notices
import cn.welrolio.lingsi.core.ui.SubScreen
import cn.welrolio.lingsi.core.ui.openInBrowser

/** 公告列表：当前生效的全部公告。 */
@Composable
fun NoticeScreen(nav: NavController) {
    val c = LocalContainer.current
    val context = LocalContext.current
    // null means not yet loaded, which is distinct from an empty list, which shows 暂无公告.
    var notices by remember { mutableStateOf<List<Notice>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // Runs once per entry to the screen. A failure without a message falls back to 加载失败, and
        // notices stays null in that case.
        runCatching { c.api.notices() }.onSuccess { notices = it }.onFailure { error = it.message ?: "加载失败" }
    }
    SubScreen("公告", onBack = { nav.popBackStack() }) {
        // Read into a local so the when branches below can smart-cast it to non-null.
        val list = notices
        when {
            // Error is checked first, so a failed load shows its message instead of the loading
            // text.
            error != null -> Hint(error!!)
            list == null -> Hint("加载中…")
            list.isEmpty() -> Hint("暂无公告")
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keyed by id so each card keeps its identity when the list changes.
                items(list, key = { it.id }) { notice ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(notice.title, style = MaterialTheme.typography.titleMedium, color = noticeColor(notice.level))
                            // The range line appears when either end is non-empty; when from is
                            // empty, for example, it starts with the ~ separator.
                            if (notice.from.isNotEmpty() || notice.to.isNotEmpty()) {
                                Text("${notice.from} ~ ${notice.to}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                            }
                            Text(notice.content, style = MaterialTheme.typography.bodyMedium)
                            val url = notice.actionUrl
                            if (notice.actionText != null && url != null) {
                                // Unlike the modal, this button only opens the link, since there
                                // is nothing to dismiss.
                                TextButton(onClick = { openInBrowser(context, url) }) { Text(notice.actionText) }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Hint(text: String) {
    // Fills the space and centres the message horizontally inside 32dp of padding.
    Column(Modifier.fillMaxSize().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
