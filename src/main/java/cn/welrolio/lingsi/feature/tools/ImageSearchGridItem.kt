/*
 * A Compose grid item draws an image-search form whose inputs all live in MutableState holders
 * supplied by the caller, so the item only reads and writes shared state. The chips flip byPhoto,
 * which swaps a photo-picker button for a link field, and the two sliders set the result count and
 * the distance threshold. Pressing search sets searching and launches runImageSearch in the given
 * scope. That function calls the uploader's searchSimilar, writes either results or error back,
 * and clears searching when it ends. The summary line appears only after results becomes non-null.
 */
package cn.welrolio.lingsi.feature.tools

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.core.model.SimilarImage
import cn.welrolio.lingsi.feature.upload.StagedFile
import cn.welrolio.lingsi.core.network.searchSimilar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Grid item with the image-search controls: search-mode chips, photo picker or
 * link field, result-count and distance sliders, search button and result summary.
 */
internal class ImageSearchGridItem(
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val byPhoto: MutableState<Boolean>,
    private val photo: MutableState<StagedFile?>,
    private val link: MutableState<String>,
    private val maxResults: MutableFloatState,
    private val maxDistance: MutableFloatState,
    private val searching: MutableState<Boolean>,
    private val results: MutableState<List<SimilarImage>?>,
    private val error: MutableState<String?>,
) {
    /**
     * Reading each state's value during composition is what makes the form recompose when the
     * picker, the text field, the sliders or the search coroutine writes to it.
     */
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FilterChip(
                    selected = byPhoto.value,
                    onClick = { byPhoto.value = true },
                    label = { Text("按图片") },
                )
                FilterChip(
                    selected = !byPhoto.value,
                    onClick = { byPhoto.value = false },
                    label = { Text("按链接") },
                )
            }
            if (byPhoto.value) {
                // Keying remember on picker rebuilds the lambda only when the launcher instance
                // changes. ImageOnly limits the system picker to images, and the chosen Uri comes
                // back through the launcher's result callback.
                val onPick = remember(picker) {
                    { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                }
                OutlinedButton(onClick = onPick) {
                    Text("选择图片")
                }
            } else {
                // Trimming on every edit keeps leading and trailing spaces out of state: typing "
                // a " stores "a", so a whitespace-only link stays empty.
                val onLinkChange = remember {
                    { v: String -> link.value = v.trim() }
                }
                OutlinedTextField(
                    value = link.value,
                    onValueChange = onLinkChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("图片链接") },
                    singleLine = true,
                )
            }
            // toInt truncates the slider's continuous float, so 12.7 shows as 12, the same count
            // that runImageSearch sends.
            Text("最多返回：" + maxResults.floatValue.toInt() + " 张")
            val onResultsChange = remember {
                { v: Float -> maxResults.floatValue = v }
            }
            Slider(
                value = maxResults.floatValue,
                onValueChange = onResultsChange,
                valueRange = 1f..50f,
            )
            // The range runs from 0 to 64 and is truncated the same way. A lower value passes a
            // stricter threshold to searchSimilar.
            Text("相似度阈值（汉明距离）：" + maxDistance.floatValue.toInt() + "，越小越相似")
            val onDistanceChange = remember {
                { v: Float -> maxDistance.floatValue = v }
            }
            Slider(
                value = maxDistance.floatValue,
                onValueChange = onDistanceChange,
                valueRange = 0f..64f,
            )
            // A search is allowed only when none is running and the current mode has input: a
            // staged photo in photo mode, or a non-empty trimmed link in link mode.
            val enabled = !searching.value && (if (byPhoto.value) photo.value != null else link.value.isNotEmpty())
            // Only scope and container are keys, because the other holders are stable objects that
            // are read when the lambda runs, so it always uses the current values.
            val onSearch: () -> Unit = remember(scope, container) {
                {
                    // searching is set synchronously before the launch, so enabled turns false on
                    // the next recomposition and a second tap cannot start another search.
                    searching.value = true
                    scope.launch {
                        runImageSearch(
                            container = container,
                            byPhoto = byPhoto,
                            photo = photo,
                            link = link,
                            maxResults = maxResults,
                            maxDistance = maxDistance,
                            results = results,
                            error = error,
                            searching = searching,
                        )
                    }
                }
            }
            Button(
                onClick = onSearch,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
            ) {
                Text("搜索")
            }

            // Result summary, shown once a search has produced a list.
            run {
                // null means no search has returned a list yet. An empty list gets its own
                // "nothing found" message instead of a count.
                val list = results.value
                if (list != null) {
                    Text(
                        text = if (list.isEmpty()) "没有找到相似图片" else "找到 " + list.size + " 张",
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
        }
    }
}

/** 按当前方式（图片或链接）搜索相似图片，结果或错误写回页面状态。 */
suspend fun runImageSearch(
    container: AppContainer,
    byPhoto: MutableState<Boolean>,
    photo: MutableState<StagedFile?>,
    link: MutableState<String>,
    maxResults: MutableFloatState,
    maxDistance: MutableFloatState,
    results: MutableState<List<SimilarImage>?>,
    error: MutableState<String?>,
    searching: MutableState<Boolean>,
) {
    try {
        // Exactly one of the file and link arguments is non-null, depending on the mode. The
        // enabled check keeps the photo case from running with no staged file.
        results.value = container.uploader.searchSimilar(
            if (byPhoto.value) photo.value?.file else null,
            if (byPhoto.value) null else link.value,
            maxResults.floatValue.toInt(),
            maxDistance.floatValue.toInt(),
        )
    } catch (e: Exception) {
        // e.message can be null, and then error is set to null as well.
        error.value = e.message
    } finally {
        // The finally block clears searching after success, failure or cancellation, which
        // re-enables the search button.
        searching.value = false
    }
}
