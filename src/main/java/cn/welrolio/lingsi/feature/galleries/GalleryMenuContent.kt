/*
 * Builds one gallery row's dropdown entries: four link actions only when galleryUrl is non-null,
 * delete always. Clicks report through the caller's MutableState holders; qr and pendingDelete
 * receive the gallery, and every entry clears menuFor to close the menu.
 */
package cn.welrolio.lingsi.feature.galleries

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.core.model.Gallery

/**
 * 图库行菜单内容：有分享链接时提供复制/分享/二维码/浏览器打开，始终提供删除。
 */
@Composable
internal fun ColumnScope.GalleryMenuContent(
    gallery: Gallery,
    container: AppContainer,
    context: Context,
    menuFor: MutableState<String?>,
    qr: MutableState<Gallery?>,
    pendingDelete: MutableState<Gallery?>,
) {
    // Reading galleryUrl into a local lets the null check smart-cast it for all click lambdas.
    val link = gallery.galleryUrl
    if (link != null) {
        DropdownMenuItem(
            text = { Text("复制链接") },
            onClick = { container.toast.copy(link, "图库链接已复制"); menuFor.value = null },
        )
        // Wraps the send intent in a chooser so the user picks the target app.
        DropdownMenuItem(
            text = { Text("分享") },
            onClick = {
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, link)
                context.startActivity(Intent.createChooser(send, "分享图库"))
                menuFor.value = null
            },
        )
        DropdownMenuItem(
            text = { Text("二维码 / 查看链接") },
            onClick = {
                qr.value = gallery
                menuFor.value = null
            },
        )
        DropdownMenuItem(
            text = { Text("浏览器打开") },
            onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))); menuFor.value = null
            },
        )
    }
    // Delete does not remove anything here; it stores the gallery in pendingDelete for the caller
    // to act on.
    DropdownMenuItem(
        text = { Text("删除图库") },
        onClick = { pendingDelete.value = gallery; menuFor.value = null },
    )
}
