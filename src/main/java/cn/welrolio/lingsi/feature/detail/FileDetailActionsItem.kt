/*
 * Builds one lazy-list item holding the action rows for a single upload record. The rows read the
 * record and session from Compose state, so they appear or vanish when that state changes. Most
 * rows only set dialogState to a DetailDialog value, and whatever observes that state shows the
 * dialog. The save and reupload rows start coroutine work that shares the same scope, working flag
 * and error state. The online-edit and encrypted-link rows set their dialog only when
 * container.session.requireLogin() returns true.
 */
package cn.welrolio.lingsi.feature.detail

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DriveFileMove
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.AllInclusive
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.ui.MediaSaver
import cn.welrolio.lingsi.core.ui.openInBrowser
import cn.welrolio.lingsi.session.SessionState
import kotlinx.coroutines.CoroutineScope

/**
 * Action list item of the file detail screen (QR code, save, open, move, re-upload,
 * text editing, encrypted link and permanent save).
 */
internal class FileDetailActionsItem(
    private val storagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val container: AppContainer,
    private val reuploadPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val dialogState: MutableState<DetailDialog?>,
    private val recordState: MutableState<UploadRecord>,
    private val workingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val reuploadExtensionsState: MutableState<List<String>>,
    private val sessionState: State<SessionState>,
) {
    /**
     * The state values are read inside this lambda, so the conditional rows are re-evaluated
     * whenever the record or session changes.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        Column {
            // The QR action has no conditions and always shows, whatever the record kind or login
            // status.
            ActionRow("二维码", Icons.Outlined.QrCode2, onClick = {
                dialogState.value = DetailDialog.QR
            })
            // Only images and videos can be saved to the gallery
            if (recordState.value.kind == UploadRecord.Kind.IMAGE || recordState.value.kind == UploadRecord.Kind.VIDEO) {
                // The permission request is launched only on devices where MediaSaver reports it
                // needs the legacy write permission. Otherwise the row goes straight to the save
                // work.
                ActionRow("保存到相册", Icons.Outlined.Download, onClick = {
                    if (MediaSaver.needsLegacyPermission) {
                        storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                    runWork(scope, workingState, errorState) {
                        // recordState is read inside the work block, so the save uses the record
                        // as it is at click time, not as it was at composition.
                        saveToAlbum(context, container, recordState.value)
                    }
                })
            }
            // The URL is taken from the current record on each click.
            ActionRow("在浏览器中打开", Icons.AutoMirrored.Outlined.OpenInNew, onClick = {
                openRecordInBrowser(context, recordState)
            })
            ActionRow("移动到目录", Icons.AutoMirrored.Outlined.DriveFileMove, onClick = {
                dialogState.value = DetailDialog.MOVE
            })
            // Reupload is handed to startReupload with the picker, the record, the extensions
            // state and the shared scope, working and error states.
            ActionRow("覆盖上传（链接不变）", Icons.Outlined.Autorenew, onClick = {
                startReupload(
                    container,
                    reuploadPicker,
                    recordState,
                    reuploadExtensionsState,
                    scope,
                    workingState,
                    errorState
                )
            })
            if (recordState.value.isTextEditable) {
                ActionRow("在线编辑", Icons.Outlined.EditNote, onClick = {
                    if (container.session.requireLogin()) {
                        dialogState.value = DetailDialog.TEXT
                    }
                })
            }
            if (recordState.value.canCreateEncryptedLink) {
                ActionRow("创建加密链接", Icons.Outlined.Lock, onClick = {
                    if (container.session.requireLogin()) {
                        dialogState.value = DetailDialog.ENCRYPTED
                    }
                })
            }
            // This row needs a login and either eligibility to apply or an existing permanentSave.
            // An eligible record with no request yet shows the trailing label "申请". A record with
            // a request shows that request's statusLabel.
            if (sessionState.value.isLoggedIn && (recordState.value.canApplyForPermanentSave || recordState.value.permanentSave != null)) {
                ActionRow(
                    "永久保存",
                    Icons.Outlined.AllInclusive,
                    trailing = recordState.value.permanentSave?.statusLabel ?: "申请",
                    onClick = {
                        dialogState.value = DetailDialog.PERMANENT
                    }
                )
            }
        }
    }

    /**
     * The record is passed as state and read only when the row is clicked.
     */
    private fun openRecordInBrowser(context: Context, record: MutableState<UploadRecord>) {
        openInBrowser(context, record.value.url)
    }
}
