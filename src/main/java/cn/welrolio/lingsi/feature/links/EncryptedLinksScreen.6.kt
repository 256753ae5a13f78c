/*
 * Shows a full-screen dialog for editing one encrypted link. Its password, remark, expiry and
 * footer settings are held as local Compose state seeded from the link and edited through
 * LinkFields. The save action runs validate first, then hands every value to SaveEncryptedLink in
 * a coroutine. While a save runs, the button is disabled, and any failure message is shown by
 * ErrorDialog.
 */
package cn.welrolio.lingsi.feature.links

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.core.model.EncryptedLink
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.FullScreenDialog
import kotlinx.coroutines.launch

@Composable
private fun EditEncryptedLinkDialog(link: EncryptedLink, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val c = LocalContainer.current; val scope = rememberCoroutineScope(); val session by c.session.state.collectAsStateWithLifecycle()
    // The password always starts empty, never with a stored value. clearPassword only has an
    // effect for protected links, because its switch is shown only then.
    var password by remember { mutableStateOf("") }; var clearPassword by remember { mutableStateOf(false) }
    var remark by remember { mutableStateOf(link.remark ?: "") }
    // A missing or already passed expiry starts one week from now
    var expires by remember { mutableStateOf(link.expireTime != null) }; var expireAt by remember { mutableLongStateOf(link.expireTime?.takeIf { it > System.currentTimeMillis() } ?: (System.currentTimeMillis() + 7 * 86_400_000L)) }
    var hideFooter by remember { mutableStateOf(link.hideFooter) }
    var saving by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }
    // A validation message goes to error without setting saving. Only a null result sets saving
    // before the launch, so enabled = !saving blocks repeat taps. The error and saving setters let
    // SaveEncryptedLink report failures and reset the flag.
    FullScreenDialog("编辑加密链接", onDismiss, !saving, { TextButton({ val validationError = validate(password, expires, expireAt); if (validationError != null) error = validationError else { saving = true; scope.launch { SaveEncryptedLink(c, link, clearPassword, password, remark, expires, expireAt, session, hideFooter, onSaved, onDismiss, { error = it }, { saving = it }) } } }, enabled = !saving) { SaveButtonLabel(saving) } }) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { Text("文件：${link.fileName}"); SelectionContainer { EncryptedLinkUrl(link) }
        // An empty field keeps the current password on a protected link, but means free access on
        // an unprotected one.
        val passwordLabel = if (link.passwordProtected) "留空则保留当前密码" else "访问密码（至少 4 位，留空则免密访问）"
        LinkFields(passwordLabel, password, { password = it }, remark, { remark = it }, expires, { expires = it }, expireAt, { expireAt = it }, hideFooter, { hideFooter = it }, session.isVip)
        if (link.passwordProtected) Row(verticalAlignment = Alignment.CenterVertically) { Text("取消密码，改为免密访问", modifier = Modifier.weight(1f)); Switch(clearPassword, { clearPassword = it }) } }
    }
    // Dismissing the dialog sets error back to null.
    ErrorDialog(error) { error = null }
}
