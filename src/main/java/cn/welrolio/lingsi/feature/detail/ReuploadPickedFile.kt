/*
 * Replaces the current record's file with a picked Uri. It stages the file off the main thread,
 * checks its extension, uploads it with live progress, then applies the result and bumps
 * previewVersion. Staging and upload failures are written to error instead of being thrown.
 */
package cn.welrolio.lingsi.feature.detail

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.feature.upload.UploadStaging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.reuploadPickedFile(
    context: Context,
    uri: Uri,
    error: MutableState<String?>,
    reuploadExtensions: MutableState<List<String>>,
    reuploadProgress: MutableState<Float?>,
    c: AppContainer,
    record: MutableState<UploadRecord>,
    previewVersion: MutableIntState,
) {
    val staged = try {
        // A staging failure returns before reuploadProgress is set, so no progress is shown.
        withContext(Dispatchers.IO) { UploadStaging.stage(context, uri, "reupload") }
    } catch (t: Throwable) {
        error.value = "读取文件失败：${t.message}"
        return
    }
    val ext = staged.file.extension.lowercase()
    // An empty list accepts any extension. For example, "Scan.PDF" gives "pdf", which passes for
    // ["pdf"], while "doc" is discarded and reported.
    if (reuploadExtensions.value.isNotEmpty() && ext !in reuploadExtensions.value) {
        UploadStaging.discard(staged.file)
        error.value = "不支持覆盖上传 .$ext 文件（需要：${reuploadExtensions.value.joinToString("、") { ".$it" }}）"
        return
    }
    reuploadProgress.value = 0f
    // runCatching traps every throwable from the upload, so the discard and the progress reset
    // below always run.
    runCatching {
        c.uploader.reupload(record.value.id, staged.file, staged.fileName) { p -> reuploadProgress.value = p }
    }.onSuccess { url ->
        applyRecord(c, { record.value = it }, if (!url.isNullOrEmpty()) record.value.copy(url = url) else record.value)
        previewVersion.value += 1
        c.toast.show("覆盖上传成功")
    }.onFailure { error.value = it.message }
    UploadStaging.discard(staged.file)
    reuploadProgress.value = null
}
