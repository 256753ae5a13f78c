/*
 * Renders the upload panel as a composable that is called like a function, with all data and
 * actions supplied by the caller through the constructor. Displayed values are read from the
 * passed-in State objects, while the directory menu and the random-path switch write their changes
 * to container.settings rather than to those States. The screen therefore shows a new choice only
 * once the caller's State reflects it. The source buttons hand work back to the caller: they
 * launch the supplied photo or file picker, set the link sheet state, or call openCamera and
 * pasteFromClipboard, and picked results are handled wherever the launchers were registered.
 */
package cn.welrolio.lingsi.feature.upload

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.session.SessionState

/** "上传文件"面板：标题行（目录选择）+ 随机路径开关 + 来源按钮 + 说明文字。 */
internal class UploadScreenContent(
    val container: AppContainer,
    val directory: State<String>,
    val randomPath: State<Boolean>,
    val directories: State<List<String>>,
    val photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    val filePicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    val linkSheetText: MutableState<String?>,
    val session: State<SessionState>,
    val openCamera: () -> Unit,
    val pasteFromClipboard: () -> Unit,
) {
    /**
     * Declared as operator invoke so an instance can be called like a composable function; reading
     * the State values inside it subscribes this scope to recomposition when they change.
     */
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A weight of 1 gives the title all the width the menu does not use, which pushes
                // the directory menu to the row's end.
                Text("上传文件", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                DirectoryMenu(
                    selected = directory.value,
                    options = directories.value,
                    onSelect = { container.settings.uploadDirectory.set(it) },
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted label column takes the spare width so the switch sits at the right
                // edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text("随机路径")
                    Text(
                        "开启后链接带随机目录，避免同名文件互相覆盖",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Switch(
                    checked = randomPath.value,
                    onCheckedChange = { container.settings.randomPath.set(it) },
                )
            }
            // Both buttons get weight 1, so they split the row's width equally after the 12dp gap;
            // only the album button is marked prominent.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SourceButton("相册", Icons.Outlined.PhotoLibrary, modifier = Modifier.weight(1f), prominent = true) {
                    // ImageAndVideo limits the system picker to photos and videos; the List<Uri>
                    // result goes to the launcher's registered callback, not back here.
                    photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                }
                SourceButton("拍照", Icons.Outlined.CameraAlt, modifier = Modifier.weight(1f)) {
                    openCamera()
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SourceButton("文件", Icons.Outlined.Folder, modifier = Modifier.weight(1f)) {
                    filePicker.launch(arrayOf("*/*"))
                }
                SourceButton("链接上传", Icons.Outlined.Link, modifier = Modifier.weight(1f)) {
                    // Sets a non-null empty string rather than null; the same state is also handed
                    // to the page's link sheet.
                    linkSheetText.value = ""
                }
            }
            SourceButton(
                "粘贴剪贴板内容上传",
                Icons.Outlined.ContentPaste,
                modifier = Modifier.fillMaxWidth(),
            ) {
                pasteFromClipboard()
            }
            // The hint switches between the signed-in and guest limits whenever a session change
            // triggers recomposition.
            Text(
                if (session.value.isLoggedIn)
                    "支持照片、视频、文档和压缩包，最多同时上传 3 个文件，切到后台也会继续上传。"
                else
                    "未登录也可以上传（单文件 10MB 以内，视频需登录），登录后可以长期管理文件。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
