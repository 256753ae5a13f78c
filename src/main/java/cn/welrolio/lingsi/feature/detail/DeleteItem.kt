/*
 * Renders the delete row at the end of a detail list: a divider, then a list item in the theme's
 * error colour. Tapping it runs loadDeleteCount through runWork, which receives the working and
 * error states. The row itself only starts the work; the record and deleteConfirm states belong to
 * the surrounding screen.
 */
package cn.welrolio.lingsi.feature.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.session.SessionState

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun DeleteItem(
    item: LazyItemScope,
    scope: CoroutineScope,
    session: State<SessionState>,
    c: AppContainer,
    record: MutableState<UploadRecord>,
    deleteConfirm: MutableState<Int?>,
    working: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The top padding separates the divider from the rows above it.
    HorizontalDivider(Modifier.padding(top = 16.dp))
    // The lambda is remembered on scope, session, item and c, so recompositions reuse one click
    // handler until one of those keys changes.
    val onClick: () -> Unit = remember(scope, session, item, c) {
        { runWork(scope, working, error) { loadDeleteCount(session, c, record, deleteConfirm) } }
    }
    ListItem(
        headlineContent = { Text("删除", color = MaterialTheme.colorScheme.error) },
        supportingContent = { Icon(Icons.Filled.ChevronRight, null, tint = MaterialTheme.colorScheme.error) },
        leadingContent = { Icon(Icons.Filled.Close, null, tint = MaterialTheme.colorScheme.error) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}
