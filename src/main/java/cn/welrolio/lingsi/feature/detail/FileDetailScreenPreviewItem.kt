/*
 * Draws the preview item of a lazy list from shared state, and a tap opens the viewer by setting a
 * shared flag.
 */
package cn.welrolio.lingsi.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.welrolio.lingsi.core.model.UploadRecord

internal class FileDetailScreenPreviewItem(
  private val previewUrl: String,
  private val recordState: MutableState<UploadRecord>,
  private val showViewerState: MutableState<Boolean>,
) {
  @Composable
  public fun LazyItemScope.Content() {
    // Reading the value here ties this item to the record state, so replacing the record redraws
    // the preview.
    val record = recordState.value
    Preview(record, previewUrl) {
      showViewerState.value = true
    }
  }
}
