/*
 * Stages a picked search image off the main thread and writes the result into page state. A
 * success replaces the earlier staged photo, and a failure only sets the error message.
 */
package cn.welrolio.lingsi.feature.tools

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import cn.welrolio.lingsi.feature.upload.StagedFile
import cn.welrolio.lingsi.feature.upload.UploadStaging

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 暂存用户选择的相似图片搜索图片，并更新页面状态。 */
internal class SearchPhotoStaging(
    private val context: Context,
    private val uri: Uri,
    private val photoState: MutableState<StagedFile?>,
    private val errorState: MutableState<String?>,
) {
    suspend fun run() {
        runCatching {
            withContext(Dispatchers.IO) {
                SearchImageStager(context, uri).invoke()
            }
        }.onSuccess { staged ->
            photoState.value?.let { UploadStaging.discard(it.file) }
            photoState.value = staged
        }.onFailure { error ->
            errorState.value = error.message
        }
    }
}
