/*
 * Draws one grid cell whose content is chosen from the FilesState held in state. Reading
 * state.value inside invoke makes the cell recompose when that state changes. Its button passes
 * paging back to the model.
 */
package cn.welrolio.lingsi.feature.galleries

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.welrolio.lingsi.feature.files.FilesState
import cn.welrolio.lingsi.feature.files.FilesViewModel

// Footer item of the picker grid: loading spinner, "load more" button or empty hint.
internal class ImagePickerDialogItemContent(
    private val model: FilesViewModel,
    private val state: State<FilesState>
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
      Box(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        contentAlignment = Alignment.Center,
      ) {
        // The spinner check comes first, so it wins over the button. An initial load shows the
        // spinner only while records is empty; for example, isLoading true with records present
        // and canLoadMore true shows the button.
        if (state.value.isLoadingMore ||
          (state.value.isLoading && state.value.records.isEmpty())
        ) {
          CircularProgressIndicator(modifier = Modifier.size(24.dp))
        } else if (state.value.canLoadMore) {
          // The method reference calls model.loadMore on each click.
          TextButton(onClick = model::loadMore) {
            Text("加载更多")
          }
        } else if (state.value.hasLoaded && state.value.records.isEmpty()
        ) {
          // If no branch matches, the Box stays empty but keeps its padding.
          Text(
            text = "没有图片",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
      }
    }
  }
