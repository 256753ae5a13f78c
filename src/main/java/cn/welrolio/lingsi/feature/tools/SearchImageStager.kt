/*
 * Wraps a single call that stages the chosen search image through UploadStaging under the "search"
 * label, with a fixed context and Uri.
 */
package cn.welrolio.lingsi.feature.tools

import android.content.Context
import android.net.Uri

import cn.welrolio.lingsi.feature.upload.StagedFile
import cn.welrolio.lingsi.feature.upload.UploadStaging

/** 把相似图片搜索 Uri 暂存到应用私有目录。 */
internal class SearchImageStager(
    private val context: Context,
    private val uri: Uri,
) {
    operator fun invoke(): StagedFile {
        return UploadStaging.stage(context, uri, "search")
    }
}
