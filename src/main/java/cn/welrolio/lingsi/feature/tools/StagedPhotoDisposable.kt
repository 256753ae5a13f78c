/*
 * Ties the staged search photo to the composition, so leaving the screen discards its file.
 */
package cn.welrolio.lingsi.feature.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState

import cn.welrolio.lingsi.feature.upload.StagedFile
import cn.welrolio.lingsi.feature.upload.UploadStaging

/** 离开界面时丢弃相似图片搜索暂存源。 */
@Composable
internal fun StagedPhotoDisposable(photoState: MutableState<StagedFile?>) {
    // Keyed on Unit, the effect runs once and reads the state only at dispose time, so it discards
    // the latest staged file.
    DisposableEffect(Unit) {
        onDispose {
            photoState.value?.let { UploadStaging.discard(it.file) }
        }
    }
}
