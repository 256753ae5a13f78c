/*
 * Passes the record and the container's image HTTP client to MediaSaver. The toast shows only if
 * that suspend call returns without throwing.
 */
package cn.welrolio.lingsi.feature.detail

import android.content.Context

import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.ui.MediaSaver

/** 保存文件到系统相册。 */
internal suspend fun saveToAlbum(context: Context, container: AppContainer, record: UploadRecord) {
    MediaSaver.save(context, record, container.imageHttp)
    container.toast.show("已保存到相册")
}
