/*
 * Reads and writes Compose state holders that are passed in as parameters, and forwards composable
 * calls unchanged to the link dialogs, the links screen and the shared link field form. Each
 * accessor takes its holder as a parameter instead of capturing it, so the caller owns the state
 * and each getter and setter pair must be given the same holder object. The composable functions
 * add no state, remember calls or side effects of their own. They only pass their arguments
 * through in the same order.
 */
package cn.welrolio.lingsi.feature.links

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import cn.welrolio.lingsi.core.model.EncryptedLink
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.session.SessionState

// State accessors for the edit dialog's delegated fields, and wrappers that
// re-invoke the dialogs, the screen and LinkFields on recomposition.

internal fun editDialogSession(sessionDelegate: State<SessionState>): SessionState {
    // When this is called during composition, reading value subscribes the calling composable, so
    // it recomposes whenever the session changes.
    return sessionDelegate.value
}

internal fun editPassword(passwordDelegate: MutableState<String>): String {
    return passwordDelegate.value
}

private fun setEditPassword(passwordDelegate: MutableState<String>, s: String) {
    passwordDelegate.value = s
}

internal fun editClearPassword(clearPasswordDelegate: MutableState<Boolean>): Boolean {
    return clearPasswordDelegate.value
}

private fun setEditClearPassword(clearPasswordDelegate: MutableState<Boolean>, z: Boolean) {
    clearPasswordDelegate.value = z
}

internal fun editRemark(remarkDelegate: MutableState<String>): String {
    return remarkDelegate.value
}

private fun setEditRemark(remarkDelegate: MutableState<String>, s: String) {
    remarkDelegate.value = s
}

internal fun editExpires(expiresDelegate: MutableState<Boolean>): Boolean {
    return expiresDelegate.value
}

private fun setEditExpires(expiresDelegate: MutableState<Boolean>, z: Boolean) {
    expiresDelegate.value = z
}

/**
 * MutableLongState keeps a primitive long through longValue, which avoids boxing. No check is
 * applied, so any Long, including zero or a negative value, passes through.
 */
internal fun editExpireAt(expireAtDelegate: MutableLongState): Long {
    return expireAtDelegate.longValue
}

private fun setEditExpireAt(expireAtDelegate: MutableLongState, l: Long) {
    expireAtDelegate.longValue = l
}

internal fun editHideFooter(hideFooterDelegate: MutableState<Boolean>): Boolean {
    return hideFooterDelegate.value
}

private fun setEditHideFooter(hideFooterDelegate: MutableState<Boolean>, z: Boolean) {
    hideFooterDelegate.value = z
}

internal fun editSaving(savingDelegate: MutableState<Boolean>): Boolean {
    return savingDelegate.value
}

internal fun setEditSaving(savingDelegate: MutableState<Boolean>, z: Boolean) {
    savingDelegate.value = z
}

/**
 * A null stored value is returned as is, and setEditError also accepts null.
 */
private fun editError(errorDelegate: MutableState<String?>): String? {
    return errorDelegate.value
}

internal fun setEditError(errorDelegate: MutableState<String?>, s: String?) {
    errorDelegate.value = s
}

@Composable
fun linkFieldsPublic(text1: String, text2: String, onText1: (String) -> Unit, text3: String, onText2: (String) -> Unit, flag1: Boolean, onFlag1: (Boolean) -> Unit, amount: Long, onAmount: (Long) -> Unit, flag2: Boolean, onFlag2: (Boolean) -> Unit, flag3: Boolean) {
    // The arguments are positional and several share a type, so text3 must stay between onText1
    // and onText2, and flag3 must stay last. A reorder still compiles but sends values to the
    // wrong LinkFields parameter.
    linkFieldsWrapper(text1, text2, onText1, text3, onText2, flag1, onFlag1, amount, onAmount, flag2, onFlag2, flag3)
}

@Composable
private fun createEncryptedLinkDialogWrapper(record: UploadRecord, onDismiss: () -> Unit) {
    // Both arguments pass straight through, and this wrapper never calls onDismiss itself.
    CreateEncryptedLinkDialog(record, onDismiss)
}

@Composable
private fun editEncryptedLinkDialogWrapper(link: EncryptedLink, onDismiss: () -> Unit, onSaved: () -> Unit) {
    EditEncryptedLinkDialog(link, onDismiss, onSaved)
}

@Composable
private fun encryptedLinksScreenWrapper(controller: NavController) {
    EncryptedLinksScreen(controller)
}

@Composable
private fun linkFieldsWrapper(text1: String, text2: String, onText1: (String) -> Unit, text3: String, onText2: (String) -> Unit, flag1: Boolean, onFlag1: (Boolean) -> Unit, amount: Long, onAmount: (Long) -> Unit, flag2: Boolean, onFlag2: (Boolean) -> Unit, flag3: Boolean) {
    LinkFields(text1, text2, onText1, text3, onText2, flag1, onFlag1, amount, onAmount, flag2, onFlag2, flag3)
}
