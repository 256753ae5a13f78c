/*
 * Builds a lazy-list block with one item: the gallery URL as selectable text, then a row of three
 * buttons that copy it through the container's toast helper, set the showQr flag, or open it in a
 * browser.
 */
package cn.welrolio.lingsi.feature.galleries

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.core.ui.openInBrowser

/**
 * The shareable link of the gallery.
 * Selectable text plus copy / QR / open-in-browser actions.
 */
@Suppress("MagicNumber")
internal fun GalleryLinkContent(
    url: String,
    container: AppContainer,
    context: Context,
    showQr: MutableState<Boolean>,
): LazyListScope.() -> Unit = {
    item {
        Column {
            // Lets the user select the URL text by hand, apart from the copy button.
            SelectionContainer {
                Text(url)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keyed on container and url, so a new link rebuilds the callback instead of
                // copying a stale value.
                OutlinedButton(onClick = remember(container, url) { { container.toast.copy(url, "图集链接已复制") } }) { Text("复制") }
                // Only sets the flag to true; resetting it is left to whoever reads showQr.
                OutlinedButton(onClick = remember { { showQr.value = true } }) { Text("扫码分享") }
                OutlinedButton(onClick = remember(context, url) { { openInBrowser(context, url) } }) { Text("浏览器打开") }
            }
        }
    }
}
