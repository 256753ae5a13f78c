/*
 * Supplies the dropdown items for one link. Each click first sets menuFor to null, then copies the
 * URL through container.toast, shares it, or writes the link into the editing or pendingDelete
 * state. The caller passes in these three states and reads them; this class only writes them.
 */
package cn.welrolio.lingsi.feature.links

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.core.model.EncryptedLink
import cn.welrolio.lingsi.core.ui.shareText

internal class EncryptedLinksMenu(
    private val container: AppContainer,
    private val link: EncryptedLink,
    private val context: Context,
    private val menuFor: MutableState<Int?>,
    private val editing: MutableState<EncryptedLink?>,
    private val pendingDelete: MutableState<EncryptedLink?>,
) {
    /** 加密链接的操作菜单：复制、分享、编辑、删除。 */
    @Composable
    fun ColumnScope.Content() {
        // The lambda is remembered per container and link, so it is rebuilt only when either of
        // them changes.
        DropdownMenuItem(
            text = { Text("复制链接") },
            onClick =
                remember(container, link) {
                    {
                        // Clearing menuFor first closes the menu; every item repeats this step.
                        menuFor.value = null
                        container.toast.copy(link.url, "加密链接已复制")
                    }
                },
        )
        DropdownMenuItem(
            text = { Text("分享") },
            onClick =
                remember(context, link) {
                    {
                        menuFor.value = null
                        shareText(context, link.url)
                    }
                },
        )
        DropdownMenuItem(
            text = { Text("编辑备注") },
            onClick =
                remember(link) {
                    {
                        menuFor.value = null
                        editing.value = link
                    }
                },
        )
        DropdownMenuItem(
            text = { Text("删除") },
            onClick =
                remember(link) {
                    {
                        menuFor.value = null
                        // Nothing is deleted here; the link is only stored in pendingDelete.
                        pendingDelete.value = link
                    }
                },
        )
    }
}
