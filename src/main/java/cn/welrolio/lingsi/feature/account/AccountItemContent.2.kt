package cn.welrolio.lingsi.feature.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Shuffle
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.core.links.LinkFormat

/**
 * Displayed values come only from the State parameters, never read back from settings here, so a
 * write shows once those states change.
 */
class AccountItemContent(
    private val container: AppContainer,
    private val formatMenu: MutableState<Boolean>,
    private val copyFormat: State<String>,
    private val autoCopy: State<Boolean>,
    private val randomPath: State<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                ListItem(
                    headlineContent = { Text("融合复制格式") },
                    modifier = Modifier.clickable { formatMenu.value = true },
                    leadingContent = { Icon(Icons.Outlined.Link, null) },
                    trailingContent = {
                        Text(
                            copyFormat.value,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                )
                DropdownMenu(
                    expanded = formatMenu.value,
                    onDismissRequest = { formatMenu.value = false }
                ) {
                    // The enum constant's name is stored, not its label, so renaming a LinkFormat
                    // constant changes the stored value while the label can change freely.
                    LinkFormat.entries.forEach { f ->
                        DropdownMenuItem(
                            text = { Text(f.label) },
                            onClick = {
                                formatMenu.value = false
                                container.settings.copyFormatName.set(f.name)
                            }
                        )
                    }
                }
            }

            // The switch reflects autoCopy and writes each toggle straight to settings.
            SwitchRow(
                "上传完成后自动复制链接",
                Icons.Outlined.ContentCopy,
                autoCopy.value,
            ) { container.settings.autoCopyAfterUpload.set(it) }
            SwitchRow(
                "上传使用随机路径",
                Icons.Outlined.Shuffle,
                randomPath.value
            ) { container.settings.randomPath.set(it) }
        }
    }
}
