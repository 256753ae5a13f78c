/*
 * Shows a full-screen dialog that collects a password, remark, optional expiry and footer option
 * for one upload record, asks the API for an encrypted link, and then switches to a result view.
 * All form and status values live in remembered Compose state, so they reset when the dialog
 * leaves composition. The Create action validates first, then launches a coroutine that checks the
 * session token, sends the request, syncs, builds the public URL and refreshes entries. Any
 * failure is stored in `error`, which the ErrorDialog at the end shows until it is cleared. Once
 * `created` holds a URL, the form and the Create action give way to copy, share and done buttons.
 */
package cn.welrolio.lingsi.feature.links

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.FullScreenDialog
import cn.welrolio.lingsi.core.ui.shareText
import kotlinx.coroutines.launch

// Dialog for creating an encrypted link from an upload record.
@Composable
fun CreateEncryptedLinkDialog(record: UploadRecord, onDismiss: () -> Unit) {
    val c = LocalContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The session is collected with lifecycle awareness. The token and VIP flag are read inside
    // the coroutine, so the request uses the values current when Create is pressed.
    val session by c.session.state.collectAsStateWithLifecycle()
    var password by remember { mutableStateOf("") }
    var remark by remember { mutableStateOf("") }
    var expires by remember { mutableStateOf(false) }
    // Default expiry: one week from now
    var expireAt by remember { mutableLongStateOf(System.currentTimeMillis() + 604_800_000L) }
    var hideFooter by remember { mutableStateOf(false) }
    // Null keeps the form on screen. A non-null value is the finished link and switches both the
    // action slot and the body into result mode.
    var created by remember { mutableStateOf<String?>(null) }
    // While true, the dialog cannot be dismissed and the button shows a spinner, so a second
    // request cannot start while one is in flight.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    FullScreenDialog(
        "加密链接",
        onDismiss,
        !saving,
        {
            // The Create action exists only before success, so a created link cannot be submitted
            // again from the same dialog.
            if (created == null) {
                TextButton(
                    onClick = {
                        val problem = validate(password, expires, expireAt)
                        if (problem != null) {
                            error = problem
                        } else {
                            saving = true
                            scope.launch {
                                try {
                                    val token = session.idInfo
                                    // A null or blank token stops here with a login prompt, and no
                                    // request is sent.
                                    if (token.isNullOrBlank()) {
                                        error = "未登录，请先登录后再加密"
                                        saving = false
                                        return@launch
                                    }
                                    // A blank password or remark becomes null. `expireAt` is in
                                    // milliseconds and is divided by 1000, so 1_700_000_000_000
                                    // becomes 1_700_000_000. Non-VIP sessions always send
                                    // `hideFooter` as false, whatever the checkbox says.
                                    val req = CreateEncryptedLinkRequest(
                                        password = password.takeIf { it.isNotBlank() },
                                        remark = remark.takeIf { it.isNotBlank() },
                                        expiresAt = if (expires) expireAt / 1000 else null,
                                        hideFooter = if (session.isVip) hideFooter else false,
                                    )
                                    val resp = c.api.api.createEncryptedLink(record.fileId, req)
                                    // A failure object in the response takes precedence over data,
                                    // and its message is shown unchanged.
                                    if (resp.failure != null) { error = resp.failure!!.message }
                                    else {
                                        val d = resp.data
                                        if (d == null) { error = "创建失败：未返回加密链接" }
                                        else {
                                            // After a successful create, sync runs first; then the
                                            // URL is built and the current entries are refreshed.
                                            c.api.sync()
                                            // Trailing slashes are trimmed because every path
                                            // below starts with '/'. A base ending in "/" joined
                                            // with "/s/abc" would otherwise contain "//".
                                            val base = c.appConfig.apiBaseUrl.trimEnd('/')
                                            // slug 优先，无 slug 落 h{encryptedId}
                                            val path = d.slug?.let { "/s/$it" }
                                                ?: d.encryptedId?.let { "/h/$it" }
                                                ?: "/s/${d.slug ?: d.encryptedId ?: ""}"
                                            created = "$base$path"
                                            c.refreshCurrentEntries()
                                        }
                                    }
                                } catch (t: Throwable) { error = "创建失败：${t.presentMessage()}" } finally { saving = false }
                            }
                        }
                    },
                    enabled = !saving,
                ) {
                    if (saving) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    else Text("创建")
                }
            }
        },
    ) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The value is copied into a local val so the smart cast to a non-null String works on
            // the delegated state.
            val url = created
            if (url != null) {
                Text("加密链接已创建", style = MaterialTheme.typography.titleMedium)
                SelectionContainer {
                    Text(
                        url,
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Copy and share both act on the same finished URL.
                    OutlinedButton(onClick = { c.toast.copy(url, "加密链接已复制") }) { Text("复制") }
                    OutlinedButton(onClick = { shareText(context, url) }) { Text("分享") }
                    Button(onClick = onDismiss) { Text("完成") }
                }
            } else {
                Text("文件：" + record.fileName, style = MaterialTheme.typography.bodyMedium)
                // Each field value is passed together with its setter. The VIP flag decides
                // whether the footer option is offered.
                LinkFields(
                    "访问密码（至少 4 位，留空则免密访问）",
                    password, { password = it },
                    remark, { remark = it },
                    expires, { expires = it },
                    expireAt, { expireAt = it },
                    hideFooter, { hideFooter = it },
                    session.isVip,
                )
                Text(
                    "同一文件可以创建多个加密链接，分别设置不同的密码和有效期。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    // The dialog is shown while `error` is non-null. Dismissing it resets `error` to null and
    // leaves the form open for another try.
    ErrorDialog(error, { error = null })
}
