/*
 * Shows images filtered by label. The label options load once, and the selected codes are held in
 * chosen. Any change to the selection restarts an effect that loads page 1, and 加载更多 appends the
 * next page while fewer items are held than the server's total. load updates the items, total and
 * current page together, and only when a request succeeds.
 */
package cn.welrolio.lingsi.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items as rowItems
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.core.model.ImageCategoryItem
import cn.welrolio.lingsi.core.model.ImageCategoryOption
import cn.welrolio.lingsi.core.network.imageCategories
import cn.welrolio.lingsi.core.network.imageCategoryOptions
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.SubScreen
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/** 按自动识别的标签浏览图片：标签（含数量）多选筛选，每页 40 张。 */
@Composable
fun ImageCategoriesScreen(nav: NavController) {
    val c = LocalContainer.current
    val scope = rememberCoroutineScope()
    var options by remember { mutableStateOf<List<ImageCategoryOption>>(emptyList()) }
    // Codes of the selected labels, sent with every page request.
    val chosen = remember { mutableStateListOf<String>() }
    val items = remember { mutableStateListOf<ImageCategoryItem>() }
    // The last page loaded successfully; 加载更多 asks for page + 1.
    var page by remember { mutableIntStateOf(1) }
    var total by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }

    // Page 1 replaces the list and later pages append, so a selection change starts over while
    // paging grows the list.
    fun load(next: Int) = scope.launch {
        runCatching { c.api.imageCategories(next, chosen.toList()) }
            .onSuccess { if (next == 1) items.clear(); items.addAll(it.items); total = it.total; page = next }
            .onFailure { error = it.message }
    }
    // Options load once; a failure leaves the chip row empty and shows the error.
    LaunchedEffect(Unit) { runCatching { c.api.imageCategoryOptions() }.onSuccess { options = it }.onFailure { error = it.message } }
    // The key is a snapshot of the selection, compared by equality, so each toggle restarts the
    // effect and reloads page 1. The first composition loads page 1 with no labels chosen.
    LaunchedEffect(chosen.toList()) { load(1) }

    SubScreen("图片分类", { nav.popBackStack() }) {
        Column {
            LazyRow(contentPadding = PaddingValues(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A tap removes the code if it was chosen, and adds it otherwise.
                rowItems(options) { o ->
                    FilterChip(selected = o.code in chosen, onClick = { if (!chosen.remove(o.code)) chosen.add(o.code) },
                        label = { Text("${o.name}（${o.imageCount}）") })
                }
            }
            LazyVerticalGrid(GridCells.Adaptive(120.dp), contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(items) { item ->
                    Column {
                        AsyncImage(c.api.mediaUrl(item.imageUrl), item.fileName, Modifier.fillMaxWidth().aspectRatio(1f), contentScale = ContentScale.Crop)
                        Text(item.fileName, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                        // Each label is listed with its score to two decimals, so 0.8734 shows as
                        // 0.87.
                        Text(item.labels.joinToString(" ") { (name, score) -> "$name ${"%.2f".format(score)}" },
                            style = MaterialTheme.typography.labelSmall)
                    }
                }
                // With a total of 95 and pages of 40, the full-width button shows after 40 and
                // after 80 items and disappears at 95.
                if (items.size < total) item(span = { GridItemSpan(maxLineSpan) }) {
                    TextButton(onClick = { load(page + 1) }) { Text("加载更多") }
                }
            }
        }
    }
    // error collects failures from both the options request and the page loads; dismissing clears
    // it.
    ErrorDialog(error, { error = null })
}
